/*
 * Stand-in for the Android host and for everything outside the app: it runs MainActivity under
 * Robolectric (created, started, resumed) and plays, from a script, the user, Android's settings
 * and permission dialog, Google Maps' navigation notification and the Bluetooth LE gauge
 * (Robolectric's Bluetooth shadows). After every step it prints what the app logged, the screens
 * it started, the bytes the gauge received and the screen.
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.args=SCRIPT (one step a line; see example.txt).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import app.nav.BleNavProtocol;
import app.nav.GaugeLink;
import app.nav.NavPatterns;
import app.nav.NavUpdate;

import com.bellelix.can2gaugelink.MainActivity;
import com.bellelix.can2gaugelink.MapsNotificationListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import kotlinx.coroutines.flow.MutableStateFlow;

import notification.NotificationListenerCache;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    static final String GAUGE_ADDRESS = "C2:6A:00:00:00:01";

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: mvn -B -q test-compile exec:java -Dexec.args=SCRIPT");
            System.exit(2);
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("host.script", new File(args[0]).getAbsolutePath());
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getMessage()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    MapsNotificationListener listener;
    BluetoothAdapter adapter;
    BluetoothDevice gauge;
    final HashSet<BluetoothGatt> answered = new HashSet<>();
    /** The writes the gauge received, one line each: "distance: 01 20 ..." or "instruction: ...". */
    public final List<String> written = new ArrayList<>();
    /** What the gauge offers and whether it confirms writes; tests change them to play a faulty gauge. */
    public UUID[] gaugeCharacteristics = {BleNavProtocol.instructionUuid, BleNavProtocol.distanceUuid};
    public boolean gaugeConfirmsWrites = true;
    ShadowActivity.PermissionsRequest lastAnswered;
    StatusBarNotification mapsNotification;
    int logsShown;

    @Test
    public void run() throws Exception {
        File script = new File(System.getProperty("host.script"));
        start();
        report("start");
        List<String> lines = Files.readAllLines(script.toPath());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                step(line, script.getAbsoluteFile().getParentFile());
            } catch (IllegalArgumentException e) {
                throw new AssertionError(script + ":" + (i + 1) + ": " + e.getMessage() + ": " + line);
            }
            report(line);
        }
    }

    /** A new process: the app's process-wide state as it starts, then the screen opened. */
    public void start() {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth is switched on at every start, and no step turns it off again.
        shadowOf(adapter).setEnabled(true);
        listener = Robolectric.buildService(MapsNotificationListener.class).create().get();
        listener.onListenerConnected();
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        controller.create();
        idle();
        controller.start();
        idle();
        controller.resume();
        idle();
        controller.visible();
        idle();
    }

    /**
     * A process starts with the app's static state fresh; under Robolectric one sandbox serves
     * every test, so each start sets that state back.
     */
    @SuppressWarnings("unchecked")
    public static void newProcess() {
        for (String name : new String[]{"gatt", "fallbackCharacteristic", "controlCharacteristic"}) {
            ReflectionHelpers.setStaticField(GaugeLink.class, name, null);
        }
        for (String name : new String[]{"scanning", "writePending", "connected", "started"}) {
            ReflectionHelpers.setStaticField(GaugeLink.class, name, false);
        }
        ReflectionHelpers.setStaticField(GaugeLink.class, "lastSentNavState", null);
        ReflectionHelpers.setStaticField(GaugeLink.class, "state", NavUpdate.DEFAULT);
        ((kotlin.collections.ArrayDeque<?>) ReflectionHelpers.getStaticField(GaugeLink.class, "writeQueue")).clear();
        ((MutableStateFlow<String>) ReflectionHelpers.getStaticField(GaugeLink.class, "_statusFlow")).setValue("Idle");
        ((MutableStateFlow<String>) ReflectionHelpers.getStaticField(GaugeLink.class, "_navigationTextFlow")).setValue("");
        ((MutableStateFlow<NavUpdate>) ReflectionHelpers.getStaticField(GaugeLink.class, "_gaugeStateFlow")).setValue(NavUpdate.DEFAULT);
        MapsNotificationListener.routeStateRef.setValue(null);
        MapsNotificationListener.statusTextRef.setValue("Notification listener not connected");
        NotificationListenerCache.cachedSetting = null;
        NotificationListenerCache.enabledPackages = new HashSet<>();
        NavPatterns.lastDistanceMeters = 0;
    }

    public void step(String line, File folder) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "shot":
                View decor = activity.getWindow().getDecorView();
                Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(picture));
                try (FileOutputStream out = new FileOutputStream(rest)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + rest);
                break;
            case "access":
                boolean on = rest.equals("on");
                if (!on && !rest.equals("off")) throw new IllegalArgumentException("access takes on or off");
                ComponentName component = new ComponentName(activity, MapsNotificationListener.class);
                // Only the setting and a pause and resume change here; the listener connected in
                // start stays connected, whereas Android unbinds a notification listener whose
                // access is revoked.
                Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                        on ? component.flattenToString() : "");
                controller.pause();
                idle();
                controller.resume();
                break;
            case "tap":
                View button = view(rest);
                if (button.isEnabled()) button.performClick();
                else System.out.println(rest + " is disabled: the tap does nothing");
                break;
            case "permissions":
                boolean grant = rest.equals("grant");
                if (!grant && !rest.equals("deny")) throw new IllegalArgumentException("permissions takes grant or deny");
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request == null || request == lastAnswered) {
                    System.out.println("the app asked for no permission");
                    break;
                }
                lastAnswered = request;
                // As Android's own answer does, the activity may ask again afterwards.
                ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
                int[] results = new int[request.requestedPermissions.length];
                // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED; every
                // requested permission gets the same answer, unlike Android's dialog, where the
                // user can grant some and deny others.
                java.util.Arrays.fill(results, grant ? 0 : -1);
                if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
                // The answer goes straight to onRequestPermissionsResult right away, whatever
                // lifecycle state the activity is in.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "maps":
                if (rest.equals("end")) {
                    if (mapsNotification != null) listener.onNotificationRemoved(mapsNotification);
                    mapsNotification = null;
                    break;
                }
                String[] maps = fields(rest, 3, 4);
                Notification.Builder nav = new Notification.Builder(activity, "navigation")
                        .setSmallIcon(android.R.drawable.ic_dialog_map)
                        .setContentTitle(maps[0]).setContentText(maps[1]).setSubText(maps[2])
                        .setCategory(Notification.CATEGORY_NAVIGATION).setOngoing(true);
                if (maps.length == 4) {
                    File file = new File(folder, maps[3]);
                    if (!file.isFile()) throw new IllegalArgumentException("no picture " + maps[3]);
                    byte[] png = Files.readAllBytes(file.toPath());
                    Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
                    nav.setLargeIcon(icon);
                }
                mapsNotification = posted("com.google.android.apps.maps", nav.build());
                listener.onNotificationPosted(mapsNotification);
                break;
            case "post":
                String[] post = fields(rest, 3, 3);
                listener.onNotificationPosted(posted(post[0], new Notification.Builder(activity, "messages")
                        .setSmallIcon(android.R.drawable.sym_action_chat)
                        .setContentTitle(post[1]).setContentText(post[2]).build()));
                break;
            case "gauge":
                if (rest.equals("lost")) {
                    // Out of range: the open link times out (status 8), and nothing answers until the gauge is back.
                    for (BluetoothGatt gatt : answered) {
                        if (shadowOf(gatt).isConnected()) {
                            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothGatt.STATE_DISCONNECTED);
                        }
                    }
                    gauge = null;
                } else if (rest.isEmpty()) {
                    gaugeInRange();
                } else {
                    throw new IllegalArgumentException("gauge takes nothing or lost");
                }
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000)));
                break;
            default:
                throw new IllegalArgumentException("unknown step");
        }
        idle();
    }

    static String[] fields(String rest, int least, int most) {
        String[] fields = rest.split("\\|", -1);
        if (fields.length < least || fields.length > most) {
            throw new IllegalArgumentException("takes " + least + (most > least ? " or " + most : "") + " fields split by |");
        }
        for (int i = 0; i < fields.length; i++) fields[i] = fields[i].trim();
        return fields;
    }

    static StatusBarNotification posted(String pkg, Notification notification) {
        return new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The gauge advertises the navigation service: to the running scans, or to the next one. */
    void gaugeInRange() {
        gauge = adapter.getRemoteDevice(GAUGE_ADDRESS);
        byte[] uuid = new byte[16];
        java.nio.ByteBuffer.wrap(uuid).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putLong(BleNavProtocol.serviceUuid.getLeastSignificantBits())
                .putLong(BleNavProtocol.serviceUuid.getMostSignificantBits());
        byte[] advertisement = new byte[3 + 2 + 16];
        advertisement[0] = 2;
        advertisement[1] = 1;
        advertisement[2] = 6;
        advertisement[3] = 17;
        advertisement[4] = 7;
        System.arraycopy(uuid, 0, advertisement, 5, 16);
        ScanResult result = new ScanResult(gauge, ScanRecord.parseFromBytes(advertisement), -50, System.nanoTime());
        List<org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams> scans =
                shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
        if (scans.isEmpty()) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        }
        for (org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scans)) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null) callback.onScanResult(1, result);
        }
    }

    /** Runs the main looper; a GATT that the app opened to the gauge is answered as the gauge would. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (gauge == null) return;
        for (BluetoothGatt gatt : new ArrayList<>(shadowOf(gauge).getBluetoothGatts())) {
            // The answered set makes the gauge answer each GATT only once; a closed GATT gets no
            // answer.
            if (shadowOf(gatt).isClosed() || !answered.add(gatt)) continue;
            BluetoothGattService service = new BluetoothGattService(BleNavProtocol.serviceUuid,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : gaugeCharacteristics) {
                service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            shadowOf(gatt).addDiscoverableService(service);
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    app.onMtuChanged(g, mtu, status);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    String name = c.getUuid().equals(BleNavProtocol.distanceUuid) ? "distance" : "instruction";
                    written.add(name + ": " + hex(shadowOf(g).getLatestWrittenBytes()));
                    if (gaugeConfirmsWrites) app.onCharacteristicWrite(g, c, status);
                }
            });
            shadowOf(gatt).notifyConnection(GAUGE_ADDRESS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x ", b));
        return sb.toString().trim();
    }

    void report(String line) {
        System.out.println("== " + line);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
            if (item.tag.equals("GaugeLink") || item.tag.equals("DumpState")) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        logsShown = logs.size();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent.getAction());
        }
        written.forEach(write -> System.out.println("gauge <- " + write));
        written.clear();
        print(activity.findViewById(android.R.id.content));
        System.out.println();
    }

    public View view(String id) {
        int number = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        View view = number == 0 ? null : activity.findViewById(number);
        if (view == null) throw new IllegalArgumentException("no view " + id);
        return view;
    }

    public String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    void print(View view) {
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            String name = activity.getResources().getResourceEntryName(view.getId());
            if (view instanceof ImageView) {
                System.out.println(name + ": " + (((ImageView) view).getDrawable() != null ? "picture" : "no picture"));
            } else if (view instanceof TextView) {
                String text = ((TextView) view).getText().toString().replace("\n", " / ");
                System.out.println(name + ": \"" + text + "\""
                        + (view instanceof android.widget.Button ? (view.isEnabled() ? " (enabled)" : " (disabled)") : ""));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
