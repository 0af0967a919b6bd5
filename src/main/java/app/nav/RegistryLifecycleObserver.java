/*
 * Lifecycle observer that ties one request key to a callback and a contract. On start it stores
 * the callback and contract pair under the key in the registry's f. It then delivers any value
 * waiting under the key in g, and converts and delivers any parcelled result waiting in bundle h.
 * Stop removes only the pair. Destroy passes the key to the registry's e.
 */
package app.nav;

import E.b_2;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;

import results.RequestContract;

public final class RegistryLifecycleObserver implements LifecycleEventObserver {
    public final a.d registry;
    public final String key;
    public final b_2 callback;
    public final RequestContract contract;

    public RegistryLifecycleObserver(a.d activityResultRegistry, String str, b_2 activityResultCallback, RequestContract requestContract) {
        this.registry = activityResultRegistry;
        this.key = str;
        this.callback = activityResultCallback;
        this.contract = requestContract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        String str = this.key;
        a.d activityResultRegistry = this.registry;
        if (Lifecycle.Event.ON_START.equals(event)) {
            // The pair is stored first, so it is already in place when the waiting values below
            // are handed over.
            activityResultRegistry.f.put(str, new LauncherPair(this.callback, this.contract));
            HashMap hashMap = activityResultRegistry.g;
            if (hashMap.containsKey(str)) {
                Object obj = hashMap.get(str);
                // The entry is removed before the callback runs, so a later start cannot deliver
                // the same value again.
                hashMap.remove(str);
                this.callback.a(obj);
            }
            Bundle bundle = activityResultRegistry.h;
            a_2 activityResult = (a_2) bundle.getParcelable(str);
            if (activityResult != null) {
                // The bundle entry is dropped and the parcelled fields a and b go through the
                // contract's B. The callback sees the converted value, not the raw parcel.
                bundle.remove(str);
                this.callback.a(this.contract.B(activityResult.a, activityResult.b));
                return;
            }
            return;
        }
        // Stop does not touch g or h, so values stored there while stopped are delivered on the
        // next start.
        if (Lifecycle.Event.ON_STOP.equals(event)) {
            activityResultRegistry.f.remove(str);
        } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
            activityResultRegistry.e(str);
        }
    }
}
