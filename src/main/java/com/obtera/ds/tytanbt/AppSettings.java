/*
 * Keeps the app's shared state in public static fields: settings flags, the car list and paired
 * BLE devices held by MainActivity, and the MediaPlayer and Timer handles of sounds in progress.
 * loadSettings fills these from the "com.obtera.ds.tytan" preferences file and saveSettings writes
 * them back under the same keys, so loadSettings must run before other code reads them. The sound,
 * vibration, notification and dialog helpers read flags such as useVibrations and useSirene and
 * the current MainActivity.instance. initSoundPlayer must run before any play method. playAlarm
 * starts a siren and schedules SirenTimerTask, which later calls stopSirenAndSound to stop it and
 * clear the SMS siren flag.
 */
package com.obtera.ds.tytanbt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;

import audio.SoundManager;
import bleService.JsonHelper;
import common.BleDeviceEntry;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ble.BLEJokerMovingService;
import com.obtera.ds.ds700app.R;
import com.obtera.ds.jokercontrol.JokerControlActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

// Shared application state, persisted settings and common helpers.
public abstract class AppSettings {
    /**
     * Persisted under key_isAppCodeProtected; loadSettings reads it with a default of false.
     */
    public static boolean isAppCodeProtected;
    /**
     * Has no initializer, so it is false until loadSettings runs; loadSettings then falls back to
     * true when the key is missing.
     */
    public static boolean debugUsePairWithSnAndPassword;
    /**
     * Null until initSoundPlayer runs; every play method and playAlarm dereference it without a
     * null check.
     */
    public static SoundManager soundPlayerManager;
    public static BleStatusParser moduleStatus=new BleStatusParser();
    /**
     * Fallback for appCode in loadSettings, used when the stored code is missing or shorter than
     * four characters.
     */
    public static String defaultAppCode="0000";
    /**
     * Persisted under key_longPressInfoCounter and restored with a default of 0.
     */
    static int longPressInfoCounter=0;
    public static int jokerManAuthTimeout =60;
    public static boolean autoConnectEnabled=true;
    public static boolean debugForceOffline=false;
    public static boolean hapticFeedbackEnabled =false;
    public static boolean ledIndicatorEnabled =true;
    /**
     * The initializer only applies before loadSettings, which replaces it with the stored value or
     * 60 when the key is missing.
     */
    public static int jokerManAuthDisconnectTimeSeconds=30;
    /**
     * Holds at most one pending SirenTimerTask; playAlarm cancels the old timer before it
     * schedules a new one, and onDestroy cancels it.
     */
    static Timer alarmTimer=null;
    /**
     * Shared by every play...Beep method, so each new beep replaces the reference and stopBeep
     * stops and releases only the player stored last.
     */
    public static MediaPlayer beepPlayer = null;
    /**
     * Set by playAlarm and released by stopAlarmSound, which also sets it back to null.
     */
    public static MediaPlayer alarmPlayer = null;
    /**
     * Set by playManAuthSound whenever the ringer is in normal mode.
     */
    public static MediaPlayer manAuthPlayer = null;
    /**
     * After loadSettings this is never null: it holds the stored value, a language that matches
     * the device country, or "en".
     */
    public static String appLocale = "en";
    /**
     * Persisted under key_use_code; loadSettings falls back to an empty string.
     */
    static String useCode="";
    public static boolean debugCheckSmsOnStart=true;
    public static boolean debugRemoveTranslations=false;
    public static boolean useAccel=false;
    /**
     * Stored with smsCounterDate; loadSettings sets the date to the current date and time when
     * none is saved.
     */
    public static int smsCounter = 0;
    public static String smsCounterDate = "";
    public static boolean useVibrations = false;
    public static boolean soundOnPeerConnect =false;
    public static boolean playSoundInManAuthNotifications =false;
    public static boolean isNotchFix =false;
    public static boolean useSirene=true;
    /**
     * Stored as a float under key_radar_calibrate_val and restored with a default of 0.
     */
    public static float radarCalibrateValue=0;
    public static boolean firstRunFlag=false;
    /**
     * After loadSettings this holds at least four characters, because shorter stored values are
     * replaced by defaultAppCode.
     */
    static String appCode="";
    /**
     * The initializer applies only until loadSettings, whose default for a missing key is false.
     */
    public static boolean useBiometric=true;
    public static boolean isStartButtonsShowHide =true;
    public static int appTheme=1;
    public static boolean debugUseEncryption=true;
    public static boolean debugShowTestMenu =false;
    public static boolean debugMockBleDevice =false;
    public static boolean debugShowRawLogs =false;
    public static boolean debugForceParkometer =false;
    public static boolean debugSkipPinCheck =false;
    public static boolean isDebugShowDebugMark =false;
    public static boolean isShowLockUnlockButtons =false;
    public static boolean isPlayAlarm =false;
    public static boolean simulateSensors =false;
    public static boolean requiredSensorsExist =true;
    public static boolean debugDontSaveSms=false;
    public static boolean debugRadarSimDist =false;
    public static boolean debugRadarCarInSight =false;
    public static boolean debugUseGoogleMapsApi=false;
    public static boolean debugTestDetailsAppearance=false;
    public static String debugInfoUrl="";
    public static boolean debugAlwaysCheckOnlineInfo=false;
    public static boolean debugRemoveAux=false;
    public static boolean debugTestParkometer=false;
    public static boolean debugIgnoreBattery=false;
    static String backupFileName= "vehicles_backup.txt";
    public static String siteUrl="http://vendor.example/app";
    /**
     * The last Vibrator obtained by a vibrate thread; both vibrate methods cancel it first, so a
     * new pattern cuts off a pattern still running.
     */
    static Vibrator vibrator = null;

    /**
     * Writes all settings to the "com.obtera.ds.tytan" preferences file with a synchronous commit.
     * Key names must match loadSettings exactly. Any exception is printed and swallowed, so a
     * partial failure simply leaves the old values on disk.
     */
    public static void saveSettings(Context context)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Common settingsSave()");
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        try
        {
            sharedPreferences = context.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);
            editor= sharedPreferences.edit();


            ButtonInfo info;
            // Each car is stored as a set of keys with its list index appended, such as
            // carNameKey0 and carNameKey1, and carsNumber holds the count. loadSettings reads only
            // indexes 0 to carsNumber-1. If the list shrinks from 3 cars to 2, the keys ending in
            // 2 stay in the file, but the new count hides them.
            for (int i=0;i<MainActivity.cars.size();i++)
            {
                info=MainActivity.cars.get(i);
                editor.putString("carNameKey"+i, info.name);
                editor.putString("carRegistrNumberKey"+i, info.plateNumber);
                editor.putString("carPINcode"+i, info.pinCode);
                editor.putString("carGSMPhoneNumberKey"+i, info.gsmPhoneNumber);

                editor.putString("carAUXName"+i, info.auxName);
                editor.putInt("carAuxIconResID"+i, info.iconResId);
                editor.putInt("carAuxTime"+i, info.auxTime);
                editor.putBoolean("carAuxActive"+i, info.enabled);

                editor.putInt("carConnectionTypeKey"+i, info.connectionTypeCode);
                editor.putInt("carDeviceType"+i, info.deviceTypeCode);

                editor.putInt("carID"+i, info.carId);
                editor.putString("key_ds700_password"+i, info.ds700Password);
            }
            editor.putInt("carsNumber", MainActivity.cars.size());
            // Stores a position in MainActivity.cars, not a carId, so it is only valid while the
            // cars are saved and loaded in the same order.
            editor.putInt("activeCarKey", MainActivity.activeCarIndex);


            editor.putString("appLocaleKey", appLocale);


            editor.putString("key_use_code", useCode);

            editor.putString("key_app_code", appCode);
            editor.putBoolean("key_use_biometric", useBiometric);
            editor.putBoolean("key_isAppCodeProtected", isAppCodeProtected);

            editor.putBoolean("key_use_accel", useAccel);

            editor.putInt("key_sms_counter", smsCounter);
            editor.putString("key_sms_counter_date", smsCounterDate);

            editor.putBoolean("key_use_vibrations", useVibrations);
            editor.putBoolean("key_use_playSoundInManAuthNotifications", playSoundInManAuthNotifications);
            editor.putBoolean("key_use_sirene", useSirene);


            editor.putFloat("key_radar_calibrate_val", radarCalibrateValue);
            editor.putBoolean("key_first_run_flag", firstRunFlag);
            editor.putBoolean("key_isNotchFix", isNotchFix);
            editor.putBoolean("key_isStartButtonsShowHide", isStartButtonsShowHide);

            editor.putInt("key_app_theme", appTheme);

            editor.putBoolean("key_sound_on_peer_connect", soundOnPeerConnect);

            // MainActivity.isAppActive is persisted under the key allowSMSKey, and loadSettings
            // restores it from the same key with a default of true.
            editor.putBoolean("allowSMSKey", MainActivity.isAppActive);
            editor.putBoolean("key_required_sensors_exist", requiredSensorsExist);
            editor.putBoolean("key_simulate_sensors", simulateSensors);


            editor.putBoolean("key_debug_dont_save_sms", debugDontSaveSms);

            editor.putBoolean("key_debug_radar_sim_dist", debugRadarSimDist);

            editor.putBoolean("key_debug_radar_car_in_sight", debugRadarCarInSight);

            editor.putBoolean("key_debug_use_google_maps_api", debugUseGoogleMapsApi);

            editor.putBoolean("key_debug_test_details_appearance", debugTestDetailsAppearance);
            editor.putString("key_debug_info_url", debugInfoUrl);
            editor.putBoolean("key_debug_always_check_online_info", debugAlwaysCheckOnlineInfo);


            editor.putBoolean("key_debug_remove_aux", debugRemoveAux);

            editor.putBoolean("key_debug_test_parkometer",debugTestParkometer);

            editor.putBoolean("key_debugUsePairWithSnAndPassword",debugUsePairWithSnAndPassword);

            editor.putBoolean("key_isDebugShowDebugMark", isDebugShowDebugMark);



            // Each paired device is stored as JSON under its index, and the count covers the whole
            // list. A device whose JSON is null gets no key, so loadSettings finds an empty string
            // at that index, logs it and skips it.
            if (MainActivity.pairedBleDevices.size()>0) {
                editor.putInt("key_ble_ble_devices_count", MainActivity.pairedBleDevices.size());
                for (int i = 0; i < MainActivity.pairedBleDevices.size(); i++) {
                    BleDeviceEntry bleDevice = MainActivity.pairedBleDevices.get(i);
                    JsonHelper deviceJsonHelper = new JsonHelper();
                    final String json = deviceJsonHelper.toJson(bleDevice);
                    if (json!=null) {
                        editor.putString("key_ble_device_in_vehicle_" + i, json);
                    }
                }
            }
            else
            {
                // A count of 0 makes loadSettings build an empty device list and set
                // BleController.bleReady to false.
                editor.putString("key_ble_bonded_devices","");
                editor.putInt("key_ble_ble_devices_count", 0);
            }

            editor.putInt("key_debugJokerManAuthDisconnectTimeSeconds", jokerManAuthDisconnectTimeSeconds);

            // loadSettings does not read this key back; it always sets
            // BLEJokerMovingService.notificationWait to 600.
            editor.putInt("key_jokerMovingAuthTimeoutSeconds", BLEJokerMovingService.notificationWait);

            editor.putInt("key_longPressInfoCounter", longPressInfoCounter);

            editor.putBoolean("key_isShowLockUnlockButtons", isShowLockUnlockButtons);

            editor.putBoolean("key_isPlayAlarm", isPlayAlarm);

            editor.putBoolean("key_btc_mod1", JokerControlActivity.debugMode);

            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * MainActivity.instance owns the dialog; an exception while building or showing the dialog is
     * only printed. The OK handler adds no action of its own, and touching outside the dialog does
     * not close it.
     */
    public static void showMessageDialog(String message)
    {
        try {
            AppDialog dialog=new AppDialog(MainActivity.instance, true);
            dialog.setMessage(message);

            dialog.setPositiveButton(android.R.string.ok, v -> { });

            dialog.setCanceledOnTouchOutside(false);

            dialog.showOverlay();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // shows the message left in MainActivity.pendingMessage once, then clears it
    public static void showPendingMessage(MainActivity activity)
    {
        // Returns without action when there is no activity or no text, so callers can invoke this
        // on every resume.
        if (activity == null || MainActivity.pendingMessage == null || MainActivity.pendingMessage.length() < 1) return;
        try {
            AppDialog dialog=new AppDialog(activity, true);
            dialog.setMessage(MainActivity.pendingMessage);
            // The text is cleared before showOverlay, so the message appears at most once, even if
            // showing the dialog fails.
            MainActivity.pendingMessage = "";

            dialog.setPositiveButton(android.R.string.ok, v -> { });

            dialog.setCanceledOnTouchOutside(false);

            dialog.showOverlay();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Every call posts under the fixed id 10220, so a new notification replaces the previous one
     * rather than stacking. The Android O and later branch goes through a notification channel;
     * the older branch configures sound, vibration and a large icon on the builder itself.
     */
    static void showNotification(Context context, String title, String msg, boolean isAlarm, boolean longVibration)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Common showNotification() title:"+title+"  text:"+msg);
        try
        {
            Notification appNotification;
            NotificationCompat.Builder notificationBuilder = null;

            String defChannelId="default_channel_id";
            NotificationManager notificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only if it does not exist yet. Android keeps a channel's
            // importance and vibration pattern fixed after creation, so later changes to these
            // values have no effect on devices that already have the channel.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel defaultChannel = notificationManager.getNotificationChannel(defChannelId);
                if (defaultChannel == null) {
                    NotificationChannel newChannel=new NotificationChannel(defChannelId, "TytanBT", NotificationManager.IMPORTANCE_MAX);
                    newChannel.enableVibration(true);
                    newChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    notificationManager.createNotificationChannel(newChannel);
                }

                notificationBuilder = new NotificationCompat.Builder(context, defChannelId);
                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task when the
                // notification is tapped; the older branch sets only NEW_TASK.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                notificationIntent.putExtra("com.obtera.ds.tytan.action", "lauchedFromNotification");
                // The extra marks the launch source for MainActivity. Request code 0 with an equal
                // intent lets the system reuse the same PendingIntent on each call.
                PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentTitle(title)
                        .setSmallIcon((isAlarm ? R.drawable.ic_stat_alarm_small : R.drawable.ic_notify))
                        .setContentText(msg)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setAutoCancel(true)
                        .setContentIntent(contentPendingIntent)
                        .setTicker(title+" - "+msg);

                // Alarm notifications get no explicit sound; all others use the default
                // notification tone.
                if (!isAlarm) {
                    Uri ringtoneNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    notificationBuilder.setSound(ringtoneNotification);
                }
                // The first value of a vibration pattern is the delay and the rest alternate on
                // and off. For notifyTimings: wait 1500 ms, vibrate 200, pause 220, vibrate 200,
                // pause 220, vibrate 200. The alarm pattern repeats that triple three times, with
                // 500 ms pauses between the groups.
                if (longVibration)
                {
                    long[] notifyTimings = {1500, 200, 220, 200, 220, 200};
                    long[] alarmTimings = {1500, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200};
                    notificationBuilder.setVibrate(isAlarm ? alarmTimings : notifyTimings);
                }

                // Define intent
                Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
                // The delete intent goes to NotificationBroadcastReceiver with the
                // notificationSwipe action. Request code 1 keeps it apart from the content intent,
                // and FLAG_UPDATE_CURRENT refreshes its extras.
                intent.putExtra("com.obtera.ds.tytan.action", "notificationSwipe");
                // Define pendingIntent
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // sent when the user dismisses the notification
                notificationBuilder.setDeleteIntent(pendingIntent);
            }
            else
            {
                // The builder without a channel id applies only on versions before O. Its
                // vibration patterns start with a 2000 ms delay instead of 1500 ms.
                notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setSmallIcon((isAlarm ? R.drawable.ic_stat_alarm_small : R.drawable.ic_notify));
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify_72);
                notificationBuilder.setLargeIcon(bitmap);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(msg);
                notificationBuilder.setTicker(title+" - "+msg);
                notificationBuilder.setAutoCancel(true);

                if (!isAlarm) {
                    Uri ringtoneNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    notificationBuilder.setSound(ringtoneNotification);
                }
                long[] notifyTimings = {2000, 200, 220, 200, 220, 200};
                long[] alarmTimings = {2000, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200};
                if (longVibration) {
                    notificationBuilder.setVibrate(isAlarm ? alarmTimings : notifyTimings);
                }

                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.putExtra("com.obtera.ds.tytan.action", "lauchedFromNotification");
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent intent = PendingIntent.getActivity(context, 0,
                        notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(intent);

                // Define intent
                Intent swipeIntent = new Intent(context, NotificationBroadcastReceiver.class);
                swipeIntent.putExtra("com.obtera.ds.tytan.action", "notificationSwipe");
                // Define pendingIntent
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, swipeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // sent when the user dismisses the notification
                notificationBuilder.setDeleteIntent(pendingIntent);

            }
            appNotification=notificationBuilder.build();
            // notify with an existing id updates that notification in place.
            notificationManager.notify(10220, appNotification);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG,"Common showNotification() Exception:"+e.toString());
        }

    }


    /**
     * The null check makes repeated calls harmless; nulling the field after release stops a later
     * call from touching a released player.
     */
    public static void stopBeep() {
            if (beepPlayer!=null) {
                try
                {
                    beepPlayer.stop();
                    beepPlayer.release();
                    beepPlayer = null;
                }
                catch (Exception e) {e.printStackTrace();}
            }
    }

    /**
     * Same release-and-null order as stopBeep, but a failure is logged rather than printed.
     */
    public static void stopAlarmSound() {
        if (alarmPlayer!=null) {
            try
            {
                alarmPlayer.stop();
                alarmPlayer.release();
                alarmPlayer = null;
            }
            catch (Exception e)
            {
                Logger.logDebug(MainActivity.LOG_TAG,"Common stopSoundAlarm() Exception:"+e);
            }
        }
    }

    /**
     * Any running vibration is cancelled even when useVibrations is off. The worker thread waits
     * 40 ms and then vibrates unless the ringer is silent, so vibrate mode still vibrates. Pattern
     * {50, 300, 150}: wait 50 ms, vibrate 300 ms, then pause 150 ms; -1 means no repeat. The outer
     * try only covers starting the thread, not the work inside it.
     */
    public static void vibrateCommand(final Context context) {
        Logger.logDebug(MainActivity.LOG_TAG,"Common vibrateCommand() "+useVibrations);
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }

            if (useVibrations) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(40);
                            AudioManager audioManager=(AudioManager)(context.getSystemService(Context.AUDIO_SERVICE));
                            if((audioManager.getRingerMode()!= AudioManager.RINGER_MODE_SILENT)) {
                                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                long[] timings = {50, 300, 150};
                                vibrator.vibrate(timings, -1);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logWarning(MainActivity.LOG_TAG,"Common vibrateCommand Exception: "+e);
        }
    }

    /**
     * Same flow as vibrateCommand, but with three 300 ms pulses separated by 150 ms pauses to mark
     * a failed command.
     */
    public static void vibrateCommandError(final Context context) {
        Logger.logDebug(MainActivity.LOG_TAG,"Common vibrateCommandError() "+useVibrations);
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }

            if (useVibrations) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(40);
                            AudioManager audioManager=(AudioManager)(context.getSystemService(Context.AUDIO_SERVICE));
                            if((audioManager.getRingerMode()!=AudioManager.RINGER_MODE_SILENT)) {
                                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                long[] timings = {50, 300, 150, 300, 150, 300, 150};
                                vibrator.vibrate(timings, -1);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logWarning(MainActivity.LOG_TAG,"Common vibrateCommand Exception: "+e);
        }
    }

    /**
     * The check and the dialog run on the UI thread through MainActivity.instance, and nothing
     * happens while no instance exists. isIgnoringBatteryOptimizations is inverted, so the dialog
     * appears only while the app is still under battery optimization. The positive button opens
     * openBatterySettings and the negative button only closes the dialog.
     */
    public static void checkBatteryOptimizationsBLE() {
        try {

            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PowerManager pm = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
                            boolean isBatteryOptimizationsOn = !pm.isIgnoringBatteryOptimizations(MainActivity.instance.getPackageName());

                            Logger.logDebug(MainActivity.LOG_TAG, "Common checkBatteryBatteryOptimizationsBLE() MainActivity.instance.getPackageName():" + MainActivity.instance.getPackageName());
                            Logger.logDebug(MainActivity.LOG_TAG, "Common checkBatteryBatteryOptimizationsBLE() isBatteryOptimizationsOn:" + isBatteryOptimizationsOn);
                            if (isBatteryOptimizationsOn)
                            {
                                String msg = MainActivity.instance.getResources().getString(R.string.STR_BATTERY_OPTIMIZATIONS_BLE_JOKER_INFO);

                                final AppDialog dialog = new AppDialog(MainActivity.instance, true);

                                dialog.setMessage(msg);

                                dialog.setPositiveButton(R.string.STR_BATTERY_OPTIMIZATIONS_SETTINGS_TITLE, v -> {
                                    openBatterySettings();
                                });

                                dialog.setNegativeButton(android.R.string.ok, v -> {
                                });

                                dialog.setCanceledOnTouchOutside(false);

                                dialog.showOverlay();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logDebug(MainActivity.LOG_TAG, "Common checkBatteryBatteryOptimizationsBLE() Exception:" + e.toString());
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called by SirenTimerTask after 60 s. It clears the persisted SMS siren flag only when it is
     * set, then stops and releases alarmPlayer.
     */
    static void stopSirenAndSound(Context context) {
        if (isSirenSmsEnabled(context)) setSirenSmsEnabled(context, false);
        stopAlarmSound();
    }

    /**
     * Returns an empty string when MainActivity.instance is null or the lookup throws. The package
     * name comes from the activity, while the PackageManager comes from the given context.
     */
    public static String getAppVersion(Context context) {
        String result="";
        try
        {
            if (MainActivity.instance!=null) result=context.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG,"Common getAppVersion() Exception: "+e);
        }
        return result;
    }

    // returns the date formatted as yyyy-MM-dd
    public static String getCurrentDate() {
        // SimpleDateFormat uses the default locale and time zone, so the result follows the device
        // clock.
        DateFormat appDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar=Calendar.getInstance();
        Date currentDate=new Date();
        calendar.setTime(currentDate);
        String strDate=appDateFormat.format(currentDate);
        return strDate;
    }

    public static String getCurrentDateTime() {
        // Joins the two formats with a comma, giving "yyyy-MM-dd, HH:mm:ss"; loadSettings uses
        // this to fill a missing smsCounterDate.
        DateFormat appDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat appTimeFormat = new SimpleDateFormat("HH:mm:ss");
        Calendar calendar=Calendar.getInstance();
        Date currentDate=new Date();
        calendar.setTime(currentDate);
        String strDate=appDateFormat.format(currentDate);
        String strTime=appTimeFormat.format(currentDate);
        return strDate+", "+strTime;
    }

    public static String getCurrentTime() {
        // Local time in 24-hour form with seconds.
        DateFormat appTimeFormat = new SimpleDateFormat("HH:mm:ss");
        Calendar calendar=Calendar.getInstance();
        Date currentDate=new Date();
        calendar.setTime(currentDate);
        String strTime=appTimeFormat.format(currentDate);
        return strTime;
    }

    // random 24-bit ID not used by any stored car
    public static int getNextCarID()
    {
        // Math.random() is below 1, so the value lies from 0 to 0xFFFFFE. With no cars stored,
        // this first draw is returned without any check.
        int result=(int)(Math.random() * 0xFFFFFF);
        if (MainActivity.cars.size()>0) {
            boolean isDuplicateID = true;
            // Draws again until no stored car has the same carId. Each pass scans the whole list
            // and restarts after the first match.
            while (isDuplicateID) {
                result = (int) (Math.random() * 0xFFFFFF);
                isDuplicateID = false;
                for (int i = 0; i < MainActivity.cars.size(); i++) {
                    if (MainActivity.cars.get(i).carId == result) {
                        isDuplicateID = true;
                        break;
                    }
                }
            }
        }
        Logger.logDebug(MainActivity.LOG_TAG, "Common getNextCarID() nextCarID: " + result);
        return result;
    }

    /**
     * The siren flag lives in a separate preferences file from the main settings, so saveSettings
     * and loadSettings never touch it.
     */
    public static boolean isSirenSmsEnabled(Context context)
    {
        final SharedPreferences prefs_sms=context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE);
        return prefs_sms.getBoolean("key_sms_sirene", false);
    }

    /**
     * Must run before any play method or playAlarm, since they use soundPlayerManager without
     * checking it.
     */
    public static void initSoundPlayer(Context context)
    {
        soundPlayerManager = SoundManager.getInstance();
        soundPlayerManager.init(context);
    }

    /**
     * Compares the active car's ds700Password with a fixed default value, ignoring case. Returns
     * false when there is no active car; a null password throws, which is caught, so it also gives
     * false.
     */
    public static boolean isActiveVehicleBTPasswordDefault()
    {
        try
        {
            ButtonInfo car =MainActivity.getActiveCar();
            if (car != null && car.ds700Password.equalsIgnoreCase("ABCDEF")) {
                return true;
            }
        }
        catch (Exception e)
        {
            Logger.logDebug(MainActivity.LOG_TAG, "Common isActiveVehicleBTPasswordDefault() Exception: " + e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false when the active car has no paired entry or any parse error occurs. A host
     * shorter than 4 bytes throws and also ends up as false.
     */
    public static boolean isActiveVehicleHostDS700(Context context)
    {
        try
        {
            // A negative index means the active car has no paired BLE entry, and the method falls
            // through to false.
            int vehicleBleIndex= BleController.getPairedIndexForVehicleId(context, MainActivity.getActiveCarId());
            // The index comes from BleController and is used directly on pairedBleDevices, so that
            // list must stay in the same order BleController expects.
            if (vehicleBleIndex>=0 && MainActivity.pairedBleDevices.size() > 0) {
                BleDeviceEntry bleDeviceInVehicle = MainActivity.pairedBleDevices.get(vehicleBleIndex);
                // host name starts at byte 4, zero-terminated
                byte[] bytes = new byte[bleDeviceInVehicle.host.length - 4];
                for (int i = 0; i < bytes.length; i++) {
                    byte b = bleDeviceInVehicle.host[i + 4];
                    if (b != 0) {
                        bytes[i] = b;
                    } else {
                        break;
                    }
                }
                // trim drops the zero bytes left after the terminator, because they become
                // characters of value 0. Example: host = 4 header bytes + "DS700" + 0 + 0; bytes
                // gets "DS700" followed by two zeros, and trim leaves "DS700", so the check
                // returns true.
                if (new String(bytes).trim().equalsIgnoreCase("DS700")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            Logger.logDebug(MainActivity.LOG_TAG, "Common isActiveVehicleHost_DS700() Exception: " + e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same lookup and name decoding as isActiveVehicleHostDS700 and adds the check on
     * byte 0. Example: host[0] = 0x07 gives 0x07 & 3 = 3, so true; host[0] = 0x01 gives 1, so
     * false even when the name matches.
     */
    public static boolean isActiveVehicleHostDS710(Context context)
    {
        try
        {
            int vehicleBleIndex= BleController.getPairedIndexForVehicleId(context, MainActivity.getActiveCarId());
            if (vehicleBleIndex>=0 && MainActivity.pairedBleDevices.size() > 0) {
                BleDeviceEntry bleDeviceInVehicle = MainActivity.pairedBleDevices.get(vehicleBleIndex);
                // host name starts at byte 4, zero-terminated
                byte[] bytes = new byte[bleDeviceInVehicle.host.length - 4];
                for (int i = 0; i < bytes.length; i++) {
                    byte b = bleDeviceInVehicle.host[i + 4];
                    if (b != 0) {
                        bytes[i] = b;
                    } else {
                        break;
                    }
                }
                // DS710 is a DS700 host with both low bits of byte 0 set
                return new String(bytes).trim().equalsIgnoreCase("DS700") && (bleDeviceInVehicle.host[0] & 3) == 3;
            }
        }
        catch (Exception e)
        {
            Logger.logDebug(MainActivity.LOG_TAG, "Common isActiveVehicleHost_DS710() Exception: " + e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null context or any exception gives false. A network that is still connecting counts as
     * available.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        boolean result = false;
        if (context != null) {
            try {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Cancels only the pending 60-second siren stop; a siren already playing is not stopped here.
     */
    public static void onDestroy()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "Common onDestroy()");
        if (alarmTimer != null) {
            alarmTimer.cancel();
            alarmTimer = null;
        }
    }

    /**
     * If the app is already exempt, it opens the general battery optimization list. Otherwise it
     * asks the system to exempt this package directly, using a package: URI. Nothing happens
     * without MainActivity.instance.
     */
    static void openBatterySettings() {
        Logger.logInfo(MainActivity.LOG_TAG, "Common openBatterySettings()");
        try {
            if (MainActivity.instance != null) {
                Context context = MainActivity.instance;
                String packageName = context.getPackageName();
                Intent batteryIntent = new Intent();
                PowerManager pm = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
                boolean isIgnoreBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);

                if (isIgnoreBatteryOptimizations) { // ignoring battery optimizations
                    batteryIntent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                } else {

                    batteryIntent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    batteryIntent.setData(Uri.parse("package:" + packageName));
                }
                MainActivity.instance.startActivity(batteryIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "Common checkBatteryBatteryOptimizations() Exception:" + e.toString());
        }
    }

    /**
     * Opens this app's system details page, where the user can grant permissions. It needs
     * MainActivity.instance to start the activity.
     */
    static void openPermissionsSettings() {
        Logger.logInfo(MainActivity.LOG_TAG,"Common openPermissionsSettings()");
        try
        {
            if (MainActivity.instance != null) {
                Context context = MainActivity.instance;
                String packageName = context.getPackageName();
                Intent permissionsIntent = new Intent();

                permissionsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                permissionsIntent.setData(Uri.fromParts("package", packageName, null));
                MainActivity.instance.startActivity(permissionsIntent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "Common openPermissionsSettings() Exception:" + e.toString());
        }
    }

	/**
	 * Runs on its own thread so the delay does not block the caller. It does nothing when
	 * useSirene is off or the ringer is silent or set to vibrate. The siren is stopped
	 * automatically after 60 s by SirenTimerTask. Each call first stops a siren still playing and
	 * cancels its timer.
	 */
	public static void playAlarm(final Context context, final int delayMs) {
	    Logger.logDebug(MainActivity.LOG_TAG,"Common playAlarm()");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (useSirene) {
                        // The ringer mode is read after the delay, so a switch to silent during
                        // the wait still suppresses the siren.
                        Thread.sleep(delayMs);

                        //check if phone is not set to silent mode
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                            return;
                        }

                        // The old timer and siren are stopped before the new ones start, so only
                        // one siren and one stop timer are active at a time.
                        if (alarmTimer != null) alarmTimer.cancel();
                        stopAlarmSound();
                        alarmTimer = new Timer();
                        alarmTimer.schedule(new SirenTimerTask(context), 60000);
                        // The siren plays from the shared soundPlayerManager and its player is
                        // kept in alarmPlayer, so stopAlarmSound and SirenTimerTask can stop it.
                        alarmPlayer = AppSettings.soundPlayerManager.playAlarm(R.raw.syrena, true, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(MainActivity.LOG_TAG, "MainActivity playAlarm() Exception: " + e);
                }
            }
        });
        thread.start();
    }

    /**
     * Like the other beep methods, this plays only when the ringer is in normal mode and stores
     * the player in beepPlayer, replacing any earlier beep reference.
     */
    public static void playDisconnectedBeep(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
            beepPlayer = AppSettings.soundPlayerManager.playNotify(R.raw.beep_disconnected, false, true);
        }
    }

    /**
     * Plays the moving-alert beep under the same ringer rule as playDisconnectedBeep.
     */
    public static void playJokerMovingBeep(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
            beepPlayer = AppSettings.soundPlayerManager.playNotify(R.raw.beep_joker_moving, false, true);
        }
    }

    /**
     * Unlike the other beep methods, any exception here is caught and printed.
     */
    public static void playQrOkBeep(Context context)
    { try {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
            beepPlayer = AppSettings.soundPlayerManager.playNotify(R.raw.beep_qr_ok, false, true);
        }
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Plays the bonded sound through playNotify, stored in beepPlayer.
     */
    public static void playBondedBeep(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
            beepPlayer = AppSettings.soundPlayerManager.playNotify(R.raw.bonded, false, true);
        }
    }

    /**
     * Plays the failed-command sound through playNotify, stored in beepPlayer.
     */
    public static void playCommandFailBeep(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
            beepPlayer = AppSettings.soundPlayerManager.playNotify(R.raw.command_fail, false, true);
        }

    }

    /**
     * Uses playAuthSound and keeps the player in manAuthPlayer, apart from beepPlayer, so a later
     * beep does not replace its reference.
     */
    public static void playManAuthSound(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
            manAuthPlayer = AppSettings.soundPlayerManager.playAuthSound(R.raw.joker_man_auth, false, true);
        }
    }

    /**
     * appLocale is set before anything that can throw, so it changes even if applying the
     * configuration fails; it is persisted on the next saveSettings.
     */
    public static void setLocale(Context context, String lang) {
        try {

            appLocale = lang;
            // creating locale from constructor :
            Locale myLocale = new Locale(lang);

            //getting resources from the context
            Resources res = context.getResources();
            //getting DisplayMetrics
            DisplayMetrics dm = res.getDisplayMetrics();
            //creating Configuration
            Configuration conf = res.getConfiguration();
            //setting our local to configuration
            conf.locale = myLocale;

            //updating locale config
            Locale.setDefault(myLocale);
            // Layout direction follows the new locale, so right-to-left languages mirror layouts.
            // Locale.setDefault changes the default for the whole process, and updateConfiguration
            // affects only these Resources, so strings loaded afterwards use the new language.
            conf.setLayoutDirection(conf.locale);
            res.updateConfiguration(conf, dm);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "Common setLocale() Exception:" + e.toString());
        }
    }

    /**
     * commit writes synchronously to the separate SMS preferences file.
     */
    public static void setSirenSmsEnabled(Context context, boolean state)
    {
        final  SharedPreferences prefs_sms=context.getSharedPreferences("com.obtera.ds.tytan.SMS", Context.MODE_PRIVATE);
        prefs_sms.edit().putBoolean("key_sms_sirene", state).commit();
    }

    /**
     * Restores every setting from the "com.obtera.ds.tytan" file using the keys written by
     * saveSettings, rebuilds MainActivity.cars and MainActivity.pairedBleDevices, and may call
     * saveSettings at the end. Defaults for missing keys do not always match the field
     * initializers.
     */
    public static void loadSettings(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE);
        // The list is cleared first, so after loading it holds only the stored cars; with no
        // carsNumber key the loop does not run.
        MainActivity.cars.clear();
        int k = sharedPreferences.getInt("carsNumber", 0);

        for (int i = 0; i < k; i++) {
            ButtonInfo buttonInfo = new ButtonInfo();
            // "???" marks a text field that was never stored.
            buttonInfo.name = sharedPreferences.getString("carNameKey" + i, "???");
            buttonInfo.plateNumber = sharedPreferences.getString("carRegistrNumberKey" + i, "???");
            buttonInfo.pinCode = sharedPreferences.getString("carPINcode" + i, "???");
            buttonInfo.gsmPhoneNumber = sharedPreferences.getString("carGSMPhoneNumberKey" + i, "???");

            buttonInfo.auxName = sharedPreferences.getString("carAUXName" + i, "???");
            buttonInfo.iconResId = sharedPreferences.getInt("carAuxIconResID" + i, R.drawable.aux_icon_1);
            buttonInfo.auxTime = sharedPreferences.getInt("carAuxTime" + i, 0);
            buttonInfo.enabled = sharedPreferences.getBoolean("carAuxActive" + i, false);
            // Missing connection and device type codes fall back to 100 and 512.
            buttonInfo.connectionTypeCode = sharedPreferences.getInt("carConnectionTypeKey" + i, 100);
            buttonInfo.deviceTypeCode = sharedPreferences.getInt("carDeviceType" + i, 512);

            buttonInfo.carId = sharedPreferences.getInt("carID" + i, 0);
            buttonInfo.ds700Password = sharedPreferences.getString("key_ds700_password" + i, "");
            MainActivity.cars.add(buttonInfo);
        }

        JsonHelper jsonHelper = new JsonHelper();
        jsonHelper.toJson(MainActivity.cars);

        // The stored index is used as is, without a check against the number of cars just loaded.
        MainActivity.activeCarIndex = sharedPreferences.getInt("activeCarKey", 0);


        // A stored locale takes precedence. Otherwise the device country, lowercased, is looked up
        // in LanguageFragment.languageCodes, and the entry at the same index in supportedLanguages
        // is used, so the two arrays must stay parallel. Example: country "DE" is compared as
        // "de". With no match, "en" is used, and the result is written back at once so the next
        // launch finds it stored.
        appLocale = sharedPreferences.getString("appLocaleKey", null);
        String currentLocale = Locale.getDefault().getCountry().toLowerCase();
        if (appLocale == null && currentLocale != null) {
            for (int langIndex = 0; langIndex < LanguageFragment.languageCodes.length; langIndex++) {
                String langCode = LanguageFragment.languageCodes[langIndex];
                if (currentLocale.equals(langCode)) {
                    appLocale = LanguageFragment.supportedLanguages[langIndex];
                    break;
                }
            }
        }
        if (appLocale == null) {
            appLocale = "en";
        }
        sharedPreferences.edit().putString("appLocaleKey", appLocale).commit();


        useCode = sharedPreferences.getString("key_use_code", "");


        appCode = sharedPreferences.getString("key_app_code", defaultAppCode);
        // Example: a stored "12" is replaced with defaultAppCode, while "12345" is kept.
        if (appCode != null) {
            if (appCode.length() < 4) {
                appCode = defaultAppCode;
            }
        }

        useBiometric = sharedPreferences.getBoolean("key_use_biometric", false);
        isAppCodeProtected = sharedPreferences.getBoolean("key_isAppCodeProtected", false);

        useAccel = sharedPreferences.getBoolean("key_use_accel", false);

        smsCounter = sharedPreferences.getInt("key_sms_counter", 0);
        smsCounterDate = sharedPreferences.getString("key_sms_counter_date", "");
        // An empty date means the counter has never been started, so it begins from the current
        // date and time.
        if (smsCounterDate.length() < 1) {
            smsCounterDate = AppSettings.getCurrentDateTime();
        }

        // Vibration, sounds in authorization notifications and the siren all default to on when
        // their keys are missing.
        useVibrations = sharedPreferences.getBoolean("key_use_vibrations", true);
        playSoundInManAuthNotifications = sharedPreferences.getBoolean("key_use_playSoundInManAuthNotifications", true);
        useSirene = sharedPreferences.getBoolean("key_use_sirene", true);
        radarCalibrateValue = sharedPreferences.getFloat("key_radar_calibrate_val", 0);
        firstRunFlag = sharedPreferences.getBoolean("key_first_run_flag", false);
        isNotchFix = sharedPreferences.getBoolean("key_isNotchFix", false);

        isStartButtonsShowHide = sharedPreferences.getBoolean("key_isStartButtonsShowHide", true);
        longPressInfoCounter = sharedPreferences.getInt("key_longPressInfoCounter", 0);
        isShowLockUnlockButtons = sharedPreferences.getBoolean("key_isShowLockUnlockButtons", false);
        isPlayAlarm = sharedPreferences.getBoolean("key_isPlayAlarm", false);

        try {
            // Each entry is parsed in its own try, so a bad or empty entry is logged and skipped
            // and the rest still load; entries after a skipped one move down one position in the
            // list.
            final  int devicesCount = sharedPreferences.getInt("key_ble_ble_devices_count", 0);
            Vector<BleDeviceEntry> bleDeviceInVehicleList = new Vector<>();
            if (devicesCount > 0) {
                for (int i = 0; i < devicesCount; i++) {
                    try {
                        String deviceJson = sharedPreferences.getString("key_ble_device_in_vehicle_" + i, "");
                        if (deviceJson.length() > 0) {
                            JsonHelper deviceJsonHelper = new JsonHelper();
                            BleDeviceEntry bleDevice = deviceJsonHelper.fromJson(deviceJson, BleDeviceEntry.class);
                            if (bleDevice != null) {
                                bleDeviceInVehicleList.add(bleDevice);
                            } else {
                                Logger.logDebug(MainActivity.LOG_TAG, "can't load BLE device:" + deviceJson);
                            }
                        } else {
                            Logger.logDebug(MainActivity.LOG_TAG, "can't load BLE device, json length = 0");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logDebug(MainActivity.LOG_TAG, "Common loadSettings() load BLEDeviceInVehicle Exception: " + e);
                    }
                }
            }
            else
            {
                // With no stored devices, BleController.bleReady is set to false.
                BleController.bleReady=false;
            }

            // The list reference is replaced rather than filled in place, so code holding the old
            // Vector keeps the old contents.
            MainActivity.pairedBleDevices = bleDeviceInVehicleList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Common loadSettings() Exception:"+e.toString());
        }
        jokerManAuthDisconnectTimeSeconds=sharedPreferences.getInt("key_debugJokerManAuthDisconnectTimeSeconds", 60);

        // The stored key_jokerMovingAuthTimeoutSeconds is not read; the value is always 600 after
        // loading.
        BLEJokerMovingService.notificationWait=600;
        JokerControlActivity.debugMode =sharedPreferences.getBoolean("key_btc_mod1", false);

        appTheme=sharedPreferences.getInt("key_app_theme", 1);

        soundOnPeerConnect =sharedPreferences.getBoolean("key_sound_on_peer_connect", true);
        MainActivity.isAppActive = sharedPreferences.getBoolean("allowSMSKey", true);
        requiredSensorsExist = sharedPreferences.getBoolean("key_required_sensors_exist", true);
        simulateSensors = sharedPreferences.getBoolean("key_simulate_sensors", false);
        debugDontSaveSms=sharedPreferences.getBoolean("key_debug_dont_save_sms", true);
        debugRadarSimDist =sharedPreferences.getBoolean("key_debug_radar_sim_dist", false);
        debugRadarCarInSight =sharedPreferences.getBoolean("key_debug_radar_car_in_sight", false);
        debugUseGoogleMapsApi=sharedPreferences.getBoolean("key_debug_use_google_maps_api", true);
        debugTestDetailsAppearance=sharedPreferences.getBoolean("key_debug_test_details_appearance", false);
        debugInfoUrl=sharedPreferences.getString("key_debug_info_url", "http://203.0.113.46:8080/GCMTest/Info");

        debugAlwaysCheckOnlineInfo=sharedPreferences.getBoolean("key_debug_always_check_online_info", false);
        debugRemoveAux=sharedPreferences.getBoolean("key_debug_remove_aux", false);
        debugTestParkometer=sharedPreferences.getBoolean("key_debug_test_parkometer", false);
        debugUsePairWithSnAndPassword=sharedPreferences.getBoolean("key_debugUsePairWithSnAndPassword", true);
        isDebugShowDebugMark =sharedPreferences.getBoolean("key_isDebugShowDebugMark", true);

        // give cars without an ID fresh IDs above the current maximum
        if (MainActivity.cars.size()>0)
        {
            int maxID=0;
            for(int carIndex=0;carIndex<MainActivity.cars.size();carIndex++)
            {
                if (MainActivity.cars.get(carIndex).carId>maxID)
                {
                    maxID=MainActivity.cars.get(carIndex).carId;
                }
            }
            // Example: stored ids {5, 0, 9, 0} give maxID 9, so the two cars with id 0 get 10 and
            // 11, and the others keep their ids.
            int nextID=maxID+1;
            boolean IDwasReplaced=false;
            for(int carIndex=0;carIndex<MainActivity.cars.size();carIndex++)
            {
                ButtonInfo carInfo=MainActivity.cars.get(carIndex);
                if (carInfo.carId==0)
                {
                    carInfo.carId=nextID;
                    nextID++;
                    IDwasReplaced=true;
                    MainActivity.cars.set(carIndex, carInfo);
                }
            }

            // Settings are saved only when an id was assigned, so the new ids stay the same on
            // later launches. This call rewrites every setting with the values just loaded.
            if (IDwasReplaced)
            {
                saveSettings(context);
            }
        }
    }

    /**
     * Runs once on the Timer thread 60 s after playAlarm schedules it, and stops the siren with
     * the context that was passed to playAlarm.
     */
    static class SirenTimerTask extends TimerTask {
        Context context;
        public SirenTimerTask(Context _context) {
            context=_context;
        }
        @Override
        public void run() {
            if (context!=null)
            {
                stopSirenAndSound(context);
            }
        }
    }

    // gate of the home screen BLE poll (HomeFragment.bleTimerTask); on unless switched off
    public static boolean bleTimerEnabled = true;
}
