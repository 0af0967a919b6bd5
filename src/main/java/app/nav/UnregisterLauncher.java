/*
 * Stores a registry and a request key. The third constructor argument is accepted but not kept.
 */
package app.nav;

import common.CollectionsUtil;

import results.ActivityResultRegistry;

public final class UnregisterLauncher extends CollectionsUtil {
    public final ActivityResultRegistry registry;
    public final String key;

    public UnregisterLauncher(ActivityResultRegistry activityResultRegistry, String str, CollectionsUtil collectionsUtil) {
        this.registry = activityResultRegistry;
        this.key = str;
    }
}
