/*
 * Immutable pair of a result callback and a contract, which the observer stores under a key on
 * start.
 */
package app.nav;

import common.CollectionsUtil;

public final class LauncherPair {
    public final ResultCallback first;
    public final CollectionsUtil second;

    public LauncherPair(ResultCallback resultCallback, CollectionsUtil collectionsUtil) {
        this.first = resultCallback;
        this.second = collectionsUtil;
    }
}
