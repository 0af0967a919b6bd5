/*
 * Finds a gauge by scanning for BLE advertisements that carry the navigation service, connects to
 * it, and writes each navigation update to two characteristics of that service. Control runs from
 * the scan result to connect, then the MTU request, then service discovery, then SendState;
 * OnNavChanged feeds later updates into the same SendState. Writes pass through a queue that
 * merges writes to the same characteristic and lets only one write run at a time. The write
 * callback or a timeout frees that slot. Status, display text and the latest update are published
 * as state flows for the UI.
 */
package app.nav

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Maintains a BLE connection to the gauge and keeps its navigation
 * characteristics in sync with the current [NavUpdate].
 */
object GaugeLink {

    /**
     * Public entry points and timers post onto this main-looper handler, and the GATT callbacks
     * are delivered through it, so start, OnNavChanged, the GATT callbacks, the scan timeout and
     * the write timeout run one at a time on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Status shown to the UI.
    private val _statusFlow = MutableStateFlow("Idle")
    val statusFlow: StateFlow<String> = _statusFlow
    private val _navigationTextFlow = MutableStateFlow("")
    val navigationTextFlow: StateFlow<String> = _navigationTextFlow
    private val _gaugeStateFlow = MutableStateFlow(NavUpdate.DEFAULT)
    val gaugeStateFlow: StateFlow<NavUpdate> = _gaugeStateFlow

    /**
     * Latest update. SendState reads it, so a connection that finishes service discovery pushes
     * whatever arrived while disconnected.
     */
    private var state: NavUpdate = NavUpdate.DEFAULT

    /**
     * Set by start. enabledAdapter reads it, so scanning or connecting before start throws an
     * uninitialized-property exception.
     */
    private lateinit var app: Context
    private var gatt: BluetoothGatt? = null
    /**
     * Holds the characteristic found under instructionUuid. It is null until services are
     * discovered and is cleared again on disconnect.
     */
    var fallbackCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Holds the characteristic found under distanceUuid, with the same lifetime as
     * fallbackCharacteristic.
     */
    private var controlCharacteristic: BluetoothGattCharacteristic? = null
    private var scanning = false
    private var autoConnect = false

    /**
     * Pending writes keyed by characteristic UUID; EnqueueWrite keeps at most one entry per UUID.
     */
    private val writeQueue = ArrayDeque<Pair<UUID, ByteArray>>()
    /**
     * True while a write is in flight; cleared by onCharacteristicWrite, by the write timeout or
     * by a refused write.
     */
    private var writePending = false
    private var connected = false
    // Last nav state pushed to the gauge; null forces the nav state to be sent again.
    private var lastSentNavState: Arrow? = null

    /**
     * Guards start so that repeated calls scan only once.
     */
    var started = false

    fun start(ctx: Context) {
        mainHandler.post {
            if (started) return@post
            started = true
            // Keeps the application context rather than the caller's, so this object can outlive
            // an activity.
            app = ctx.applicationContext
            StartScan()
        }
    }

    @SuppressLint("MissingPermission")
    private fun StartScan() {
        // A disabled adapter and a missing LE scanner both end here with the same status and no
        // scan.
        val adapter = enabledAdapter() ?: run {
            showStatus("Bluetooth off")
            return
        }
        val leScanner = adapter.bluetoothLeScanner ?: run {
            showStatus("Bluetooth off")
            return
        }

        // The filter asks the platform only for advertisements of the navigation service;
        // onScanResult checks the UUID list again before connecting.
        val filters = listOf(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(BleNavProtocol.serviceUuid))
                .build()
        )
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        scanning = true
        leScanner.startScan(filters, settings, scanCallback)
        showStatus("Searching for gauge…")

        // Stop scanning after 30s if no gauge was picked up.
        mainHandler.postDelayed({
            // Skipped when a scan result already stopped the scan; otherwise the status reports
            // whether a link came up in the meantime.
            if (scanning) {
                StopScan()
                if (connected) showStatus("Connected to gauge") else showStatus("No gauge found")
            }
        }, SCAN_TIMEOUT_MS)
    }

    @SuppressLint("MissingPermission")
    private fun StopScan() {
        // A second call does nothing because the flag is already false.
        if (!scanning) return
        scanning = false
        enabledAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    /**
     * Publishes the update at once and pushes it to the gauge if connected; while disconnected it
     * is only kept in state.
     */
    fun OnNavChanged(u: NavUpdate) {
        mainHandler.post {
            state = u
            _gaugeStateFlow.value = u
            SendState()
        }
    }

    // ---- gatt connection -------------------------------------------------

    @SuppressLint("MissingPermission")
    private fun Connect(address: String, withAutoConnect: Boolean) {
        val adapter = enabledAdapter() ?: run {
            showStatus("Bluetooth off")
            return
        }
        val device = adapter.getRemoteDevice(address) ?: run {
            showStatus("Bluetooth off")
            return
        }
        // Closes any previous GATT client first so only one connection is held, and clears
        // connected until the callback reports STATE_CONNECTED.
        gatt?.close()
        connected = false
        autoConnect = withAutoConnect
        showStatus("Waiting for gauge $address…")
        gatt = device.connectGatt(
            app,
            withAutoConnect,
            gattCallback,
            BluetoothDevice.TRANSPORT_LE,
            BluetoothDevice.PHY_LE_1M_MASK,
            mainHandler
        )
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results without a scan record or service list are ignored; the first result that
            // carries the service UUID stops the scan and connects to that device.
            val record: ScanRecord = result.scanRecord ?: return
            val services = record.serviceUuids ?: return
            if (services.none { it.uuid == BleNavProtocol.serviceUuid }) return
            val address = result.device.address
            StopScan()
            Connect(address, true)
        }

        override fun onScanFailed(errorCode: Int) {
            showStatus("Scan failed ($errorCode)")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                this@GaugeLink.gatt = gatt
                connected = true
                // Resetting to null makes the first SendState after connecting resend the nav state.
                lastSentNavState = null
                showStatus("Connecting to gauge…")
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                // The MTU request comes first, and its callback in onMtuChanged is what starts
                // service discovery.
                gatt.requestMtu(247)
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Disconnect drops every queued write and both characteristics, so nothing is
                // written until discovery runs again. Status GATT_SUCCESS shows as a plain
                // disconnect; any other status shows its code, and a lost link is connected again
                // to the same gauge.
                connected = false
                writePending = false
                fallbackCharacteristic = null
                controlCharacteristic = null
                writeQueue.clear()
                showStatus(
                    if (status == BluetoothGatt.GATT_SUCCESS) "Disconnected"
                    else "Connection failed ($status)"
                )
                gatt.close()
                this@GaugeLink.gatt = null
                if (status != BluetoothGatt.GATT_SUCCESS) Connect(gatt.device.address, autoConnect)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A failed discovery, or a service lacking either characteristic, ends in disconnect,
            // and the disconnect callback then clears the link state.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect()
                return
            }
            val service = gatt.getService(BleNavProtocol.serviceUuid)
            val distance = service?.getCharacteristic(BleNavProtocol.distanceUuid)
            val instruction = service?.getCharacteristic(BleNavProtocol.instructionUuid)
            if (distance == null || instruction == null) {
                showStatus("Gauge compatibility error")
                gatt.disconnect()
                return
            }
            controlCharacteristic = distance
            fallbackCharacteristic = instruction
            showStatus("Connected to gauge")
            // Pushes the current state right away, because updates that arrived before this point
            // were not written.
            SendState()
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery starts whether or not the MTU request succeeded, which keeps the connect
            // steps in a fixed order.
            gatt.discoverServices()
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Completion frees the single in-flight slot and starts the next queued write,
            // whatever the status.
            mainHandler.removeCallbacks(writeTimeout)
            writePending = false
            ProcessWriteQueue()
        }
    }

    /**
     * Runs WRITE_TIMEOUT_MS after a write starts if no completion has arrived, so a lost callback
     * cannot stall the queue for good.
     */
    private val writeTimeout = Runnable {
        if (writePending) {
            writePending = false
            ProcessWriteQueue()
        }
    }

    private fun EnqueueWrite(charUuid: UUID, bytes: ByteArray) {
        // Coalesce writes for the same characteristic so a rapid state burst doesn't
        // pile up on the gatt queue.
        val idx = writeQueue.indexOfFirst { it.first == charUuid }
        // Replacing in place keeps the entry's position: a newer instruction value queued behind a
        // pending nav-state write still goes second.
        if (idx >= 0) writeQueue[idx] = charUuid to bytes else writeQueue.addLast(charUuid to bytes)
        ProcessWriteQueue()
    }

    @SuppressLint("MissingPermission")
    private fun ProcessWriteQueue() {
        // Only one GATT write may be outstanding at a time, so further entries wait for completion
        // or the timeout.
        if (writePending || !connected) return
        // The entry is removed before the write starts, so a refused write is dropped rather than
        // retried.
        val next = if (writeQueue.isEmpty()) null else writeQueue.removeFirst()
        val (charUuid, bytes) = next ?: return
        val gatt = gatt ?: return
        val characteristic = if (charUuid == BleNavProtocol.distanceUuid)
            controlCharacteristic else fallbackCharacteristic ?: return
        if (characteristic == null) return

        writePending = true
        // API 33 and later take the bytes as an argument and return a status code; older releases
        // write the value set on the characteristic and return a boolean.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, bytes,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                characteristic.value = bytes
                gatt.writeCharacteristic(characteristic)
            }
        }
        // On refusal the slot is freed but nothing more is sent; the remaining entries wait for
        // the next EnqueueWrite.
        if (!started) {
            writePending = false
            // Force the next SendState to re-send the nav state.
            if (charUuid == BleNavProtocol.distanceUuid) lastSentNavState = null
            Log.w("GaugeLink", "writeCharacteristic refused")
        } else {
            // The timeout is armed only for accepted writes and is cancelled in
            // onCharacteristicWrite.
            mainHandler.postDelayed(writeTimeout, WRITE_TIMEOUT_MS)
        }
    }

    // ---- wire push -------------------------------------------------------

    private fun SendState() {
        // Nothing is queued while disconnected; onServicesDiscovered calls this again once the
        // link is ready.
        if (!connected) return
        val update = state

        // The nav-state write is queued ahead of the instruction write.
        val navState: Arrow? = if (update.arrowId == 0) update.arrow else null
        if (navState != null && navState != lastSentNavState) {
            // Layout is a leading byte 1, then width, height, the distance through writeInt32, then
            // the picture's bits; the capacity of 7 covers three single bytes plus four for the
            // distance.
            val bytes = ByteArrayOutputStream(7 + navState.bits.size).apply {
                write(1)
                write(navState.width)
                write(navState.height)
                BleNavProtocol.writeInt32(this, navState.distance)
                write(navState.bits)
            }.toByteArray()
            EnqueueWrite(BleNavProtocol.distanceUuid, bytes)
            lastSentNavState = navState
        }

        val instructionValue = ByteArrayOutputStream(176).apply {
            // Fixed fields take 13 bytes: leading byte, flags, arrowId, two 4-byte distances and 2
            // bytes of progress. The three strings follow with limits of 15, 95 and 39.
            write(1)
            // Flag bits are 1 for navigating, 2 for rerouting and 4 for arrived; navigating and
            // arrived together give 5.
            var flags = 0
            if (update.navigating) flags = flags or 1
            if (update.rerouting) flags = flags or 2
            if (update.arrived) flags = flags or 4
            write(flags)
            // write keeps only the low 8 bits of the value.
            write(update.arrowId)

            // 0xFFFFFFFF marks an unknown distance; known distances are clamped below it.
            val remainingMeters = update.distanceMeters
            // For example, null gives 4294967295, -5 gives 0 and 5000000000 gives 4294967294.
            val clamped = when {
                remainingMeters == null -> 4294967295L
                remainingMeters < 0L -> 0L
                remainingMeters > 4294967294L -> 4294967294L
                else -> remainingMeters
            }
            BleNavProtocol.writeInt32(this, clamped)

            // The distance to the next step comes from the snapshot only when arrowId is 0;
            // otherwise 0 is sent.
            val nextDist = if (update.arrowId == 0) update.arrow?.distance ?: 0L else 0L
            BleNavProtocol.writeInt32(this, nextDist)

            // 0xFFFF marks an unknown progress value.
            val progress = update.progress
            // Values in 0..1000 are sent as they are and anything else as 65535, low byte first:
            // 750 becomes 0xEE then 0x02.
            val progressValue = if (progress in 0..1000) progress else 65535
            write(progressValue and 0xFF)
            write((progressValue shr 8) and 0xFF)

            BleNavProtocol.writeString(this, update.distText, 15)
            BleNavProtocol.writeString(this, update.instruction, 95)
            BleNavProtocol.writeString(this, update.etaText, 39)
        }.toByteArray()
        EnqueueWrite(BleNavProtocol.instructionUuid, instructionValue)

        // UI text joins distance and instruction with two spaces and puts the ETA on a second
        // line.
        _navigationTextFlow.value = if (update.navigating)
            update.distText + "  " + update.instruction + "\n" + update.etaText
        else "Not navigating"
    }

    private fun showStatus(status: String) {
        // Every status goes to both the UI flow and the log.
        _statusFlow.value = status
        Log.i("GaugeLink", status)
    }

    @Suppress("MissingPermission")
    private fun enabledAdapter(): BluetoothAdapter? {
        // Returns null when the device has no adapter or Bluetooth is switched off; callers report
        // both cases as Bluetooth off.
        val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter ?: return null
        return if (adapter.isEnabled) adapter else null
    }

    /**
     * The scan gives up after 30 s; a write with no completion is abandoned after 3 s.
     */
    private const val SCAN_TIMEOUT_MS = 30_000L
    private const val WRITE_TIMEOUT_MS = 3_000L
}
