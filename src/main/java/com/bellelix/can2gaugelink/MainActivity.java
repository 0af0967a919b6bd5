/*
 * Main screen that shows notification-listener access, Bluetooth permission state, the current
 * turn-by-turn guidance and the active Google Maps route. The constructor registers the
 * permission-request entry with the activity's result registry, and it must run before the
 * lifecycle reaches STARTED. onCreate binds the views, shows idle texts, wires the buttons, then
 * gets or creates the lifecycle's coroutine scope and launches CollectWhenStarted in it. onResume
 * refreshes the access labels and starts GaugeLink once every permission is held. showGuidance
 * turns a NavUpdate into the arrow, the texts and a progress line.
 */
package com.bellelix.can2gaugelink;

import results.ActivityResultRegistry;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleCoroutineScopeImpl;
import androidx.lifecycle.LifecycleRegistry;

import app.nav.RegistryLauncher;
import app.nav.RegistryLifecycleObserver;
import app.state.LifecycleContainer;

import app.nav.Arrow;
import app.nav.BleNavProtocol;
import gauge.ButtonClickListener;
import app.nav.CollectWhenStartedKt;
import gauge.DefaultClickListener;
import app.nav.GaugeLink;
import gauge.MapsRoute;
import app.nav.NavUpdate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import notification.NotificationListenerCache;

import results.RequestContract;

public final class MainActivity extends ComponentActivity {
    public static final int NO_FLAGS = 0;
    /**
     * The set checked by hasBluetoothPermission: the two Bluetooth runtime permissions on API 31
     * and later, and only fine location below that.
     */
    public final String[] requiredPermissions;
    /**
     * Uses the same registry, key and contract as the observer registered in the constructor.
     */
    public final RegistryLauncher permissionLauncher;
    /**
     * Every view field is null until onCreate binds it. Each use below checks for null, calls
     * Intrinsics.throwUninitializedPropertyAccessException with the field name and then throws.
     */
    public TextView tvBle;
    public Button btnAccess;
    public Button btnBle;
    public TextView tvArrowSource;
    public TextView tvMapsSub;
    public ImageView ivMapsIcon;
    public TextView tvMapsTitle;
    public TextView tvRouteInfo;
    public TextView tvHeader;
    public TextView tvMapsText;
    public TextView tvAccess;
    public TextView tvInstr;
    public TextView tvEta;
    public ImageView ivArrow;
    public TextView tvDist;

    /**
     * Runs while the activity is constructed, before its lifecycle can be STARTED, which the
     * registration below requires.
     */
    public MainActivity() {
        requiredPermissions = Build.VERSION.SDK_INT >= 31
                ? new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}
                : new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        RequestContract requestContract = new RequestContract(1);
        PermissionResultCallback callback = new PermissionResultCallback(this);
        // Register the permission request with the activity's result registry
        String key = "activity_rq#" + nextLocalRequestCode.getAndIncrement();
        ActivityResultRegistry registry = this.activityResultRegistry;
        LifecycleRegistry lifecycle = this.lifecycleRegistry;
        // States are ordered DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED, so this rejects
        // both STARTED and RESUMED.
        if (lifecycle.getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0) {
            throw new IllegalStateException("LifecycleOwner " + this
                    + " is attempting to register while current state is " + lifecycle.getCurrentState()
                    + ". LifecycleOwners must call register before they are STARTED.");
        }
        registry.registerKey(key);
        HashMap<String, LifecycleContainer> containers = registry.keyToLifecycleContainers;
        // An existing container for the key is reused; otherwise a new one wraps this lifecycle.
        // The observer is added to the container's lifecycle and kept in its observers before the
        // container is stored under the key.
        LifecycleContainer container = containers.get(key);
        if (container == null) {
            container = new LifecycleContainer(lifecycle);
        }
        RegistryLifecycleObserver observer = new RegistryLifecycleObserver(registry, key, callback, requestContract);
        container.lifecycle.addObserver(observer);
        container.observers.add(observer);
        containers.put(key, container);
        permissionLauncher = new RegistryLauncher(registry, key, requestContract);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvHeader = (TextView) findViewById(R.id.tvHeader);
        tvAccess = (TextView) findViewById(R.id.tvAccess);
        tvBle = (TextView) findViewById(R.id.tvBle);
        tvRouteInfo = (TextView) findViewById(R.id.tvRouteInfo);
        btnAccess = (Button) findViewById(R.id.btnAccess);
        btnBle = (Button) findViewById(R.id.btnBle);
        ivArrow = (ImageView) findViewById(R.id.ivArrow);
        tvDist = (TextView) findViewById(R.id.tvDist);
        tvInstr = (TextView) findViewById(R.id.tvInstr);
        tvEta = (TextView) findViewById(R.id.tvEta);
        tvArrowSource = (TextView) findViewById(R.id.tvArrowSource);
        ivMapsIcon = (ImageView) findViewById(R.id.ivMapsIcon);
        tvMapsTitle = (TextView) findViewById(R.id.tvMapsTitle);
        tvMapsText = (TextView) findViewById(R.id.tvMapsText);
        tvMapsSub = (TextView) findViewById(R.id.tvMapsSub);
        // Puts the idle texts into the guidance and route views before any update arrives.
        showGuidance(NavUpdate.DEFAULT);
        showMapsRoute(null);
        Button accessButton = btnAccess;
        if (accessButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnAccess");
            throw null;
        }
        // All five action buttons share one listener class, each given a distinct index from 0 to
        // 4.
        accessButton.setOnClickListener(new ButtonClickListener(this, 0));
        Button bleButton = btnBle;
        if (bleButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnBle");
            throw null;
        }
        bleButton.setOnClickListener(new ButtonClickListener(this, 1));
        ((Button) findViewById(R.id.btnScanDisplay)).setOnClickListener(new ButtonClickListener(this, 2));
        ((Button) findViewById(R.id.btnTbtOn)).setOnClickListener(new ButtonClickListener(this, 3));
        ((Button) findViewById(R.id.btnStopNav)).setOnClickListener(new ButtonClickListener(this, 4));
        ((Button) findViewById(R.id.btnDumpState)).setOnClickListener(new DefaultClickListener());
        // Get or create the lifecycle's coroutine scope, then collect the state in it
        LifecycleRegistry lifecycle = this.lifecycleRegistry;
        LifecycleCoroutineScopeImpl scope;
        outer:
        while (true) {
            // Get-or-create with no lock: a scope already held in the lifecycle's scope reference is reused; otherwise
            // a new one is built and installed with compareAndSet(null, scope).
            AtomicReference scopeRef = lifecycle.getInternalScopeRef();
            scope = (LifecycleCoroutineScopeImpl) scopeRef.get();
            if (scope != null) {
                break;
            }
            CompletableJob job = SupervisorKt.SupervisorJob(null);
            CoroutineContext context = job.plus(Dispatchers.getMain().getImmediate());
            scope = new LifecycleCoroutineScopeImpl(lifecycle, context);
            // If another thread installs first, compareAndSet fails. The inner loop exits once the
            // reference is non-null, and the outer loop then picks up that scope. Only the thread
            // whose install succeeds registers it.
            do {
                if (scopeRef.compareAndSet(null, scope)) {
                    scope.register();
                    break outer;
                }
            } while (scopeRef.get() == null);
        }
        // Runs in whichever scope the loop ended with, whether created here or reused.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (s, continuation) -> CollectWhenStartedKt.CollectWhenStarted(this, continuation));
    }

    @Override
    public final void onResume() {
        // Access state is read again on every resume, since settings can change while the activity
        // is paused. GaugeLink.start is retried on each resume until the permissions are
        // granted.
        super.onResume();
        refreshAccessState();
        if (hasBluetoothPermission()) {
            GaugeLink.INSTANCE.start(this);
        }
    }

    /**
     * Returns false at the first permission that is not PERMISSION_GRANTED. It returns true only when
     * all one or two entries pass.
     */
    public final boolean hasBluetoothPermission() {
        for (String str : requiredPermissions) {
            if (checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the secure setting listing enabled notification listeners, caches the packages parsed
     * from it, and updates the access label and both buttons.
     */
    public final void refreshAccessState() {
        Object lock = NotificationListenerCache.lock;
        String string = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        HashSet enabledPackages;
        synchronized (NotificationListenerCache.lock) {
            // Re-parse the enabled listener components only when the setting changed
            if (string != null && !string.equals(NotificationListenerCache.cachedSetting)) {
                // The limit -1 keeps empty pieces. unflattenFromString returns null for a piece
                // with no slash, and such pieces are skipped. For example "a.b/.S:c.d/c.d.T"
                // yields {a.b, c.d}.
                String[] components = string.split(":", -1);
                HashSet packages = new HashSet<>(components.length);
                for (String component : components) {
                    ComponentName name = ComponentName.unflattenFromString(component);
                    if (name != null) {
                        packages.add(name.getPackageName());
                    }
                }
                NotificationListenerCache.enabledPackages = packages;
                NotificationListenerCache.cachedSetting = string;
            }
            // Read inside the lock so that the set and cachedSetting stay a matching pair.
            enabledPackages = NotificationListenerCache.enabledPackages;
        }
        boolean granted = enabledPackages.contains(getPackageName());
        if (granted) {
            TextView accessLabel = tvAccess;
            if (accessLabel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvAccess");
                throw null;
            }
            accessLabel.setText("Notification access: granted");
            TextView accessColorLabel = tvAccess;
            if (accessColorLabel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvAccess");
                throw null;
            }
            accessColorLabel.setTextColor(getColor(R.color.accent_green));
        } else {
            TextView accessLabel = tvAccess;
            if (accessLabel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvAccess");
                throw null;
            }
            accessLabel.setText("Notification access: not granted");
            TextView accessColorLabel = tvAccess;
            if (accessColorLabel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvAccess");
                throw null;
            }
            accessColorLabel.setTextColor(getColor(R.color.accent_red));
        }
        Button accessButton = btnAccess;
        if (accessButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnAccess");
            throw null;
        }
        // The access button is enabled only while access is missing. The Bluetooth button and its
        // label follow hasBluetoothPermission the same way, which is evaluated twice here.
        accessButton.setEnabled(!granted);
        Button bleButton = btnBle;
        if (bleButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnBle");
            throw null;
        }
        bleButton.setEnabled(!hasBluetoothPermission());
        Button bleLabelButton = btnBle;
        if (bleLabelButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnBle");
            throw null;
        }
        bleLabelButton.setText(hasBluetoothPermission() ? "Bluetooth Permission Granted" : "Grant Bluetooth Permission");
    }

    /**
     * null shows the idle texts. Otherwise the icon is set when present or cleared when absent,
     * and title, text and sub are shown as given.
     */
    public final void showMapsRoute(MapsRoute mapsRoute) {
        if (mapsRoute == null) {
            ImageView iconView = ivMapsIcon;
            if (iconView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ivMapsIcon");
                throw null;
            }
            iconView.setImageDrawable(null);
            TextView titleView = tvMapsTitle;
            if (titleView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvMapsTitle");
                throw null;
            }
            titleView.setText("No route");
            TextView textView = tvMapsText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvMapsText");
                throw null;
            }
            textView.setText("Start a route in Google Maps");
            TextView subView = tvMapsSub;
            if (subView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvMapsSub");
                throw null;
            }
            subView.setText("");
            return;
        }
        Bitmap bitmap = mapsRoute.icon;
        if (bitmap != null) {
            ImageView iconView = ivMapsIcon;
            if (iconView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ivMapsIcon");
                throw null;
            }
            iconView.setImageBitmap(bitmap);
        } else {
            ImageView iconView = ivMapsIcon;
            if (iconView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ivMapsIcon");
                throw null;
            }
            iconView.setImageDrawable(null);
        }
        TextView titleView = tvMapsTitle;
        if (titleView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvMapsTitle");
            throw null;
        }
        titleView.setText(mapsRoute.title);
        TextView textView = tvMapsText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvMapsText");
            throw null;
        }
        textView.setText(mapsRoute.text);
        TextView subView = tvMapsSub;
        if (subView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvMapsSub");
            throw null;
        }
        subView.setText(mapsRoute.sub);
    }

    public final void showGuidance(NavUpdate navUpdate) {
        int i = 0;
        // When not navigating, all five guidance views are cleared and the method returns early,
        // so no journey line is added.
        if (!navUpdate.navigating) {
            ImageView arrowView = ivArrow;
            if (arrowView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ivArrow");
                throw null;
            }
            arrowView.setImageDrawable(null);
            TextView distView = tvDist;
            if (distView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvDist");
                throw null;
            }
            distView.setText("No route");
            TextView instrView = tvInstr;
            if (instrView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvInstr");
                throw null;
            }
            instrView.setText("Start a route in Google Maps");
            TextView etaView = tvEta;
            if (etaView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvEta");
                throw null;
            }
            etaView.setText("");
            TextView sourceView = tvArrowSource;
            if (sourceView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvArrowSource");
                throw null;
            }
            sourceView.setText("");
            return;
        }
        // While rerouting, the arrow is cleared whatever arrowId or bitmap the update carries.
        if (navUpdate.rerouting) {
            ImageView arrowView = ivArrow;
            if (arrowView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ivArrow");
                throw null;
            }
            arrowView.setImageDrawable(null);
            TextView sourceView = tvArrowSource;
            if (sourceView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvArrowSource");
                throw null;
            }
            sourceView.setText("Arrow: none while rerouting (the gauge shows dots)");
        } else {
            int arrowId = navUpdate.arrowId;
            // arrowId is 1-based and 0 means no stored arrow. For example, arrowId 3 uses
            // arrowNames.get(2), and the drawable is looked up at runtime by the name nav_arrow_
            // plus that entry.
            if (arrowId != 0) {
                List list = BleNavProtocol.arrowNames;
                String str = (String) list.get(arrowId - 1);
                ImageView arrowView = ivArrow;
                if (arrowView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ivArrow");
                    throw null;
                }
                arrowView.setImageResource(getResources().getIdentifier("nav_arrow_" + list.get(arrowId - 1), "drawable", getPackageName()));
                TextView sourceView = tvArrowSource;
                if (sourceView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tvArrowSource");
                    throw null;
                }
                sourceView.setText("Arrow: the gauge's stored \"" + str + "\" arrow, picked from Maps' words");
            } else {
                Arrow arrowBitmap = navUpdate.arrow;
                if (arrowBitmap != null) {
                    ImageView arrowView = ivArrow;
                    if (arrowView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ivArrow");
                        throw null;
                    }
                    Resources resources = getResources();
                    Bitmap.Config config = Bitmap.Config.ARGB_8888;
                    int width = arrowBitmap.width;
                    int height = arrowBitmap.height;
                    // An ARGB_8888 bitmap starts fully transparent, so only set bits become opaque
                    // white (-1 is 0xFFFFFFFF).
                    Bitmap createBitmap = Bitmap.createBitmap(width, height, config);
                    Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
                    // One bit per pixel, rows padded to whole bytes, most significant bit first
                    int rowBytes = (width + 7) / 8;
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // Example: width 10 gives rowBytes 2. Pixel (9, 3) reads byte 9/8 +
                            // 3*2 = 7 with mask 128 >> 1 = 64.
                            if (((128 >> (x % 8)) & arrowBitmap.bits[(x / 8) + (y * rowBytes)]) != 0) {
                                createBitmap.setPixel(x, y, -1);
                            }
                        }
                    }
                    arrowView.setImageDrawable(new BitmapDrawable(resources, createBitmap));
                    TextView sourceView = tvArrowSource;
                    if (sourceView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvArrowSource");
                        throw null;
                    }
                    sourceView.setText("Arrow: Maps' own picture sent as " + width + "x" + height + " dots (no stored arrow fits the words)");
                } else {
                    ImageView arrowView = ivArrow;
                    if (arrowView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ivArrow");
                        throw null;
                    }
                    arrowView.setImageDrawable(null);
                    TextView sourceView = tvArrowSource;
                    if (sourceView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvArrowSource");
                        throw null;
                    }
                    sourceView.setText("Arrow: none (Maps sent no picture and no stored arrow fits the words)");
                }
            }
        }
        // Rerouting takes precedence over arrived, and arrived takes precedence over the distance
        // text.
        if (navUpdate.rerouting) {
            TextView distView = tvDist;
            if (distView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvDist");
                throw null;
            }
            distView.setText("Rerouting");
        } else if (navUpdate.arrived) {
            TextView distView = tvDist;
            if (distView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvDist");
                throw null;
            }
            distView.setText("Arrived");
        } else {
            TextView distView = tvDist;
            if (distView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvDist");
                throw null;
            }
            UUID uuid = BleNavProtocol.serviceUuid;
            distView.setText(BleNavProtocol.normalizeText(navUpdate.distText));
        }
        TextView instrView = tvInstr;
        if (instrView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvInstr");
            throw null;
        }
        UUID uuid = BleNavProtocol.serviceUuid;
        instrView.setText(BleNavProtocol.normalizeText(navUpdate.instruction));
        TextView etaView = tvEta;
        if (etaView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvEta");
            throw null;
        }
        etaView.setText(BleNavProtocol.normalizeText(navUpdate.etaText));
        int progress = navUpdate.progress;
        // progress is in tenths of a percent: 0 to 1000 is valid, and 457 shows as 45 % after
        // integer division. Anything else, such as -1, is shown as unknown.
        if (progress >= 0 && progress < 1001) {
            i = 1;
        }
        if (i != 0) {
            TextView sourceView = tvArrowSource;
            if (sourceView != null) {
                // Every navigating path above resets tvArrowSource first, so exactly one journey
                // line follows the arrow text.
                sourceView.append("\nJourney: " + (progress / 10) + " % done (the ring on the gauge)");
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tvArrowSource");
                throw null;
            }
        }
        TextView sourceView = tvArrowSource;
        if (sourceView != null) {
            sourceView.append("\nJourney: not known yet (Maps shows no time or distance left), no ring");
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("tvArrowSource");
            throw null;
        }
    }

    public final void updateIdleLabel(String status) {
        TextView bleView = tvBle;
        if (bleView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvBle");
            throw null;
        }
        bleView.setText(status);
    }

    public final void updateNavigationLabel(String text) {
        TextView routeView = tvRouteInfo;
        if (routeView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvRouteInfo");
            throw null;
        }
        routeView.setText(text);
    }

    public final void updateListenerText(String text) {
        TextView headerView = tvHeader;
        if (headerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvHeader");
            throw null;
        }
        headerView.setText(text);
    }

    public final void updateListenerLabel(MapsRoute mapsRoute) {
        showMapsRoute(mapsRoute);
    }

    public final void updateMiniDisplay(NavUpdate navUpdate) {
        showGuidance(navUpdate);
    }
}
