package com.obtera.ds.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.BroadcastReceiver;
import android.content.Context;
import com.obtera.ds.tytanbt.AppSettings;
import com.obtera.ds.tytanbt.Logger;
import java.util.Arrays;

/**
 * Peripheral-side BLE controller, kept in static state. It builds fixed-size command packets from
 * a text command and pushes them to the connected device as notifications from the local GATT
 * server.
 */
public abstract class BleController {

    public static boolean bleReady2;
    private static final String TAG = "DS700APP-BLE";
    private static final String STR_DEFAULT_DEVICE_ALIAS = "--------------------";
    /**
     * The template frames below are 10 bytes each. A branch copies a template over the start of
     * the packet, so the packet must be at least 10 bytes, which means the command text must be at
     * least 10 characters.
     */
    public static final byte[] cmdFrame1 = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x02 };
    public static final byte[] cmdBytes1 = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x03 };
    public static final byte[] cmdBytes3 = { 0x72, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] cmdFrame6 = { 0x75, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] alarmCommand = { 0x79, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] cmdFrame9 = { 0x7B, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] alarmPacket = { 0x7C, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] cmdFrame11 = { 0x7E, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] climateCommand = { (byte)0x81, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] cmdBondList = { (byte)0x82, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] cmdFrame14 = { (byte)0x83, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] cmdFrame15 = { (byte)0x84, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] cmdFrame16 = { (byte)0x85, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] cmdConfirm = { (byte)0x8B, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] cmdBytes6 = { (byte)0x8D, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    public static final byte[] cmdFrame19 = { (byte)0x8E, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x00, 0x09 };
    static int btCycleCount = 0;
    static Context appContext = null;
    /**
     * -1 means nothing is selected. When the "08" packet narrows it to a byte, -1 goes out as
     * 0xFF.
     */
    public static int selectedIndex = -1;
    public static int activeDeviceIndex = -1;
    static String advertisedName;
    /**
     * 1*60*1000 = 60000 ms, one minute. The long suffix keeps the product in long arithmetic.
     */
    static long problemIntervalMs = 1*60*1000l;
    static int connectionState;
    /**
     * When this is 0, the next send carries currentCommand. Any other value makes the send fall
     * back to the default alias text. Every call that gets past the null-device check increments
     * it.
     */
    static int commandStep = 0;
    static String currentCommand = "";
    public static int commandCode;
    static boolean bondCommandPending = false;
    static BluetoothGattCharacteristic bondCharacteristic = null;
    private static BluetoothGattCharacteristic gattCharacteristic;
    static BluetoothGatt bluetoothGatt = null;
    static byte[] buffer;
    static int failCount = 0;
    static int alarmId = 0;
    private static BluetoothGattServer gattServer;
    public static int bleCommandIndex;
    static boolean isDfuMode = false;
    static boolean connectionLost = false;
    public static BroadcastReceiver bleReceiver = null;

    //----------------------------------------------------------------------------------------------------------------------
    //Builds the packet for the current command and notifies it to the device.
    //----------------------------------------------------------------------------------------------------------------------
    static void sendBLEPacket2(final BluetoothDevice device) {

        // A null device returns before commandStep is incremented, so the same command is tried
        // again on the next call.
        if (device == null) {
            BleLogUtils.log("error-sendBLEPacket(), "+System.currentTimeMillis()+", device == null");
            return;
        }
        try {
            updateBatteryLevel2(appContext);
            // Every send after the first in a step cycle sends only the dashed default alias, not
            // the command.
            if (commandStep != 0) {
                Logger.logInfo(TAG, "sendBLEPacket() default:" + STR_DEFAULT_DEVICE_ALIAS);
                try {
                    gattCharacteristic.setValue(STR_DEFAULT_DEVICE_ALIAS.getBytes());
                    boolean status2 = gattServer.notifyCharacteristicChanged(device, gattCharacteristic, false);
                    Logger.logDebug(TAG, "sendBLEPacket() default status:" + status2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.logInfo(TAG, "sendBLEPacket() 1 Exception: " + ex);
                }
            } else {
                // Bond commands read the bond characteristic first (when both it and the GATT
                // client exist). The notify is then delayed on a worker thread.
                boolean isBondCommand = bondCommandPending;
                if (isBondCommand)
                {
                    if(bondCharacteristic!=null && bluetoothGatt != null){
                        boolean readNameStatus = bluetoothGatt.readCharacteristic(bondCharacteristic);
                        Logger.logInfo(TAG, "sendBLEPacket() isBondCommand readNameStatus:" + readNameStatus);
                    }
                    // The notify runs 1000 ms later. It reads currentCommand at that moment, so if
                    // the command changes during the sleep, the new text is sent. commandStep has
                    // already been incremented by the time this runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                Logger.logInfo(TAG, "sendBLEPacket() isBondCommand strBLECommand:" + currentCommand);
                                boolean status1 = gattCharacteristic.setValue(currentCommand.getBytes());
                                boolean status2 = gattServer.notifyCharacteristicChanged(device, gattCharacteristic, false);
                                // btCycleCount is reset here even if setValue or notify reports
                                // failure; only the log shows the failure.
                                btCycleCount = 0;
                                if(status1==false || status2==false){
                                    Logger.logInfo(TAG, "ERROR - sendBLEPacket() isBondCommand strBLECommand:" + currentCommand+", status1:"+status1+", status2"+status2);
                                    BleLogUtils.log("error-sendBLEPacket(), "+System.currentTimeMillis()+", strBLECommand:"+currentCommand+", status1:"+status1+", status2"+status2);
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
                else {
                    try {
                        if (gattCharacteristic != null && gattServer != null) {
                            // The packet starts as the command text's default-charset bytes, so
                            // its length follows the command length. Every fixed index written
                            // below needs a long enough command. If one is out of range, the catch
                            // at the end of this block takes it: nothing is sent, but commandStep
                            // still advances.
                            byte[] buff = currentCommand.getBytes();
                            boolean isInsertAppVersion = false;
                            // The reset runs first. The packet is still built and sent afterwards
                            // through the final else branch, with the app version added.
                            if (currentCommand.startsWith("C0")) {
                                fullReset2();
                            }
                            // If the character at offset 11 is '1', offsets 10-11 become '0' and
                            // raw 1. Otherwise, if offset 12 is '1', they become '0' and raw 2.
                            // Otherwise they are left as text. Offsets 12-13 are then overwritten
                            // by the app version, so this branch needs at least 14 bytes.
                            if (currentCommand.startsWith("C6"))
                            {
                                if(buff[11]=='1'){
                                    buff[10]='0';
                                    buff[11]=1;
                                }
                                else if(buff[12]=='1'){
                                    buff[10]='0';
                                    buff[11]=2;
                                }
                                isInsertAppVersion = true;
                            }
                            else if (currentCommand.startsWith("CA")) {
                                if(buff[11]=='1'){
                                    buff[10]='0';
                                    buff[11]=1;
                                }
                                else if(buff[12]=='1'){
                                    buff[10]='0';
                                    buff[11]=2;
                                }
                                buff[14]=0;
                                buff[15]=0;
                                isInsertAppVersion = true;
                            }
                            else if (currentCommand.startsWith("CFD5"))
                            {
                                byte[] bytesDFU = hexStringToBytesStrict("040900F2");
                                for (int idx = 4; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                                if (bytesDFU != null) {
                                    for (int idx = 0; idx < buff.length - 2; idx++) {
                                        try {
                                            if (idx < bytesDFU.length) {
                                                buff[idx + 2] = bytesDFU[idx];
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            Logger.logInfo(TAG, "sendBLEPacket() strLockSilent Exception:" + ex);
                                        }
                                    }
                                }
                            }
                            else if (currentCommand.startsWith("CFD6"))
                            {
                                byte[] bytesDFU = hexStringToBytesStrict("040A00F1");
                                for (int idx = 4; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                                if (bytesDFU != null) {
                                    for (int idx = 0; idx < buff.length - 2; idx++) {
                                        try {
                                            if (idx < bytesDFU.length) {
                                                buff[idx + 2] = bytesDFU[idx];
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            Logger.logInfo(TAG, "sendBLEPacket() strLockSilent Exception:" + ex);
                                        }
                                    }
                                }
                            }
                            else if (currentCommand.startsWith("CFD7"))				{
                                Logger.logInfo(TAG, "sendBLEPacket() STR_COMMAND_RAW_STATUS");
                                try {
                                    byte[] bytesDFU = hexStringToBytesStrict("040800F3");
                                    for (int idx = 4; idx < buff.length; idx++) {
                                        buff[idx] = 0;
                                    }
                                    if (bytesDFU != null) {
                                        for (int idx = 0; idx < buff.length - 2; idx++) {
                                            try {
                                                if (idx < bytesDFU.length) {
                                                    buff[idx + 2] = bytesDFU[idx];
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                Logger.logInfo(TAG, "sendBLEPacket() strStatus Exception:" + ex);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Logger.logInfo(TAG, "sendBLEPacket() STR_COMMAND_RAW_STATUS Exception:" + ex);
                                }
                            }
                            else if (currentCommand.startsWith("CFD8"))
                            {
                                byte[] bytesDFU = hexStringToBytesStrict("DFDFDFDF");
                                for (int idx = 4; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                                if (bytesDFU != null) {
                                    for (int idx = 0; idx < buff.length - 2; idx++) {
                                        try {
                                            if (idx < bytesDFU.length) {
                                                buff[idx + 2] = bytesDFU[idx];
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            Logger.logInfo(TAG, "sendBLEPacket() bytesDFU Exception:" + ex);
                                        }
                                    }
                                }
                            }
                            else if (currentCommand.startsWith("0E"))
                            {
                                for (int i = 0; i < cmdBytes3.length; i++) {
                                    buff[i] = cmdBytes3[i];
                                }
                            }
                            else if (currentCommand.startsWith("0F"))
                            {
                                for (int i = 0; i < cmdFrame6.length; i++) {
                                    buff[i] = cmdFrame6[i];
                                }
                            }
                            else if (currentCommand.startsWith("03"))
                            {
                                for (int i = 0; i < cmdFrame9.length; i++) {
                                    buff[i] = cmdFrame9[i];
                                }
                            }
                            else if (currentCommand.startsWith("06"))
                            {
                                for (int i = 0; i < alarmPacket.length; i++) {
                                    buff[i] = alarmPacket[i];
                                }
                            }
                            else if (currentCommand.startsWith("D1  "))
                            {
                                Arrays.fill(buff, (byte)0);
                                byte[] himu = "D1        ----------".getBytes();
                                if (himu != null) {
                                    buff[0] = himu[0];
                                    buff[1] = himu[1];
                                }
                            }
                            else if (currentCommand.startsWith("07"))
                            {
                                for (int i = 0; i < cmdFrame1.length; i++) {
                                    buff[i] = cmdFrame1[i];
                                }
                            }
                            else if (currentCommand.startsWith("09"))
                            {
                                for (int i = 0; i < cmdBytes1.length; i++) {
                                    buff[i] = cmdBytes1[i];
                                }
                            }
                            else if (currentCommand.startsWith("11"))
                            {
                                for (int i = 0; i < cmdConfirm.length; i++) {
                                    buff[i] = cmdConfirm[i];
                                }
                            }
                            else if (currentCommand.startsWith("08"))
                            {
                                for (int i = 0; i < alarmCommand.length; i++) {
                                    buff[i] = alarmCommand[i];
                                }
                                // The selection index keeps only its low 8 bits; 258 is sent as
                                // 0x02.
                                final byte bytePeriod = (byte) selectedIndex;
                                buff[1] = bytePeriod;
                            }
                            else if (currentCommand.startsWith("10"))
                            {
                                for (int i = 0; i < cmdFrame16.length; i++) {
                                    buff[i] = cmdFrame16[i];
                                }
                                // The index goes out little-endian in offsets 1-4. For example,
                                // 258 becomes 02 01 00 00 and -1 becomes FF FF FF FF.
                                final int nIndex = activeDeviceIndex;
                                buff[1] = (byte) (nIndex & 0xff);
                                buff[2] = (byte) ((nIndex >> 8) & 0xff);
                                buff[3] = (byte) ((nIndex >> 16) & 0xff);
                                buff[4] = (byte) ((nIndex >> 24) & 0xff);
                            }
                            else if (currentCommand.startsWith("0A"))
                            {
                                buff[0] = climateCommand[0];
                                // Copies at most buff.length-1 bytes of buffer after the opcode. A
                                // 20-byte packet takes 19 bytes, and any extra data is dropped. A
                                // null buffer ends up in the outer catch, and nothing is sent.
                                int max = (buffer.length > buff.length - 1) ? (buff.length - 1): buffer.length;
                                for (int idx = 0; idx < max; idx++)
                                {
                                    buff[idx + 1] = buffer[idx];
                                }
                            }
                            else if (currentCommand.startsWith("0B"))
                            {
                                // Only the opcode byte is kept. The rest of the packet is zeros.
                                buff[0] = cmdBondList[0];
                                for (int idx = 1; idx < buff.length; idx++)
                                {
                                    buff[idx] = 0;
                                }
                            }
                            else if (currentCommand.startsWith("12"))
                            {
                                buff[0] = cmdBytes6[0];
                                for (int idx = 1; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                            }
                            else if (currentCommand.startsWith("13"))
                            {
                                buff[0] = cmdFrame19[0];
                                for (int idx = 1; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                            }
                            else if (currentCommand.startsWith("0D  "))
                            {
                                buff[0] = cmdFrame15[0];
                                for (int idx = 1; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                                buff[1] = 1;
                            }
                            else if (currentCommand.startsWith("0C"))
                            {
                                buff[0] = cmdFrame14[0];
                                for (int idx = 1; idx < buff.length; idx++) {
                                    buff[idx] = 0;
                                }
                                // connectionState goes out little-endian in offsets 1-4. The name
                                // fills offset 5 to the end of the packet, and any excess is cut
                                // off.
                                buff[1] = (byte) (connectionState & 0xff);
                                buff[2] = (byte) ((connectionState >> 8) & 0xff);
                                buff[3] = (byte) ((connectionState >> 16) & 0xff);
                                buff[4] = (byte) ((connectionState >> 24) & 0xff);
                                byte[] bytesName = advertisedName.getBytes();
                                // The cap counts characters while the copy indexes encoded bytes.
                                // The two counts match for ASCII names.
                                int len = advertisedName.length();
                                if (len > buff.length - 5)
                                {
                                    len = buff.length - 5;
                                }
                                for (int idx = 0; idx < len; idx++)
                                {
                                    buff[5+idx] = bytesName[idx];
                                }
                            }
                            else if (currentCommand.startsWith("05"))
                            {
                                // Both values keep only their low 8 bits; 300 is sent as 0x2C.
                                buff[10] = (byte) alarmId;
                                buff[11] = (byte) failCount;
                                isInsertAppVersion = true;
                            }
                            else if (currentCommand.startsWith("C5") ||
                                     currentCommand.startsWith("C1") ||
                                     currentCommand.startsWith("C7") )
                            {
                                // These commands mark the device as in range before the version
                                // bytes are added.
                                updateDeviceInRangeStatus2(true);
                                isInsertAppVersion = true;
                            }
                            else if (currentCommand.startsWith("C2"))
                            {
                                // The packet is replaced by this fixed text. Offsets 10-11 then
                                // become '3' (0x33) and a space.
                                byte[] bytesId = ("CA        0-1-------").getBytes();
                                if (bytesId != null) {
                                    for (int i=0;i<buff.length;i++) {
                                        if (i < bytesId.length) {
                                            buff[i] = bytesId[i];
                                        }
                                    }
                                }
                                buff[10] = 0x33;
                                buff[11] = ' ';
                            }
                            else if (currentCommand.startsWith("7E"))
                            {
                                Logger.logInfo(TAG, "sendBLEPacket() STR_COMMAND_PASSWORD_CHANGE strBLECommand:'"+currentCommand+"'  buff.length:"+buff.length);
                                try {
                                    // Zeroes 20 bytes, so the command must be at least 20
                                    // characters. A shorter one throws here and is only logged,
                                    // and the packet is still sent as it stands.
                                    for (int i=0;i<20;i++){
                                        buff[i]=0;
                                    }
                                    for (int i=0;i<cmdFrame11.length;i++){
                                        buff[i] = cmdFrame11[i];
                                    }
                                    // Only the low 24 bits of the index are sent, little-endian in
                                    // offsets 1-3.
                                    int idx = bleCommandIndex;
                                    buff[1] = (byte) (idx & 0xff);
                                    buff[2] = (byte) ((idx >> 8) & 0xff);
                                    buff[3] = (byte) ((idx >> 16) & 0xff);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Logger.logInfo(TAG, "sendBLEPacket() STR_COMMAND_PASSWORD_CHANGE Exception:" + ex);
                                }
                            }
                            else if (currentCommand.startsWith("CC"))
                            {
                                updateDeviceInRangeStatus2(true);
                                isInsertAppVersion = true ;
                            }
                            else if (currentCommand.startsWith("C4"))
                            {
                                updateDeviceInRangeStatus2(true);
                                isInsertAppVersion = true;
                            }
                            else
                            {
                                // "CB" marks the device as out of range. Every other command
                                // reaching this point is sent as its own text plus the version
                                // bytes.
                                if (currentCommand.startsWith("CB")) {
                                    updateDeviceInRangeStatus2(false);
                                }
                                isInsertAppVersion = true;
                            }

                            if(isInsertAppVersion){
                                String appVersion = AppSettings.getAppVersion2(appContext).trim();
                                Logger.logInfo(TAG, "sendBLEPacket() isInsertAppVersion strAppVersion:" + appVersion);
                                if (appVersion != null &&
                                    appVersion.length() > 0 )
                                {
                                    int val0 = 0;
                                    int val1 = 0;
                                    int val2 = 0;
                                    try {
                                        // The version needs at least three dot-separated numeric
                                        // parts. Fewer parts or a non-number throws, the error is
                                        // logged, and the packet is sent without version bytes.
                                        // For example, "2.3.15" gives offset 12 = 0x23 (the major
                                        // and minor versions, 4 bits each) and offset 13 = 0x0F. A
                                        // major or minor value above 15 keeps only its low 4 bits.
                                        String children[] = appVersion.split("\\.");
                                        val0 = Integer.parseInt(children[0].trim());
                                        val1 = Integer.parseInt(children[1].trim());
                                        val2 = Integer.parseInt(children[2].trim());

                                        byte a = (byte)((val0 << 4) & 0xF0);
                                        byte c = (byte)(val1 & 0xF);
                                        buff[12] = (byte)(a | c);

                                        byte b = (byte)(val2 & 0xFF);
                                        buff[13] = b;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Logger.logInfo(TAG, "sendBLEPacket() isInsertAppVersion Exception:" + ex);
                                    }
                                }
                            }

                            StringBuilder sb = new StringBuilder();
                            for (byte b : buff) {
                                sb.append(String.format("%02X ", b));
                            }

                            Logger.logInfo(TAG, "sendBLEPacket() to device: "+ getDeviceAlias2(device)+"  strBLECommand:" + currentCommand + "  bytes (hex):" + sb.toString());

                            // A notify is counted as sent only when both setValue and
                            // notifyCharacteristicChanged return true. Only then is btCycleCount
                            // cleared.
                            boolean status1 = gattCharacteristic.setValue(buff);
                            boolean status2 = gattServer.notifyCharacteristicChanged(device, gattCharacteristic, false);
                            if (status1 && status2)
                            {
                                btCycleCount = 0;
                                BleLogUtils.log("sendBLEPacket(), "+System.currentTimeMillis()+", strBLECommand:"+currentCommand);
                            }
                            else
                            {
                                BleLogUtils.log("error-sendBLEPacket(), "+System.currentTimeMillis()+", strBLECommand:"+currentCommand+", status1:"+status1+", status2"+status2);
                                Logger.logDebug(TAG, "sendBLEPacket() ERROR setValue:" + status1 + ", notifyCharacteristicChanged:" + status2);
                            }
                        } else {
                            Logger.logInfo(TAG, "sendBLEPacket() not send, null !!! ");
                            if (gattCharacteristic == null) {
                                Logger.logInfo(TAG, "sendBLEPacket() mBLETytanCharacteristic == null");
                            }
                            if (gattServer == null) {
                                Logger.logInfo(TAG, "sendBLEPacket() mGattServer == null");
                            }

                            // This is always true inside this else, so the re-init path always
                            // runs. commandStep is incremented here because the return skips the
                            // increment at the end, so the next call sends the default alias.
                            if(gattCharacteristic == null ||
                               gattServer == null )
                            {
                                Logger.logInfo(TAG, "sendBLEPacket() mGattServer == null ------------ CALL initBLEService()");
                                initBleService(appContext);
                                commandStep++;
                                return;
                            }
                            BleLogUtils.log("error-sendBLEPacket(), "+System.currentTimeMillis()+", some null");
                            if (gattCharacteristic == null) {
                                BleLogUtils.log("error-sendBLEPacket(), "+System.currentTimeMillis()+", mBLETytanCharacteristic == null");
                            }
                            if (gattServer == null) {
                                BleLogUtils.log("error-sendBLEPacket(), "+System.currentTimeMillis()+", mGattServer == null");
                            }
                            fullReset2();
                        }
                    } catch (Exception ex) {
                        Logger.logInfo(TAG, "sendBLEPacket() 2 Exception: " + ex);
                        ex.printStackTrace();
                    }
                }
            }
            // This runs for both the bond and normal paths, including normal-path failures caught
            // above.
            commandStep++;
        } catch (final Exception ex) {
            ex.printStackTrace();
            Logger.logInfo(TAG,"BLE sendBLEPacket() end Exception:" + ex.toString());
        }
    }

}
