/*
 * The activity base: an Activity that is its own LifecycleOwner. d_2 follows the activity's own
 * callbacks, j numbers the keys registered with the result registry k_3, and the answers to
 * permission requests are handed to k_3.
 */
package g;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.concurrent.atomic.AtomicInteger;

import results.RequestContract;

public class k_2 extends Activity implements LifecycleOwner {
    public final LifecycleRegistry d_2 = new LifecycleRegistry(this);
    public final AtomicInteger j = new AtomicInteger();
    public final a.d k_3 = new a.d(this);

    @Override
    public Lifecycle getLifecycle() {
        return d_2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_2.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        d_2.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        d_2.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        d_2.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        d_2.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        d_2.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        k_3.dispatchResult(requestCode, RESULT_OK, RequestContract.resultIntent(permissions, grantResults));
    }
}
