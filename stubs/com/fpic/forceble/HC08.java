/*
 * Stand-in for HC08 of the outside BLE library com.fpic.forceble and for the engraver behind the
 * HC-08 module, neither of which can be had. It is not a rebuilt device: it answers the commands
 * the app sends as ../shared/DEVICE.md sets out, enough for every job to run. The engraver is a
 * folder, its SD card: the system property cubiio.sd, else cubiio-sd in the working directory. Its
 * files are the folder's plain files; the EEPROM, the unlock code and the settings are kept there
 * as .eeprom, .unlock and .settings, so every HC08 on one folder talks to the same engraver.
 */
package com.fpic.forceble;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class HC08 {
    private static final String DATA_EVENT = "ACTION_DATA_AVAILABLE ";
    private static final String FIRMWARE = "v1.11c";
    private static final int EEPROM_SIZE = 1024;
    private static final int SLICE = 1500;
    private static final long TRANSFER_TIMEOUT = 2000;
    /** RES polls a job answers as running; the next one finds it ended. */
    private static final int JOB_STEPS = 3;
    private static final int BUSY = 1, WORKING = 1 << 2, CHECK_LOW = 1 << 3, CHECK_HIGH = 1 << 4,
            ABORTED = 1 << 15, HOMING = 1 << 16;
    private static final String PREVIEW = "preview", WORK = "work", HOME = "homing", CHECK = "check";

    private final File sd;
    private boolean connected = false;
    private final LinkedList<String> events = new LinkedList<>();
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    private boolean unlocked = false;
    private File selected = null;
    private int listIndex = 0;

    private String transferName;
    private ByteArrayOutputStream transferData = null;
    private int transferSize, sliceReceived;
    private long lastByteTime;

    private String job = null;
    private int jobStep;
    private long jobStart;
    private boolean aborted = false;
    private int checkResult = 0;
    private boolean passReported = false;
    private String checkedRange = "0;0;0;0";

    /**
     * The context and name are not used. No Bluetooth device is reached; the engraver is the
     * folder taken from cubiio.sd.
     */
    public HC08(Context context, String name) {
        sd = new File(System.getProperty("cubiio.sd", "cubiio-sd"));
        sd.mkdirs();
    }

    /**
     * The address is ignored and no radio link is opened; setting this flag is all that lets later
     * writes through.
     */
    public void connect(String address) {
        connected = true;
    }

    /**
     * The body is empty, so no GATT services are looked up here.
     */
    public void getSupportedGattService() {
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean hasNextResponse() {
        if (transferData != null && SystemClock.uptimeMillis() - lastByteTime > TRANSFER_TIMEOUT) {
            transferData = null;
            reply("error8");
        }
        return !events.isEmpty();
    }

    public String getNextResponse() {
        return events.poll();
    }

    /** Takes up to 20 bytes: command text ending with a newline, or the raw bytes of a transfer. */
    public void write(byte[] data) {
        if (!connected) {
            return;
        }
        for (byte b : data) {
            if (transferData != null) {
                receiveFileByte(b);
            } else if (b == '\n') {
                handle(new String(line.toByteArray(), StandardCharsets.UTF_8));
                line.reset();
            } else {
                line.write(b);
            }
        }
    }

    private void reply(String text) {
        events.add(DATA_EVENT + text + "\r\n");
    }

    private void handle(String command) {
        boolean afterPass = passReported;
        passReported = false;
        if (command.equals("FW")) {
            reply(FIRMWARE);
        } else if (command.equals("EEPRS")) {
            ByteBuffer rom = ByteBuffer.wrap(readEeprom()).order(ByteOrder.LITTLE_ENDIAN);
            StringBuilder floats = new StringBuilder();
            for (int address = 96; address <= 120; address += 4) {
                floats.append(address == 96 ? "" : ";").append(rom.getFloat(address));
            }
            reply(floats.toString());
        } else if (command.startsWith("REROM")) {
            String[] args = command.substring(5).split(",");
            byte[] rom = readEeprom();
            StringBuilder bytes = new StringBuilder();
            int start = Integer.parseInt(args[0]);
            for (int i = 0; i < Integer.parseInt(args[1]); i++) {
                bytes.append(i == 0 ? "" : ";").append(rom[start + i]);
            }
            reply(bytes.toString());
        } else if (command.startsWith("_ROM")) {
            String[] args = command.substring(4).split("=");
            byte[] rom = readEeprom();
            rom[Integer.parseInt(args[0])] = (byte) Integer.parseInt(args[1]);
            store(".eeprom", rom);
            reply("ok");
        } else if (command.equals("USERPW")) {
            String code = unlockCode();
            reply(code == null ? "N/A" : code);
        } else if (command.startsWith("CPW")) {
            String code = unlockCode();
            unlocked = code == null || command.substring(3).equals(code);
            reply(unlocked ? "ok" : "warning4");
        } else if (command.startsWith("_SPW=")) {
            setUnlockCode(command.substring(5));
        } else if (command.startsWith("_AS=")) {
            store(".settings", command.substring(4).getBytes(StandardCharsets.UTF_8));
            reply("ok");
        } else if (command.equals("REAS")) {
            reply(Integer.toBinaryString(Integer.parseInt(text(".settings", "32"))));
        } else if (command.equals("RFF")) {
            listIndex = 0;
            reply("ok");
        } else if (command.equals("NXF")) {
            List<File> files = files();
            reply(listIndex < files.size() ? files.get(listIndex++).getName() : "NO_MORE");
        } else if (command.startsWith("_F=")) {
            selected = find(command.substring(3));
            reply("ok");
        } else if (command.startsWith("_TF=")) {
            String[] args = command.substring(4).split(":");
            transferName = args[0];
            transferSize = Integer.parseInt(args[1]);
            transferData = new ByteArrayOutputStream();
            sliceReceived = 0;
            lastByteTime = SystemClock.uptimeMillis();
            reply("TF_READY");
        } else if (Arrays.asList("PVB", "PVG", "EGB", "EGG", "LASER_IND", "ADJHOME").contains(command)) {
            if (!unlocked) {
                reply("warning4");
                return;
            }
            reply("ok");
            if (command.startsWith("PV")) {
                startJob(PREVIEW);
            } else if (command.startsWith("EG")) {
                startJob(WORK);
            } else if (command.equals("ADJHOME")) {
                startJob(HOME);
            }
        } else if (command.equals("CHG")) {
            if (afterPass) {
                reply(checkedRange);
            } else {
                reply("ok");
                startJob(CHECK);
            }
        } else if (command.equals("RES")) {
            reply(Integer.toBinaryString(status()));
        } else if (command.equals("REPG")) {
            reply(String.valueOf(job == null ? 0f : 100f * jobStep / (JOB_STEPS + 1)));
        } else if (command.equals("RECWD")) {
            reply(String.valueOf(job == null ? 0 : (SystemClock.uptimeMillis() - jobStart) / 1000));
        } else if (command.equals("A")) {
            if (job != null) {
                job = null;
                aborted = true;
            }
            reply("ok");
        } else {
            reply("ok");
        }
    }

    private void startJob(String kind) {
        job = kind;
        jobStep = 0;
        jobStart = SystemClock.uptimeMillis();
        checkResult = 0;
    }

    /** Answers RES: each poll moves a running job on one step. */
    private int status() {
        int bits = 0;
        if (aborted) {
            aborted = false;
            bits |= ABORTED;
        }
        if (job != null && ++jobStep > JOB_STEPS) {
            if (job.equals(CHECK)) {
                checkResult = checkSelectedFile() ? CHECK_HIGH | CHECK_LOW : CHECK_LOW;
            }
            job = null;
        }
        if (job == null) {
            bits |= checkResult;
            passReported = checkResult == (CHECK_HIGH | CHECK_LOW);
            checkResult = 0;
        } else if (job.equals(PREVIEW)) {
            bits |= BUSY;
        } else if (job.equals(WORK)) {
            bits |= BUSY | WORKING;
        } else if (job.equals(HOME)) {
            bits |= BUSY | HOMING;
        } else {
            bits |= CHECK_HIGH;
        }
        return bits;
    }

    /** A CUBIIOSIGN file passes when its bounds lie within -5000..5000; any other file passes. */
    private boolean checkSelectedFile() {
        checkedRange = "0;0;0;0";
        byte[] data = selected == null ? new byte[0] : read(selected);
        if (data.length < 18 || !new String(data, 0, 10, StandardCharsets.UTF_8).equals("CUBIIOSIGN")) {
            return true;
        }
        ByteBuffer bounds = ByteBuffer.wrap(data, 10, 8);
        short xMax = bounds.getShort(), xMin = bounds.getShort(), yMax = bounds.getShort(), yMin = bounds.getShort();
        checkedRange = xMin + ";" + xMax + ";" + yMin + ";" + yMax;
        for (short bound : new short[]{xMax, xMin, yMax, yMin}) {
            if (bound < -5000 || bound > 5000) {
                return false;
            }
        }
        return true;
    }

    private void receiveFileByte(byte b) {
        transferData.write(b);
        lastByteTime = SystemClock.uptimeMillis();
        sliceReceived++;
        boolean last = transferData.size() == transferSize;
        if (sliceReceived == SLICE || last) {
            reply(String.valueOf(sliceReceived));
            sliceReceived = 0;
        }
        if (last) {
            selected = new File(sd, transferName);
            store(transferName, transferData.toByteArray());
            transferData = null;
            reply("ok");
        }
    }

    private void setUnlockCode(String text) {
        String code = unlockCode();
        if (code == null && text.length() == 6) {
            store(".unlock", text.getBytes(StandardCharsets.UTF_8));
        } else if (code != null && text.length() == 12 && text.startsWith(code)) {
            store(".unlock", text.substring(6).getBytes(StandardCharsets.UTF_8));
        } else {
            reply("warning4");
            return;
        }
        reply("ok");
    }

    private String unlockCode() {
        return text(".unlock", null);
    }

    private List<File> files() {
        List<File> files = new ArrayList<>();
        File[] all = sd.listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && !file.getName().startsWith(".")) {
                    files.add(file);
                }
            }
        }
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    /** The card's file system ignores case, as FAT does. */
    private File find(String name) {
        for (File file : files()) {
            if (file.getName().equalsIgnoreCase(name)) {
                return file;
            }
        }
        return null;
    }

    private byte[] readEeprom() {
        File file = new File(sd, ".eeprom");
        if (file.exists()) {
            return read(file);
        }
        ByteBuffer rom = ByteBuffer.allocate(EEPROM_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        rom.putFloat(96, 200f).putFloat(100, 200f).putFloat(104, 0f).putFloat(108, 25f)
                .putFloat(112, 1.3f).putFloat(116, 600000f).putFloat(120, 2000000f);
        return rom.array();
    }

    private String text(String name, String fallback) {
        File file = new File(sd, name);
        return file.exists() ? new String(read(file), StandardCharsets.UTF_8) : fallback;
    }

    private byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void store(String name, byte[] data) {
        try {
            Files.write(new File(sd, name).toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
