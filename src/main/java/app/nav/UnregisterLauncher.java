/*
 * Stores a registry and a request key. The third constructor argument is accepted but not kept.
 */
package app.nav;

import common.CollectionsUtil;

public final class UnregisterLauncher extends CollectionsUtil {
    public final a.d registry;
    public final String key;

    public UnregisterLauncher(a.d activityResultRegistry, String str, CollectionsUtil collectionsUtil) {
        this.registry = activityResultRegistry;
        this.key = str;
    }
}
