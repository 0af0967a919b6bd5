/*
 * Lifecycle observer that ties one request key to a callback and a contract. On start it stores
 * the callback and contract pair under the key in the registry's keyToCallback. It then delivers
 * any value waiting in parsedPendingResults, and converts and delivers any parcelled result waiting
 * in pendingResults. Stop removes only the pair. Destroy passes the key to unregister.
 */
package app.nav;

import com.bellelix.can2gaugelink.PermissionResultCallback;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;

import results.ActivityResultRegistry;
import results.RequestContract;

public final class RegistryLifecycleObserver implements LifecycleEventObserver {
    public final ActivityResultRegistry registry;
    public final String key;
    public final PermissionResultCallback callback;
    public final RequestContract contract;

    public RegistryLifecycleObserver(ActivityResultRegistry activityResultRegistry, String str, PermissionResultCallback activityResultCallback, RequestContract requestContract) {
        this.registry = activityResultRegistry;
        this.key = str;
        this.callback = activityResultCallback;
        this.contract = requestContract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        String str = this.key;
        ActivityResultRegistry activityResultRegistry = this.registry;
        if (Lifecycle.Event.ON_START.equals(event)) {
            // The pair is stored first, so it is already in place when the waiting values below
            // are handed over.
            activityResultRegistry.keyToCallback.put(str, new LauncherPair(this.callback, this.contract));
            HashMap<String, Object> hashMap = activityResultRegistry.parsedPendingResults;
            if (hashMap.containsKey(str)) {
                Object obj = hashMap.get(str);
                // The entry is removed before the callback runs, so a later start cannot deliver
                // the same value again.
                hashMap.remove(str);
                this.callback.onActivityResult(obj);
            }
            Bundle bundle = activityResultRegistry.pendingResults;
            ActivityResult activityResult = bundle.getParcelable(str);
            if (activityResult != null) {
                // The bundle entry is dropped and the parcelled resultCode and data go through the
                // contract's parseResult. The callback sees the converted value, not the parcel.
                bundle.remove(str);
                this.callback.onActivityResult(this.contract.parseResult(activityResult.resultCode, activityResult.data));
                return;
            }
            return;
        }
        // Stop leaves both pending stores alone, so values kept there while stopped come on the
        // next start.
        if (Lifecycle.Event.ON_STOP.equals(event)) {
            activityResultRegistry.keyToCallback.remove(str);
        } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
            activityResultRegistry.unregister(str);
        }
    }
}
