package com.obtera.ds.jokercontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtera.ds.ble.BlePeripheral;
import com.obtera.ds.ds700app.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Joker control screen. It binds BluetoothLeService (the phone as central for the joker units:
 * the service connects to them and hands their frames to the parse methods below) and drives
 * BlePeripheral (the phone as "phone panel" peripheral: advertised again every few seconds by
 * backgroundTask while nothing is connected). The service and BlePeripheral call into the
 * running screen through instance.
 */
public class JokerControlActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy. It is null whenever the screen is not open, so
     * callers must check it.
     */
    public static JokerControlActivity instance = null;

    /** Cleared by BluetoothLeService on every frame it receives from the unit. */
    public static boolean alarmArmed = false;
    /** Set by BluetoothLeService when a kind-6 peer (sensor S4) is connected. */
    public static boolean jokerPreferred = false;
    /** While true the legacy scan of BluetoothLeService takes only very strong signals. */
    public static boolean connecting = false;
    /** Which of its two service UUIDs BlePeripheral serves. */
    public static boolean usePrimaryServiceUuid = true;
    /** Debug output of the screen (stored by AppSettings under key_btc_mod1). */
    public static boolean debugMode = false;

    // Commands to the unit, in the frame shape the phone-panel commands of BleController use
    // (command byte, 02 03 04 05 06 07 08 00 09, zero padding to 20 bytes). The unit answers with
    // a frame whose byte 0 is the command byte (C0 confirm, 55 status, 57 peer configuration).
    public static final byte[] CMD_BOND = command(0xC0);
    public static final byte[] CMD_INFO = command(0x55);
    public static final byte[] CMD_GET_PEER_CONFIG = command(0x57);
    /** Asks for the next status packet (55) while the last one had no FF in byte 1. */
    public static final byte[] CMD_STATUS_NEXT = command(0x56);
    /** Asks for the next debug packet (DE) while the last one had no FF in byte 1. */
    public static final byte[] CMD_DEBUG_NEXT = command(0xDF);

    /**
     * First frame BlePeripheral sends to a central: "D1", the get-host request of BleController.
     * The central answers with a D1 frame that carries its host name from byte 5 on.
     */
    public static final byte[] centralKindCommand = {0x44, 0x31, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    TextView connectionText;
    TextView rssiText;
    TextView jokersText;
    TextView statusText;
    TextView configText;
    TextView panelText;
    TextView consoleText;
    ScrollView consoleScroll;

    BluetoothLeService bleService = null;
    Timer peripheralTimer = null;
    AlertDialog bondDialog = null;

    // joker serialization -> last state seen in its advertisement
    final Map<String, String> jokers = new LinkedHashMap<String, String>();
    /**
     * Holds the packets of one status answer. statusComplete true means the next 55 packet starts
     * a new answer.
     */
    final StringBuilder statusPackets = new StringBuilder();
    boolean statusComplete = true;

    final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of another type leaves bleService null.
            if (!(service instanceof BluetoothLeService.LocalBinder)) return;
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                Log.i("DS700APP-Central", "JokerControlActivity Unable to initialize BluetoothLeService");
            }
            bleService.scanLeDevice(true);
            updateConnectedDeviceInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
            updateConnectedDeviceInfo();
        }
    };

    /**
     * Builds a 20-byte frame. Example: command(0x55) gives 55 02 03 04 05 06 07 08 00 09 followed
     * by ten 00 bytes.
     */
    static byte[] command(int code) {
        byte[] frame = new byte[20];
        byte[] head = {(byte) code, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09};
        System.arraycopy(head, 0, frame, 0, head.length);
        return frame;
    }

    /**
     * Space-separated upper-case hex from index from on. Example: {0x55, 0x01, 0xAB} from 1 gives
     * "01 AB". A from at or past the end gives "".
     */
    static String toHex(byte[] data, int from) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < data.length; i++) s.append(String.format("%02X ", data[i]));
        return s.toString().trim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.joker_control);

        connectionText = findViewById(R.id.textView_joker_control_connection);
        rssiText = findViewById(R.id.textView_joker_control_rssi);
        jokersText = findViewById(R.id.textView_joker_control_jokers);
        statusText = findViewById(R.id.textView_joker_control_status);
        configText = findViewById(R.id.textView_joker_control_config);
        panelText = findViewById(R.id.textView_joker_control_panel);
        consoleText = findViewById(R.id.textView_joker_control_console);
        consoleScroll = findViewById(R.id.scrollView_joker_control_console);

        instance = this;

        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
        // Starting the service before binding keeps it running after unbindService in onDestroy.
        if (!BluetoothLeService.serviceRunning) startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Phone panel: backgroundTask runs its own 2.5 s throttle and only re-advertises while
        // isDisconnected() is true.
        final Context appContext = getApplicationContext();
        // The adapter is set up before the first timer tick, which comes 500 ms later. Later ticks
        // come every 1000 ms on the Timer thread.
        BlePeripheral.initAdapter(appContext);
        peripheralTimer = new Timer();
        peripheralTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skips a tick that fires after onDestroy has cleared instance.
                if (instance != null) BlePeripheral.backgroundTask(appContext);
            }
        }, 500, 1000);

        updateConnectedDeviceInfo();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first, so backgroundTask cannot advertise again while the
        // peripheral is being torn down.
        peripheralTimer.cancel();
        BlePeripheral.sendPersistConnStop(getApplicationContext());
        BlePeripheral.destroyPeripheral();
        BlePeripheral.resetAdvertisingAndServer();

        if (bondDialog != null) bondDialog.dismiss();
        unbindService(serviceConnection);
        bleService = null;
        // Cleared last, so ConsoleLog and the service stop reaching this screen only after
        // teardown.
        instance = null;
        super.onDestroy();
    }

    /**
     * Disconnected while neither a unit is connected to the central nor a central has identified
     * itself to the phone panel.
     */
    public boolean isDisconnected() {
        boolean unitConnected = bleService != null && bleService.isConnected();
        // connectedCount becomes 1 when parseCentralData sees the central's D1 answer.
        return !unitConnected && BlePeripheral.connectedCount <= 0;
    }

    /**
     * Touches views, so it must run on the UI thread. ConsoleLog posts it there.
     * parseConfirmResponse and parsePeripheralStatusData call it directly, so they must also be
     * called on the UI thread.
     */
    public void logToConsole(String text) {
        consoleText.append(text + "\n");
        // keeps the last part only, so a long session does not grow the view without bound
        if (consoleText.length() > 20000) {
            CharSequence all = consoleText.getText();
            consoleText.setText(all.subSequence(all.length() - 10000, all.length()));
        }
        // Posted, so the scroll happens after the appended text has been laid out.
        consoleScroll.post(new Runnable() {
            public void run() {
                consoleScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public void showRSSIIndicator(int rssi) {
        rssiText.setText(rssi + " dBm");
    }

    public void updateConnectedDeviceInfo() {
        // A null deviceName means no unit is connected. It also resets jokerPreferred.
        String name = bleService != null ? bleService.deviceName : null;
        if (name != null) {
            connectionText.setText(getString(R.string.STR_JOKER_CONTROL_CONNECTED, name.trim()));
        } else {
            jokerPreferred = false;
            connectionText.setText(R.string.STR_JOKER_CONTROL_DISCONNECTED);
        }
    }

    /**
     * Data from advertisements; byte 0 tells where it came from: 1 debug service data (E8 D5
     * removed), 2 manufacturer data of a "DS-DFU" unit, 5 other manufacturer data (D5 ... 06).
     */
    public void handleAdvertisingData(byte[] data) {
        // Null or empty data is ignored. An unknown source byte is shown as its signed decimal
        // value, e.g. 0xFF gives "-1".
        if (data == null || data.length < 1) return;
        String source;
        switch (data[0]) {
            case 1: source = "DEBUG"; break;
            case 2: source = "DFU"; break;
            case 5: source = "DATA"; break;
            default: source = String.valueOf(data[0]); break;
        }
        if (debugMode) logToConsole("ADV " + source + ": " + toHex(data, 1));
    }

    /**
     * A joker seen in an advertisement: kind 3 = control advertisement, 4 = bond or debug
     * advertisement; bond is the bond digit (0xFF when the advertisement carries none).
     */
    public void updateJokerEntry(String dsSerialization, int kind, int bond) {
        // Example: kind 4 with bond 2 gives "bond 2". Kind 3 with bond 0xFF gives "control".
        String state = (kind == 3 ? "control" : kind == 4 ? "bond" : String.valueOf(kind));
        if (bond != 0xFF) state += " " + bond;
        // The LinkedHashMap keeps first-seen order. Putting a known serialization again replaces
        // its state in place.
        jokers.put(dsSerialization, state);

        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : jokers.entrySet()) {
            s.append(e.getKey()).append("   ").append(e.getValue()).append("\n");
        }
        jokersText.setText(s.toString().trim());
    }

    public void showPopupJokerBond(String dsSerialization, int confirm) {
        // The & 0xFF makes the code print unsigned. Example: -64 prints "C0".
        String message = getString(R.string.STR_JOKER_CONTROL_BOND_CONFIRM, dsSerialization, String.format("%02X", confirm & 0xFF));
        // one dialog for the repeated advertisements of the same confirmation
        if (bondDialog == null) {
            bondDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
        }
        // Updated on every call, so a reused dialog shows the latest code.
        bondDialog.setMessage(message);
        if (!bondDialog.isShowing()) bondDialog.show();
    }

    /**
     * C0 frame: confirmation code (byte 1) and the unit's id (bytes 2-5, hex).
     */
    public void parseConfirmResponse(int confirm, String id) {
        String text = getString(R.string.STR_JOKER_CONTROL_CONFIRM, id.trim(), String.format("%02X", confirm & 0xFF));
        statusText.setText(text);
        logToConsole(text);
    }

    /**
     * DE frame: byte 1 is the packet number (FF for the last one), bytes 2-19 the debug data.
     */
    public void parseJokerE8BLEDebugData(byte[] data) {
        // Needs at least 2 bytes. The packet number prints unsigned, e.g. 0x80 gives "128".
        String packet = (data[1] == (byte) 0xFF) ? "end" : String.valueOf(data[1] & 0xFF);
        logToConsole("DEBUG " + packet + ": " + toHex(data, 2));
    }

    /**
     * 55 frames: byte 1 is the packet number (FF for the last one), bytes 2-19 the status data.
     * The packets of one answer are shown together.
     */
    public void parsePeripheralStatusData(byte[] data) {
        // A new answer starts only after the previous one ended with FF. Example: packets 01, 02
        // and FF are shown together, and the next 01 clears them.
        if (statusComplete) statusPackets.setLength(0);
        statusComplete = (data[1] == (byte) 0xFF);

        statusPackets.append(toHex(data, 2)).append("\n");
        statusText.setText(getString(R.string.STR_JOKER_CONTROL_STATUS) + "\n" + statusPackets.toString().trim());
        logToConsole("STATUS " + (statusComplete ? "end" : String.valueOf(data[1] & 0xFF)) + ": " + toHex(data, 2));
    }

    /**
     * 57 frame: the configuration of the connected peer in bytes 1-19. Called on the GATT thread.
     */
    public void parsePeripheralConfig(byte[] data) {
        // The frame is copied, so the UI runnable shows the bytes as they were at call time even
        // if the caller reuses the array.
        final byte[] frame = data.clone();
        runOnUiThread(new Runnable() {
            public void run() {
                configText.setText(getString(R.string.STR_JOKER_CONTROL_CONFIG) + "\n" + toHex(frame, 1));
                logToConsole("CONFIG: " + toHex(frame, 1));
            }
        });
    }

    /**
     * 8B frame: the unit confirms that its flash memory was cleared. Called on the GATT thread.
     */
    public void parseClearFlash(byte[] data) {
        final byte[] frame = data.clone();
        runOnUiThread(new Runnable() {
            public void run() {
                statusText.setText(R.string.STR_JOKER_CONTROL_FLASH_CLEARED);
                logToConsole("CLEAR FLASH: " + toHex(frame, 1));
            }
        });
    }

    /**
     * A write of the central connected to the phone panel (BlePeripheral, binder thread). The D1
     * answer to centralKindCommand identifies the central (host name from byte 5, zero-terminated,
     * as BleController stores it) and completes the connection; the next step reads its name.
     */
    public void parseCentralData(byte[] value) {
        if (value == null || value.length == 0) return;
        final byte[] data = value.clone();

        // Set on the calling thread before the UI post, so isDisconnected sees the connection at
        // once and backgroundTask stops re-advertising.
        if (data[0] == (byte) 0xD1) {
            BlePeripheral.centralKindTimeout = 0;
            BlePeripheral.connectedCount = 1;
            BlePeripheral.readNameCharacteristicDelayed();
        }

        runOnUiThread(new Runnable() {
            public void run() {
                if (data[0] == (byte) 0xD1) {
                    String host = "";
                    // The host name runs from byte 5 up to the first zero or the end. Each byte is
                    // cast to a char, so only ASCII reads as intended. Example: 41 42 00 gives
                    // "AB".
                    for (int i = 5; i < data.length && data[i] != 0; i++) host += (char) data[i];
                    panelText.setText(getString(R.string.STR_JOKER_CONTROL_PANEL_CENTRAL, host.trim()));
                }
                logToConsole("PANEL: " + toHex(data, 0));
            }
        });
    }
}
