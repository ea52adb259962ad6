/*
 * Keeps a started, bound foreground service alive that drives periodic BLE work through
 * BleController. startBLEConnect starts and binds the service on the application context. Once the
 * binding connects, the static ServiceConnection stores the instance and initializes Bluetooth,
 * which starts a Timer that ticks every 3 seconds. Each tick reloads settings and then either runs
 * BleController's background task or, when BLE may not start, calls stopBLEConnect, which cancels
 * the timer, unbinds and stops the service. The static instance, isRunning flag and restartTimer
 * are shared by the static entry points and the service's own callbacks.
 */
package com.obtera.ds.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.obtera.ds.tytanbt.AppSettings;
import com.obtera.ds.tytanbt.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class BLEConnectService extends Service {

    public static String logTag = "DS700APP-BLE";

    // Binder given to clients
    public final IBinder binder = new BLEConnectLocalBinder();
    /**
     * Static so that startBLEConnect and stopBLEConnect pass the same object to bindService and
     * unbindService; Android rejects unbinding a connection object that was never bound.
     */
    private static final ServiceConnection serviceConnection = new ServiceConnection() {

        public void onBindingDied(ComponentName name) {
            Logger.logDebug(logTag," - - - BLEConnectService ServiceConnection onBindingDied()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logDebug(logTag," - - - BLEConnectService ServiceConnection onServiceDisconnected()");
            // Called when the hosting process has gone; clearing instance keeps stopBLEConnect
            // from calling stopSelf on it.
            instance = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logDebug(logTag," - - - BLEConnectService ServiceConnection onServiceConnected()");

            // The binder comes from onBind in the same process, so the cast to the local binder
            // class holds and yields the live service object.
            instance = ((BLEConnectLocalBinder) service).getService();

            // A false result is only logged; nothing here retries the initialization.
            if (!instance.initializeBluetooth()) {
                Logger.logDebug(logTag, "Unable to initialize BLEForegroundService...");
            }
        }

    };

    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected, so it stays null until
     * the binding first connects.
     */
    private static BLEConnectService instance = null;

    /**
     * True from onCreate or onStartCommand until onDestroy.
     */
    public static boolean isRunning = false;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Static so stopBLEConnect can cancel it without a service instance; it is null until the
     * first restartBleTimer call.
     */
    static Timer restartTimer;

    /**
     * Starts the service and then binds to it so the connection callback can reach the instance;
     * an exception from either call is logged and swallowed.
     */
    public static void startBLEConnect (Context context) {
        Logger.logDebug(logTag,"BLEConnectService startBLEConnectService()");
        try {
            // The start command lets the service outlive its binding and triggers onStartCommand,
            // which starts the timer and the foreground notification.
            context.startService(new Intent(context, BLEConnectService.class));
            // Bound on the application context, so a stop from any context, the service's own
            // timer included, can unbind it.
            context.getApplicationContext().bindService (new Intent(context, BLEConnectService.class), serviceConnection, BIND_ABOVE_CLIENT | BIND_IMPORTANT | BIND_AUTO_CREATE);
        } catch (Exception ex) {
            Logger.logDebug(logTag,"MainActivity startBLEService() Exception: " + ex);
        }
    }

    /**
     * Tears down in the order timer, binding, service. Each step has its own try block, so a
     * failure in one does not skip the rest; a null context skips only the unbind.
     */
    public static void stopBLEConnect(Context context) {
        Logger.logDebug(logTag,"BLEConnectService stopBLEConnectService()");
        try {
            // When this is called from the timer's own task, Timer.cancel lets the running tick
            // finish and makes it the last one.
            restartTimer.cancel();
        } catch (Exception ex) {
            Logger.logDebug(logTag,"BLEConnectService stopBLEConnectService() Exception: " + ex);
        }

        if (context != null) {
            try {
                context.getApplicationContext().unbindService(serviceConnection);
            } catch (Exception ex) {
                Logger.logDebug(logTag,"BLEConnectService stopBLEConnectService() Exception: " + ex);
            }
        }
        try {
            if (instance != null) {
                // instance is only set once the binding has connected, so a stop issued before
                // that point never reaches stopSelf.
                instance.stopSelf();
            }
        } catch (Exception ex) {
            Logger.logDebug(logTag,"BLEConnectService stopBLEConnectService() Exception: " + ex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo(logTag,"BLEConnectService onCreate()");
        isRunning=true;
        // Becomes foreground as soon as the service is created, before any start command or
        // binding callback runs.
        startForegroundWithBleNotification();
    }

    /**
     * Class used for the client Binder.  
     */
    public class BLEConnectLocalBinder extends Binder {
        public BLEConnectService getService() {
            // Return this instance so clients can call public methods
            return BLEConnectService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logInfo(logTag,"BLEConnectService onStartCommand()");
        super.onStartCommand(intent, flags, startId);
        // Each start command replaces any running timer with a fresh one, so repeated starts do
        // not stack up ticks.
        restartBleTimer ();
        isRunning=true;
        startForegroundWithBleNotification();
        // START_STICKY asks the system to recreate the service after its process is killed and to
        // call onStartCommand again, with a null intent when no start is pending.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logInfo(logTag,"BLEConnectService onBind()");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Logger.logInfo(logTag,"BLEConnectService onRebind()");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.logInfo(logTag,"BLEConnectService onTaskRemoved()");
    }

    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        Logger.logInfo(logTag,"BLEConnectService onTaskRemoved()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo(logTag,"BLEConnectService onDestroy()");
        isRunning=false;
    }

    // Initializes a reference to the local Bluetooth adapter.
    public boolean initializeBluetooth() {
        Logger.logInfo(logTag,"BLEConnectService initialize() Android API: " + Build.VERSION.SDK_INT);
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            // The manager is cached after the first success, but the adapter below is fetched
            // again on every call.
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.logInfo(logTag,"BLEConnectService - Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.logInfo(logTag,"BLEConnectService - Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // Only a fully initialized service restarts the timer; both failure returns leave the
        // timer as it was.
        restartBleTimer();
        return true;
    }

    void startForegroundWithBleNotification() {
        Logger.logInfo(logTag,"BLEConnectService startForegroundWithNotification()");
        try {
            // The notification is built first because startForeground posts
            // BleController.bleNotification under id 1237; on failure the exception is logged and
            // the service does not become foreground.
            BleController.createBleNotification(this);
            startForeground(1237, BleController.bleNotification);
        } catch (Exception ex) {
            Logger.logInfo(logTag,"BLEConnectService startForegroundWithNotification() Exception: " + ex);
        }
    }

    void restartBleTimer () {
        Logger.logInfo(logTag,"BLEConnectService timerBLERestart()");
        try {
            // Cancelling the old timer first keeps at most one restart timer alive across calls.
            if (restartTimer != null)
                restartTimer.cancel();
            restartTimer = new Timer();

            // The first tick runs after 10 ms. Each later tick is scheduled 3000 ms after the
            // previous tick started, and all ticks run on the Timer's own thread.
            restartTimer.schedule(new BLEConnectTimerTask(), 10, 3000);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo(logTag,"BLEConnectService timerBLERestart() Exception: " + ex);
        }
    }

    /**
     * Runs on the Timer thread. Each tick reloads settings and locale so that changes made
     * elsewhere take effect, then runs the background task or stops the whole service.
     */
    class BLEConnectTimerTask extends TimerTask {
        public void run() {
            try {
                Logger.logInfo("DS700APP-BLE","- - - - - - - - - - - - - - - - - - BLEConnectService timerBLETask() - - - - - - - - - - - - - - - - - - - - ");
                AppSettings.loadSettings(BLEConnectService.this);
                AppSettings.setLocale(BLEConnectService.this, AppSettings.appLocale);

                if (BleController.canStartBle(BLEConnectService.this)) {
                    BleController.runBackgroundTask(BLEConnectService.this);
                } else {
                    // Stopping from inside the tick cancels this same timer and unbinds the
                    // service; the notification update below still runs.
                    BLEConnectService.stopBLEConnect(BLEConnectService.this);
                }
                BleController.updateBleNotification(BLEConnectService.this);
            } catch (Exception ex) {
                // Catching everything keeps one failed tick from ending the Timer thread, which
                // would cancel all later ticks.
                ex.printStackTrace();
                Logger.logInfo(logTag,"BLEConnectService timerBLETask() Exception: " + ex);
            }
        }
    }
}
