/*
 * Stores the registry, the request key and the contract a request was registered with, and nothing
 * else.
 */
package app.nav;

import common.CollectionsUtil;

import results.ActivityResultRegistry;
import results.RequestContract;

public final class RegistryLauncher extends CollectionsUtil {
    public final ActivityResultRegistry registry;
    public final String key;
    public final RequestContract contract;

    public RegistryLauncher(ActivityResultRegistry activityResultRegistry, String str, RequestContract requestContract) {
        this.registry = activityResultRegistry;
        this.key = str;
        this.contract = requestContract;
    }
}
