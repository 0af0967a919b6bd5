/*
 * The activity base: an Activity that is its own LifecycleOwner. lifecycleRegistry follows the
 * activity's own callbacks, nextLocalRequestCode numbers the keys registered with the result
 * registry activityResultRegistry, and the answers to permission requests are handed to it.
 */
package com.bellelix.can2gaugelink;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.concurrent.atomic.AtomicInteger;

import results.ActivityResultRegistry;
import results.RequestContract;

/**
 * lifecycleRegistry changes state only through the overridden callbacks below, and getLifecycle
 * hands it out, so any observer added to this activity's lifecycle sees exactly these events.
 */
public class ComponentActivity extends Activity implements LifecycleOwner {
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final AtomicInteger nextLocalRequestCode = new AtomicInteger();
    /**
     * The result registry is built on this activity: its launch checks and requests permissions
     * through it, and its request codes come back to onRequestPermissionsResult here.
     */
    public final ActivityResultRegistry activityResultRegistry = new ActivityResultRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Upward events are raised after the framework's own callback has run, so an observer told
        // ON_CREATE, ON_START or ON_RESUME finds the activity already in that state.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        // Downward events (pause, stop, destroy) are raised before super, the mirror of the upward
        // ones, so observers react while the activity is still in the state it is leaving.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant arrays are packed into an Intent and passed as RESULT_OK so that
        // RequestContract.parseResult can read them back; dispatchResult drops a request code it
        // never gave out.
        activityResultRegistry.dispatchResult(requestCode, RESULT_OK, RequestContract.resultIntent(permissions, grantResults));
    }
}
