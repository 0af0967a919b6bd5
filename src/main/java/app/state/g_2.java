/*
 * A registry key's lifecycle container: the lifecycle and the observers added to it for the key.
 */
package app.state;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.ArrayList;

public final class g_2 {
    public final Lifecycle a;
    public final ArrayList<LifecycleEventObserver> b = new ArrayList<>();

    public g_2(Lifecycle lifecycle) {
        this.a = lifecycle;
    }
}
