/*
 * Tests the Cubiio SDK's command queue and reply parsing with no real link. A scripted HC08 module
 * replaces the SDK's private connected device, records every byte written and hands back queued
 * reply events. sent() returns what was written since its last call and reply() feeds lines, each
 * after letting the main looper run 300 ms, so a test alternates the two just as the SDK and
 * engraver take turns.
 */
package com.torravik.cubiiobleremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fpic.forceble.ForceBLE;
import com.fpic.forceble.HC08;
import com.torravik.cubiiosdk.Cubiio;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SDK's rules, on a module whose replies the test gives and whose input it reads. */
public class CubiioRulesTest extends AppTest {
    /**
     * Reports itself always connected, keeps written bytes in memory and serves replies first in,
     * first out.
     */
    static class ScriptedModule extends HC08 {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final LinkedList<String> events = new LinkedList<>();

        ScriptedModule(Context context) {
            super(context, "scripted");
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public void write(byte[] data) {
            written.write(data, 0, data.length);
        }

        @Override
        public boolean hasNextResponse() {
            return !events.isEmpty();
        }

        @Override
        public String getNextResponse() {
            return events.poll();
        }
    }

    private Cubiio cubiio;
    private ScriptedModule module;

    @Before
    public void scriptedModule() throws Exception {
        Activity screen = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        cubiio = new Cubiio(screen, ForceBLE.getBluetoothAdapter(app).getRemoteDevice(Host.ENGRAVER_ADDRESS));
        module = new ScriptedModule(screen);
        // The field is private, so reflection puts the scripted module in place before
        // monitorResponse starts reading from it.
        Field device = Cubiio.class.getDeclaredField("connectedDevice");
        device.setAccessible(true);
        device.set(cubiio, module);
        cubiio.monitorResponse();
    }

    /** What the SDK wrote since the last call. */
    private String sent() {
        idle(300);
        String text = module.written.toString();
        module.written.reset();
        return text;
    }

    private void reply(String... events) {
        for (String event : events) {
            // Each reply is wrapped as the module's data-available event.
            module.events.add("ACTION_DATA_AVAILABLE " + event);
        }
        idle(300);
    }

    @Test
    public void statusBitsCountFromTheRight() {
        assertTrue(cubiio.isRemoteStateIdle("0"));
        assertTrue(cubiio.isRemoteStateIdle(""));
        // Bits count from the right: "100" sets only bit 2 and stays idle, while "101" sets bit 0.
        // The 17-character string sets bit 16, the homing bit; the 16-character one sets bit 15
        // instead.
        assertTrue("bit 2 alone is not busy", cubiio.isRemoteStateIdle("100"));
        assertFalse(cubiio.isRemoteStateIdle("101"));
        assertTrue(cubiio.isHallHoming("10000000000000001"));
        assertFalse(cubiio.isHallHoming("1000000000000001"));
    }

    @Test
    public void aReplySplitAcrossEventsIsJoinedAndTwoInOneAreSplit() {
        cubiio.askFirmware();
        cubiio.sendCommand("RSE");
        assertEquals("FW\n", sent());
        // The firmware reply arrives in two events and is joined. The queued RSE is written only
        // once the ok that closes the FW reply is read.
        reply("v1.", "11c\r\nok\r\n");
        assertEquals("v1.11c", Cubiio.firmwareVer);
        assertEquals("RSE\n", sent());
        assertEquals(Cubiio.CubiioState.IDLE, cubiio.getState());
    }

    @Test
    public void anErrorDropsTheQueueAWarningKeepsIt() {
        cubiio.enterPassword("123");
        cubiio.sendCommand("RSE");
        // Codes are fitted to six characters: "123" is padded with spaces and "12345678" is cut to
        // "123456".
        assertEquals("CPW123   \n", sent());
        reply("warning4\r\n");
        assertFalse(cubiio.passwordBoolean);
        assertEquals(text(R.string.unlock_code_incorrect), message());
        // A warning reports the wrong code but keeps the queue, so RSE still goes out. After
        // error1 below, the queued RSE is dropped and nothing is written.
        assertEquals("RSE\n", sent());
        reply("ok\r\n");

        cubiio.enterPassword("12345678");
        cubiio.sendCommand("RSE");
        assertEquals("CPW123456\n", sent());
        reply("error1\r\n");
        assertEquals(text(R.string.error1), message());
        assertEquals("", sent());
    }

    @Test
    public void aFileGoesInSlicesAndABrokenSliceIsSentAgain() {
        LinkedList<byte[]> chunks = new LinkedList<>();
        cubiio.splitDataInToChunks(chunks, new byte[45], Cubiio.BLE_CHUNK_LEN);
        // 45 bytes in chunks of BLE_CHUNK_LEN give 20, 20 and 5.
        assertEquals(Arrays.asList(20, 20, 5), Arrays.asList(chunks.get(0).length, chunks.get(1).length, chunks.get(2).length));

        byte[] file = new byte[3200];
        Arrays.fill(file, 0, 1500, (byte) 'a');
        Arrays.fill(file, 1500, 3000, (byte) 'b');
        Arrays.fill(file, 3000, 3200, (byte) 'c');
        cubiio.prepareTrandferredFile("f.txt", file);
        assertEquals("_TF=f.txt:3200\n", sent());
        reply("TF_READY\r\n");
        idle(2000);
        String first = sent();
        assertEquals(1500, first.length());
        // The engraver counts 1499 of the 1500 bytes, so the same slice is sent again and the UART
        // delay rises to 8.
        reply("1499\r\n");
        idle(2000);
        assertEquals("the broken slice again, slower", first, sent());
        assertEquals(8, cubiio.timeDelayForUart);
        reply("1500\r\n");
        idle(2000);
        assertEquals(new String(Arrays.copyOfRange(file, 1500, 3000)), sent());
        reply("1500\r\n");
        idle(2000);
        assertEquals(new String(Arrays.copyOfRange(file, 3000, 3200)), sent());
        reply("200\r\nok\r\n");
        assertEquals(Cubiio.CubiioState.IDLE, cubiio.getState());
        // The 3200-byte file went as slices of 1500, 1500 and 200, so progress ends at 3.
        assertEquals(3, cubiio.progressInt);
    }

    @Test
    public void aSetStateBitAfterWorkShowsItsError() {
        CubiioActivity.cubiio = cubiio;
        Intent finished = new Intent(app, FinishEngraveActivity.class).putExtra("fileName", "logo.bmp");
        Robolectric.buildActivity(FinishEngraveActivity.class, finished).setup();
        assertEquals("RES\n", sent());
        // Bit 6 is the left limit; bit 0 clear, so the engraver is idle.
        reply("1000000\r\n");
        assertEquals(text(R.string.error3), message());
    }

    @Test
    public void theThresholdFloatsAreWrittenLowByteFirst() {
        // float2Ubytes gives the high byte first: 1.5f is 0x3FC00000, so 63, 192, 0, 0.
        assertArrayEquals(new short[]{63, 192, 0, 0}, Cubiio.float2Ubytes(1.5f));
        Cubiio.firmwareVer = "v1.11c";
        cubiio.checkSensorThreshold();
        assertEquals("EEPRS\n", sent());
        reply("150;400;0;25;1.5;1500000;12000000\r\n");
        StringBuilder writes = new StringBuilder();
        // One ROM write goes out per ok. The word 0x43949333 is sent low byte first, from 51
        // (0x33) at 96 up to 67 (0x43) at 99.
        for (int i = 0; i < 4; i++) {
            writes.append(sent());
            reply("ok\r\n");
        }
        // 150 * 1.981 = 297.15 is 0x43949333; nothing else changes.
        assertEquals("_ROM96=51\n_ROM97=147\n_ROM98=148\n_ROM99=67\n", writes.toString());
        assertEquals("", sent());
    }
}
