/*
 * Hosts the whole app in one activity and keeps its shared state in static fields: the car list,
 * the paired BLE devices linked to cars by carId, the active car index and a back stack of overlay
 * dialogs. Static helpers read and change that state through MainActivity.instance, so onCreate
 * must set instance before settings, the home layout and BLE are initialized, and onDestroy clears
 * it again. Bottom-bar clicks go through FragmentNavigator, while lock, unlock and manual-auth
 * commands are gated on readiness, an active car and a live BLE connection. onResume may overlay
 * the app-code keyboard and re-syncs cars with bonded devices, and onBackPressed unwinds dialogs,
 * overlays and the PIN screen before a double-press exit.
 */
package com.obtera.ds.tytanbt;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Vector;

import common.BleDeviceEntry;
import common.BleListener;

/**
 * Besides being the activity, it serves as the BLE listener (showBleProgressBar), as the
 * accelerometer listener for shake timing, and as a click listener that counts quick taps on views
 * tagged with tapTagId.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener,  SensorEventListener, View.OnTouchListener, BleListener
{
	/**
	 * Non-null only while setSensorListening(true) is in effect; disabling unregisters this
	 * activity and drops the reference.
	 */
	private SensorManager sensorManager;

	/**
	 * Raw Vector used as a stack of AppDialog overlays: onBackPressed casts the last element to
	 * AppDialog, hides it and pops it, so anything added here must be an AppDialog.
	 */
	public static Vector dialogStack = new Vector();

	public static int addedCarId = -1;


	/**
	 * Static and shared with other screens; activeCarIndex points into it, and each entry is
	 * matched to pairedBleDevices by carId. Changes made here are persisted through
	 * AppSettings.saveSettings.
	 */
	public static Vector<ButtonInfo> cars = new Vector<ButtonInfo>();

	/**
	 * Linked to cars by carId rather than by position, so helpers scan it linearly;
	 * synchronizeVehiclesAndBleDevices drops entries that are no longer bonded in the system.
	 */
	public static Vector<BleDeviceEntry> pairedBleDevices = new Vector<BleDeviceEntry>(); // paired BLE devices, kept in sync with 'cars'

	/**
	 * Set in onCreate and nulled in onDestroy. Many static helpers call methods on it without a
	 * null check; those inside a try block catch the resulting exception, while helpers without
	 * one, such as areNotificationsEnabled, throw instead.
	 */
	public static MainActivity instance = null;
	public static String LOG_TAG = "DS700APP";

	/**
	 * Bound by reloadHomeLayout after every setContentView, since replacing the content view
	 * leaves earlier references pointing at views that are no longer shown.
	 */
	ImageView homeButton, historyButton, carsButton, moreButton;
	FrameLayout lockScreenLayout;
	ProgressBar progressBar;
	TextView debugText;
	/**
	 * Created by checkCarsEntered when there are no cars; onBackPressed hides it and sets it back
	 * to null, while dismissEnterCarsDialog only hides it.
	 */
	AppDialog enterCarsDialog = null;

	/**
	 * Kept in a field so the listener registered on it can call get() once the status is ready.
	 */
	ListenableFuture<Integer> unusedAppRestrictionsFuture;

	/**
	 * -1 means no active car; getActiveCar and isActiveCarSelected both require 0 <= index <
	 * cars.size().
	 */
	public static int activeCarIndex = -1; // index of the active car in 'cars'

	/**
	 * Set by checkLocalisationEnabledWithPopup. onResume skips the app-code keyboard while either
	 * flag is set and then clears both, so each one suppresses just the next resume.
	 */
	public static boolean disableTemporaryAppCode = false;
	public static boolean skipAppCodeOnResume = false;

	public static long lastTimestamp = 0;
	/**
	 * onResume asks for the app code only when more than 2000 ms have passed since this time.
	 */
	public static long lastPauseTime = 0;
	/**
	 * showNotPairedWarning fills this and then hands off to AppSettings.showPendingMessage.
	 */
	public static String pendingMessage = "";
	public static String pendingTitle = "";

	public static boolean isAppActive = true;

	/**
	 * Range-checks before reading, so an empty list or an index of -1 or cars.size() gives null
	 * instead of throwing; with 2 cars and activeCarIndex 2 it returns null.
	 */
	public static ButtonInfo getActiveCar()
	{
		if(MainActivity.cars.size() > 0)
		{
			if(MainActivity.activeCarIndex >= 0 && MainActivity.activeCarIndex < MainActivity.cars.size() )
			{
				ButtonInfo buttonInfo = MainActivity.cars.get(MainActivity.activeCarIndex);
				return buttonInfo;
			}
		}
		return null;
	}

	/**
	 * Returns the active car's 'plateNumber' field, or "" when there is no active car or a lookup
	 * throws.
	 */
	public static String getActiveCarBleName()
	{
		try
		{
			ButtonInfo buttonInfo = getActiveCar();
			if(buttonInfo != null)
			{
				return buttonInfo.plateNumber;
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns 0 when there is no active car, so 0 works as "no car" for callers such as
	 * deleteActiveCar, which skips unpairing when the id is not above 0.
	 */
	public static int getActiveCarId()
	{
		try
		{
			ButtonInfo buttonInfo = getActiveCar();
			if(buttonInfo != null)
			{
				return buttonInfo.carId;
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Used in dialog texts such as the delete prompt and the not-paired warning; "" when there is
	 * no active car.
	 */
	public static String getActiveCarName()
	{
		try
		{
			ButtonInfo buttonInfo = getActiveCar();
			if(buttonInfo != null)
			{
				return buttonInfo.name;
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}


	/**
	 * Assigned in onCreate; a WeakReference does not by itself keep the activity from being
	 * garbage collected after it is destroyed.
	 */
	static WeakReference<MainActivity> activityRef = null;

	static public void initAppContext(Context appContext) 
	{
	}


	static boolean isNotificationsMandatory(Context context)
	{
		return false;
	}

	/**
	 * Returns 0 for an empty list, and also for an out-of-range index because the exception from
	 * get is caught: with 2 cars, index 5 gives 0.
	 */
	public static int getCarIdByIndex(int index)
	{
		int carId = 0;
		try
		{
			if(MainActivity.cars != null )
			{
				if ( MainActivity.cars.size() > 0)
				{
					carId = MainActivity.cars.get(index).carId;
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return carId;
	}


	/**
	 * The argument is matched case-insensitively against deviceAddress, not a device name. Returns
	 * null when nothing matches, or when bleAddress is null, since the NPE is caught. A match whose
	 * carId has no car yields "".
	 */
	public static String getCarNameByBleAddress(String bleAddress)
	{
		try
		{
			if(pairedBleDevices.size() > 0)
			{
				for(int i=0; i<pairedBleDevices.size(); i++)
				{
					BleDeviceEntry bleDeviceEntry = pairedBleDevices.get(i);
					if(bleAddress.equalsIgnoreCase(bleDeviceEntry.address) )
					{
						return getCarNameById(bleDeviceEntry.carId);
					}
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Takes the first car with that carId; returns "" when none matches.
	 */
	public static String getCarNameById(int carId)
	{
		String carName = "";
		try
		{
			if(MainActivity.cars != null )
			{
				if ( MainActivity.cars.size() > 0)
				{
					for(int i=0; i<MainActivity.cars.size(); i++)
					{
						ButtonInfo buttonInfo = MainActivity.cars.get(i);
						if(buttonInfo.carId == carId)
						{
							carName = buttonInfo.name;
							break;
						}
					}
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return carName;
	}

	/**
	 * Mode 2 is the mode showAppCodeKeyboard creates the keyboard in, and onBackPressed uses the
	 * same test to detect the PIN screen.
	 */
	static boolean isEnterAppCodeLayoutVisible()
	{
		return (PinKeyboardView.instance != null) && (PinKeyboardView.instance.mode == 2);
	}


	/**
	 * Reads the night bits of the current configuration's uiMode; if instance is null, the
	 * exception is caught and false is returned.
	 */
	public static boolean isDarkMode()
	{
		try
		{
			if ((instance.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)	== Configuration.UI_MODE_NIGHT_YES)
			{
				return true;
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private boolean shouldSkipFirstRunCheck()
	{
		return false;
	}

	/**
	 * Removes by equality and does nothing when the dialog is not in the stack.
	 */
	public static void removeDialogFromBackStack(AppDialog dialog)
	{
		try
		{
			Logger.logDebug(LOG_TAG, "MainActivity removeDialogFromBackStack() vDialogs.size()A: " + dialogStack.size());
			if(dialogStack.size() > 0)
			{
				dialogStack.remove(dialog);
			}
			Logger.logDebug(LOG_TAG, "MainActivity removeDialogFromBackStack() vDialogs.size()B: " + dialogStack.size());
		}catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "MainActivity removeDialogFromBackStack() Exception: " + e);
		}
	}

	// Drops paired devices no longer bonded in the system, then cars without a paired device
	public static void synchronizeVehiclesAndBleDevices(Context context)
	{
		try
		{
			Logger.logDebug(LOG_TAG, "MainActivity synchronizeVehiclesAndBLEDevicesList() 1 cars.size():" + cars.size() + "  vPairedBLEDevices.size(): " + pairedBleDevices.size());
			boolean isDeletedActiveVehicle = false;
			if(cars.size() > 0)
			{
				if(pairedBleDevices.size() > 0)
				{
					int pairedCount = pairedBleDevices.size();
					// Each outer pass removes at most one unbonded device and then restarts the
					// scan, because removing at index i inside the index loop would shift the next
					// entry into i and skip it. pairedCount passes are enough to drop all of them;
					// with 3 devices of which 2 are unbonded, passes one and two each remove one
					// and pass three removes none.
					for(int n=0; n<pairedCount; n++)
					{
						for(int i=0; i<pairedBleDevices.size(); i++)
						{
							BleDeviceEntry bleDeviceEntry = pairedBleDevices.get(i);
							if(!BleController.isBondedInSystem(bleDeviceEntry.address))
							{
								Logger.logDebug(LOG_TAG, "MainActivity synchronizeVehiclesAndBLEDevicesList() not paired in system, vPairedBLEDevices.remove BLE device with vehicleName: '" + bleDeviceEntry.vehicleName + "'-------------------------");
								pairedBleDevices.remove(i);
								break;
							}
						}
					}

					int carsCount = cars.size();
					isDeletedActiveVehicle = false;
					boolean isCarRemoved = false;
					// Same one-removal-per-pass pattern as the device loop: a car is dropped when
					// no remaining paired device has its carId. With 3 cars and
					// 2 unpaired, the first two passes remove one each and the third finds
					// nothing.
					for(int n=0; n<carsCount; n++)
					{
						for(int i=0; i<cars.size(); i++)
						{
							ButtonInfo buttonInfo = cars.get(i);
							boolean isPaired = false;
							Iterator iterator = pairedBleDevices.iterator();
							while(iterator.hasNext())
							{
								if(((BleDeviceEntry) iterator.next()).carId == buttonInfo.carId)
								{
									isPaired = true;
									break;
								}
							}
							if(isPaired)
							{
								continue;
							}
							Logger.logDebug(LOG_TAG, "MainActivity synchronizeVehiclesAndBLEDevicesList() remove: " + buttonInfo.name + "-------------------------");
							// Compared before cars.remove(i), while activeCarIndex still points at
							// the pre-removal entry, so removing the active car is detected.
							if(buttonInfo.carId == getActiveCarId())
							{
								isDeletedActiveVehicle = true;
							}
							cars.remove(i);
							// The index follows the active car when an entry before it goes; removing the
							// active car as the last entry moves it onto the new last one (-1 when empty).
							if(i < activeCarIndex || activeCarIndex > cars.size() - 1)
							{
								activeCarIndex--;
							}
							isCarRemoved = true;
							break;
						}
						// Once the list is empty there is nothing left to check, so the remaining
						// passes are skipped.
						if(cars.size() == 0)
						{
							break;
						}
					}
					// Settings are written only when a car was actually removed.
					if(isCarRemoved)
					{
						AppSettings.saveSettings(context);
					}
				}
				else
				{
					Logger.logDebug(LOG_TAG, "MainActivity synchronizeVehiclesAndBLEDevicesList() vPairedBLEDevices.size() == 0, set flag isDeletedActiveVehicle");
					// With no paired devices left, every car is dropped and the flag is set, which
					// triggers the full BLE reset below.
					cars.clear();
					AppSettings.saveSettings(context);
					isDeletedActiveVehicle = true;
				}
			}
			Logger.logDebug(LOG_TAG, "MainActivity synchronizeVehiclesAndBLEDevicesList() 2 cars.size():" + cars.size() + "  vPairedBLEDevices.size(): " + pairedBleDevices.size());
			// The reset runs only when the active car was among the removed ones or when all cars
			// were cleared.
			if(isDeletedActiveVehicle)
			{
				Logger.logDebug(LOG_TAG, "MainActivity synchronizeVehiclesAndBLEDevicesList() isDeletedActiveVehicle - BLE.fullReset()");
				BleController.fullBleReset();
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "MainActivity synchronizeVehiclesAndBLEDevicesList() Exception: " + e);
		}
	}

	/**
	 * On API 26 and later it returns false when notifications are off for the app or when any of
	 * its channels has importance NONE; older versions only check the app-level switch through
	 * NotificationManagerCompat.
	 */
	public static boolean areNotificationsEnabled()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
			if(!notificationManager.areNotificationsEnabled())
			{
				return false;
			}
			for(NotificationChannel channel : notificationManager.getNotificationChannels())
			{
				if(channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
				{
					return false;
				}
			}
			return true;
		}
		return NotificationManagerCompat.from(instance).areNotificationsEnabled();
	}

	/**
	 * Request code 1213 keeps this request apart from the combined one (1208) in
	 * requestRuntimePermissions.
	 */
	public static void askNotificationsEnabled()
	{
		Logger.logDebug(LOG_TAG, "MainActivity askNotificationsEnabled()");
		ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1213);
	}

	/**
	 * The checks run in a fixed order (adapter on, location permission, nearby-devices permission,
	 * location service) and stop at the first failure, so one call raises at most the popup of the
	 * failing check.
	 */
	public static boolean checkBleRequiredPermissions()
	{
		Logger.logDebug(LOG_TAG, "MainActivity checkBLERequiredPermissions()");
		if(!BleController.checkBtAdapterOn(instance, true))
		{
			return false;
		}
		if(!checkPermissionsLocalizationWithPopup())
		{
			return false;
		}
		if(!checkPermissionsNearbyDevicesWithPopup())
		{
			return false;
		}
		if(!checkLocalisationEnabledWithPopup())
		{
			return false;
		}
		return true;
	}

	/**
	 * Guard run before every BLE command: the same permission, adapter and location checks (with
	 * their popups) as checkBleRequiredPermissions.
	 */
	public static boolean canSendCommand()
	{
		return checkBleRequiredPermissions();
	}

	/**
	 * Only the GPS provider is checked. When it is off, the popup is posted to the UI thread and
	 * false is returned at once, without waiting for the user; if the lookup itself throws, the
	 * method returns true.
	 */
	public static boolean checkLocalisationEnabledWithPopup()
	{
		Logger.logInfo(LOG_TAG, "MainActivity checkLocalisationEnabledWithPopup()");
		try
		{
			if(!((LocationManager) instance.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				try
				{
					// Set before the popup so that the next onResume skips the app-code keyboard.
					disableTemporaryAppCode = true;
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
					String strMessage = MainActivity.instance.getResources().getString(R.string.STR_LOCALIZATIONS_NOT_ENABLED_INFO_2);
					AppDialog dialog = new AppDialog(MainActivity.instance, true);
					dialog.setMessage(strMessage);
					dialog.setNegativeButton(android.R.string.ok, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
						}
					});
					dialog.setCanceledOnTouchOutside(false);
					dialog.showOverlay();
						}
					});
				}catch (Exception e)
				{
					e.printStackTrace();
					Logger.logDebug(LOG_TAG, "MainActivity checkLocalisationEnabledWithPopup() Exception: " + e);
				}
				return false;
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			Logger.logInfo(LOG_TAG, "MainActivity checkLocalisationEnabledWithPopup() Exception: " + e);
		}
		return true;
	}

	/**
	 * The permission request and the checks run on a new background thread. The popups they raise
	 * are posted back through runOnUiThread.
	 */
	public static void requestRuntimePermissions()
	{
		Logger.logDebug(LOG_TAG, "MainActivity checkPermissions()");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// From API 31 the request adds the Bluetooth scan and advertise permissions and
				// notifications; older versions ask only for fine location and Bluetooth connect.
				String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
						? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS}
						: new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT};
				// requestPermissions returns at once and the answer arrives later, so the grant
				// states logged below are those from before the user replies.
				ActivityCompat.requestPermissions(MainActivity.instance, permissions, 1208);

				if(!MainActivity.areNotificationsEnabled())
				{
					Logger.logDebug(LOG_TAG, "MainActivity checkPermissions() notifications disabled...");
					MainActivity.askNotificationsEnabled();
				}
				else
				{
					Logger.logDebug(LOG_TAG, "MainActivity checkPermissions() notifications enabled...");
				}

				Logger.logDebug(LOG_TAG, "MainActivity checkPermissions() ACCESS_FINE_LOCATION:" + (ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
				Logger.logDebug(LOG_TAG, "MainActivity checkPermissions() BLUETOOTH_CONNECT:" + (ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED));
				Logger.logDebug(LOG_TAG, "MainActivity checkPermissions() BLUETOOTH_ADVERTISE:" + (ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED));
				Logger.logDebug(LOG_TAG, "MainActivity checkPermissions() BLUETOOTH_SCAN:" + (ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED));
				// Runs the full BLE check chain on this background thread; the location and
				// permission checks post their popups to the UI thread themselves.
				MainActivity.checkBleRequiredPermissions();
			}
		}).start();
	}

	/**
	 * Returns false while fine location is not granted; Yes in the popup opens the permission
	 * settings and Cancel only closes it. An exception while checking is logged and counts as
	 * granted.
	 */
	public static boolean checkPermissionsLocalizationWithPopup()
	{
		Logger.logDebug(LOG_TAG, "MainActivity checkPermissionsLocalizationWithPopup()");
		try
		{
			if(ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String strMessage = MainActivity.instance.getString(R.string.STR_PERMISSION_INFO_LOCALIZATION);
						AppDialog dialog = new AppDialog(MainActivity.instance, true);
						dialog.setMessage(strMessage);
						dialog.setPositiveButton(R.string.STR_YES, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AppSettings.openPermissionsSettings();
							}
						});
						dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
							}
						});
						dialog.setCanceledOnTouchOutside(false);
						dialog.showOverlay();
					}
				});
				return false;
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "MainActivity checkPermissionsLocalizationWithPopup() Exception: " + e);
		}
		return true;
	}

	/**
	 * Below API 31 these runtime permissions do not exist, so the check passes; from API 31 all
	 * three of connect, advertise and scan must be granted.
	 */
	public static boolean checkPermissionsNearbyDevicesWithPopup()
	{
		Logger.logDebug(LOG_TAG, "MainActivity checkPermissionsNearbyDevicesWithPopup()");
		try
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				if(ContextCompat.checkSelfPermission(instance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(instance, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(instance, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
				{
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String strMessage = MainActivity.instance.getString(R.string.STR_PERMISSION_INFO_NEARBY_DEVICES);
							AppDialog dialog = new AppDialog(MainActivity.instance, true);
							dialog.setMessage(strMessage);
							dialog.setPositiveButton(R.string.STR_YES, new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									AppSettings.openPermissionsSettings();
								}
							});
							dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
								}
							});
							dialog.setCanceledOnTouchOutside(false);
							dialog.showOverlay();
						}
					});
					return false;
				}
			}
			else
			{
				Logger.logDebug(LOG_TAG, "MainActivity checkPermissionsNearbyDevicesWithPopup() not check, Android 11 or less");
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "MainActivity checkPermissionsNearbyDevicesWithPopup() Exception: " + e);
		}
		return true;
	}

	void checkUnusedAppRestrictionsStatus()
	{
		Logger.logDebug(LOG_TAG, "MainActivity  checkUnusedAppRestrictions()");
		// The status is computed asynchronously; the listener below runs on the main executor, so
		// it can build and show the dialog directly.
		unusedAppRestrictionsFuture = PackageManagerCompat.getUnusedAppRestrictionsStatus(this);
		unusedAppRestrictionsFuture.addListener(new Runnable() {
			@Override
			public void run() {
				try
				{
					int status = unusedAppRestrictionsFuture.get();
					boolean isRestrictionsEnabled;
					// ERROR, FEATURE_NOT_AVAILABLE, DISABLED and any unknown value leave the app
					// alone; the three API levels where the restriction is active lead to the
					// prompt.
					switch (status)
					{
						case UnusedAppRestrictionsConstants.ERROR:
							Logger.logDebug(LOG_TAG, "MainActivity checkUnusedAppRestrictions() future.run, future.get(): ERROR");
							isRestrictionsEnabled = false;
							break;
						case UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE:
							Logger.logDebug(LOG_TAG, "MainActivity checkUnusedAppRestrictions() future.run, future.get(): FEATURE_NOT_AVAILABLE");
							isRestrictionsEnabled = false;
							break;
						case UnusedAppRestrictionsConstants.DISABLED:
							Logger.logDebug(LOG_TAG, "MainActivity checkUnusedAppRestrictions() future.run, future.get(): DISABLED");
							isRestrictionsEnabled = false;
							break;
						case UnusedAppRestrictionsConstants.API_30_BACKPORT:
							Logger.logDebug(LOG_TAG, "MainActivity checkUnusedAppRestrictions() future.run, future.get(): API_30_BACKPORT");
							isRestrictionsEnabled = true;
							break;
						case UnusedAppRestrictionsConstants.API_30:
							Logger.logDebug(LOG_TAG, "MainActivity checkUnusedAppRestrictions() future.run, future.get(): API_30");
							isRestrictionsEnabled = true;
							break;
						case UnusedAppRestrictionsConstants.API_31:
							Logger.logDebug(LOG_TAG, "MainActivity checkUnusedAppRestrictions() future.run, future.get(): API_31");
							isRestrictionsEnabled = true;
							break;
						default:
							Logger.logDebug(LOG_TAG, "MainActivity checkUnusedAppRestrictions() unknown future: " + String.valueOf(unusedAppRestrictionsFuture.get()));
							isRestrictionsEnabled = false;
							break;
					}

					if(isRestrictionsEnabled)
					{
						// Final because the click listener below reads it; API 30 gets its own
						// message text, and every later level gets the other one.
						final int sdkNumber = Build.VERSION.SDK_INT;
						Logger.logDebug(LOG_TAG, "MainActivity checkUnusedAppRestrictions() sdkNumber: " + sdkNumber);
						String strMessage;
						if(sdkNumber == Build.VERSION_CODES.R)
						{
							strMessage = getString(R.string.STR_UNUSED_APP_RESTRICTIONS_INFO_API_30);
						}
						else
						{
							strMessage = getString(R.string.STR_UNUSED_APP_RESTRICTIONS_INFO_API_31);
						}
						Logger.logDebug(LOG_TAG, "MainActivity checkUnusedAppRestrictions() strMessage: " + strMessage);

						AppDialog dialog = new AppDialog(MainActivity.instance, true);
						dialog.setMessage(strMessage);
						dialog.setPositiveButton(R.string.STR_YES, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Intent intent;
								if(sdkNumber == Build.VERSION_CODES.R)
								{
									intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								}
								else
								{
									intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								}
								// The package Uri points the app-details screen at this app.
								intent.setData(Uri.fromParts("package", getPackageName(), null));
								startActivity(intent);
							}
						});
						dialog.setNegativeButton(R.string.STR_NO, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
							}
						});
						dialog.setCanceledOnTouchOutside(false);
						dialog.showOverlay();
					}
				}catch (Exception e)
				{
					Logger.logDebug(LOG_TAG, "MainActivity checkUnusedAppRestrictions() future.run, Exception: " + e);
				}
			}
		}, ContextCompat.getMainExecutor(this));
	}
	
	@Override
	protected void attachBaseContext(Context newBase) 
	{
		Logger.logInfo(LOG_TAG, "MainActivity attachBaseContext() appLocale:" + AppSettings.appLocale );

		Context context = newBase;
		// On API 24+, settings are loaded here, before onCreate, so the base context is wrapped
		// with the saved AppSettings.appLocale. Older versions skip the wrapping.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			AppSettings.loadSettings(newBase);
			context = LocaleContextWrapper.wrapWithLocale(newBase, AppSettings.appLocale);
		}
		super.attachBaseContext(context);
	}

	
	/**
	 * Hides both home side menus whose static references are set, and returns true if either was
	 * hidden, which lets onBackPressed treat the press as consumed. The second branch returns true
	 * directly without reading isDismissed.
	 */
	boolean dismissOverlays()
	{
		boolean isDismissed = false;
		try
		{
			if (HomeFragment.menuLeftLayout != null)
			{
				HomeFragment.menuLeftLayout.hideAnimated();
				isDismissed = true;
			}
			if (HomeFragment.menuButtonsLayout != null)
			{
				HomeFragment.menuButtonsLayout.hideAnimated();
				return true;
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return isDismissed;
	}
	
	/**
	 * Opens a side menu of the home screen (swipe on the display): the right one (menu buttons)
	 * when isRight, otherwise the left one (status menu). The second flag is passed false by
	 * every caller.
	 */
	public void openMenu(boolean isRight, boolean flag)
	{
		try
		{
			HomeFragment homeFragment = HomeFragment.currentInstance;
			// Without a current home fragment there is no menu to open, so the call does nothing.
			if (homeFragment == null)
			{
				return;
			}
			if (isRight)
			{
				homeFragment.onClickShowMenuButtons();
			}
			else
			{
				homeFragment.onClickShowMenuLeft();
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Works only on a valid activeCarIndex. When the active car has an id above 0, the first
	 * paired device with that carId is unpaired in the system and removed from the list; then the
	 * car itself is removed and the index clamped. The cars screen is shown again and settings are
	 * saved even when an exception is caught inside the try.
	 */
	void deleteActiveCar()
	{
		Logger.logDebug(LOG_TAG, "MainActivity deleteCar() activeCarIndex: " + activeCarIndex);
		if(activeCarIndex > cars.size() - 1)
		{
			return;
		}
		if(activeCarIndex < 0)
		{
			return;

		}
		
		try
		{
			if(cars.size() > 0 )
			{
				if(activeCarIndex >= 0 )
				{
					int carID = getActiveCarId();

					if(carID > 0)
					{

						Logger.logDebug(LOG_TAG, "MainActivity deleteCar() carID: " + carID);
						if(pairedBleDevices.size() > 0)
						{
							for(int i=0; i<pairedBleDevices.size(); i++)
							{
								BleDeviceEntry bleDeviceEntry = pairedBleDevices.get(i);
								Logger.logDebug(LOG_TAG, "MainActivity deleteCar() bleDevice.carID: " + bleDeviceEntry.carId);

								if(bleDeviceEntry.carId == carID)  // check if found paired BLE device for current selected car
								{
									Logger.logDebug(LOG_TAG, "MainActivity deleteCar() vPairedBLEDevices.remove remove paired BLE device carID: " + carID );
									BleController.unpairBleDeviceInSystem(bleDeviceEntry.address);
									pairedBleDevices.remove(i);
									break;
								}
							}
						}
					}

					cars.remove(activeCarIndex);
					
					// With no cars left, any remaining device entries are cleared too, so no
					// device stays linked to a missing car.
					if(cars.size() == 0)
					{
						pairedBleDevices.clear();
					}

					// Deleting the last entry moves the index back one: removing index 2 of 3 cars
					// leaves index 1, and removing the only car leaves -1.
					if(activeCarIndex > cars.size() - 1)
					{
						activeCarIndex = cars.size() - 1;
					}
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			Logger.logWarning(LOG_TAG, "MainActivity deleteCar() Exception: " + e);
		}

		ensureCarsLoaded();
		// Navigates to the cars screen through onClickCars, which may show the add-car
		// confirmation instead.
		refreshCarsList();
		AppSettings.saveSettings(this);

	}

	/**
	 * Hides the dialog but keeps the reference; only onBackPressed sets it to null.
	 */
	public void dismissEnterCarsDialog()
	{
		if(enterCarsDialog != null)
		{
			enterCarsDialog.hideOverlay();
		}
	}
	
	void initHomeScreen()
	{
		Logger.logDebug(LOG_TAG, "MainActivity initHomeView()");
		reloadHomeLayout();
		FragmentNavigator.showHome(this, false, false);
	}
	
	void checkAppFlag()
	{
		try
		{
			if(AppSettings.debugUsePairWithSnAndPassword == true)
			{
			}

		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * When a check fails, the user sees that check's popup and the edit screen is not opened.
	 */
	public void showEditCarScreen(boolean isAddMode)
	{
		if(!checkBleRequiredPermissions())
		{
			return;
		}
		FragmentNavigator.showEditCar(this, isAddMode);
	}
	

	public void ensureCarsLoaded()
	{
		if(cars.size() == 0)
		{
			return;
		}

		if(cars.size() > 0 )
		{

		}
	}
	
	/**
	 * Passes a null view, which onClickCars does not read.
	 */
	void refreshCarsList()
	{
		onClickCars(null);
	}

	public void refreshActiveCarConnection()
	{
		if(cars.size() == 0)
		{
			return;
		}
		if(activeCarIndex > cars.size() - 1)
		{
			return;
		}
		if(activeCarIndex < 0)
		{
			return;

		}

		if(activeCarIndex >= 0 && activeCarIndex < cars.size() )
		{
			// The connection type is read here, but the local value is not used.
			int connectionType = cars.get(activeCarIndex).connectionTypeCode;
		}
	}

	/**
	 * The layout is reloaded first because reloadHomeLayout rebinds the four bottom buttons; a
	 * selection set before the reload would land on the discarded views.
	 */
	public void selectHomeTab()
	{
		reloadHomeLayout();

		try {
			homeButton.setSelected(true);
			historyButton.setSelected(false);
			carsButton.setSelected(false);
			moreButton.setSelected(false);
		} catch (Exception e) 
		{
			e.printStackTrace();

		}
	}

	public void hideDebugText()
	{
		debugText.setVisibility(View.GONE);
	}

	/**
	 * A missing view is ignored; the spacer is shown or hidden according to
	 * AppSettings.isNotchFix.
	 */
	public void updateNotchFix()
	{
		Logger.logDebug(LOG_TAG, "MainActivity refreshNotchFix()");
		try
		{
			FrameLayout notchLayout = (FrameLayout) findViewById(R.id.frameLayout_top_notch_fix);
			if (notchLayout != null)
			{
				if(AppSettings.isNotchFix)
				{
					notchLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					notchLayout.setVisibility(View.GONE);
				}
			}
		}catch (Exception e)
		{
			Logger.logDebug(LOG_TAG, "MainActivity refreshNotchFix() Exception:" + e.toString());
		}

	}
	
	/**
	 * setContentView replaces the whole content view, so every view field is looked up again, and
	 * the debug text, active-car connection and notch spacer are reapplied to the new views.
	 */
	void reloadHomeLayout()
	{

		Logger.logDebug(LOG_TAG, "MainActivity refreshView()");
		try
		{
			setContentView(R.layout.home);

			// Buttons panel
			homeButton = (ImageView) findViewById(R.id.imageView_button1_home);
			historyButton = (ImageView) findViewById(R.id.imageView_button2_history);
			carsButton = (ImageView) findViewById(R.id.imageView_button4_Cars);
			moreButton = (ImageView) findViewById(R.id.imageView_button5_More);

			lockScreenLayout = (FrameLayout) findViewById(R.id.framelayout_BLE_lock_screen);
			progressBar = (ProgressBar) findViewById(R.id.progressBar_BLE_command);
			debugText = (TextView) findViewById(R.id.textView_home_debug);

			hideDebugText();

			refreshActiveCarConnection();
			ensureCarsLoaded();
			updateNotchFix();
		}catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "MainActivity refreshView() Exception: " + e );
		}

	}


	public void showStartupPopups(boolean isEnterAppCode, boolean isAppUsageRules, boolean isRateUsLater, boolean isBatteryOptimizationMessage)
	{
	}
	

	public void showAppCodeKeyboard(Activity fromActivity)
	{
		Logger.logDebug(LOG_TAG, "MainActivity showEnterAppCode()");
		try
		{
			// The keyboard is created only when none exists, so repeated resumes do not stack
			// overlays; onBackPressed sets instance to null on its second press.
			if(PinKeyboardView.instance == null)
			{
				PinKeyboardView.instance = new PinKeyboardView(MainActivity.instance, null, 2 );

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				// addContentView lays the keyboard over the existing content, filling the window.
				instance.addContentView(PinKeyboardView.instance, layoutParams);
				PinKeyboardView.instance.showAnimated();
			}
		}catch (Exception e)
		{
			Logger.logInfo(LOG_TAG, "MainActivity showEnterAppCode() Exception: " + e);
			e.printStackTrace();
		}
	}


	/**
	 * The first-run variant asks for acceptance: Accept sets AppSettings.firstRunFlag and saves,
	 * while Decline hides the enter-cars dialog, saves and finishes the activity. Other runs only
	 * show the terms with an OK button.
	 */
	public void showLicenseAgreement2(boolean isFirstRun)
	{
		Logger.logDebug(LOG_TAG, "MainActivity showLicenseAgreement() forFirstRun:" + isFirstRun);
		String strMessage = "";
		
		AppDialog dialog = new AppDialog(instance, true);

		if (isFirstRun)
		{
			strMessage = getString(R.string.STR_TERMS_OF_USE_INFO) + getString(R.string.STR_TERMS_OF_USE_INFO_QUESTION) + "\n\n" +"\n";
			dialog.setMessage(strMessage);
			dialog.setPositiveButton(R.string.STR_TERMS_OF_USE_INFO_ACCEPT, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Logger.logDebug(LOG_TAG, "MainActivity showLicenseAgreement() click Accept");
					isLicenseDialogShown = false;

					AppSettings.firstRunFlag = true;
					AppSettings.saveSettings(MainActivity.instance);
				}
			});
			dialog.setNegativeButton(R.string.STR_TERMS_OF_USE_INFO_DISMISS, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Logger.logDebug(LOG_TAG, "MainActivity showLicenseAgreement() click NOT Accept");
					isLicenseDialogShown = false;
					
					MainActivity.instance.dismissEnterCarsDialog();
					
					AppSettings.saveSettings(MainActivity.instance);
					MainActivity.instance.finish();
					
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.showOverlay();
			// Set after showOverlay(). onPause reads this flag to decide whether the delete-car dialog
			// is dismissed.
			isLicenseDialogShown = true;
		}
		else
		{
			strMessage = getString(R.string.STR_TERMS_OF_USE_INFO) + "\n\n" + "\n";
			dialog.setMessage(strMessage);
			dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.showOverlay();
		}
	}

	
	void showNotPairedWarning()
	{
		try
		{
			// Paired means that an active car exists and BleController has a vehicle for its id; a
			// paired car that is still not connected gets the not-in-range text instead. The
			// #vehicleName# placeholder is replaced with the car name, or "" when there is none.
			boolean isPaired = getActiveCar() != null && BleController.findVehicle(getActiveCarId()) != null;
			pendingMessage = !isPaired
					? instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE).replace("#vehicleName#", getActiveCarName())
					: instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_NOT_IN_RANGE).replace("#vehicleName#", getActiveCarName());
			AppSettings.showPendingMessage(this);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Views routed here must carry an Integer tag, since the tag is unboxed before the check. Taps
	 * on tapTagId views at most 500 ms apart keep counting: taps at 0, 300 and 700 ms give counts
	 * 1, 2 and 3, and a tap 600 ms after that starts again at 1.
	 */
	@Override
	public void onClick(View v)
	{
		int tagId = ((Integer) v.getTag()).intValue();

		if(tagId == tapTagId)
		{
			long curTime = System.currentTimeMillis();
			long diffTime = curTime - lastTapTime;
			lastTapTime = curTime;
			
			if(diffTime > 500)
			{
				tapCount = 1;
			}
			else
			{
				tapCount++;
			}
		}
	}

	/**
	 * Static, so it is shared across activity instances; onPause leaves the delete-car dialog up
	 * while this is true.
	 */
	static boolean isLicenseDialogShown = false;
	
	static 	Vibrator vibrator = null;
	
	/**
	 * Tag value marking the views whose taps onClick counts.
	 */
	final int tapTagId = 100;
	long lastTapTime = 0;
	int tapCount = 0;

	long lastMotionTime = 0;
	int motionCount = 0;

	int shakeCount = 0;
	final int tapCountThreshold = 5;
	
	boolean isPaused = false;
	boolean isCreated = false;
	/**
	 * Set by a background thread 1500 ms after onCreate; until then the lock, unlock and
	 * manual-auth buttons return at once.
	 */
	boolean isReady = false;

	/**
	 * Kept so onPause can hide the delete prompt and forget it.
	 */
	AppDialog deleteCarDialog = null;

	public void onClickSettings(View v)
	{
		FragmentNavigator.showSettings(this);
	}
	
	public void onClickAbout(View v)
	{
		FragmentNavigator.showAbout(this);
	}
	public void onClickHelp(View v)
	{
		FragmentNavigator.showHelp(this);
	}

	public void onClickParkometer(View v)
	{
		FragmentNavigator.showParkometer( this, false );
	}

	SwipeGestureListener swipeGestureListener = null;

	
	/**
	 * While an already paired car is being added on the edit screen, leaving asks for confirmation
	 * first, and each tab passes its own value (1 here, 2 for cars, 3 for more). Otherwise siren
	 * and sound stop and the home screen is shown.
	 */
	public void onClickHome(View view)
	{
		Logger.logDebug(LOG_TAG, "MainActivity onClickHome()");
		dismissOverlays();

		if(EditCarFragment.isEditCarDisplayed() && EditCarFragment.isAddMode && EditCarFragment.isAddedCarPaired() )
		{
			EditCarFragment.showCarActionConfirm(1);
		}
		else
		{
			AppSettings.stopSirenAndSound(this);

			FragmentNavigator.showHome(this, false, false);
		}
	}
	
	/**
	 * Unlike home, cars and more, history opens without checking for a car being added.
	 */
	public void onClickHistory(View view)
	{
		dismissOverlays();
		AppSettings.stopSirenAndSound(this);

		FragmentNavigator.showHistory(this);
	}
	

	public void onClickCars(View view)
	{
		Logger.logDebug(LOG_TAG, "MainActivity onClickCars()");
		// Logs the paired devices on every call, including calls from refreshCarsList, before the
		// add-car check.
		BleController.debugPrintPairedDevices();

		dismissOverlays();

		if(EditCarFragment.isEditCarDisplayed() && EditCarFragment.isAddMode && EditCarFragment.isAddedCarPaired() )
		{
			EditCarFragment.showCarActionConfirm(2);
			return;
		}
		AppSettings.stopSirenAndSound(this);
		FragmentNavigator.showCars(this);
	}
	
	
	public void onClickMore(View view)
	{
		Logger.logDebug(LOG_TAG, "MainActivity onClickMore()");
		
		dismissOverlays();

		if(EditCarFragment.isEditCarDisplayed() && EditCarFragment.isAddMode && EditCarFragment.isAddedCarPaired() )
		{
			EditCarFragment.showCarActionConfirm(3);
		}
		else
		{
			AppSettings.stopSirenAndSound(this);

			FragmentNavigator.showMore(this);
		}
	}

	public void onClickConnectionType(View view)
	{
		// Precondition: activeCarIndex must be in range, since cars.get is called before any
		// check.
		int connectionType = cars.get(activeCarIndex).connectionTypeCode;
		refreshActiveCarConnection();
		AppSettings.saveSettings(MainActivity.this);
	}

	/**
	 * Does nothing when there are no cars. A short tap on Yes only shows a toast asking for a long
	 * press; deletion happens on the long press.
	 */
	public void onClickDeleteCar(View view)
	{
		try
		{
			if(cars.size() > 0)
			{
				String strMessage = "";
				strMessage = getResources().getString(R.string.STR_CAR_EDIT_POPUP_DELETE_CAR_TEXT) + " " + getActiveCarName() + "?";

				// Prompts under 40 characters get eight trailing spaces and a newline; for
				// example, a 30-character prompt grows to 39 characters.
				if(strMessage.length() < 40)
				{
					strMessage = strMessage + "        \n";
				}

				AppDialog dialog = new AppDialog(this, true);
				dialog.setMessage(strMessage);
				dialog.setPositiveButton(android.R.string.yes, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Toast.makeText(instance, R.string.STR_LONG_PRESS_INFO, Toast.LENGTH_SHORT).show();
					}
				});
				dialog.setPositiveLongButton(this, android.R.string.yes, new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						deleteActiveCar();
						return false;
					}
				});
				dialog.setNegativeButton(android.R.string.no, null);
				dialog.showOverlay();
				// Stored so onPause can hide it when the activity leaves the foreground.
				deleteCarDialog = dialog;
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "MainActivity onClickDeleteCar() Exception:" + e);
		}
	}

	public void onClickDummy(View view)
	{
	}
	
		
	/**
	 * Taps are ignored for the first 1500 ms after onCreate. Resetting backPressCount means a
	 * following back press starts the exit count from zero; without an active car only a toast is
	 * shown, and without a connection the not-paired or not-in-range warning is shown.
	 */
	public void onClick_Unlock(View view)
	{
		if(isReady == false)
		{
			return;
		}
		
		AppSettings.stopAlarmSound();
		
		FragmentNavigator.backPressCount = 0;
		
		if(isActiveCarSelected() == false)
		{
			Toast.makeText(this, R.string.STR_TOAST_NO_CARS , Toast.LENGTH_SHORT).show();
			return;
		}

		if(HomeFragment.isActiveVehicleConnected(this))
		{
			HomeFragment.doCommandBleUnlock(this);
		}
		else
		{
			showNotPairedWarning();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(AppSettings.debugUsePairWithSnAndPassword == true)
		{
		}

		// Returning false leaves the touch unconsumed, so the view still handles it normally.
		return false;
	}
	
	/**
	 * Same gating as onClick_Unlock, then the lock command.
	 */
	public void onClick_Lock(View view) 
	{
		if(isReady == false)
		{
			return;
		}

		AppSettings.stopAlarmSound();
		
		FragmentNavigator.backPressCount = 0;

		if(isActiveCarSelected() == false)
		{
			Toast.makeText(this, R.string.STR_TOAST_NO_CARS , Toast.LENGTH_SHORT).show();
			return;
		}

		if(HomeFragment.isActiveVehicleConnected(this))
		{
			HomeFragment.doCommandBleLock(this);
		}
		else
		{
			showNotPairedWarning();
		}
	}
	
	/**
	 * Same gating as onClick_Unlock, then the manual authorization command.
	 */
	public void onClick_JokerManualAuth(View view)
	{
		if(isReady == false)
		{
			return;
		}
		
		AppSettings.stopAlarmSound();
		
		FragmentNavigator.backPressCount = 0;

		if(isActiveCarSelected() == false)
		{
			Toast.makeText(this, R.string.STR_TOAST_NO_CARS , Toast.LENGTH_SHORT).show();
			return;
		}

		if(HomeFragment.isActiveVehicleConnected(this))
		{
			HomeFragment.doCommandBleJokerAuth(this);
		}
		else
		{
			showNotPairedWarning();
		}
	}

	Handler handler = new Handler();
	private long shakeDuration;
	/**
	 * True only when activeCarIndex lies in 0..cars.size()-1, which already implies a non-empty
	 * list.
	 */
	public boolean isActiveCarSelected()
	{
		boolean isActive = false;
		if (activeCarIndex >= 0 && activeCarIndex < cars.size())
		{
			isActive = true;
		}
		
		boolean isCarsExists = false;
		if (cars.size() > 0)
		{
			isCarsExists = true;
		}
		
		boolean retValue = (isActive && isCarsExists);
		return retValue;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	boolean wasShaking = false;
	long lastSensorTime = 0;

	void onShakeGesture(boolean isDouble, boolean isFrontToBack) {
	}
	
	/**
	 * Only the Y axis of the accelerometer is read. A reading above 33% of the sensor's maximum
	 * range counts as shaking, e.g. above 9.9 when the range is 30. Time is summed while shaking,
	 * and when shaking stops, a burst lasting more than 200 and less than 800 ms fires
	 * onShakeGesture; longer or shorter bursts are discarded.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
		{
			float value = event.values[1];
			
			// The first event starts the clock, so its elapsed time is 0.
			if (lastSensorTime == 0)
			{
				lastSensorTime = System.currentTimeMillis();
			}
			
			long timeHasPast = System.currentTimeMillis() - lastSensorTime;
			
			
			long MAX_SHAKE_TIME    = 800;
			long MIN_SHAKE_TIME    = 200;
			
			boolean isShaking = (value > event.sensor.getMaximumRange() * 0.33);
			
			
			
			// On entering a shake the duration restarts; the gap since the previous sample is then
			// added below, so the first shaking sample already counts.
			if (isShaking && !wasShaking)
			{
				shakeDuration = 0;
			}
			
			if (!isShaking && wasShaking)
			{
				if (shakeDuration > MIN_SHAKE_TIME && shakeDuration < MAX_SHAKE_TIME)
				{
					onShakeGesture(false, false);
				}

				shakeDuration = 0;
			}
			
			if (isShaking)
        	{
        		shakeDuration += timeHasPast;
        	}
			
			wasShaking = isShaking;
			
			
			// The clock is reset after every accelerometer sample, so timeHasPast is the gap
			// between two consecutive samples.
			lastSensorTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Shows the prompt at most once until onDestroy resets isCarsWarningShown, and only when the
	 * car list is empty.
	 */
	public void checkCarsEntered()
	{
		Logger.logDebug(LOG_TAG, "MainActivity checkEnteredCars()");
		
		if (isCarsWarningShown)
		{
			return;
		}
		
		
		// this.cars is the static list; reaching it through the instance does not change what is
		// read.
		if( this.cars.size() < 1 )
		{
			isCarsWarningShown = true;
			
			enterCarsDialog = new AppDialog(this, true);
			enterCarsDialog.setMessage(getString(R.string.STR_START_APP_ENTER_CARS_POPUP_INFO));
			
			enterCarsDialog.setNegativeButton(R.string.STR_DISPLAY_HIDE, null);
			enterCarsDialog.setCanceledOnTouchOutside(false);
			enterCarsDialog.showOverlay();
		}
	}
	static boolean isCarsWarningShown = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Theme values: 0 forces light, 1 forces dark, and any other value follows the system. Set
		// before super.onCreate (settings are loaded in attachBaseContext), as a later change of
		// the night mode makes AppCompat recreate the activity.
		if (AppSettings.appTheme == 0)
		{
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		}
		else if (AppSettings.appTheme == 1)
		{
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		}
		else
		{
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		}

		super.onCreate(savedInstanceState);
		Logger.logDebug(LOG_TAG, "MainActivity onCreate()");
		Logger.logDebug(LOG_TAG, "MainActivity onCreate()   ThreadID:" + Thread.currentThread().getId());

		// buttons are ignored until this delay has passed
		new Thread(new Runnable() {

			@Override
			public void run() {
				try
				{
					Thread.sleep(1500);
				}
				catch (Exception e)
				{

				}
				isReady = true;
			}

		}).start();

		activityRef = new WeakReference<>(MainActivity.this);

		// These flags let the window show over the lock screen, dismiss the keyguard and turn the
		// screen on.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// The static instance must be set before loadSettings, initHomeScreen and the BLE calls,
		// because many static helpers read MainActivity.instance.
		instance = this;

		// Each create gets a new AppSession.
		AppSession.instance = new AppSession();

		AppSettings.loadSettings(this);

		AppSettings.setLocale(this, AppSettings.appLocale);

		setTheme(R.style.AppTheme);

		launchedFromAlarm = false;

		Intent intent = this.getIntent();

		if(intent != null)
		{
			try {

				// The extra is removed after reading, so later reads of this intent no longer see
				// an alarm launch.
				launchedFromAlarm = intent.getBooleanExtra(ParkingMeterFragment.extraLaunchFromAlarm, false);
				intent.removeExtra(ParkingMeterFragment.extraLaunchFromAlarm);


				String strIntentExtrasAction = intent.getStringExtra("com.obtera.ds.tytan.action");

				Logger.logDebug(LOG_TAG, "MainActivity onCreate() strIntentExtrasAction:" + strIntentExtrasAction);

			}catch (Exception e)
			{
				e.printStackTrace();
				Logger.logDebug(LOG_TAG, "MainActivity onCreate() Exception: "  + e );
			}
		}
		else
		{
			Logger.logDebug(LOG_TAG, "MainActivity onCreate() intent == null");
		}

		initHomeScreen();

		// With app-code protection off, an alarm launch opens the parking meter and the flag is
		// cleared. With protection on, launchedFromAlarm stays true, so the advertising start
		// below is skipped.
		if(!AppSettings.isAppCodeProtected || shouldSkipFirstRunCheck() )
		{
			if(launchedFromAlarm)
			{
				FragmentNavigator.showParkometer( instance, false );
				showStartupPopups(false, false, false, true);
			}
			launchedFromAlarm = false;
		}

		new HistoryStore(this);
		AppSettings.initSoundPlayer(this);

		initAppContext(this);

		setSensorListening(AppSettings.useAccel);

		BleController.initBle(MainActivity.instance);
		// This first update runs only when BLE is ready and in use and the adapter is on;
		// checkBtAdapterOn gets false here, while checkBleRequiredPermissions passes true.
		if (BleController.isReady() && BleController.isBleUseEnabled() && BleController.checkBtAdapterOn(MainActivity.instance, false))
		{
			BleController.updateBleStateForVehicleId(MainActivity.instance, getActiveCarId(), false);
		}

		// The listener is assigned after initBle and the first updateBleStateForVehicleId call, so
		// callbacks from that call are not delivered to this activity.
		BleController.bleListener = this;

		// Advertising starts only when launchedFromAlarm ended up false and the joker or pilot
		// function is enabled.
		if(!launchedFromAlarm)
		{
			if(BleController.isBleUseEnabled())
			{
				if ( BleController.isJokerEnabled() || BleController.isPilotFunctionEnabled() )
				{
					BleController.updateBleStateForVehicleId(MainActivity.instance, getActiveCarId(), true); //start advertising
				}

			}
		}

		// Only logs where that file would be; nothing is read from it.
		File dbFile = getDatabasePath("MyPrefsFile.xml");
		if(dbFile != null)
		{
			Logger.logDebug(LOG_TAG, "MyPrefsFile.xml path:" + dbFile.getAbsolutePath());
		}
		else
		{
			Logger.logDebug(LOG_TAG, "can't find MyPrefsFile.xml file ...");
		}

		// Runs on its own thread and returns at once; the restriction check below is likewise
		// asynchronous.
		requestRuntimePermissions();

		checkUnusedAppRestrictionsStatus();

		// The battery-optimization check runs on a background thread after a one-second delay.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					Thread.sleep(1000);
					AppSettings.checkBatteryOptimizationsBLE();
				}catch (Exception e)
				{
					Logger.logDebug(LOG_TAG, "MainActivity onCreate() Exception:" + e.toString());
				}
			}
		}).start();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
		case R.id.action_test_settings:
			{
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	

	
	/**
	 * Resetting isCarsWarningShown lets the next activity show the enter-cars prompt again.
	 * instance is cleared only after super.onDestroy, so static helpers still reach this activity
	 * during teardown; afterwards, those that dereference it fail unless they catch the exception.
	 */
	@Override
	protected void onDestroy()
	{
		Logger.logDebug(LOG_TAG, "MainActivity onDestroy()   Process.myPid:" + android.os.Process.myPid());
		isCarsWarningShown = false;
		AppSettings.onDestroy();
		
		setSensorListening(false);
		
		int nApiVersion = DeviceInfo.apiVersion;

		BleController.advertisingStarted = false;
		BleController.destroy();
		super.onDestroy();
		instance = null;
		
		
	}

	@Override
	public boolean onLongClick(View v)
	{
		return false;
	}

	/**
	 * The delete-car prompt is hidden unless the license dialog is up, and backPressCount is reset
	 * so the exit count starts over after returning.
	 */
	@Override
	protected void onPause() 
	{
		isPaused = true;
		if(isFinishing())
		{
			Logger.logDebug(LOG_TAG, "MainActivity onPause   isFinishing");
		}
		
		if(!isLicenseDialogShown) 
		{
			if(deleteCarDialog != null)
			{
				deleteCarDialog.hideOverlay();
				deleteCarDialog = null;
			}
				
		}

		FragmentNavigator.backPressCount = 0;

		super.onPause();
	}


	@Override
	protected void onResume()
	{
		Logger.logDebug(LOG_TAG, "MainActivity onResume()");

		isPaused = false;

		super.onResume();

		long time = System.currentTimeMillis() - lastPauseTime;
		// The keyboard is shown only when app-code protection is on, more than 2000 ms have passed
		// since lastPauseTime, no barcode scan has just returned, neither skip flag is set and no
		// BLE pairing loop is running.
		if( time > 2000 &&
				AppSettings.isAppCodeProtected && !barcodeScanPending )
		{
			Logger.logDebug(LOG_TAG, "MainActivity onResume()  isAppCodeProtected is TRUE,  isDisableTemporaryEnterAppCode=" + disableTemporaryAppCode );
			if(!disableTemporaryAppCode && !skipAppCodeOnResume && !BleController.pairLoopRunning)
			{
				Logger.logDebug(LOG_TAG, "MainActivity onResume() call showEnterAppCode()");
				showAppCodeKeyboard(this);
			}
		}
		
		// Cleared on every resume, so each flag only suppresses the check for this one resume.
		disableTemporaryAppCode = false;
		skipAppCodeOnResume = false;
		
		
		if(swipeGestureListener == null)
		{
			checkAppFlag();
		}

		// Re-syncs cars with the system's bonded devices whenever the BLE connection is enabled,
		// so cars whose devices were unpaired in system settings are dropped.
		if(EditCarFragment.bleConnectionEnabled == true)
		{
			Logger.logInfo(LOG_TAG,  "MainActivity onResume() call synchronizeVehiclesAndBLEDevicesList()");
			synchronizeVehiclesAndBleDevices(MainActivity.instance);
		}

		updateNotchFix();

		// onActivityResult runs before onResume, so the flag it sets for a scan result is seen
		// above and then cleared here.
		barcodeScanPending = false;
	}

	boolean barcodeScanPending = false;

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() 
	{
		Logger.logDebug(LOG_TAG, "MainActivity onStop() ");
		Logger.logDebug(LOG_TAG, "MainActivity onStop()   ThreadID:" + Thread.currentThread().getId() );
		super.onStop();
	}

	static boolean launchedFromAlarm;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Logger.logDebug(LOG_TAG, "MainActivity onActivityResult() resultCode:" + resultCode + "   requestCode:" + requestCode );

		try
		{
			switch (requestCode)
			{
				default:
				{
					break;
				}
				case 121:  // PERMISSION_REQUEST_ENABLE_BT
				{
					Logger.logDebug(LOG_TAG, "MainActivity onActivityResult() PERMISSION_REQUEST_ENABLE_BT resultCode:" + resultCode);

					// Activity.RESULT_OK is -1, so a negative resultCode covers RESULT_OK; BLE is
					// then initialized again and updated for the active car, but only when
					// BleController.active is set.
					if(resultCode <0)
					{
						if(BleController.active)
						{
							BleController.initBle(MainActivity.instance);
							BleController.updateBleStateForVehicleId(MainActivity.instance, getActiveCarId(), false);
						}
					}
					break;
				}

				case 12348:  // RC_BARCODE_CAPTURE_KAIPULE_ID
				case 12347:  // RC_BARCODE_CAPTURE
				{
					if(requestCode == 12348)
					{
						Logger.logDebug(LOG_TAG, "MainActivity onActivityResult() RC_BARCODE_CAPTURE_KAIPULE_ID");
					}
					else
					{
						Logger.logDebug(LOG_TAG, "MainActivity onActivityResult() RC_BARCODE_CAPTURE");
					}
					// Set for any scan result, success or not, so the following onResume does not
					// ask for the app code.
					barcodeScanPending = true;
					if (resultCode == CommonStatusCodes.SUCCESS)
					{
						if(data != null)
						{
							String qrCodeValue = data.getStringExtra("com.obtera.ds.qr.deviceid");
							Logger.logDebug(LOG_TAG, "MainActivity onActivityResult() scanned QR code:" + qrCodeValue);

							if(qrCodeValue != null)
							{
								// The value is dropped when no keyboard exists; 12348 goes to
								// parseSNFromQRScan and 12347 to parseSNandMACFromQRScan.
								if(PinKeyboardView.instance != null)
								{
									if(requestCode == 12348)
									{
										PinKeyboardView.instance.parseSNFromQRScan(qrCodeValue);
									}
									else
									{
										PinKeyboardView.instance.parseSNandMACFromQRScan(qrCodeValue);
									}
								}
							}
						}
						else
						{
							Logger.logDebug(LOG_TAG, "MainActivity onActivityResult() No barcode captured, intent data is null");
						}
					}
					else
					{
						Logger.logDebug(LOG_TAG, "MainActivity onActivityResult(): RC_BARCODE_CAPTURE " +
								getString(R.string.STR_QRCODE_BARCODE_ERROR) + CommonStatusCodes.getStatusCodeString(resultCode));
					}
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "MainActivity onActivityResult() Exception: " + e );
		}
	}

	/**
	 * Each press is handled at one level only, in this order: running parking meter (ignored), top
	 * dialog, enter-cars dialog, PIN screen, side menus, FragmentNavigator's check, then the
	 * double-press exit.
	 */
	@Override
	public void onBackPressed()
	{
		Logger.logDebug(LOG_TAG, "MainActivity onBackPressed() ");

		// Back is ignored entirely while the parking meter is running.
		if (ParkingMeterFragment.parkingActive)
		{
			return;
		}

		if (dialogStack.size() > 0)
		{
			// The last element is the most recently added dialog, so dialogs close in reverse
			// order.
			AppDialog dialog = (AppDialog) dialogStack.get(dialogStack.size() - 1);

			dialog.hideOverlay();
			dialogStack.removeElementAt(dialogStack.size() - 1);
			return;
		}

		if (enterCarsDialog != null)
		{
			enterCarsDialog.hideOverlay();
			enterCarsDialog = null;
			return;
		}

		try
		{
			boolean isDismissed = false;
			PinKeyboardView enterAppCodeLayout = PinKeyboardView.instance;

			if ((enterAppCodeLayout != null) && (enterAppCodeLayout.mode == 2))
			{
				Logger.logDebug(LOG_TAG, "MainActivity onBackPressed() enterAppCodeLayout != null" );
			
				// The first press on the PIN screen shows a toast. The second press clears the PIN
				// view and calls super.onBackPressed() once, skipping the checks below.
				FragmentNavigator.backPressCount++;
				
				if (FragmentNavigator.backPressCount == 1)
				{
					if(MainActivity.instance != null)
					{
						Toast.makeText(MainActivity.instance, R.string.STR_EXIT_PRESS_AGAIN_TO_EXIT, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				else
				{
					// HomeFragment.displayMode is reset to 1 on this path, as on the normal exit
					// below.
					HomeFragment.displayMode = 1;
					
					if (FragmentNavigator.backPressCount > 1)
					{
						PinKeyboardView.instance = null;
					}
					super.onBackPressed();
					return;
				}
			}

			isDismissed = dismissOverlays();

			if (isDismissed)
			{
				return;
			}

			// Defaults to true when instance is null, so the exit count still runs.
			boolean canBack = true;

			if(MainActivity.instance != null)
			{
				canBack = FragmentNavigator.canNavigateBack(MainActivity.instance);
			}

			// When canNavigateBack returns false, the press ends here and the exit count restarts.
			if (!canBack)
			{
				FragmentNavigator.backPressCount = 0;
				return;
			}

			// Double-press to exit: the first press only warns, and the second leaves. Any action
			// that resets backPressCount restarts the count.
			FragmentNavigator.backPressCount++;
			
			if (FragmentNavigator.backPressCount == 1)
			{
				if(MainActivity.instance != null)
				{
					Toast.makeText(MainActivity.instance, R.string.STR_EXIT_PRESS_AGAIN_TO_EXIT, Toast.LENGTH_SHORT).show();
				}
				return;
			}
			
			// Second press: the beep stops, the display mode resets and control falls through to
			// super.onBackPressed.
			AppSettings.stopBeep();

			HomeFragment.displayMode = 1;
			
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Also reached after an exception in the try, so an error never prevents leaving.
		super.onBackPressed();
	}

	/**
	 * View changes are posted with runOnUiThread, so callers need not be on the UI thread. visible
	 * shows the progress bar and the lock-screen overlay; hiding them also resets
	 * HomeFragment.displayMode to 1, and displayEnabled is set to the opposite of visible before
	 * the home display is refreshed.
	 */
	@Override
	public void showBleProgressBar(final boolean visible, boolean mandatory)
	{
		Logger.logInfo(LOG_TAG, "MainActivity bleShowProgressBar()");
		try
		{
			if(instance != null)
			{
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
							lockScreenLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
						}catch (Exception e)
						{
							e.printStackTrace();
							Logger.logDebug(LOG_TAG, "MainActivity bleShowProgressBar() Exception:" + e.toString());
						}
					}
				});
			}
		}catch (Exception e)
		{
			e.toString();
			Logger.logDebug(LOG_TAG, "MainActivity bleShowProgressBar() Exception:" + e.toString());
		}

		try
		{
			if ( ! visible )
			{
				HomeFragment.displayMode = 1;
			}

			HomeFragment.displayEnabled = !visible;
			if(instance != null)
			{
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							HomeFragment homeFragment = HomeFragment.currentInstance;
							if (homeFragment != null)
							{
								homeFragment.refreshHomeDisplay();
							}
						}catch (Exception e)
						{
							e.printStackTrace();
							Logger.logDebug(LOG_TAG, "MainActivity bleShowProgressBar() Exception:" + e.toString());
						}
					}
				});
			}
		}catch (Exception e)
		{
			Logger.logDebug(LOG_TAG, "MainActivity bleShowProgressBar() Exception:" + e.toString());
		}
	}

	/**
	 * Enabling registers for the default accelerometer at UI rate; disabling unregisters this
	 * listener from every sensor and drops the manager.
	 */
	public void setSensorListening(boolean enable)
	{
		if (enable)
		{
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		}
		else
		{

			if (sensorManager != null)
			{
				sensorManager.unregisterListener(this);
			}
			sensorManager = null;
		}
	}
	
}
