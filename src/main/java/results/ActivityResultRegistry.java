/*
 * The activity's result registry. registerKey gives a key its request code;
 * keyToLifecycleContainers keeps each key's lifecycle container, keyToCallback the callback and
 * contract of each started key, parsedPendingResults the parsed results and pendingResults the raw
 * results that came while their key was stopped, for RegistryLifecycleObserver to hand on at the
 * next start; unregister drops a key.
 */
package results;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.lifecycle.LifecycleEventObserver;

import app.nav.ActivityResult;
import app.nav.LauncherPair;
import app.nav.RegistryLauncher;
import app.state.LifecycleContainer;

import java.util.HashMap;

public final class ActivityResultRegistry {
    private final Activity activity;
    private final HashMap<String, Integer> requestCodes = new HashMap<>();
    private final HashMap<Integer, String> keys = new HashMap<>();
    private int nextRequestCode = 0x10000;
    public final HashMap<String, LifecycleContainer> keyToLifecycleContainers = new HashMap<>();
    public final HashMap<String, LauncherPair> keyToCallback = new HashMap<>();
    public final HashMap<String, Object> parsedPendingResults = new HashMap<>();
    public final Bundle pendingResults = new Bundle();

    public ActivityResultRegistry(Activity activity) {
        this.activity = activity;
    }

    public final void registerKey(String key) {
        if (requestCodes.containsKey(key)) {
            return;
        }
        int requestCode = nextRequestCode++;
        requestCodes.put(key, requestCode);
        keys.put(requestCode, key);
    }

    /**
     * Asks Android for the permissions under the launcher's request code; when every one is held
     * already, the answer is given at once.
     */
    public final void launch(RegistryLauncher launcher, String[] permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, requestCodes.get(launcher.key));
                return;
            }
        }
        HashMap<String, Boolean> granted = new HashMap<>();
        for (String permission : permissions) {
            granted.put(permission, true);
        }
        LauncherPair pair = keyToCallback.get(launcher.key);
        if (pair != null) {
            pair.first.onActivityResult(granted);
        } else {
            pendingResults.remove(launcher.key);
            parsedPendingResults.put(launcher.key, granted);
        }
    }

    public final void dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = keys.get(requestCode);
        if (key == null) {
            return;
        }
        LauncherPair pair = keyToCallback.get(key);
        if (pair != null) {
            pair.first.onActivityResult(((RequestContract) pair.second).parseResult(resultCode, data));
        } else {
            parsedPendingResults.remove(key);
            pendingResults.putParcelable(key, new ActivityResult(resultCode, data));
        }
    }

    public final void unregister(String key) {
        Integer requestCode = requestCodes.remove(key);
        if (requestCode != null) {
            keys.remove(requestCode);
        }
        keyToCallback.remove(key);
        parsedPendingResults.remove(key);
        pendingResults.remove(key);
        LifecycleContainer container = keyToLifecycleContainers.remove(key);
        if (container != null) {
            for (LifecycleEventObserver observer : container.observers) {
                container.lifecycle.removeObserver(observer);
            }
            container.observers.clear();
        }
    }
}
