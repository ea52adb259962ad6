package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import callbacks.BleResponseListener;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;
import com.obtera.ds.jokercontrol.BluetoothLeService;
import listeners.ActionListener;

import java.util.ArrayList;

public class EditCarFragment extends Fragment implements View.OnClickListener, ActionListener, ValueCallback, ValetCallback, DeviceSelectListener, SensorNameCallback, DsDialogListener, BleResponseListener{

	    /**
	     * These static fields are shared by every instance of the fragment and keep their values
	     * after it is destroyed.
	     */
	    public static String lastBleName = "";
		/**
		 * Result codes passed to blePairFinish; any other value skips the switch and only triggers
		 * the final control refresh.
		 */
		static final int BLE_BOND_STATUS_OK = 1;
		static final int BLE_BOND_STATUS_LIST_FULL = 2;
		static final int BLE_BOND_STATUS_ERROR = 3;
		static final int BLE_BOND_STATUS_ALREADY_BONDED = 4;
		/**
		 * Pair modes select the message shown by showBLEPairStartedPopup.
		 */
		static final int PAIR_MODE_JOKER_BT_PAIR = 101;
		static final int PAIR_MODE_HORN_BT_PAIR = 102;
		public static String lastPassword = "";
		public static boolean isAddMode = true;
	
		TextView countText;
		EditText nameInput;
		EditText idInput;
		Button saveButton;
		Button cancelButton;
		Button deleteButton;
		static BluetoothLeService bleService;
		String deviceName;

		Button pairButton;
		String deviceAddress;


		CheckBox bleFunctionCheck;
		CheckBox bondedCheckBox;
		TextView emptyView;
		CheckBox autoCheckBox;
		CheckBox bleCheckBox;
		
		boolean scanning = false;

		int pairMode = 0;
		public static View progressView;
		TextView fwVersionText;

		boolean isBleEnabled = false;

		ArrayList peripheralItems;
		PeripheralAdapter peripheralAdapter;
		int carPairCode;
		boolean bleBondPending = false;
		androidx.activity.result.c_2 activityLauncher;
	
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onActivityCreated()");
		}
	
		void initUI() {
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment initUI()");
			// This fragment is registered as the controller's state listener every time the UI is
			// built, replacing any earlier listener.
			BleController.stateListener = this;
			Activity a = MainActivity.instance;
			countText = (TextView) a.findViewById(R.id.textView_add_edit_menu_title);

			deviceScroll = (ScrollView) a.findViewById(R.id.scrollView_edit_device);
			
			nameInput = (EditText) a.findViewById(R.id.editText_car_name);
			idInput = (EditText) a.findViewById(R.id.editText_car_registr_number);
		
			
			saveButton = (Button) a.findViewById(R.id.button_save_or_next);
			cancelButton = (Button) a.findViewById(R.id.button_cancel);
		
			deleteButton = (Button) a.findViewById(R.id.button_edit_car_delete_vehicle);
			pairLayout = (RelativeLayout) a.findViewById(R.id.relativeLayout_edit_car_delete_vehicle);
			
			if (isAddMode == false)  cancelButton.setText(R.string.STR_BACK);
		
			
			bleFunctionCheck = (CheckBox) a .findViewById(R.id.checkBox_edit_car_ble_use_lock_unlock);
			
			bleLayout = (RelativeLayout) a.findViewById(R.id.rl_ble);
			pairButton = (Button) a.findViewById(R.id.button_edit_car_ble_pair_unpair);
			pairedStatusText = (TextView) a.findViewById(R.id.textView_edit_car_ble_paired_with); 
			bondedCheckBox = (CheckBox) a.findViewById(R.id.checkBox_edit_car_ble_joker_function);
			autoCheckBox = (CheckBox) a.findViewById(R.id.checkBox_edit_car_ble_joker_moving);
			bleCheckBox = (CheckBox) a.findViewById(R.id.checkBox_edit_car_ble_joker_manual_auth);

			listScroll = (ScrollView) a.findViewById(R.id.scrollView_edit_vehicle_ds700_paired_list);
			
			emptyView = (TextView) a.findViewById(R.id.textView_btc_peripherals_list_title);
			emptyView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onPeripheralsTitleClick();
					
				}
			});
			
			emptyView.setOnLongClickListener(new View.OnLongClickListener() {
				
	
				@Override
				public boolean onLongClick(View v) {
					onPeripheralsTitleLongClick();
					return false;
				}
			});
			
			pairProgress = (ProgressBar) a.findViewById(R.id.progressBar_edit_vehicle_wait_for_date);
			
			peripheralList = (ListView) a .findViewById(R.id.listView_btc_module_peripherals);
			// peripheralItems is not assigned in this file, so the adapter is created with
			// whatever list the field holds when initUI runs.
			peripheralAdapter = new PeripheralAdapter(MainActivity.instance , 0, peripheralItems);
		
		
			peripheralList.setAdapter(peripheralAdapter);
			peripheralList.setFocusable(false);
		
			enablePairButton = (Button) a.findViewById(R.id.button_edit_car_enable_pair_in_central);
			

			// In add mode the button is hidden and gets no click listener.
			if(isAddMode)   enablePairButton.setVisibility(View.GONE);
			else
			enablePairButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickAddBLEDevice();
					
				}
			});

			try {
				countText.setText(isAddMode ? R.string.STR_CAR_EDIT_MENU_TITLE_ADD : R.string.STR_CAR_EDIT_MENU_TITLE_EDIT);
			} catch (Exception e) {
				e.printStackTrace();
			}

			btInfoTitle = (TextView) a.findViewById(R.id.textView_edit_car_bt_info_title);
			btInfoLayout = (LinearLayout) a.findViewById(R.id.linearLayout_edit_car_bt_info);
			btInfoRowTitles = (TextView) a.findViewById(R.id.textView_edit_car_bt_info_rows_titles);
			btInfoRows = (TextView) a.findViewById(R.id.textView_edit_car_bt_info_rows);
			btInfoTitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					updatePairTapStreak();
				}
			});
			
			btInfoTitle.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					onPasswordVisibilityToggled();
					return false;
				}
			});
			
			fwVersionText = (TextView) a.findViewById(R.id.textView_edit_car_bt_fw_version);
			fwVersionText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateTapStreak();
				}
			});
			fwVersionText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					onFwVersionLongClick();
					return false;
				}
			});

			
			passwordLayout = (RelativeLayout) a.findViewById(R.id.rl_edit_car_ds700_password);
		
			// In add mode the password views are never looked up, so passwordEdit,
			// showPasswordIcon, statusIcon and changePasswordButton stay null; code that uses them
			// must check isAddMode first.
			if(isAddMode) {
				passwordLayout.setVisibility(View.GONE);
				fwVersionText.setVisibility(View.GONE);
			}else {
			passwordEdit = (EditText) a.findViewById(R.id.editText_edit_car_ds700_password);
			showPasswordIcon = (ImageView) a.findViewById(R.id.imageView_edit_car_ds700_password_show);
			statusIcon = (ImageView) a.findViewById(R.id.imageView_edit_car_ds700_password_info);
			changePasswordButton = (Button) a.findViewById(R.id.button_edit_car_ds700_password_change);
			passwordEdit.setText("");
			showPasswordIcon.setClickable(true);
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// The field is display only; the password is changed through the change button, not by
			// typing here.
			passwordEdit.setEnabled(false);
			// the password stays visible only while the icon is held down
			showPasswordIcon.setOnTouchListener(new View.OnTouchListener() {

			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						int action = event.getAction();
						// The stored password is read only so the log can show whether one exists;
						// the log writes *** and never the value itself.
						String password = MainActivity.getActiveCar().argument; 
						switch (action) {
						case MotionEvent.ACTION_DOWN:
							Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment ivDS700PasswordShow() ACTION_DOWN password: " + (password != null ? "***" : null));
							passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
							updatePasswordVisibility();
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment ivDS700PasswordShow() ACTION_UP password: " + (password != null ? "***" : null));
							passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
							updatePasswordVisibility();
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger.logInfo(MainActivity.LOG_TAG, "EditCarFragment ivDS700PasswordShow() Exception: " + e);
					}
					// Returning true consumes every touch, so ACTION_UP and ACTION_CANCEL arrive
					// here as well and the field is always masked again.
					return true;
				}
			});
		
			changePasswordButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onChangePasswordClicked();
					
				}
			});
			
			statusIcon.setOnClickListener(new View.OnClickListener() {
				
		
				@Override
				public void onClick(View v) {
					showPasswordInfo();
					
				}
			});
			
			fwVersionText.setText(getFirmwareVersionText());
			}

			try {
				pairButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onPairButtonClicked();
						
					}
				} );
			
									
				bleFunctionCheck.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						onClickBLEPilotFunction(bleFunctionCheck.isChecked());
					}
				});
				
				bondedCheckBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickBLEJokerFunctionUse(bondedCheckBox.isChecked());
					}
				});
				
				autoCheckBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickBLEJokerMoving(autoCheckBox.isChecked());
					}
				});
				
			
				bleCheckBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickBLEJokerManualAuth(bleCheckBox.isChecked());
					}
				});
	
				
				// Add mode reads the flags for the vehicle at lastCarIndex, while edit mode reads
				// the current vehicle's flags through the parameterless getters.
				if (isAddMode) {
					bleFunctionCheck.setChecked(BleController.isVehiclePilotFunctionEnabled(MainActivity.lastCarIndex));
					bondedCheckBox.setChecked(BleController.isVehicleBleUseEnabled(MainActivity.lastCarIndex));
					
					autoCheckBox.setChecked(BleController.isVehicleJokerMoving(MainActivity.lastCarIndex));
					bleCheckBox.setChecked(BleController.isVehicleJokerManConfirmed(MainActivity.lastCarIndex));
			
				} else {				
				
					bleFunctionCheck.setChecked(BleController.isPilotFunctionEnabled());
					bondedCheckBox.setChecked(BleController.isBleUseEnabled());
					
					autoCheckBox.setChecked(BleController.isJokerMoving());
					bleCheckBox.setChecked(BleController.isJokerManConfirmed());
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment initUI() BLE UI Exception: " + e);
			}
	
			try {
				saveButton.setTag(Integer.valueOf(KEYCODE_SET));
				cancelButton.setTag(Integer.valueOf(KEYCODE_CLEAR));

				saveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onSaveClicked();
					}
				});
				
				// This listener replaces the one set just above, so onSaveClicked() is never
				// reached from the save button; clicks go to this fragment's onClick, which can
				// tell the two buttons apart by the KEYCODE_SET and KEYCODE_CLEAR tags.
				saveButton.setOnClickListener(this);
				cancelButton.setOnClickListener(this);
				deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteVehicle();
						
					}
				});

				if (isAddMode) {

					nameInput.setText("");
					idInput.setText("");

					// 100 is the pair code a new vehicle starts with; in edit mode the code is
					// taken from the stored vehicle's repeatMillis.
					carPairCode = 100;
				
					saveButton.setText(R.string.STR_NEXT);
					bleLayout.setVisibility(View.GONE);
					pairLayout.setVisibility(View.GONE);
					
					setupAddMode();
					
				} else {

					bleLayout.setVisibility(View.VISIBLE);
				
					// Editing relies on activeCarIndex pointing into MainActivity.cars; an
					// out-of-range index is caught below and leaves the name, id and save label
					// unset.
					ButtonInfo car = MainActivity.cars.get(MainActivity.activeCarIndex);
					
					Logger.logDebug(MainActivity.LOG_TAG, "edited car DSPIN:" + (car.detail != null ? "***" : null));

					nameInput.setText(car.label);
					idInput.setText(car.summary);
				

					carPairCode = car.repeatMillis;

					saveButton.setText(R.string.STR_ACCEPT);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment initUI() Exception: " + e);
			}

			updateBleSwitches();
			updateControlsForBleHostType();
			refreshBleViews();
			updatePasswordVisibility();
		}

	
		Button enablePairButton;
		ListView peripheralList;
		ProgressBar pairProgress;
		TextView pairedStatusText;
		RelativeLayout pairLayout;
		RelativeLayout bleLayout;
		TextView btInfoTitle;
		LinearLayout btInfoLayout;
		TextView btInfoRowTitles;
		TextView btInfoRows;
		RelativeLayout passwordLayout;
		ImageView showPasswordIcon;
		EditText passwordEdit;
		ImageView statusIcon;
		Button changePasswordButton;
		ScrollView listScroll;
		ScrollView deviceScroll;

		void showBLEPairAlreadyPairedPopup(final String bleName) {
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment showBLEPairAlreadyPairedPopup()");
			try {
				if (MainActivity.instance != null) {
					MainActivity.instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Resources res = MainActivity.instance.getResources();
							String text = res .getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_ERROR_ALREADY_BONDED);
							// With a null name the placeholder stays in the shown text as it is.
							if (bleName != null)
								text = text.replace("#bleDeviceName#", bleName);

							DsDialog dialog = new DsDialog(MainActivity.instance, true);
							dialog.setMessage(text);

							dialog.setNegativeButton(R.string.STR_OPEN_BT_SETTINGS, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									openBluetoothSettings();
								}
							});

							dialog.setPositiveButton(R.string.STR_DISPLAY_HIDE, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
								}
							});
							dialog.showDialog();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment showBLEPairAlreadyPairedPopup() Exception: " + e);
			}
		}
	
		@Override
		public void blePairFinish(final int resultCode, String strBLEDeviceName, String strBLEDeviceAddress) {
			 // The request flag is cleared before the result is handled, so it is reset even when
			 // the handling below throws.
			 BleController.bondRequested = false;
			try {
				switch (resultCode) {
			
				case BLE_BOND_STATUS_LIST_FULL:
					Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_LIST_FULL");

					hideBLEPairProgressBar();
					showBLEPairListFullPopup();
					Common.playCommandFailBeep(MainActivity.instance);
					break;
				case BLE_BOND_STATUS_ERROR:
					Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_ERROR");

					hideBLEPairProgressBar();

					MainActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPairTimeoutInfo();
						}
					});

					Common.playCommandFailBeep(MainActivity.instance);
					break;
					
				case BLE_BOND_STATUS_ALREADY_BONDED:
					Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_ALREADY_BONDED restartPairCounter: "+ pairRestartCount
							+ "   strBLEDeviceAddress: " + strBLEDeviceAddress + "   strCentralMACLast: " + centralMac);
					// Only the first ALREADY_BONDED result removes the system bond, resets the
					// controller and pairs again; any later one shows the popup instead, so a
					// stale bond gets exactly one automatic retry before the user is asked to
					// clear it in Bluetooth settings.
					if (pairRestartCount == 0) {
						Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_ALREADY_BONDED TRY UNPAIR: " + strBLEDeviceAddress);
						BleController.unpairBleDeviceInSystem(strBLEDeviceAddress);
						BleController.fullReset();
						MainActivity.synchronizeVehiclesAndBLEDevicesList(MainActivity.instance);
						restartPairing();
					} else {
						hideBLEPairProgressBar();
						// The name is built from whatever parts are present, for example "Car
						// (AA:BB:CC:DD:EE:FF)"; with both parts null the popup gets an empty
						// string.
						String name = "";
						if (strBLEDeviceName != null) {
							name += strBLEDeviceName;
						}
						if (strBLEDeviceAddress != null) {
							name += " (" + strBLEDeviceAddress + ")";
						}
						showBLEPairAlreadyPairedPopup(name);
					}
					// the controls are refreshed by the restarted pairing or the popup
					return;

				case BLE_BOND_STATUS_OK:
					Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairFinish() BLE_BOND_STATUS_OK");
					hideBLEPairProgressBar();
					isBleEnabled = true;
					onPairSucceeded();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment blePairFinish() Exception: " + e);
			}
			
			// This refresh runs for OK, LIST_FULL and ERROR results, and for any unknown result
			// code as well; it is posted to the UI thread because the pairing result may arrive on
			// another thread.
			try {
				if (MainActivity.instance != null) {
					MainActivity.instance.runOnUiThread(new Runnable() {
						
		
						@Override
						public void run() {
							pairButton.requestFocus();
							try {
								// In add mode the vehicle does not exist yet, so its flag is read
								// by lastCarIndex; in edit mode the active vehicle's flag is read.
								if(isAddMode) bondedCheckBox.setChecked(BleController.isVehicleBleUseEnabled(MainActivity.lastCarIndex));
								else bondedCheckBox.setChecked(BleController.isBleUseEnabled());
							} catch (Exception e) {
								e.printStackTrace();
							}
							updateBleSwitches();
						}
					});
				}
			} catch (Exception e) {
				e.toString();
			}
		}

		void showBLEPairListFullPopup() {
			try {
				if (MainActivity.instance != null) {
					MainActivity.instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							Resources res = MainActivity.instance.getResources();
							String text = res .getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_ERROR_LIST_FULL);
							// The placeholder is replaced with the name currently typed in the
							// field, which in add mode may not be saved yet.
							text = text.replace("#vehicleName#", nameInput.getText().toString());

							editPeer = new DsDialog(MainActivity.instance, true);
							editPeer.setMessage(text);
							editPeer.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							});
							editPeer.setCanceledOnTouchOutside(false);
							editPeer.showDialog();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		void showBLEPairStartedPopup(final int pairType) {
			try {
				if (MainActivity.instance != null) {
					MainActivity.instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							String text = "";
							switch (pairType) {
							case PAIR_MODE_JOKER_BT_PAIR:
								text = MainActivity.instance.getResources().getString(R.string.STR_VEHICLE_EDIT_JOKER_PAIR_STARTED); 
								break;
							case PAIR_MODE_HORN_BT_PAIR:
								text = MainActivity.instance.getResources().getString(R.string.STR_VEHICLE_EDIT_HORN_BT_PAIR_STARTED); 
								break;
							default:
								break;
							}
							
							// When pairType matches neither mode, the text stays empty and the
							// dialog opens with no message.
							text = text.replace("#vehicleName#", nameInput.getText().toString());
				
							confirmDialog = new DsDialog(MainActivity.instance, false);
							confirmDialog.setMessage(text);

							// The dialog shows a 30 000 ms (30 s) progress timeout; it is not
							// cancellable by touching outside and only closes through the OK
							// button, which also clears confirmDialog.
							confirmDialog.setProgressbarTimeout(30000);
							confirmDialog.setTimeoutVisibility(true, true);
							confirmDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									confirmDialog = null;
								}
							});
							confirmDialog.setCanceledOnTouchOutside(false);
							confirmDialog.showDialog();
							refreshBleViews();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		DsDialog confirmDialog;

		DsDialog editPeer;
		
		void showBLEPairProgressBar(int pairMethod) {
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment showBLEPairProgressBar() pairMethod:" + pairMethod);
			// Only one overlay can exist at a time because progressView is static; a second call
			// returns while the first overlay is still set, so whoever removes the overlay must
			// null the field or later pairings get no progress view.
			if (progressView != null) {
				return;
			}
			try {

				LinearLayout linearLayout = new LinearLayout(MainActivity.instance);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				progressView = View.inflate(MainActivity.instance, R.layout.ble_pair_progressbar, linearLayout);
				progressView.setLayoutParams(lp1);
				// swallow touches so the screen below stays blocked while pairing
				progressView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				progressView.setEnabled(true);
				// The overlay is added over the activity's content, not inside this fragment's
				// layout, so it stays up after the fragment's views change until it is removed
				// explicitly.
				MainActivity.instance.addContentView(progressView, lp1);
				
				Button backButton = (Button) progressView.findViewById(R.id.button_ble_pair_cancel);
				backButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						resetBleState();
					}
				});
				
				TextView info = (TextView) progressView.findViewById(R.id.textView_ble_pair_info);
				String text = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_PAIR_SNPASSWORD_INFO_USER);
				text = text.replace("#vehicleName#", nameInput.getText().toString());
				info.setText(text);

				updatePairProgress(0);

				// The overlay starts fully transparent and fades in over 300 ms.
				progressView.setAlpha(0);
	

				progressView.animate().alpha(1).setDuration(300);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logWarning(MainActivity.LOG_TAG, "EditCarFragment showBLEPairProgressBar() EXCEPTION:" + e.toString());
			}
		}
	
		boolean isCarNameValid() {
			try {
				String name = nameInput.getText().toString();
				String trimmedName = name.trim();
				// A name made only of whitespace counts as invalid; any exception while reading
				// the field also yields false.
				if (trimmedName.trim().length() > 0)
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		void showBondListFullPopup(final int maxBondedNumber) {
			try {
				if (MainActivity.instance != null) {
					MainActivity.instance.runOnUiThread(new Runnable() {
		
						@Override
						public void run() {
							String text = MainActivity.instance.getResources().getString(
									R.string.STR_MODULEBT_BOND_LIST_FULL);
							text = text.replace("#maxBondedNumber#", "" + maxBondedNumber);
							text = text.replace("#vehicleName#", "" + nameInput.getText().toString());
							alertDialog = new DsDialog(MainActivity.instance, true);
							alertDialog.setMessage(text);

							alertDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							});
							alertDialog.setCanceledOnTouchOutside(false);
							alertDialog.showDialog();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		DsDialog alertDialog;

	int pendingIndex;
	long startTime;
	int pairRestartCount = 0;
	String centralMac;
	long lastEventTime;
	long lastActionTime;

	/**
	 * Tags put on the save and cancel buttons so a shared click handler can tell them apart.
	 */
	private final static int KEYCODE_SET = 200;
	private final static int KEYCODE_CLEAR = 201;

}
