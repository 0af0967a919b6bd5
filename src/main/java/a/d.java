/*
 * The activity's result registry. d(key) gives a key its request code; d keeps each key's
 * lifecycle container, f the callback and contract of each started key, g the parsed results and h
 * the raw results that came while their key was stopped, for RegistryLifecycleObserver to hand on
 * at the next start; e(key) unregisters a key.
 */
package a;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.lifecycle.LifecycleEventObserver;

import app.nav.LauncherPair;
import app.nav.RegistryLauncher;
import app.nav.a_2;
import app.state.g_2;

import java.util.HashMap;

import results.RequestContract;

public final class d {
    private final Activity activity;
    private final HashMap<String, Integer> requestCodes = new HashMap<>();
    private final HashMap<Integer, String> keys = new HashMap<>();
    private int nextRequestCode = 0x10000;
    public final HashMap<String, g_2> d = new HashMap<>();
    public final HashMap<String, LauncherPair> f = new HashMap<>();
    public final HashMap<String, Object> g = new HashMap<>();
    public final Bundle h = new Bundle();

    public d(Activity activity) {
        this.activity = activity;
    }

    public final void d(String key) {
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
        LauncherPair pair = f.get(launcher.key);
        if (pair != null) {
            pair.first.a(granted);
        } else {
            h.remove(launcher.key);
            g.put(launcher.key, granted);
        }
    }

    public final void dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = keys.get(requestCode);
        if (key == null) {
            return;
        }
        LauncherPair pair = f.get(key);
        if (pair != null) {
            pair.first.a(((RequestContract) pair.second).B(resultCode, data));
        } else {
            g.remove(key);
            h.putParcelable(key, new a_2(resultCode, data));
        }
    }

    public final void e(String key) {
        Integer requestCode = requestCodes.remove(key);
        if (requestCode != null) {
            keys.remove(requestCode);
        }
        f.remove(key);
        g.remove(key);
        h.remove(key);
        g_2 container = d.remove(key);
        if (container != null) {
            for (LifecycleEventObserver observer : container.b) {
                container.a.removeObserver(observer);
            }
            container.b.clear();
        }
    }
}
