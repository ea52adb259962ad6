/*
 * Builds 20-byte status frames by hand and checks what BleStatusParser reads from them: voltage
 * text, door, bonnet and trunk flags, ignition and signed temperature, and the frames it must
 * refuse. statusFrame leaves each byte it does not set at zero. The last check also shows that
 * HomeFragment builds its status text from the parser held in AppSettings.moduleStatus.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtera.ds.ds700app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

/** The module's status frame (0xD2) as BleStatusParser decodes it. */
@RunWith(RobolectricTestRunner.class)
public class BleStatusParserTest {

    /**
     * Puts 0xD2 in byte 0, millivolts in bytes 1 and 2, door flags in 8, ignition in 10,
     * temperature in 11 and the extra byte in 16; 12345 mV is 0x3039, written as 0x39 then 0x30.
     */
    static byte[] statusFrame(int millivolts, int doorFlags, int ignition, int temperature, int extra) {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xD2;
        frame[1] = (byte) millivolts;          // low byte first
        frame[2] = (byte) (millivolts >> 8);
        frame[8] = (byte) doorFlags;
        frame[10] = (byte) ignition;
        frame[11] = (byte) temperature;
        frame[16] = (byte) extra;
        return frame;
    }

    @Test
    public void decodesDoorsIgnitionVoltageAndTemperature() {
        // The US locale fixes the decimal point, so 12345 mV reads 12.3V and not with a comma.
        Locale.setDefault(Locale.US);
        BleStatusParser status = new BleStatusParser();
        // doors known, front left and rear right open, bonnet open; trunk comes from the extra byte
        status.parse(statusFrame(12345, 0x80 | 0x10 | 0x08 | 0x01, 0xE0, -5, 0x01));
        assertTrue(status.parsed);
        assertEquals("12.3V", status.voltageText);
        assertTrue(status.doorsStatusAvailable);
        assertTrue(status.doorFrontLeftOpen && status.doorRearRightOpen && status.bonnetOpen && status.trunkOpen);
        assertFalse(status.doorFrontRightOpen || status.doorRearLeftOpen || status.allDoorsOpen);
        assertTrue(status.isIgnitionOn);     // ignition on
        assertEquals(-5, status.temperature);         // signed
        // The second frame keeps only the 0x01 door flag, an extra byte of 0 and 0x80 in the
        // temperature byte.
        status.parse(statusFrame(12345, 0x01, 0x10, 0x80, 0));
        assertFalse(status.isIgnitionOn);    // 0x10 alone is not ignition
        assertFalse(status.trunkOpen);
        assertEquals((byte) 0x80, status.temperature); // "no temperature"
    }

    @Test
    public void otherFramesAreIgnoredAndAllOnesMeansTheProgrammerIsConnected() {
        BleStatusParser status = new BleStatusParser();
        byte[] other = statusFrame(12000, 0x80, 0x90, 20, 0);
        // Any first byte other than 0xD2 leaves parsed false.
        other[0] = 124;
        status.parse(other);
        assertFalse(status.parsed);
        byte[] programmer = new byte[20];
        Arrays.fill(programmer, (byte) 0xFF);
        programmer[0] = (byte) 0xD2;
        programmer[17] = 0; // the last three bytes are not part of the check
        // HomeFragment reads the status from AppSettings, so this parser is set there before the
        // frame is parsed.
        AppSettings.moduleStatus = status;
        status.parse(programmer);
        assertTrue(status.parsed && status.allOnes);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.STR_DS700_PROGRAMMER_CONNECTED),
                HomeFragment.getDs700StatusText(RuntimeEnvironment.getApplication()));
    }
}
