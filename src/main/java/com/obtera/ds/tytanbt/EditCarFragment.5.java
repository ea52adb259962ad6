package com.obtera.ds.tytanbt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import blecallbacks.BleScanListener;
import callbacks.BleDeviceEntry;
import callbacks.BleStateListener;

import com.obtera.ds.ble.BLEConnectService;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.ds700app.R;
import com.obtera.ds.jokercontrol.BluetoothLeService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

public class EditCarFragment extends Fragment
        implements
            View.OnClickListener,
            BleStateListener,
            PairStateHandler,
            KeyboardListener,
            PeripheralListener,
            PairDialogListener,
            DsDialogListener,
            BleScanListener {

    public static boolean exitConfirmed;
    public static String lastBleName = "";
    static int selectedIndex = -1;
    static int editMode = 1;
    public static boolean bleConnectionEnabled = true;
    public static boolean isAddMode = true;
    public static View progressView;
    static BluetoothLeService bleService;

    TextView btInfoRows;
    TextView countText;
    AppDialog confirmDialog2;
    String lastStatus;
    long connectStartMs;
    int connectAttempts;
    androidx.activity.result.c_2 resultLauncher;
    String deviceName;
    String deviceAddress;
    TextView fwVersionText;
    EditText nameInput;
    EditText idInput;
    Button pairButton;
    EditText codeInput;
    Button cancelButton;
    int dialogState = 0;
    boolean isFwV200 = false;
    boolean isFwV202 = false;
    boolean isFwV205 = false;
    int pendingIndex = 0;
    int peerKind = 0;
    int bondIndex = 1;
    int bleStep = 0;
    boolean bleBondPending = false;
    boolean isConfirming = false;
    ArrayList peripheralItems;
    ArrayList discoveredPeers;
    Timer refreshTimer;
    BleDeviceEntry listener;
    int carPairCode;
    boolean busy;
    int pairAttemptId;
    AppDialog dialogSensorDetected;
    long lastScanTime;
    long startTime;
    Vector packetTimes;
    private final BroadcastReceiver bleReceiver;
    ServiceConnection bleConnection;
    AppDialog pairDialog;
    AppDialog deleteDialog2;
    long lastCommandTime;
    long lastUpdateTime;
    int retryCount;

    void startPairJokerAndOthers(int dialogType) {
        AppLog.logInfo(MainActivity.logTag, "EditCarFragment startPairJokerAndOthers()");
        bondIndex = 6;
        peerKind = 45;
        showJokerAndOthersPairDialog(dialogType);
        initBLEServiceConnection();

        if (!BluetoothLeService.isRunning)
            MainActivity.instance.startService(new Intent(MainActivity.instance, BluetoothLeService.class));

        Intent bleServiceIntent = new Intent(MainActivity.instance, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed. The explicit start above keeps it
        // running independently of this binding.
        MainActivity.instance.bindService(bleServiceIntent, bleConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);

        MainActivity.instance.registerReceiver(bleReceiver, createGattFilter());
    }

    void addFinish() {
        AppLog.logDebug(MainActivity.logTag, "EditCarFragment addFinish()");

        // The last entry of deviceEntries is taken, so this throws if the list is empty.
        listener = (BleDeviceEntry) MainActivity.deviceEntries.get(MainActivity.deviceEntries.size() - 1);
        // The index is captured before the new car is appended, so the previous car can still be
        // disconnected below.
        int currentIndex = MainActivity.currentCarIndex;

        ButtonInfo car = new ButtonInfo();
        car.maxWidth = 512;
        car.label = nameInput.getText().toString().trim();
        car.summary = idInput.getText().toString().trim();
        car.repeatMillis = carPairCode;
        car.count = MainActivity.newCarAddress;
        MainActivity.cars.add(car);

        // The new car becomes the active one before the connect call. getActiveCarAddress in the
        // thread below then refers to it.
        MainActivity.currentCarIndex = MainActivity.cars.size() - 1;
        BleController.connect(MainActivity.instance, MainActivity.newCarAddress, true);

        // A previous car exists only when the index is 0 or more. With -1 there is nothing to
        // disconnect.
        if (currentIndex >= 0) {
            BleController.disconnect(MainActivity.instance, MainActivity.getCarAddress(currentIndex));
            BleController.closeConnection();
        }

        // After 1 s this thread drops the active connection and clears the controller flags. It
        // waits 0.5 s and reconnects only if Bluetooth is on and reconnecting is allowed or
        // enabled.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try { Thread.sleep(1000); } catch(InterruptedException e) { AppLog.logWarning(MainActivity.logTag, "EditCarFragment addFinish() InterruptedException 1"); }
                BleController.disconnect(MainActivity.instance, MainActivity.getActiveCarAddress());
                BleController.commandSent = false ;
                BleController.connected = false ;
                BleController.advertising = false ;

                try { Thread.sleep(500); } catch(InterruptedException e) { AppLog.logWarning(MainActivity.logTag, "EditCarFragment addFinish() InterruptedException 3"); }

                if(BleController.isBluetoothOn() && (BleController.isReconnectAllowed() || BleController.isAutoReconnectEnabled()) )
                    BleController.connect(MainActivity.instance, MainActivity.getActiveCarAddress(), true);
            }
        });
        thread.start();

        Toast.makeText(MainActivity.instance, R.string.STR_CAR_ADDED, Toast.LENGTH_SHORT).show();
        MainActivity.refreshCarList(MainActivity.instance);
        closeEditor();
    }

    // Packet 0 carries the module firmware and password, the following packets carry
    // peripheral names and details, packet 0xFF ends the list.
    void parseBondedListData(byte[] data) {
        try {
            if (data[0] != 124) return;

            try {
                long time_ms = System.currentTimeMillis();
                long dt = time_ms - startTime;
                // Each packet's time gap is stored for the average logged at the end marker. The
                // first gap is measured from whatever startTime held before.
                packetTimes.add((int) dt);
                startTime = time_ms;
                AppLog.logInfo(MainActivity.logTag, "EditCarFragment parseCentralData_BondedList() data "+ String.format("%02d", data[1] & 0xFF) + ": " + BleController.toHexString(data) + "   dt:" + dt + " [ms]");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            if (data[1] == 0) {
                // This marks the start of the listing, and getListTime is measured from it at the
                // end marker.
                lastScanTime = System.currentTimeMillis();

                AppSettings.settingsStore.btFwVersion = data[2]+"."+data[3]+"."+data[4];
                // Only the major byte is checked here, so 2.0.0 already counts as v200.
                isFwV200 = data[2] >=2;
                // True from firmware 2.0.2 upward, compared as major, then minor, then patch. For
                // example, 2.0.1 gives false, while 2.0.2, 2.1.0 and 3.0.0 give true. Each part is
                // a signed byte, so a value above 127 reads as negative.
                isFwV202 = data[2] >  2 || (data[2]==2 && data[3] > 0) || (data[2]==2 && data[3]==0 && data[4]>=2);
                // This uses the same ordering as isFwV202 with a threshold of 2.0.5. For example,
                // 2.0.4 gives false and 2.0.5 gives true.
                isFwV205 = data[2] >  2 || (data[2]==2 && data[3] > 0) || (data[2]==2 && data[3]==0 && data[4]>=5);
                AppLog.logInfo(MainActivity.logTag, "EditCarFragment parseCentralData_BondedList()  strBTFWVersion: "+ AppSettings.settingsStore.btFwVersion +  "   isModuleBLEFWv200: "+ isFwV200 +  "   isModuleBLEFWv202: "+ isFwV202 +  "   isModuleBLEFWv205: "+ isFwV205);

                try {
                    // Bytes 14..16 become six uppercase hex digits, always six characters. For
                    // example, 0x0A 0xFF 0x01 gives "0AFF01".
                    String strPasswd = "" + String.format("%02X", (0xFF & data[14])) + String.format("%02X", (0xFF & data[15])) + String.format("%02X", (0xFF & data[16]));
                    AppLog.logInfo(MainActivity.logTag, "EditCarFragment parseCentralData_BondedList()  strPasswd received");
                    ButtonInfo car = MainActivity.getActiveCar();

                    // Password changed
                    if (strPasswd.length() > 0 && !strPasswd.equalsIgnoreCase(car.argument)) {
                        AppLog.logInfo(MainActivity.logTag, "EditCarFragment parseCentralData_BondedList()  password changed, save new");
                        car.argument = new String(strPasswd);
                        MainActivity.cars.set(MainActivity.currentCarIndex, car);
                        AppSettings.saveSettings(MainActivity.instance);
                    }
                    // onBondedListDone runs even when the password did not change. It is skipped
                    // only if building or saving the password throws.
                    onBondedListDone();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.logInfo(MainActivity.logTag, "EditCarFragment parseCentralData_BondedList()  Exception: " + e);
                }

                // The accumulated list is emptied on every packet 0, so each listing starts fresh.
                discoveredPeers.clear();

                // From v200 on, the config is requested next. Older firmware goes straight to
                // sendPeripheralReset.
                if(isFwV200)
                    sendGetConfigCommand();
                else
                    sendPeripheralReset();

            } else {
                if (data[2] == 1) {
                    byte temp[] = new byte[12];
                    for (int i = 0; i < 12; i++)
                        temp[i] = (byte) data[i + 3];
                    lastStatus = new String(temp);
                    lastStatus = lastStatus.trim();
                } else if (data[2] == 2) {
                    int packetType = data[3] & 0xFF;
                    int paired   = data[4] & 0xFF;
                    boolean mainRole = data[5] > 0;
                    int labelint    = data[6]&0xFF;
                    // Bytes 6..9 form a little-endian 32-bit label. The masks drop the sign
                    // extension from the byte shifts. For example, 78 56 34 12 gives "12345678".
                    labelint       += (data[7]<<8)&0xFF00;
                    labelint       += (data[8]<<16)&0xFF0000;
                    labelint       += (data[9]<<24)&0xFF000000;
                    String label = String.format("%08X", labelint);
                    // Bytes 10..11 form a little-endian 16-bit voltage. 65535 (FF FF) is treated
                    // below as "no value" and gives valueH -1.
                    int voltage = data[10]&0xFF;
                    voltage += (data[11]<<8)&0xFF00;

                    int auxValue = data[13];
                    int h = data[14] & 0xFF;
                    int j = data[15] & 0xFF;
                    int l = data[16] & 0xFF;

                    boolean addNew = true;
                    try {
                        // Entries are de-duplicated by label, ignoring case. The first packet
                        // carrying a label wins and later ones are dropped.
                        if (discoveredPeers.size() > 0)
                            for (Iterator it = discoveredPeers.iterator(); it.hasNext(); ) {
                                if (label.equalsIgnoreCase(((PeripheralItem) it.next()).label)) {
                                    addNew = false;
                                    break;
                                }
                            }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.logInfo(MainActivity.logTag, "BTCActivity parseCentralData_BondedList() Exception:" + exception);
                    }

                    if (addNew) {
                        // lastStatus comes from the most recent data[2]==1 packet, so a name
                        // packet must arrive before the detail packet it belongs to.
                        PeripheralItem item = new PeripheralItem(lastStatus);
                        item.typeId = packetType;
                        item.statusId = paired;
                        item.enabled  = mainRole;
                        item.label = label;

                        // Types 5 and 6 take their level straight from byte 14 and never use the
                        // voltage. Their flags are set to -1.
                        if (packetType == 5 || packetType == 6) {
                            item.flags = -1;
                            item.valueH = h;
                            if (h == 255) item.valueH = -1;
                        } else {
                            item.flags = voltage;
                            if (voltage == 65535) item.valueH = -1;
                            else if (!isFwV205) item.valueH = voltageToPercent(voltage);
                            else {
                                item.valueH = h;
                                if (h == 255) item.valueH = -1;
                            }
                        }
                        item.valueI = auxValue;
                        if ((packetType == 3) || (packetType == 2) || (packetType == 4) || (packetType == 5) || (packetType == 6)) {
                            // Byte 15 is split into nibbles. For example, 0x3A gives valueJ 3 and
                            // valueK 10.
                            item.valueJ = (j >> 4) & 0x0F;
                            item.valueK = j & 0x0F;
                            item.valueL = l;
                        }
                        else {
                            item.valueJ = 0;
                            item.valueK = 0;
                            item.valueL = 0;
                        }
                        discoveredPeers.add(item);
                    }
                }

                // data[1] of -1 is the 0xFF end marker. Only here is the accumulated list copied
                // into the displayed list.
                if (data[1] == -1) {
                    isConfirming = false;
                    peripheralItems.clear();
                    peripheralItems.addAll(discoveredPeers);
                    updatePeripheralList();
                    int avgPacketTime = 0;
                    try {
                        for (Iterator it = packetTimes.iterator(); it.hasNext(); )
                            avgPacketTime += (int) it.next();
                        // If no packet times were recorded, the division throws. The exception is
                        // caught and the logged average stays 0.
                        avgPacketTime /= packetTimes.size();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    AppLog.logInfo(MainActivity.logTag, "EditCarFragment parseCentralData_BondedList() listPeripherals.size(): "+peripheralItems.size()+"   averagePacketTime: "+avgPacketTime+" [ms]");
                    long getListTime = System.currentTimeMillis() - lastScanTime;
                    AppLog.logInfo(MainActivity.logTag, "EditCarFragment parseCentralData_BondedList()  getListTime: " + getListTime + " [ms]");
                } else {
                    // Every packet that is not the end marker is followed by sendPeripheralReset.
                    // It runs on a new thread after 1 ms, not on the thread delivering the data.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                AppLog.logInfo(MainActivity.logTag, "EditCarFragment parseCentralData_BondedList()  InterruptedException:" + e);
                            }

                            sendPeripheralReset();
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment parseCentralData_BondedList()  Exception:" + e);
        }
    }

    void clearBusyDelayed() {
        Thread thread = new Thread(new Runnable() {
                public void run() {

                    // busy clears 500 ms later. If the sleep is interrupted, busy stays set.
                    try { Thread.sleep(500); busy = false;    } catch (InterruptedException ex) { ex.printStackTrace(); }
                }
            });
        thread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logWarning(MainActivity.logTag, "EditCarFragment onResume()");
        // A new Timer is made on every resume. The poll task first runs after 100 ms and then
        // every 500 ms.
        refreshTimer = new Timer();
        // schedule the periodic poll task
        refreshTimer.schedule(new PollTimerTask(), 100, 500);

        // The same receiver may already be registered by startPairJokerAndOthers, so a failure
        // here is only logged.
        try {
            MainActivity.instance.registerReceiver(bleReceiver, createGattFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void addSensorKaipuleFromScannedData() {
        AppLog.logInfo(MainActivity.logTag, "EditCarFragment addSensorKaipuleFromScannedData()");
        try {
            if (PinKeyboardView.instance != null)
                PinKeyboardView.instance.hide8();

            showScannedSensors();

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment addSensorKaipuleFromScannedData() Exception: " + e);
        }
    }

    void parseDeletePeerWithBondId(byte[] data) {
        try {
            // For the delete response, data[1] of 1 shows the not-found dialog. Any other value
            // finishes the unbond.
            if (data[0] == -40) {
                if (data[1] == 1) showDeletePeerNotFoundDialog();
                else unbondAtIndexFinish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment parseCentralData_DeletePeerWithBondID() Exception: " + e);
        }
    }

    void unbondAtIndexFinish() {
        AppLog.logInfo(MainActivity.logTag, "EditCarFragment unbondAtIndexFinish()");
        try {
            // A pending bond shuts the service down and refreshes. Otherwise the state moves to 4
            // and a deleted-at-index notice is shown.
            if (bleBondPending) {
                bleBondPending = false;
                try {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try { BLEConnectService.shutdown(MainActivity.instance);     MainActivity.instance.refreshAfterUnbond();  }
                            catch (Exception e) { e.printStackTrace();    }
                        }
                    });
                } catch (Exception e) { e.printStackTrace();  }
            } else {
                bondIndex = 4;
                bleStep = 4;

                try {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppDialog dialog = new AppDialog(MainActivity.instance, true);
                            dialog.setMessage(getString(R.string.STR_CAR_EDIT_BLE_DELETED_AT_INDEX));
                            dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show3();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.logInfo(MainActivity.logTag, "EditCarFragment unbondAtIndexFinish() Exception1: " + e);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment unbondAtIndexFinish() Exception: " + e);
        }
    }

    @Override
    public void parseCentralResponse(byte[] data) {
        // Responses are routed by their first byte, and unknown codes are ignored. Note that -43
        // also triggers sendPendingCommand after parsing.
        if (data[0] == 124) {
            parseBondedListData(data);
        } else if (data[0] == 114) {
            parseConfigPacket(data);
        } else if (data[0] == -41) {
            parseGetScannedSensors(data);
        } else if (data[0] == -47) {
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment bleParseCentralResponse()  COMMAND_PHONE_PANEL_CONFIRM_GET_HOST");
            AppLog.logWarning(MainActivity.logTag, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_GET_HOST");
            updateControlsForBleHostType();
            setBusy(false);
        } else if (data[0] == -45) { // START_BOND
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_START_BOND");
            parseStartBondResponse(data);
        } else if (data[0] == 122) {
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_UNBOND_AT_INDEX");
            unbondAtIndexFinish();
        } else if (data[0] == -40) {
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_DELETE_PEER_WITH_BOND_ID");
            parseDeletePeerWithBondId(data);
        } else if (data[0] == 126) {
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_PASSWORD_CHANGE");
            showChangePasswordDoneDialog();
        } else if (data[0] == 121) {
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_DFU");
            showEnterDfuConfirmDialog();
        } else if (data[0] == -44) {
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_ADD_SENSOR_KAIPULE");
            parseStatusPacket(data);
        } else if (data[0] == -115) {
            parseBatteryAndRssi(data);
        } else if (data[0] == -43) {
            parseDeviceInfoPacket(data);
            sendPendingCommand();
        } else if (data[0] == -42) {
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment bleParseCentralResponse() COMMAND_PHONE_PANEL_CONFIRM_CHANGE_PEER_NAME");
            parseChangePeerNameResponse(data);
        } else if (BleController.isDfuCommand(data)) {
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment bleParseCentralResponse() STR_COMMAND_CODE_DFU");
            showEnterDfuConfirmDialog();
        }
    }

    public void backPressed() {
        AppLog.logDebug(MainActivity.logTag, "EditCarFragment backPressed()");
        try {
            // A detected-sensor dialog takes priority: closing it consumes the back press and sets
            // the state values 8 and 3.
            if (dialogSensorDetected != null) {
                AppLog.logDebug(MainActivity.logTag, "EditCarFragment backPressed() dialogSensorDetected != null");
                dialogSensorDetected.hide5();
                dialogSensorDetected = null;
                bondIndex = 8;
                dialogState = 3;
                return;
            }
            if (exitConfirmed) {
                exitConfirmed = false;
            }
            EnterSensorNameLayout nameLayout = EnterSensorNameLayout.current;
            if (nameLayout != null) {
                nameLayout.hide2();
                return;
            }
            // While the delete or confirm dialog is shown, back does nothing.
            if (deleteDialog2 != null && deleteDialog2.shown) {
                return;
            }
            if (confirmDialog2 != null && confirmDialog2.shown) {
                return;
            }
            PairDeviceSelectMenu selectMenu = PairDeviceSelectMenu.sInstance;
            if (selectMenu != null) {
                selectMenu.hide4();
                return;
            }
            // bondIndex 6 is set by startPairJokerAndOthers. Leaving that flow stops the scan and
            // marks the fragment busy.
            if (bondIndex == 6)
            {
                stopCentralScan();
                setBusy(true);
            }

            if (PinKeyboardView.instance != null) {
                AppLog.logDebug(MainActivity.logTag, "EditCarFragment backPressed() Keyboard.instance != null");
                stopCentralScan();
                PinKeyboardView.instance.hide8();
                enterGetConnectedPeersState();
                return;
            }
            PairMethodLayout methodLayout = PairMethodLayout.current;
            if (methodLayout != null) {
                methodLayout.hide7();
                return;
            }
            // With a progress view shown, back resets the BLE state instead of leaving.
            if (progressView != null) {
                resetBleState();
            } else {
                // In add mode with a paired car, a confirmation is shown instead of navigating
                // back.
                if (isAddMode && isAddedCarPaired()) {
                    showCarActionConfirm(2);
                    return;
                }
                AppNavigator.navigateBack(MainActivity.instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void parseGetScannedSensors(byte[] data) {
        try {
            if (data[0] != -41) return;

            // The sensor record is bytes 1..8. A zero at byte 1 means nothing was scanned, and
            // shorter packets are ignored.
            if (data[1] != 0 && data.length >= 9) {
                byte[] sensorData = new byte[8];
                for (int i = 0; i < 8; i++) sensorData[i] = data[i + 1];
                handleScannedSensor(sensorData);
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logInfo(MainActivity.logTag, "EditCarFragment parseCentralData_GetScannedSensors() Exception: " + e);
        }
    }

    @Override
    public void onScanPeripheralBond(String strDsSerialization) {
        AppLog.logInfo(MainActivity.logTag, "EditVehicleFragment onScanPeripheralBond() strDsSerialization:" + strDsSerialization);
        try {

            stopCentralScan();

            BleController.sendScanBond(MainActivity.instance,MainActivity.getActiveCarAddress());
            bondIndex = 5;
        } catch (Exception e) {
            AppLog.logInfo(MainActivity.logTag, "EditVehicleFragment onScanPeripheralBond() Exception:" + e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.logDebug(MainActivity.logTag, "EditCarFragment onStart()");
    }

    /**
     * The guard keeps a second pair thread from starting while pair mode is already on.
     */
    void blePairWithProgrammerStart() {// Start Pair process
        if (!BleController.isBLEInPairMode) {
            BleController.isBLEInPairMode = true;
            BleController.isBLEInPairModeConnected = false;
            showBLEPairProgressBar(2);
            // Each start bumps the id. A loop whose captured id no longer matches stops.
            pairAttemptId++;

            Thread pairThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AppLog.logDebug(MainActivity.logTag, "EditCarFragment blePairWithProgrammerStart() start pair process ID:" + pairAttemptId);
                    BleController.resetPairing();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    final int currentID = pairAttemptId;
                    updatePairProgress(2);

                    BleController.clearBondState();
                    BleController.startPairScan();

                    // The start is backdated by 1 s, so the timeout fires after about 30 s of real
                    // time. Progress starts near 3%. For example, 14.5 s real gives
                    // 15500*100/31000 = 50.
                    long startTime = System.currentTimeMillis()-1000;
                    // The last bond time is backdated by 7045 ms, so the first loop pass already
                    // exceeds 6000 and sends a bond at once.
                    long last_bc_time = System.currentTimeMillis()-7045;
                    long current_time = 0;

                    while (BleController.isBLEInPairMode) {
                        try {
                            // The loop polls every 260 ms, so a stop or a new attempt is noticed
                            // within that delay.
                            Thread.sleep(260);
                            if (!BleController.isBLEInPairMode) {
                                AppLog.logDebug(MainActivity.logTag, "EditCarFragment blePairWithProgrammerStart() !BLE.isBLEInPairMode, break");
                                break;
                            }
                            if (currentID != pairAttemptId) {
                                AppLog.logDebug(MainActivity.logTag, "EditCarFragment blePairWithProgrammerStart() threadID != pairProgressBarsID,  break");
                                break;
                            }
                            current_time = System.currentTimeMillis() - startTime;
                            // pairing gives up after 31 s
                            if (current_time > 31000) {
                                AppLog.logDebug(MainActivity.logTag, "EditCarFragment blePairWithProgrammerStart() BLE_PAIR_TIMEOUT_MS");
                                resetBleState();
                                MainActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPairTimeoutInfo();
                                    }
                                });
                                AppSettings.playCommandFailBeep(MainActivity.instance);
                                break;
                            }

                            int progress = (int) (current_time * 100) / 31000;
                            updatePairProgress(progress);

                            current_time = System.currentTimeMillis() - last_bc_time;
                            if (!BleController.isBLEInPairModeConnected) {
                                // While not connected, the bond is resent every 6 s. A send is
                                // skipped, but the timer is still restarted, if a command is
                                // already in progress.
                                if ( current_time > 6000 ) {
                                    if (!BleController.isBLECommandStarted)
                                        BleController.sendBond( MainActivity.instance, MainActivity.newCarAddress );
                                    else AppLog.logDebug(MainActivity.logTag, "EditCarFragment blePairWithProgrammerStart() thread - BLE.isBLECommandStarted:" + BleController.isBLECommandStarted);
                                    last_bc_time = System.currentTimeMillis();
                                }
                            } else AppLog.logDebug(MainActivity.logTag, "EditCarFragment blePairWithProgrammerStart() BLE.isBLEInPairModeConnected, not call sendBLE_Bond()");
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            AppLog.logWarning(MainActivity.logTag, "EditCarFragment blePairWithProgrammerStart() thread Exception:" + exception);
                        }
                    }
                }
            });
            pairThread.start();
        }
    }

}
