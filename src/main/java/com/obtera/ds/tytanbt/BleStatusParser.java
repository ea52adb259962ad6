package com.obtera.ds.tytanbt;

public class BleStatusParser
{
    boolean parsed = false;

    int voltageRaw = 0; // volts * 1000
    String voltageText = "";

    int t=0, st=0, f=0, s=0, s0=0, s9=0;
    boolean b1=false;
    boolean b2=false;
    boolean b3=false;
    boolean b0=false;
    boolean allOnes = false;

    boolean f80=false;
    boolean f40=false;
    boolean f20=false;
    boolean f10=false;
    boolean f8=false;
    boolean f4=false;
    boolean f_b1=false;
    boolean f_b0=false;

    String btFirmwareVersion = "";

    boolean isType16=false;
    boolean isType17=false;
    boolean isType32=false;
    boolean isType112=false;
    boolean isType128=false;
    boolean isType129=false;
    boolean isType130=false;
    boolean isType131=false;
    boolean isType48Or96=false;

    boolean isCode2560=false;
    boolean isFamily2816=false;
    boolean isCode2561=false;
    boolean isCode2817=false;

    long timestamp=0;
    long previousTimestamp=0;
    boolean timestampChanged=false;
    int temperature=0;
    boolean isModeOneOrFive=false;
    boolean isModeTwo=false;
    boolean isModeThree=false;
    boolean isValetMode=false;
    boolean isIgnitionOn=false;

    // alarm state (bits 0..2 of body[8])
    boolean arming=false;
    boolean armed=false;
    boolean alarming=false;
    // anti-hijack (mode word s: 0x0A00 waiting, 0x0A01 signalling, 0x0Bxx hijack mode, 0x0B01 active)
    boolean hijackWaiting=false;
    boolean hijackSignalling=false;
    boolean hijackMode=false;
    boolean hijackActive=false;
    // immobiliser (mode word s: modes 1 and 5 and hijack signalling block the engine, mode 2 waits
    // for signalling; type byte t: 0x10, 0x11, 0x20, 0x30/0x60, 0x70 signalling steps 1..5, 0x80
    // active, 0x81..0x83 authorized 1..3)
    boolean engineBlocked=false;
    boolean immoActive=false;
    boolean immoWaitingForSignalling=false;
    boolean immoSignalling1=false;
    boolean immoSignalling2=false;
    boolean immoSignalling3=false;
    boolean immoSignalling4=false;
    boolean immoSignalling5=false;
    boolean immoAuthorized1=false;
    boolean immoAuthorized2=false;
    boolean immoAuthorized3=false;
    // doors, bonnet, trunk (flags byte f; bits 0 and 1: door status available, all open)
    boolean doorsStatusAvailable=false;
    boolean allDoorsOpen=false;
    boolean doorFrontLeftOpen=false;
    boolean doorFrontRightOpen=false;
    boolean doorRearLeftOpen=false;
    boolean doorRearRightOpen=false;
    boolean bonnetOpen=false;
    boolean trunkOpen=false;
    // cleared when the bonded-devices list is requested again
    boolean bondedListReceived=false;

    public void parse(byte[] data)
    {
        try
        {
            // An empty array is ignored and leaves every field from the previous packet in place;
            // only packets starting with 0xD2 are decoded.
            if (data.length < 1) return;

            if (data[0] != (byte)0xD2)
            {
                return;
            }

            // payload filled with 0xFF (except the last bytes)
            allOnes = true;
            for (int i = 1; i < data.length - 3; i++)
            {
                if (data[i] != (byte)0xFF) allOnes = false;
            }

            if (allOnes)
            {
                parsed = true;
                return;
            }

            // extract payload without first byte
            byte[] body = new byte[data.length - 1];
            for (int i = 0; i < body.length; i++) body[i] = data[i + 1];

            // Little-endian: body[0]=0x10, body[1]=0x27 gives 0x2710 = 10000, shown as "10.0V".
            voltageRaw = ((((int)body[1]) & 0xFF) << 8) + (((int)body[0]) & 0xFF);

            t = ((int)body[2]) & 0xFF;                                     // type
            st = ((((int)body[4]) & 0xFF) << 8) + (((int)body[3]) & 0xFF);
            s = ((((int)body[6]) & 0xFF) << 8) + (((int)body[5]) & 0xFF);
            f = ((int)body[7]) & 0xFF;                                     // flags
            s9 = ((int)body[9]) & 0xFF;                                    // status byte
            // Reading body[15] needs at least 17 input bytes; a shorter packet throws, is logged,
            // and clears parsed, as the fields are then partly updated.
            s0 = ((int)body[15]) & 0xFF;

            byte b8 = body[8];

            b1 = (b8 & 0x1) > 0;
            b2 = (b8 & 0x2) > 0;
            b3 = (b8 & 0x4) > 0;
            b0=  (b8 & 0x8) > 0;

            isIgnitionOn = ((s9 & 0x90) == 0x90) || ((s9 & 0xE0) == 0xE0);

            voltageText = String.format("%.1fV", voltageRaw/1000.0f);

            f80 = (f & 0x80)>0;
            f40 = (f & 0x40)>0;
            f20 = (f & 0x20)>0;
            f10 = (f & 0x10)>0;
            f8 = (f & 0x8) > 0;
            f4 = (f & 0x4) > 0;
            // Bit 0 of the byte at body[15] also sets f4, so f4 is not purely bit 2 of the flags
            // byte.
            f4 |= (s0 & 0x1)>0;
            f_b1 = (f & 0x2) > 0;
            f_b0 = (f & 0x1) > 0;

            // read timestamp (little endian)
            timestamp = (((long)body[11]) & 0xFF) | ((((long)body[12]) & 0xFF)<<8) | ((((long)body[13]) & 0xFF)<<16) | ((((long)body[14]) & 0xFF)<<24);
            // The byte is sign-extended, so values 0x80 to 0xFF become negative.
            temperature = body[10];

            // timestampChanged is never reset here, so once true it stays true for this instance.
            if (previousTimestamp != timestamp) timestampChanged = true;
            previousTimestamp = timestamp;

            // decode mode
            isValetMode = (s & 0x700) == 0x700;
            isModeTwo = (s >> 8) == 2;
            isModeThree = (s >> 8) == 3;
            // 0x0A01 is matched explicitly because its high byte is 0x0A, not 1 or 5.
            isModeOneOrFive = (s >> 8) == 1 || s == 0x0A01 || (s >> 8) == 5;

            isType16 = t == 0x10;
            isType17 = t == 0x11;
            isType32 = t == 0x20;
            isType112 = t == 0x70;
            isType128 = t == 0x80;
            isType129 = t == 0x81;
            isType130 = t == 0x82;
            isType131 = t == 0x83;
            isType48Or96 = (t == 0x30) || (t == 0x60);

            isCode2560 = s == 0x0A00;
            isCode2561 = s == 0x0A01;
            isCode2817 = s == 0x0B01;
            isFamily2816 = (s & 0xFF00) == 0x0B00;

            arming = b1;
            armed = b2;
            alarming = b3;

            hijackWaiting = isCode2560;
            hijackSignalling = isCode2561;
            hijackMode = isFamily2816;
            hijackActive = isCode2817;

            engineBlocked = isModeOneOrFive;
            immoWaitingForSignalling = isModeTwo;
            immoSignalling1 = isType16;
            immoSignalling2 = isType17;
            immoSignalling3 = isType32;
            immoSignalling4 = isType48Or96;
            immoSignalling5 = isType112;
            immoActive = isType128;
            immoAuthorized1 = isType129;
            immoAuthorized2 = isType130;
            immoAuthorized3 = isType131;

            doorsStatusAvailable = f_b0;
            allDoorsOpen = f_b1;
            doorFrontLeftOpen = f80;
            doorFrontRightOpen = f40;
            doorRearLeftOpen = f20;
            doorRearRightOpen = f10;
            bonnetOpen = f8;
            trunkOpen = f4;

            parsed = true;
        }
        catch (Exception ex)
        {
            parsed = false;
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "StatusDS700 parseBLE_Status() Exception:"+ex);
        }
    }
}
