/*
 * Runs a foreground service that watches the uncalibrated accelerometer and records when the
 * device moves. startMovingService starts and binds the service on Android 8.0 and later. Creating
 * the service shows an ongoing notification, registers the service as its own sensor listener and
 * prepares the sound player. Each sensor event compares the squared acceleration magnitude with
 * the previous one; a large change stamps lastMoveTime and, when isJokerEnabled is set, plays a
 * beep. stopMovingService reaches the service through the static instance, then unregisters the
 * sensor, leaves foreground and unbinds.
 */
package com.obtera.ds.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.obtera.ds.ds700app.R;
import com.obtera.ds.tytanbt.AppSettings;
import com.obtera.ds.tytanbt.Logger;
import com.obtera.ds.tytanbt.MainActivity;

public class BLEJokerMovingService extends Service implements SensorEventListener {

    // Binder given to clients
    private final IBinder binder = new JokerMovingLocalBinder();
    /**
     * Set by onBind and cleared by onUnbind.
     */
    boolean isBound = false;
    /**
     * Static so that both static entry points share one connection; it only records or clears
     * instance and initializes nothing.
     */
    private static final ServiceConnection serviceConnection = new ServiceConnection() {

        public void onBindingDied(ComponentName name) {
            Logger.logDebug("TytanBT-JM", "BLEJokerMovingService ServiceConnection onBindingDied()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logDebug("TytanBT-JM", "BLEJokerMovingService ServiceConnection onServiceDisconnected()");
            // Called when the hosting process has gone; until a new binding connects,
            // stopMovingService then only logs.
            instance = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logDebug("TytanBT-JM", "BLEJokerMovingService ServiceConnection onServiceConnected()");

            // Until this runs, instance is null and stopMovingService cannot stop the service.
            instance = ((BLEJokerMovingService.JokerMovingLocalBinder) service).getService();

        }
    };

    /**
     * This id is shared by startForeground and hideMovingNotification, which cancels it.
     */
    static int notificationId = 1733;
    public static int notificationWait = 30;
    static boolean isServiceRunning = false;
    public static boolean isJokerEnabled = false;
    /**
     * Set only through the binding, not in onCreate, and cleared in onDestroy.
     */
    static BLEJokerMovingService instance = null;


    static Context appContext = null;
    /**
     * Squared magnitude of the latest sample, updated on every event whether or not that event
     * counted as a move.
     */
    static float lastAmplitude = 0;
    /**
     * Wall-clock time in ms of the most recent counted move; it stays 0 until the first move.
     */
    public static long lastMoveTime = 0;
    static long moveStartTime = 0;
    static long moveTimeoutMs = 100 * 1000;
    static long moveCountStart = 0;
    static long moveCount = 0;
    static long moveSum = 0;
    /**
     * Time of the last counted move. It starts at 0, so the first large change is never held back
     * by the 300 ms gap.
     */
    long lastAmplitudeTime = 0;

    public BLEJokerMovingService() {
    }

    /**
     * Acts only on Android 8.0 and later; below that the call just logs. It starts the service so
     * it outlives the binding, then binds on the application context; appContext is stored only
     * when both calls succeed.
     */
    public static void startMovingService(Context context) {
        Logger.logDebug("TytanBT-JM", "BLEJokerMovingService startJokerMovingService() isServiceRunning: " + isServiceRunning);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                context.startService (new Intent(context, BLEJokerMovingService.class));
                context.getApplicationContext().bindService (new Intent(context, BLEJokerMovingService.class), serviceConnection, BIND_ABOVE_CLIENT | BIND_AUTO_CREATE);
                appContext = context;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logWarning("TytanBT-JM","BLEJokerMovingService startJokerMovingService() Exception:" + e.toString());
            }
        }
    }

    /**
     * Also does nothing below Android 8.0. The sensor listener is removed before the service
     * stops, then foreground state is dropped, then the binding is released.
     */
    public static void stopMovingService(Context context) {
        Logger.logDebug("TytanBT-JM", "BLEJokerMovingService stopJokerMovingService()");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                if (instance != null) {
                    instance.unregisterSensor(instance, instance);
                    instance.stopSelf();
                    // Passing true removes the notification together with the foreground state.
                    instance.stopForeground(true);
                    // The start's auto-create binding is released too, or the service is never
                    // destroyed.
                    context.getApplicationContext().unbindService(serviceConnection);
                } else {
                    Logger.logDebug("TytanBT-JM", "BLEJokerMovingService stopJokerMovingService() mBLEJokerMovingService is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logWarning("TytanBT-JM","BLEJokerMovingService stopJokerMovingService() Exception:" + e.toString());
            }
        }
    }

    /**
     * Static so it can be called without an instance; it cancels the notification posted under
     * notificationId and logs any exception.
     */
    public static void hideMovingNotification (Context context) {
        Logger.logDebug("TytanBT-JM", "BLEJokerMovingService hideJokerMovingNotification()");
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("TytanBT-JM","BLEJokerMovingService hideJokerMovingNotification() Exception: " + e.toString());
        }
    }

    /**
     * Builds the ongoing notification and makes mBLEJokerMovingService a foreground service with
     * it. Does nothing below Android 8.0, where notification channels do not exist.
     */
    void showMovingNotification (Context context, BLEJokerMovingService mBLEJokerMovingService) {
        Logger.logDebug("TytanBT-JM", "BLEJokerMovingService showJokerMovingNotification()");

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                Intent notificationIntent = new Intent(context, MainActivity.class);
                // Tapping the notification opens MainActivity; the PendingIntent is immutable, so
                // senders cannot fill in its intent.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

                // The low-importance channel, its vibration and its pattern are created only when
                // the channel is missing.
                if (mNotificationManager.getNotificationChannel("Joker BT") == null) {
                    NotificationChannel mChannel = new NotificationChannel("Joker BT", "Joker BT", NotificationManager.IMPORTANCE_LOW);
                    mChannel.enableVibration(true);
                    mChannel.setShowBadge(false);
                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                    mNotificationManager.createNotificationChannel(mChannel);
                }

                // The title and text come from this service's resources, not from context.
                Notification notification = new Notification.Builder(context, "Joker BT")
                        .setContentTitle(getString(R.string.STR_BLE_JOKER_MOVING_NOTIFICATION_TITLE))
                        .setContentText(getString(R.string.STR_BLE_JOKER_MOVING_NOTIFICATION_TEXT))
                        .setTicker("TytanBT Joker")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setContentIntent(contentIntent)
                        .setOngoing(true).build();

                mBLEJokerMovingService.startForeground(notificationId, notification);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("TytanBT-JM","BLEJokerMovingService showJokerMovingNotification() Exception: " + e.toString());
        }
    }

    /**
     * Replaces the mSensorManager argument with a fresh lookup and returns the uncalibrated
     * accelerometer. It returns null when the lookup throws, and SensorManager itself returns null
     * when the device has no such sensor.
     */
    Sensor getMotionSensor (Context context, SensorManager mSensorManager) {
        try {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            return mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers listener at the normal sensor rate when the sensor exists; when it does not, or on
     * an exception, it only logs.
     */
    void registerSensor (Context context, SensorEventListener listener) {
        Logger.logDebug("TytanBT-JM", "BLEJokerMovingService sensorInit()");
        try {
            SensorManager mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            Sensor mPermanentSensor = getMotionSensor(context, mSensorManager);
            if (mPermanentSensor != null)
                mSensorManager.registerListener(listener, mPermanentSensor, SensorManager.SENSOR_DELAY_NORMAL);
            else
                Logger.logDebug("TytanBT-JM", "BLEJokerMovingService sensorInit() sensor not available...");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("TytanBT-JM", "BLEJokerMovingService sensorInit() Exception: " + e);
        }
    }

    /**
     * Removes listener from every sensor of the manager, but only when the accelerometer lookup
     * succeeds; onDestroy and stopMovingService both call it.
     */
    void unregisterSensor (Context context, SensorEventListener listener) {
        Logger.logDebug("TytanBT-JM", "BLEJokerMovingService sensorRemove()");
        try {
            SensorManager mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            if (getMotionSensor(context, mSensorManager) != null)
                mSensorManager.unregisterListener(listener);
            else
                Logger.logDebug("TytanBT-JM", "BLEJokerMovingService sensorRemove() sensor not available...");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("TytanBT-JM", "BLEJokerMovingService sensorRemove() Exception: " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo("TytanBT-JM","BLEJokerMovingService onCreate()");
        isServiceRunning=true;
        // Runs once per service object, before onStartCommand, which repeats the notification and
        // the sensor registration.
        showMovingNotification (this, this);
        registerSensor (this, this);
        AppSettings.initSoundPlayer(this);
    }

    /**
     * Class used for the client Binder.
     */
    public class JokerMovingLocalBinder extends Binder {
        BLEJokerMovingService getService() {
            // Return this instance so clients can call public methods
            return BLEJokerMovingService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.logInfo("TytanBT-JM","BLEJokerMovingService onStartCommand()");
        // Repeats the foreground notification and listener registration for every start command,
        // including a sticky restart.
        showMovingNotification (this, this);
        registerSensor (this, this);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logInfo("TytanBT-JM","BLEJokerMovingService onBind()");
        isBound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logInfo("TytanBT-JM","BLEJokerMovingService onUnbind()");
        isBound = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.logInfo("TytanBT-JM","BluetoothLeService onRebind()");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.logInfo("TytanBT-JM","BLEJokerMovingService onTaskRemoved()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("TytanBT-JM","BLEJokerMovingService onDestroy()");
        isServiceRunning = false;
        // Static state is cleared before the listener is removed and the notification cancelled,
        // so from here stopMovingService sees no instance.
        appContext = null;
        instance = null;
        unregisterSensor(this, this);
        hideMovingNotification(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // a sums the squares of the first three values, which gives the squared magnitude of
            // the acceleration.
            float a = 0, dx = 0;

            if (event.values != null && event.values.length > 0) {
                for (int i = 0 ; i < 3; i++) {
                    a += event.values[i] * event.values[i];
                }

                // Example: a previous sample of 10, 0, 0 gives lastAmplitude 100; a new sample of
                // 3, 4, 0 gives a = 25 and dx = 75, which is above 20, so it counts as a move if
                // more than 300 ms have passed since the last counted move.
                dx = Math.abs (a - lastAmplitude);
                // A move is a change of more than 20 in the squared magnitude, with at most one
                // move counted per 300 ms.
                // The first sample (lastAmplitude still 0) only sets the baseline.
                if (lastAmplitude != 0 && dx > 20 && System.currentTimeMillis() - lastAmplitudeTime > 300) {
                    Logger.logDebug("TytanBT-JM","BLEJokerMovingService dAmpl: " + dx);
                    lastMoveTime = System.currentTimeMillis();
                    lastAmplitudeTime = System.currentTimeMillis();
                    // The move time is recorded even when isJokerEnabled is false; the flag only
                    // controls the beep.
                    if (isJokerEnabled) {
                        AppSettings.playJokerMovingBeep(this);
                    }
                }

                // Updated on every sample, so dx is always measured against the sample just
                // before, not against the last move.
                lastAmplitude = a;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("TytanBT-JM","BLEJokerMovingService onSensorChanged() Exception: " + e.toString());
        }
    }
}
