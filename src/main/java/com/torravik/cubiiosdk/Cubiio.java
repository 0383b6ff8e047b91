/*
 * Drives a remote device over a Bluetooth link by sending one newline-terminated text command at a
 * time and reading its "\r\n"-terminated replies. sendCommand takes the head of a queue, sets the
 * state or action that the command implies, and writes the text. Outgoing bytes are split into
 * 20-byte chunks that a handler loop (checkChunkToSend) drains with a short pause after each
 * chunk. Replies are polled by monitorResponse, split into lines by parseResponse and consumed by
 * waitForResponses, which reads them according to the current state and action and then releases
 * the next queued command. Files go out in 1500-byte slices, and the device confirms each slice by
 * reporting its byte count.
 */
package com.torravik.cubiiosdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fpic.forceble.HC08;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

public class Cubiio
{
    public enum Error{ERROR1, ERROR2, ERROR3, ERROR4, ERROR5, ERROR6, ERROR7, ERROR8, ERROR9}
    public enum Warning{WARNING1, WARNING2, WARNING3, WARNING4, WARNING5, WARNING6, WARNING7, WARNING8, WARNING9}
    private Error error;
    private Warning warning;

    /**
     * Milliseconds waitForResponses will wait for a reply before it shows a warning dialog and
     * drops back to IDLE.
     */
    private static final long timeOut = 5000;
    /**
     * These exact strings are compared with the firmwareVer reply in the sensor-threshold handler;
     * any other version string leaves every threshold unchanged.
     */
    private static final String FIRMWARE_1_11 = "v1.11";
    private static final String FIRMWARE_1_11A = "v1.11a";
    private static final String FIRMWARE_1_11B = "v1.11b";
    private static final String FIRMWARE_1_11C = "v1.11c";
    private static final String FIRMWARE_1_11D = "v1.11d";
    private static final String FIRMWARE_1_11E = "v1.11e";

    /**
     * The state field holds one of these strings. sendCommand sets it from the outgoing command,
     * most reply paths set it back to IDLE, and waitForResponses uses it as the first key when
     * reading a reply.
     */
    public class CubiioState
    {
        public static final String IDLE = "IDLE";
        public static final String PREVIEW = "PREVIEW";
        public static final String WORKING = "WORKING";
        public static final String USER_PASSWORD_CHECK = "USER_PASSWORD_CHECK";
        public static final String TRANSFERRING_FILE = "TRANSFERRING_FILE";
        public static final String UPDATING_FILE_LIST = "UPDATING_FILE_LIST";
        public static final String CHECK_GCODE = "CHECK_GCODE";
        public static final String CHECK_SENSOR_THRESHOLD = "CHECK_SENSOR_THRESHOLD";
        public static final String SET_PASSWORD = "SET_PASSWORD";
        public static final String WRITE_EEPROM_STRING = "WRITE_EEPROM_STRING";
        public static final String CHECK_FIRMWARE_VERSION = "CHECK_FIRMWARE_VERSION";
        public static final String HALL_HOMING = "HALL_HOMING";
        public static final String CHECK_ADVANCED_SETTING = "CHECK_ADVANCED_SETTING";

    }

    /**
     * The action field holds one of these strings. It is the second key in waitForResponses and
     * tells which poll reply is expected inside a state; it also decides which chunk queue is
     * active during a file transfer.
     */
    public class CubiioAction
    {
        public static final String NONE = "NONE";
        public static final String SEND_FILE_DATA = "SEND_FILE_DATA";
        public static final String CANCEL_TRANSFER_FILE = "CANCEL_TRANSFER_FILE";
        public static final String CANCELING_CURRENT_COMMAND = "CANCELING_CURRENT_COMMAND";
        public static final String ABORT_WORKING = "ABORT_WORKING";
        public static final String CHECK_REMOTE_STATE = "CHECK_REMOTE_STATE";
        public static final String CHECK_WORKING_PROGRESS = "CHECK_WORKING_PROGRESS";
        public static final String CHECK_WORKING_TIME = "CHECK_WORKING_TIME";
        public static final String READ_SENSOR_THRESHOLD = "READ_SENSOR_THRESHOLD";
        public static final String READ_EEPROM = "READ_EEPROM";
        public static final String WRITE_EEPROM_BYTE = "WRITE_EEPROM_BYTE";
        public static final String CHECK_FW = "CHECK_FW";
    }

    /**
     * Set by determineCubiioMode from a file extension; startToWork and preview use it to choose
     * between the BMP and GCODE commands, and UNKNOW sends neither.
     */
    public class CubiioFileType
    {
        public static final String GCODE = "GCODE";
        public static final String BMP = "BMP";
        public static final String UNKNOW = "UNKNOW";
    }

    /**
     * The value getCheckGcodeState decodes from bits 3 and 4 of a status reply.
     */
    public class GcodeState
    {
        public static final String IDLE = "IDLE";
        public static final String CHECKING = "CHECKING";
        public static final String PASS = "PASS";
        public static final String FAIL = "FAIL";
    }

    /**
     * Each command is written as its text plus "\n". Constants ending in "=" are followed by an
     * argument, and sendCommand matches those by prefix.
     */
    public static final String COMMAND_SPECIFY_FILE = "_F=";
    public static final String COMMAND_TRANSFER_FILE = "_TF=";
    public static final String COMMAND_ENGRAVE_GCODE = "EGG";
    public static final String COMMAND_PREVIEW_GCODE = "PVG";
    public static final String COMMAND_CHECK_GCODE = "CHG";
    public static final String COMMAND_ENGRAVE_BMP = "EGB";
    public static final String COMMAND_PREVIEW_BMP = "PVB";
    public static final String COMMAND_CHECK_STATE = "RES";
    public static final String COMMAND_CHECK_ADVANCED_SETTING = "REAS";
    public static final String COMMAND_CHECK_PROGRESS = "REPG";
    public static final String COMMAND_CHECK_FIRMWARE_VERSION = "FW";

    public static final String COMMAND_REPORT_CURRENT_TIME = "RECWD";
    public static final String COMMAND_ABORT = "A";
    public static final String COMMAND_NEXT_FILE_NAME = "NXF";
    public static final String COMMAND_REFRESH_FILES = "RFF";
    public static final String COMMAND_WRITE_ROM = "_ROM";
    public static final String COMMAND_WRITE_ROM_STRING_START = "START_WRITE_ROM";
    public static final String COMMAND_WRITE_ROM_STRING_END = "END_WRITE_ROM";
    public static final String COMMAND_READ_ROM = "REROM";
    public static final String SETTING_PARAMETER = "_P";
    public static final String COMMAND_READ_SENSOR_THRESHOLD = "EEPRS";
    public static final String COMMAND_START_HALL_HOMING = "ADJHOME";
    public static final String SET_USER_PASSWORD = "_SPW=";
    /**
     * A file is split into slices of this many bytes. The next slice is sent only after the device
     * reports a count equal to the length of the slice just sent.
     */
    public static final int FILE_SLICE_SIZE = 1500;


    public static final String ADJUSTMENT_UP = "ADJU";
    public static final String ADJUSTMENT_DOWN = "ADJD";
    public static final String ADJUSTMENT_LEFT = "ADJL";
    public static final String ADJUSTMENT_RIGHT = "ADJR";

    public static final String READ_PARAMETERS = "REP";
    public static final String READ_TEMPERATURE = "RET";
    public static final String READ_CURRENT = "REC";
    public static final String READ_ACCELERATED_REGULATION = "REA";
    public static final String READ_HALL_SENSOR = "REH";

    public static final String LASER_INDECATE = "LASER_IND";//laser irradiation indication
    public static final String LASER_OFF = "LASER_OFF";//laser irradiation close

    public static final String PREVIEW_CIRCLE = "PVC";//preview the circle area

    public static final String PREVIEW_SQUARE = "PVS";//preview square area
    public static final String ENGRAVE_SQUARE = "EGS";//Working in square area

    public static final String ENGRAVE_CIRCLE = "EGC";//Working in circle area

    /**
     * parseResponse splits incoming text on this sequence; it uses its own literal rather than
     * this constant.
     */
    public static final String RESPONSE_ENDING = "\r\n";
    public static final String RESPONSE_NOMORE_FILE = "NO_MORE";
    /**
     * Same text as the plain "ok" that waitForResponses compares against.
     */
    public static final String RESPONSE_FILELIST_REFRESHED = "ok";

    /**
     * Sending this puts the object in USER_PASSWORD_CHECK, and the reply is stored verbatim in
     * safetyCode.
     */
    public static final String USER_PASSWORD = "USERPW";//Enter the 6 Byte codes for the user's Password
    /**
     * enterPassword sends this prefix followed by exactly six characters.
     */
    public static final String PASSWORD_FORMATE = "CPW";
    /**
     * With this and BLE_CHUNK_LEN both at 20, the test in checkChunkToSend succeeds after any
     * chunk holding at least one byte, so at most one chunk goes out per tick before the
     * timeDelayForUart pause.
     */
    public static final int UART_BUFFER_SIZE = 20;
    /**
     * Bytes written since the last pause; checkChunkToSend resets it to zero when it pauses.
     */
    private int uartBufferCount = 0;

    /**
     * Created in the constructor. Every write, the connection check and every reply read in this
     * class go through it.
     */
    private HC08 connectedDevice = null;
    /**
     * FIFO of commands not yet sent. It is drained one entry per reply, and handleErrorAndWarning
     * empties it on any error reply.
     */
    private LinkedList<String> sendCommandList = new LinkedList<>();
    /**
     * True from the moment waitForResponses starts waiting until a reply arrives or the timeout
     * fires; while it is true, sendCommand only queues, so at most one command is outstanding.
     */
    private boolean isWaitResponse = false;
    /**
     * Complete reply lines produced by parseResponse and taken oldest first by takeNextResponse.
     */
    private LinkedList<String> responsesList = new LinkedList<>();
    private Activity topActivity = null;
    private BluetoothDevice device = null;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this object; every polling loop and delayed step runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds the unterminated tail of incoming text until a later notification completes the line.
     */
    private String responseBuffer = "";
    private String state = CubiioState.IDLE;
    private String action = CubiioAction.NONE;
    private String checkGcodeState = GcodeState.IDLE;
    private String fileType = CubiioFileType.UNKNOW;
    /**
     * Text commands split into 20-byte chunks waiting to be written.
     */
    private LinkedList<byte[]> commandChunkToSend = new LinkedList<>();
    /**
     * 1500-byte file slices not yet sent; sendNextFileSlice takes them one at a time.
     */
    private LinkedList<byte[]> fileSliceToSend = new LinkedList<>();
    /**
     * 20-byte chunks of the current file slice. checkChunkToSend drains this queue instead of the
     * command queue only while transferring with action SEND_FILE_DATA.
     */
    private LinkedList<byte[]> fileChunkToSend = new LinkedList<>();
    /**
     * During a file list refresh each valid name is appended here in lower case. The list is not
     * cleared first, and passing a list to updateFileList makes later names go into the caller's
     * list.
     */
    private LinkedList<String> destinateList = new LinkedList<>();
    /**
     * Last dialog built by showMessage; isShowingDialog reports true while this is non-null.
     */
    private AlertDialog dialog = null;

    private int fileSize;
    private byte[] file;
    private long timeStart;
    private float transferFileProgressStep;
    private float transferProgress;
    /**
     * Set by a warning1 reply, or by warning3 while IDLE when isManuActivity is true; cleared by
     * startToWork.
     */
    public boolean warning1 =false;
    /**
     * When true, a warning1 reply raises no dialog, and a warning3 reply while IDLE sets warning1.
     */
    public boolean isManuActivity = false;

    /**
     * Set true by enterPassword and false by a warning4 reply.
     */
    public boolean passwordBoolean = true;
    /**
     * Number of slices the device has confirmed in the current transfer; reset by
     * prepareTrandferredFile.
     */
    public int progressInt = 0;
    /**
     * True when the last USERPW reply was "N/A"; returned by isFirstUser.
     */
    private boolean firstFlag = false; //USER_PASSWORD_CHECK
    private boolean setPasswordSuccessFlag = false;
    /**
     * Bytes handed to the link since the last resend; it is only printed and reset in
     * resendFileSlice.
     */
    private int realExeedCharNumber = 0;

    public interface UnexpectedRemoteWorkingStateListener{void onDetected();}
    private UnexpectedRemoteWorkingStateListener unexpectedRemoteWorkingStateListener = null;

    /**
     * Delay before the next checkChunkToSend tick: 5 ms with an empty queue during a transfer, 250
     * ms with an empty queue otherwise, and timeDelayForUart after a chunk has been written.
     */
    private int timeDelayForChunk = 5;
    /**
     * Pause after each written chunk. It starts at 7 ms and grows by one on every slice resend;
     * nothing in this class lowers it.
     */
    public int timeDelayForUart = 7;
    /**
     * These four flags are 0 or 1 and are decoded from the 7-character CHECK_ADVANCED_SETTING
     * reply; getAdvancedSetting joins them into one string.
     */
    private int exportCheck = 0;
    private int alarmCheck = 0;
    private int continuousCheck = 0;
    private int gcodeBoundaryCheck = 0;
    /**
     * Set by finishEngCheckRemoteState. When a later state reply in the default branch shows idle
     * or aborted, that reply is copied to remoteState and the flag is cleared.
     */
    public boolean engraveFinishCheck = false;
    /**
     * Empty until finishEngCheckRemoteState's poll sees an idle or aborted status; then it holds
     * that raw status reply.
     */
    private String remoteState = "";
    public boolean isGcodeBoundaryPreview = false;
    public boolean isCheckAdv = false;
    /**
     * Static, so it is shared by every instance; holds the raw firmware reply and selects the
     * threshold table.
     */
    public static String firmwareVer = "";
    public String safetyCode = "";
    /**
     * Set true whenever the threshold handler queues an EEPROM write; nothing in this class sets
     * it back to false.
     */
    public boolean ischeckingSensorThreahold = false;

    //sensor eeprom addresses
    private static final int XhallAddress = 96;
    /**
     * Like the X entry above, each of these addresses starts a 4-byte slot; the threshold handler
     * writes a float's bytes in reverse order, so the lowest address gets the last byte of the
     * big-endian form.
     */
    private static final int YhallAddress = 100;
    private static final int shieldHallAddress = 104;
    private static final int temperatureAddress = 108;
    private static final int currentAddress = 112;
    private static final int accMAddress = 116;
    private static final int accTAddress = 120;
    private static final int timeAddress = 128;

    /**
     * Set by an error6 reply.
     */
    public boolean isNoShieldError = false;
    public String cubiioName = "";
    /**
     * Set by error8 or warning7 when the reply arrives during a file transfer.
     */
    public boolean transferError = false;

    //email related address
    public static final int EMAIL_HEAD_LEN = 6;
    public interface OnProgressUpdatedListener
    {
        void onUpdated(float progress);
    }
    public interface OnTimeUpdatedListener
    {
        void onUpdated(String time);
    }
    public interface OnTransferProgressListener
    {
        void onUpdated(int sent);
    }
    public interface OnGcodeCheckFinishListener
    {
        void onFinished(String result);
    }
    public interface OnCheckSensorFinishListener
    {
        void onFinished();
    }
    /**
     * EEPROM layout for the e-mail record: a 6-byte flag at 500, the length byte at 500 + 6 = 506
     * and the characters from 507 onward.
     */
    public static final int EMAIL_HEAD_ADDRESS = 500;
    public static final String FLAG_EMAIL_REGISTED = "EMAILY";
    public static final String FLAG_EMAIL_NOT_REGISTED = "EMAILN";
    private OnReadEEPROMStringListener onReadEEPROMStringListener = null;
    public interface OnReadEEPROMStringListener
    {
        void onReadFinish(byte[] bytes);
    }
    public static final int EMAIL_LEN_ADDRESS = EMAIL_HEAD_ADDRESS + EMAIL_HEAD_LEN;
    public static final int EMAIL_START_ADDRESS = EMAIL_LEN_ADDRESS + 1;
    /**
     * Largest piece splitDataInToChunks makes of outgoing data for one link write.
     */
    public static final int BLE_CHUNK_LEN = 20;
    /**
     * A single reusable runnable, so disconnect can remove pending ticks with removeCallbacks.
     */
    private Runnable checkChunkTask = new Runnable()
    {
        public void run()
        {
            checkChunkToSend();
        }
    };
    /**
     * The default listeners only print or do nothing, so replies can invoke them without null
     * checks until a setter replaces them.
     */
    private OnProgressUpdatedListener onProgressUpdatedListener = new OnProgressUpdatedListener()
    {
        @Override
        public void onUpdated(float progress)
        {
            System.out.println(progress);
        }
    };
    private OnTimeUpdatedListener onTimeUpdatedListener = new OnTimeUpdatedListener()
    {
        @Override
        public void onUpdated(String time)
        {
            System.out.println(time);
        }
    };
    private OnTransferProgressListener onTransferProgressListener = new OnTransferProgressListener()
    {
        @Override
        public void onUpdated(int sent)
        {
        }
    };
    private OnGcodeCheckFinishListener onGcodeCheckFinishListener = new OnGcodeCheckFinishListener()
    {
        @Override
        public void onFinished(String result)
        {
        }
    };
    private OnCheckSensorFinishListener onCheckSensorFinishListener = new OnCheckSensorFinishListener()
    {
        @Override
        public void onFinished()
        {
            System.out.println("check sensor finish listener..");
        }
    };
    /**
     * Builds the link object and starts the chunk loop at once; the loop keeps ticking while
     * disconnected because an empty queue only reschedules it. Replies are read only once
     * monitorResponse is running, and this constructor does not start it.
     */
    public Cubiio(final Activity topActivity, BluetoothDevice device)
    {
        this.topActivity = topActivity;
        this.device = device;
        connectedDevice = new HC08(topActivity, "Connected Device.");
        checkChunkToSend();
    }

    public void setOnProgressUpdatedListener(OnProgressUpdatedListener onProgressUpdatedListener){
        this.onProgressUpdatedListener = onProgressUpdatedListener;
    }

    public void setOnTimeUpdatedListener(OnTimeUpdatedListener onTimeUpdatedListener){
        this.onTimeUpdatedListener = onTimeUpdatedListener;
    }

    public void setOnTransferProgressListener(OnTransferProgressListener onTransferProgressListener){
        this.onTransferProgressListener = onTransferProgressListener;
    }

    public void setOnGcodeCheckFinishListener(OnGcodeCheckFinishListener onGcodeCheckFinishListener){
        this.onGcodeCheckFinishListener = onGcodeCheckFinishListener;
    }

    public void setCheckSensorFinishListener(OnCheckSensorFinishListener onCheckSensorFinishListener){
        this.onCheckSensorFinishListener = onCheckSensorFinishListener;
    }

    private String lastCommand;
    /**
     * A null argument queues nothing and only tries to send the next queued command, which is how
     * reply handlers release the queue. A command goes out only when no reply is pending, the
     * queue is not empty and the link is connected; otherwise it stays queued until a later call.
     */
    public void sendCommand(String command)
    {
        if(command != null){
            sendCommandList.add(command);
        }

        // Commands added while a reply is pending are sent later by the sendCommand(null) calls in
        // the reply handlers.
        if(!isWaitResponse && sendCommandList.size() > 0 && isConnected()){
            String msg = sendCommandList.poll();
            lastCommand = msg;

            // These four carry arguments, so they are matched by prefix; the rest must match
            // exactly.
            if(msg.startsWith(Cubiio.COMMAND_TRANSFER_FILE)){
                changeCubiioState(CubiioState.TRANSFERRING_FILE);
            }else if(msg.startsWith(Cubiio.SET_USER_PASSWORD)){
                changeCubiioState(CubiioState.SET_PASSWORD);
            }else if(msg.startsWith(Cubiio.COMMAND_READ_ROM)){
                nowActing(CubiioAction.READ_EEPROM);
            }else if(msg.startsWith(Cubiio.COMMAND_WRITE_ROM)){
                nowActing(CubiioAction.WRITE_EEPROM_BYTE);
            }else{
                switch (msg){
                    case Cubiio.COMMAND_ABORT:
                        nowActing(CubiioAction.ABORT_WORKING);
                        break;
                    case Cubiio.COMMAND_PREVIEW_GCODE:
                        changeCubiioState(CubiioState.PREVIEW);
                        break;
                    case Cubiio.COMMAND_PREVIEW_BMP:
                        changeCubiioState(CubiioState.PREVIEW);
                        break;
                    case Cubiio.COMMAND_ENGRAVE_GCODE:
                        changeCubiioState(CubiioState.WORKING);
                        break;
                    case Cubiio.COMMAND_ENGRAVE_BMP:
                        changeCubiioState(CubiioState.WORKING);
                        break;
                    case Cubiio.COMMAND_CHECK_STATE:
                        nowActing(CubiioAction.CHECK_REMOTE_STATE);
                        break;
                    case Cubiio.COMMAND_CHECK_GCODE:
                        changeCubiioState(CubiioState.CHECK_GCODE);
                        break;
                    case Cubiio.COMMAND_REFRESH_FILES:
                        changeCubiioState(CubiioState.UPDATING_FILE_LIST);
                        break;
                    case Cubiio.USER_PASSWORD:
                        changeCubiioState(CubiioState.USER_PASSWORD_CHECK);
                        break;
                    case Cubiio.COMMAND_REPORT_CURRENT_TIME:
                        nowActing(CubiioAction.CHECK_WORKING_TIME);
                        break;
                    case Cubiio.COMMAND_CHECK_PROGRESS:
                        nowActing(CubiioAction.CHECK_WORKING_PROGRESS);
                        break;
                    case Cubiio.COMMAND_READ_SENSOR_THRESHOLD:
                        changeCubiioState(CubiioState.CHECK_SENSOR_THRESHOLD);
                        break;
                    case CubiioState.SET_PASSWORD:
                        changeCubiioState(CubiioState.SET_PASSWORD);
                        break;
                    // The firmware request sets both state and action, so the reply is handled in
                    // the CHECK_FIRMWARE_VERSION state.
                    case Cubiio.COMMAND_CHECK_FIRMWARE_VERSION:
                        changeCubiioState(CubiioState.CHECK_FIRMWARE_VERSION);
                        nowActing(CubiioAction.CHECK_FW);
                        break;
                    case Cubiio.COMMAND_START_HALL_HOMING:
                        changeCubiioState(CubiioState.HALL_HOMING);
                        break;
                    case Cubiio.COMMAND_CHECK_ADVANCED_SETTING:
                        changeCubiioState(CubiioState.CHECK_ADVANCED_SETTING);
                        break;
                    // The start and end markers are never written to the device; they only switch
                    // state around a run of EEPROM writes, pass control to the next queued command
                    // and return before the write and wait.
                    case Cubiio.COMMAND_WRITE_ROM_STRING_START:
                        changeCubiioState(CubiioState.WRITE_EEPROM_STRING);
                        sendCommand(null);
                        return;
                    case Cubiio.COMMAND_WRITE_ROM_STRING_END:
                        changeCubiioState(CubiioState.IDLE);
                        sendCommand(null);
                        return;
                }
            }
            // The trailing "\n" marks the end of a command for the device.
            String cmdl = msg + "\n";
            writeCubiio(cmdl);
            System.out.println("--------- send command: " + cmdl);


            // Starts the reply wait, which keeps sendCommand from sending anything else until this
            // command is answered or times out.
            waitForResponses();

        }
    }

    /**
     * File data goes to the file chunk queue only while transferring with action SEND_FILE_DATA;
     * everything else goes to the command queue. Because checkChunkToSend reads only the file
     * queue in that mode, commands written then wait until the action changes.
     */
    public void writeCubiio(byte[] data){
        if(isTransferringFile()){
            if(action.equals(CubiioAction.SEND_FILE_DATA)){
                splitDataInToChunks(fileChunkToSend, data, BLE_CHUNK_LEN);
            }else{
                splitDataInToChunks(commandChunkToSend, data, BLE_CHUNK_LEN);
            }
        }else{
            splitDataInToChunks(commandChunkToSend, data, BLE_CHUNK_LEN);
        }
    }

    public void writeCubiio(String msg)
    {
        if(msg == null){
            return;
        }
        byte[] data = msg.getBytes();
        writeCubiio(data);
    }

    /**
     * One tick of the output loop, choosing its queue by the same rule as writeCubiio. After
     * writing a chunk it pauses for timeDelayForUart; with an empty queue it waits 5 ms during a
     * transfer and 250 ms otherwise. It reschedules itself through checkChunkTask, so it keeps
     * running until disconnect removes the task.
     */
    public void checkChunkToSend(){
        int res = -1;
        if(isTransferringFile()){
            if(action.equals(CubiioAction.SEND_FILE_DATA)){
                res = sendNextChunk(fileChunkToSend);
            }else{
                res = sendNextChunk(commandChunkToSend);
            }
        }else{
            res = sendNextChunk(commandChunkToSend);
        }
        if(res < 0){
            if(isTransferringFile()){
                timeDelayForChunk = 5;
            }else{
                timeDelayForChunk = 250;
            }
        }else{
            uartBufferCount += res;
            // Trace: a 20-byte chunk makes the count 20, and 20 + 20 > 20, so the loop pauses 7 ms
            // and resets the count; a 5-byte chunk gives 25 > 20 and also pauses.
            if(uartBufferCount + BLE_CHUNK_LEN > UART_BUFFER_SIZE){
                timeDelayForChunk = timeDelayForUart;
                uartBufferCount = 0;
            }else{
                // Sends the next chunk straight away while the buffer still has room; with the
                // current sizes only a zero-length chunk leaves the count at 0 and reaches this
                // branch.
                checkChunkToSend();
                return;
            }
        }

        handler.postDelayed(checkChunkTask, timeDelayForChunk);
    }

    /**
     * Returns the number of bytes written, or -1 when the queue is empty; a zero-length chunk
     * returns 0.
     */
    public int sendNextChunk(LinkedList<byte[]> list){
        byte[] data = null;
        if (list.size() > 0){
            data = list.poll();
            connectedDevice.write(data);
            realExeedCharNumber += data.length;
            return data.length;
        }
        return -1;
    }

    /**
     * Example: 45 bytes with a chunk size of 20 give copies of ranges [0,20), [20,40) and [40,45).
     * Data no longer than the chunk size is queued as the same array rather than a copy.
     */
    public void splitDataInToChunks(LinkedList<byte[]> list, byte[] data, int chunkSize){
        if(data.length > chunkSize){
            int index = 0;
            int chunkIndex = chunkSize;

            while(index < data.length){
                list.add(Arrays.copyOfRange(data, index, Math.min(chunkIndex, data.length)));
                index += chunkSize;
                chunkIndex += chunkSize;
            }
        }else{
            list.add(data);
        }
    }

    /**
     * Drives the file list refresh one reply at a time. Called while IDLE it sends RFF, and each
     * reply in UPDATING_FILE_LIST calls it again with null so it sends NXF for the next name until
     * NO_MORE. In any other state it only logs.
     */
    public void updateFileList(LinkedList<String> destination){
        if(destination != null){
            this.destinateList = destination;
        }
        // A pending transfer cancel also stops the listing and resets both state and action.
        if(action.equals(CubiioAction.CANCEL_TRANSFER_FILE)){
            changeCubiioState(CubiioState.IDLE);
            nowActing(CubiioAction.NONE);
            return;
        }
        switch (state){
            case CubiioState.IDLE:
                sendCommand(Cubiio.COMMAND_REFRESH_FILES);
                break;
            case CubiioState.UPDATING_FILE_LIST:
                sendCommand(Cubiio.COMMAND_NEXT_FILE_NAME);
                break;
            default:
                System.out.println("Other work might be progress.");
                System.out.println("Cubiio State: " + state);
                break;
        }
    }

    public void turnOnIndication()
    {
        sendCommand(Cubiio.LASER_INDECATE);
    }

    /**
     * Queues the homing command and then a status poll; the poll reply is read in HALL_HOMING,
     * where bit 16 decides whether to poll again.
     */
    public void startHallHoming(){
        sendCommand(Cubiio.COMMAND_START_HALL_HOMING);
        checkRemoteState();
    }


    /**
     * Sends the abort command, which sendCommand maps to the ABORT_WORKING action.
     */
    public void turnOffIndication()
    {
        sendCommand(Cubiio.COMMAND_ABORT);
    }

    public void adjustmentR()
    {
        sendCommand(Cubiio.ADJUSTMENT_RIGHT);
    }

    public void adjustmentL()
    {
        sendCommand(Cubiio.ADJUSTMENT_LEFT);
    }

    public void adjustmentU()
    {
        sendCommand(Cubiio.ADJUSTMENT_UP);
    }

    public void adjustmentD()
    {
        sendCommand(Cubiio.ADJUSTMENT_DOWN);
    }

    public void readParameters()
    {
        sendCommand(Cubiio.READ_PARAMETERS);
    }

    public void readTemperature()
    {
        sendCommand(Cubiio.READ_TEMPERATURE);
    }

    public void readCurrent()
    {
        sendCommand(Cubiio.READ_CURRENT);
    }

    public void readAcceleratedRegulation()
    {
        sendCommand(Cubiio.READ_ACCELERATED_REGULATION);
    }

    public void readHallSensor()
    {
        sendCommand(Cubiio.READ_HALL_SENSOR);
    }

    public void previewSquare()
    {
        sendCommand(Cubiio.PREVIEW_SQUARE);
    }

    public void engraveSquaer()
    {
        sendCommand(Cubiio.ENGRAVE_SQUARE);
    }

    public void previewCircle()
    {
        sendCommand(Cubiio.PREVIEW_CIRCLE);
    }

    public void engraveCircle()
    {
        sendCommand(Cubiio.ENGRAVE_CIRCLE);
    }

    public void previewGcode()
    {
        sendCommand(Cubiio.COMMAND_PREVIEW_GCODE);
    }

    public void engraveGcode()
    {
        sendCommand(Cubiio.COMMAND_ENGRAVE_GCODE);
    }

    public void previewBmp()
    {
        sendCommand(Cubiio.COMMAND_PREVIEW_BMP);
    }

    public void engraveBmp()
    {
        sendCommand(Cubiio.COMMAND_ENGRAVE_BMP);
    }

    public void chooseFileName()
    {
        sendCommand(Cubiio.COMMAND_SPECIFY_FILE);
    }

    /**
     * Example: "60" becomes (110 - 60) * 2 = 100.0 and is sent as "_P6=100.0". Text that is not a
     * number throws NumberFormatException before anything is queued.
     */
    public void setBmpPowerParameter(String power)
    {
        power = String.valueOf((110 - Float.parseFloat(power)) * 2);
        String bmpSetPower = Cubiio.SETTING_PARAMETER + "6" + "=" + power;
        sendCommand(bmpSetPower);
    }

    public void setBmpSpeedParameter(String speed)
    {
        // Example: "50" gives (1 - 0.5) * 20 = 10.0, sent as "_P4=10.0".
        float newSpeed = (1 - Float.parseFloat(speed) / 100) * 20;
        String bmpSetSpeed =  Cubiio.SETTING_PARAMETER + "4" + "=" + newSpeed;
        sendCommand(bmpSetSpeed);
    }

    public void setSpeedParameter(String speed)
    {
        // Example: "80" becomes 0.8 and is sent as "_P1=0.8".
        speed = String.valueOf(Float.parseFloat(speed) / 100);
        String bmpSetSpeed =  Cubiio.SETTING_PARAMETER + "1" + "=" + speed;
        sendCommand(bmpSetSpeed);
    }

    public void setGcodePowerParameter(String power)
    {
        // Example: "30" becomes 0.3 and is sent as "_P3=0.3".
        power = String.valueOf(Float.parseFloat(power) / 100);
        String gcodeSetPower = Cubiio.SETTING_PARAMETER + "3" + "=" + power;
        sendCommand(gcodeSetPower);
    }

    public void resetCubiio()
    {
        // Also sent when the user presses OK in a showMessage dialog.
        sendCommand("RSE");
    }

    public void sendFileName(String filename)
    {
        // Unlike specifyFile, this leaves fileType as it was.
        sendCommand(Cubiio.COMMAND_SPECIFY_FILE + filename);
    }

    private long responseWaitingStart;
    /**
     * Polls for the reply every 10 ms. The start time is taken only on the first call of a wait,
     * so the re-posted calls do not restart the 5000 ms timeout. Once a reply arrives it is read
     * by state and then by action, and most paths end by releasing the next queued command.
     */
    public void waitForResponses()
    {
        if(!isWaitResponse){
            responseWaitingStart = System.currentTimeMillis();
            isWaitResponse = true;
        }

        String response = takeNextResponse();
        if(response != null)
        {
            System.out.println("wait for response poll:" + response);
            isWaitResponse = false;
            // A substring test, so any reply containing "error" or "warning" takes this path
            // whatever the current state.
            if(response.contains("error") || response.contains("warning")){
                handleErrorAndWarning(response);
                sendCommand(null);
                return;
            }
            switch (state){
                case CubiioState.WORKING:
                    // In WORKING, PREVIEW and HALL_HOMING a plain "ok" only acknowledges the start
                    // command and lets the next queued command, usually the status poll, go out.
                    if(response.equals("ok")){
                        sendCommand(null);
                        return;
                    }
                    switch (action){
                        // Busy status starts a poll cycle: progress 10 ms later, working time 10
                        // ms after that reply, then status again 250 ms after the time reply. The
                        // cycle repeats until bit 0 of the status reads 0.
                        case CubiioAction.CHECK_REMOTE_STATE:
                            if(isRemoteStateIdle(response)){
                                changeCubiioState(CubiioState.IDLE);
                            }else{
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        checkWorkingProgress();
                                    }
                                }, 10);

                            }
                            nowActing(CubiioAction.NONE);
                            return;
                        case CubiioAction.CHECK_WORKING_PROGRESS:
                            // A progress reply that is not a number throws NumberFormatException
                            // here.
                            float progress = Float.parseFloat(response);
                            onProgressUpdatedListener.onUpdated(progress);
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    checkWorkingTime();
                                }
                            }, 10);
                            nowActing(CubiioAction.NONE);
                            return;
                        case CubiioAction.CHECK_WORKING_TIME:
                            onTimeUpdatedListener.onUpdated(response);
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    checkRemoteState();
                                }
                            }, 250);
                            nowActing(CubiioAction.NONE);
                            return;
                    }
                    break;
                case CubiioState.PREVIEW:
                    if(response.equals("ok")){
                        sendCommand(null);
                        return;
                    }
                    switch (action){
                        // During preview only the status is polled, once per second, until bit 0
                        // reads 0.
                        case CubiioAction.CHECK_REMOTE_STATE:
                            if(isRemoteStateIdle(response)){
                                changeCubiioState(CubiioState.IDLE);
                            }else{
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        checkRemoteState();
                                    }
                                }, 1000);
                            }
                            nowActing(CubiioAction.NONE);
                            return;
                    }
                    break;
                case CubiioState.HALL_HOMING:
                    if(response.equals("ok")){
                        sendCommand(null);
                        return;
                    }
                    switch (action){
                        case CubiioAction.CHECK_REMOTE_STATE:
                            // Homing continues while bit 16 of the status is 1, polled once per
                            // second.
                            if(!isHallHoming(response)){
                                changeCubiioState(CubiioState.IDLE);
                            }else{
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        checkRemoteState();
                                    }
                                }, 1000);
                            }
                            nowActing(CubiioAction.NONE);
                            return;
                    }
                    break;
                case CubiioState.CHECK_GCODE:
                    // The "ok" to CHG is followed by a status poll whose reply is decoded below.
                    if(response.equals("ok")){
                        checkRemoteState();
                        return;
                    }
                    if(action.equals(CubiioAction.CHECK_REMOTE_STATE)){
                        nowActing(CubiioAction.NONE);
                        // PASS sends CHG again; FAIL returns to IDLE and reports FAIL to the
                        // listener; CHECKING and IDLE poll again after one second.
                        checkGcodeState = getCheckGcodeState(response);
                        if(checkGcodeState.equals(GcodeState.PASS)){
                            nowActing(CubiioAction.NONE);
                            startToCheckGcode();
                            return;
                        }else if(checkGcodeState.equals(GcodeState.FAIL)){
                            changeCubiioState(CubiioState.IDLE);
                            onGcodeCheckFinishListener.onFinished(checkGcodeState);
                            return;
                        }else if(checkGcodeState.equals(GcodeState.CHECKING)){

                        }else if(checkGcodeState.equals(GcodeState.IDLE)){

                        }
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                checkRemoteState();
                            }
                        }, 1000);
                        return;
                    }
                    // A non-"ok" reply while the action is not CHECK_REMOTE_STATE ends the check:
                    // it is passed to parseCurrentRange, the state returns to IDLE and the
                    // listener gets the last decoded state.
                    parseCurrentRange(response);
                    changeCubiioState(CubiioState.IDLE);
                    onGcodeCheckFinishListener.onFinished(checkGcodeState);
                    break;
                case CubiioState.TRANSFERRING_FILE:
                    // "TF_READY" starts sending slices, a number confirms one slice and "ok" ends
                    // the transfer. Example: a 4000-byte file sends slices of 1500, 1500 and 1000
                    // bytes, and the device should answer 1500, 1500 and 1000. Any other text
                    // throws NumberFormatException in parseInt.
                    switch (response){
                        case "TF_READY":
                            transferFile();
                            break;
                        case "ok":
                            nowActing(CubiioAction.NONE);
                            changeCubiioState(CubiioState.IDLE);
                            break;
                        default:
                            int reponseSlice = Integer.parseInt(response);
                            System.out.println("rseponse report slice:" + reponseSlice + "slice left:" );
                            // A count that differs from the last slice's length resends that
                            // slice; after the last confirmed slice the queue is empty and only
                            // the final "ok" is awaited.
                            if(reponseSlice == previousFileSlice.length){
                                sendNextFileSlice();
                                progressInt++;
                                System.out.println("Slice ok");
                            }else{
                                resendFileSlice();
                                System.out.println("Slice broken. Resend slice.");
                            }
                            break;
                    }
                    break;
                case CubiioState.UPDATING_FILE_LIST:
                    if(response.equals("ok")){
                        updateFileList(null);
                        break;
                    }
                    if(response.equals(RESPONSE_NOMORE_FILE)){ //NO_MORE
                        changeCubiioState(CubiioState.IDLE);
                        break;
                    }
                    // Names are lowercased, and only those ending in .bmp or .txt without "~" are
                    // kept; the next name is requested either way.
                    response=response.toLowerCase();
                    if(isVaildFileName(response)){
                        destinateList.add(response);
                    }
                    updateFileList(null);
                    break;
                case CubiioState.USER_PASSWORD_CHECK:
                    // "N/A" marks a first user; either way the raw reply becomes safetyCode.
                    if(response.equals("N/A")){
                        safetyCode = response;
                        firstFlag = true;
                        changeCubiioState(CubiioState.IDLE);
                    }else{
                        safetyCode = response;
                        firstFlag = false;
                        changeCubiioState(CubiioState.IDLE);
                        System.out.println("User safety code:" + safetyCode);
                    }
                    break;
                case CubiioState.SET_PASSWORD:
                    // Only an exact "ok" counts as success; a warning4 reply reaches
                    // handleErrorAndWarning instead and also clears the flag there.
                    if(response.equals("ok")){
                        setPasswordSuccessFlag = true;
                    }else{
                        setPasswordSuccessFlag = false;
                    }
                    changeCubiioState(CubiioState.IDLE);
                    break;
                case CubiioState.CHECK_FIRMWARE_VERSION:
                    // Stored verbatim, so the threshold table matches only on an exact string such
                    // as "v1.11c".
                    firmwareVer = response;
                    changeCubiioState(CubiioState.IDLE);
                    nowActing(CubiioAction.NONE);
                    sendCommand(null);
                    break;
                case CubiioState.CHECK_ADVANCED_SETTING:
                    isCheckAdv = true;
                    // Short replies are left-padded with zeros to 7 characters; longer ones are
                    // not trimmed. Example: "101" becomes "0000101", giving alarm 0 (char 1),
                    // boundary 0 (char 2), continuous 0 (char 3) and export 1 (chars 4 and 6 both
                    // "1").
                    if(response.length() != 7){
                        int checkLength = response.length();
                        for(int i = 0; checkLength + i< 7; i=i+1)
                        {
                            response = "0" + response;
                        }
                    }
                    System.out.println("format : " + response);
                    String a1 = response.substring(1,2);
                    if(a1.equals("1")){
                        alarmCheck = 1;
                    }else{
                        alarmCheck = 0;
                    }
                    a1 = response.substring(3,4);
                    if(a1.equals("1")){
                        continuousCheck = 1;
                    }else{
                        continuousCheck = 0;
                    }
                    a1 = response.substring(4,5);
                    String a2 = response.substring(6,7);
                    if(a1.equals("1") && a2.equals("1")){
                        exportCheck = 1;
                    }else{
                        exportCheck = 0;
                    }
                    a1 = response.substring(2,3);
                    if(a1.equals("1")){
                        gcodeBoundaryCheck = 1;
                    }else{
                        gcodeBoundaryCheck = 0;
                    }
                    changeCubiioState(CubiioState.IDLE);
                    break;
                case CubiioState.CHECK_SENSOR_THRESHOLD:
                    changeCubiioState(CubiioState.IDLE);
                    // Needs at least seven ";"-separated numeric fields; fields 0, 1, 4, 5 and 6
                    // are read, and fields 2 and 3 are ignored.
                    String[] sensorString = response.split(";");
                    float originalXhallValue = Float.valueOf(sensorString[0]);
                    float originalYhallValue = Float.valueOf(sensorString[1]);
                    float originalCurrentValue = Float.valueOf(sensorString[4]);
                    float originalAccMValue = Float.valueOf(sensorString[5]);
                    float originalAccTValue = Float.valueOf(sensorString[6]);
                    float newXhallValue = originalXhallValue;
                    float newYhallValue = originalYhallValue;
                    float newCurrentValue = originalCurrentValue;
                    float newAccMValue = originalAccMValue;
                    float newAccTValue = originalAccTValue;
                    // known firmware versions get fixed thresholds; hall values are rescaled by 1.981
                    switch(firmwareVer){
                        case FIRMWARE_1_11:
                            newCurrentValue = 1.3f;
                            newAccMValue = 600000;
                            newAccTValue = 2000000;
                            // Example: 600 / 1.981 gives about 302.9.
                            if(originalXhallValue > 300){
                                newXhallValue = (float) (originalXhallValue / 1.981);
                            }
                            if(originalYhallValue > 300){
                                newYhallValue = (float) (originalYhallValue / 1.981);
                            }
                            break;
                        case FIRMWARE_1_11A:
                        case FIRMWARE_1_11B:
                            newCurrentValue = 1.5f;
                            newAccMValue = 1500000;
                            newAccTValue = 12000000;
                            if(originalXhallValue > 300){
                                newXhallValue = (float) (originalXhallValue / 1.981);
                            }
                            if(originalYhallValue > 300){
                                newYhallValue = (float) (originalYhallValue / 1.981);
                            }
                            break;
                        case FIRMWARE_1_11C:
                            newCurrentValue = 1.5f;
                            newAccMValue = 1500000;
                            newAccTValue = 12000000;
                            // Example: 200 * 1.981 gives 396.2.
                            if(originalXhallValue < 300){
                                newXhallValue = (float)(originalXhallValue * 1.981);
                            }
                            if(originalYhallValue < 300){
                                newYhallValue = (float)(originalYhallValue * 1.981);
                            }
                            break;
                        case FIRMWARE_1_11D:
                            newCurrentValue = 1.5f;
                            newAccMValue = 1500000;
                            newAccTValue = 12000000;
                            if(originalXhallValue < 300){
                                newXhallValue = (float)(originalXhallValue * 1.981);
                            }
                            if(originalYhallValue < 300){
                                newYhallValue = (float)(originalYhallValue * 1.981);
                            }
                            break;
                        case FIRMWARE_1_11E:
                            newCurrentValue = 1.5f;
                            newAccMValue = 1500000;
                            newAccTValue = 12000000;
                            if(originalXhallValue < 300){
                                newXhallValue = (float)(originalXhallValue * 1.981);
                            }
                            if(originalYhallValue < 300){
                                newYhallValue = (float)(originalYhallValue * 1.981);
                            }
                            break;
                    }

                    // Only values that changed are written back, each as four single-byte _ROM
                    // commands. Example: 1.5f has big-endian bytes 63, 192, 0, 0, so the current
                    // slot gets 0 at 112, 0 at 113, 192 at 114 and 63 at 115.
                    if(newXhallValue != originalXhallValue){
                        ischeckingSensorThreahold = true;
                        short[] newXhallBytes = float2Ubytes(newXhallValue);
                        for(int i = 0; i< 4; i=i+1){
                            writeUByteToEEPROM(XhallAddress + i, newXhallBytes[3 - i]);
                        }
                    }

                    if(newYhallValue != originalYhallValue){
                        ischeckingSensorThreahold = true;
                        short[] newYhallBytes = float2Ubytes(newYhallValue);
                        System.out.println("byte2:" + Arrays.toString(newYhallBytes));
                        for(int i = 0; i< 4; i=i+1){
                            writeUByteToEEPROM(YhallAddress + i, newYhallBytes[3 - i]);
                        }
                    }

                    if(newCurrentValue != originalCurrentValue){
                        ischeckingSensorThreahold = true;
                        short[] newCurrentBytes = float2Ubytes(newCurrentValue);
                        for(int i = 0; i< 4; i=i+1){
                            writeUByteToEEPROM(currentAddress + i, newCurrentBytes[3 - i]);
                        }
                    }

                    if(newAccMValue != originalAccMValue){
                        ischeckingSensorThreahold = true;
                        short[] newAccMBytes = float2Ubytes(newAccMValue);
                        System.out.println("byte4:" + Arrays.toString(newAccMBytes));
                        for(int i = 0; i< 4; i=i+1){
                            writeUByteToEEPROM(accMAddress + i, newAccMBytes[3 - i]);
                        }
                    }

                    if(newAccTValue != originalAccTValue){
                        ischeckingSensorThreahold = true;
                        short[] newAccTBytes = float2Ubytes(newAccTValue);
                        for(int i = 0; i< 4; i=i+1){
                            writeUByteToEEPROM(accTAddress + i, newAccTBytes[3 - i]);
                        }
                    }
                    // Runs right after the writes are handed to sendCommand; the first may already
                    // be sent and the rest are queued, so this does not mean the device has stored
                    // them.
                    onCheckSensorFinishListener.onFinished();
                    nowActing(CubiioAction.NONE);
                    sendCommand(null);
                    break;
                default:
                    // States with no case of their own (IDLE, WRITE_EEPROM_STRING and others) are
                    // handled by action, and then the next queued command is released.
                    switch (action){
                        case CubiioAction.CHECK_REMOTE_STATE:
                            nowActing(CubiioAction.NONE);
                            // An idle or aborted status is recorded only when
                            // finishEngCheckRemoteState asked for it. Otherwise the remote side is
                            // busy, so the object takes on PREVIEW (bit 2 is 0) or WORKING,
                            // notifies the listener for WORKING and keeps polling.
                            if(isRemoteStateIdle(response) || isRemoteAborted(response)){
                                if(engraveFinishCheck == true){
                                    engraveFinishCheck = false;
                                    remoteState = response;
                                }
                            }else{
                                if(isRemoteStatePreviewing(response)){
                                    changeCubiioState(CubiioState.PREVIEW);
                                }else{
                                    changeCubiioState(CubiioState.WORKING);
                                    if(unexpectedRemoteWorkingStateListener != null){
                                        unexpectedRemoteWorkingStateListener.onDetected();
                                    }
                                }
                                checkRemoteState();
                                return;
                            }
                            break;
                        case CubiioAction.READ_EEPROM:
                            // Example: "65;66;x" gives {65, 66, 0}; fields that are not numbers,
                            // or lie outside -128..127, become 0.
                            String[] responseStrings = response.split(";");
                            byte[] readData = new byte[responseStrings.length];
                            int index = 0;
                            for(String currentString : responseStrings){
                                byte current;
                                try{
                                    current = Byte.parseByte(currentString);
                                }catch (Exception e){
                                    current = 0;
                                    //invalid byte;
                                }
                                readData[index] = current;
                                index+=1;
                            }
                            nowActing(CubiioAction.NONE);
                            if(onReadEEPROMStringListener != null){
                                onReadEEPROMStringListener.onReadFinish(readData);
                            }
                            break;
                    }
                    sendCommand(null);
                    break;
            }
        }else {
            // After 5000 ms without a reply the wait is abandoned and the state is set to IDLE;
            // the action is left as it was, and queued commands wait for the next sendCommand
            // call.
            long endTime = System.currentTimeMillis();
            long timeUsed = endTime - this.responseWaitingStart;
            if(timeUsed > timeOut)
            {
                new AlertDialog.Builder(topActivity).setTitle("Warning")
                        .setMessage(R.string.warning)
                        .show();
                isWaitResponse = false;

                changeCubiioState(CubiioState.IDLE);
                return;
            }

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    waitForResponses();
                }
            }, 10);
        }
    }

    public void setOnReadEEPromStringListener(OnReadEEPROMStringListener listener){
        this.onReadEEPROMStringListener = listener;
    }
    public void setUnexpectedRemoteWorkingStateListener(UnexpectedRemoteWorkingStateListener listener){
        this.unexpectedRemoteWorkingStateListener = listener;
    }

    /**
     * A running job or preview is aborted first. The engrave command follows, and the status poll
     * then finds the WORKING state and starts the progress/time/status cycle; with an unknown file
     * type only the poll is sent.
     */
    public void startToWork(){
        if(state.equals(Cubiio.CubiioState.WORKING) || state.equals(Cubiio.CubiioState.PREVIEW)){
            abortCurrentWork();
        }
        warning1 =false;
        switch (fileType){
            case CubiioFileType.BMP:
                sendCommand(Cubiio.COMMAND_ENGRAVE_BMP);
                break;
            case CubiioFileType.GCODE:
                System.out.println("-----start to work gcode");
                sendCommand(Cubiio.COMMAND_ENGRAVE_GCODE);
                break;
            default:
                break;
        }
        checkRemoteState();
    }


    /**
     * Same order as startToWork, using the preview commands, so the poll reply is read in PREVIEW.
     */
    public void preview()
    {
        if(state.equals(Cubiio.CubiioState.WORKING) || state.equals(Cubiio.CubiioState.PREVIEW)){
            abortCurrentWork();
        }
        switch (fileType){
            case CubiioFileType.BMP:
                System.out.println("------type:BMP");
                sendCommand(Cubiio.COMMAND_PREVIEW_BMP);
                break;
            case CubiioFileType.GCODE:
                System.out.println("------type:GCODE");
                sendCommand(Cubiio.COMMAND_PREVIEW_GCODE);
                break;
            default:
                System.out.println("------type:default");
                break;
        }
        checkRemoteState();
    }

    public void specifyFile(String fileName){
        // Sets fileType from the name before sending, so later preview and engrave calls pick the
        // matching commands.
        determineCubiioMode(fileName);
        sendCommand(Cubiio.COMMAND_SPECIFY_FILE + fileName);
    }

    public void abortCurrentWork(){
        sendCommand(Cubiio.COMMAND_ABORT);
    }

    private void checkWorkingProgress(){
        sendCommand(Cubiio.COMMAND_CHECK_PROGRESS);
    }

    private void checkWorkingTime(){
        sendCommand(Cubiio.COMMAND_REPORT_CURRENT_TIME);
    }

    public void checkRemoteState(){
        sendCommand(Cubiio.COMMAND_CHECK_STATE);
    }

    /**
     * Status replies are bit strings. Each is left-padded with zeros to 32 characters and
     * reversed, so character i is bit i counted from the right. Example: "101" reversed starts
     * with '1', so bit 0 is 1 and the device is not idle; an empty reply pads to all zeros and
     * reads as idle.
     */
    public boolean isRemoteStateIdle(String responseMsg){
        if(responseMsg.length() != 32){
            int checkLength = responseMsg.length();
            for(int i = 0; checkLength + i< 32; i=i+1)
            {
                responseMsg = "0" + responseMsg;
            }
        }
        responseMsg = new StringBuilder(responseMsg).reverse().toString();
        return responseMsg.charAt(0) == '0' ? true : false;
    }

    public boolean isHallHoming(String responseMsg){
        System.out.println(responseMsg);
        if(responseMsg.length() != 32){
            int checkLength = responseMsg.length();
            for(int i = 0; checkLength + i< 32; i=i+1)
            {
                responseMsg = "0" + responseMsg;
            }
        }
        responseMsg = new StringBuilder(responseMsg).reverse().toString();
        // Bit 16 set means homing is still running.
        return responseMsg.charAt(16) == '1' ? true : false;
    }

    private boolean isRemoteStatePreviewing(String responseMsg){
        if(responseMsg.length() != 32){
            int checkLength = responseMsg.length();
            for(int i = 0; checkLength + i < 32; i=i+1)
            {
                responseMsg = "0" + responseMsg;
            }
        }
        responseMsg = new StringBuilder(responseMsg).reverse().toString();
        // Bit 2 clear means the busy device is previewing rather than working.
        return responseMsg.charAt(2) == '0' ? true : false;
    }

    private boolean isRemoteAborted(String responseMsg){
        if(responseMsg.length() != 32){
            int checkLength = responseMsg.length();
            for(int i = 0; checkLength + i< 32; i=i+1)
            {
                responseMsg = "0" + responseMsg;
            }
        }
        responseMsg = new StringBuilder(responseMsg).reverse().toString();
        // Bit 15 set means the job was aborted.
        return responseMsg.charAt(15) == '1' ? true : false;
    }

    private String getCheckGcodeState(String responseMsg){
        if(responseMsg.length() != 32){
            int checkLength = responseMsg.length();
            for(int i = 0; checkLength + i < 32; i=i+1)
            {
                responseMsg = "0" + responseMsg;
            }
        }
        responseMsg = new StringBuilder(responseMsg).reverse().toString();
        // Bits 3 and 4: 00 is IDLE, 01 is CHECKING, 11 is PASS, and 10 or any other characters
        // give FAIL.
        char compose1 = responseMsg.charAt(3);
        char compose2 = responseMsg.charAt(4);
        if(compose1 == '0' && compose2 == '0'){
            return GcodeState.IDLE;
        }else if(compose1 == '0' && compose2 == '1'){
            return GcodeState.CHECKING;
        }else if(compose1 == '1' && compose2 == '1'){
            return GcodeState.PASS;
        }else{
            return GcodeState.FAIL;
        }
    }

    public void startToCheckGcode()
    {
        sendCommand(Cubiio.COMMAND_CHECK_GCODE);
    }

    public void checkAdvancedSetting(){
        sendCommand(Cubiio.COMMAND_CHECK_ADVANCED_SETTING);
    }

    public  String getAdvancedSetting(){
        // The order is export, alarm, continuous, boundary; after the "0000101" example it returns
        // "1000", and before any reply it returns "0000".
        String returnR = String.valueOf(exportCheck) + String.valueOf(alarmCheck) + String.valueOf(continuousCheck) + String.valueOf(gcodeBoundaryCheck);
        System.out.println("printer r : " + returnR);
        return returnR;
    }

    /**
     * Arms a one-shot capture: getRemoteState returns "" until a status reply in the default
     * branch shows idle or aborted.
     */
    public void finishEngCheckRemoteState()
    {

        remoteState = "";
        engraveFinishCheck = true;
        checkRemoteState();

    }
    public String getRemoteState(){
        return remoteState;
    }

    /**
     * Errors empty the command queue and set the state to IDLE after their dialog, including error
     * strings with no case here. Warnings are handled one by one and leave the queue alone; the
     * caller then releases the next command.
     */
    private void handleErrorAndWarning(String errorOrWarning)
    {

        if(errorOrWarning.contains("error")){
            sendCommandList.clear();
            switch (errorOrWarning){
                case "error0":
                // Both forms of error0 also disconnect, which stops the output loop.
                case "AT+POWE3AT+ADDR?error0":
                    showMessage("Error0", topActivity.getResources().getString(R.string.error0));
                    System.out.println("error0 print out.");
                    engraveFinishCheck = false;
                    disconnect();
                    break;
                case "error1":
                    showMessage("Error1", topActivity.getResources().getString(R.string.error1));
                    break;
                case "error2":
                    showMessage("Error2", topActivity.getResources().getString(R.string.error2));
                    break;
                case "error3":
                    showMessage("Error3", topActivity.getResources().getString(R.string.error3));
                    break;
                case "error4":
                    showMessage("Error4", topActivity.getResources().getString(R.string.error4));
                    break;
                case "error5":
                    showMessage("Error5", topActivity.getResources().getString(R.string.error5));
                    break;
                case "error6":
                    isNoShieldError = true;
                    showMessage("Error6", topActivity.getResources().getString(R.string.error6));
                    break;
                case "error7":
                    showMessage("Error7", topActivity.getResources().getString(R.string.error7));
                    break;
                case "error8":
                    // Unless a cancel is in progress, error8 shows a dialog and marks a running
                    // transfer as failed; the action is reset either way.
                    if(action != CubiioAction.CANCEL_TRANSFER_FILE){
                        showMessage("Error8", topActivity.getResources().getString(R.string.error8));
                        //transfer error here
                        if(isTransferringFile()){
                            transferError = true;
                        }
                    }
                    nowActing(CubiioAction.NONE);
                    break;
                case "error9":
                    showMessage("Error9", topActivity.getResources().getString(R.string.error9));
                    break;
            }
            changeCubiioState(CubiioState.IDLE);
        }else{
            switch (errorOrWarning){
                case "warning1":
                    if(!isManuActivity){
                        showMessage("Warning1", topActivity.getResources().getString(R.string.warning1));
                    }
                    warning1 =true;
                    changeCubiioState(CubiioState.IDLE);
                    break;
                case "warning2":
                    break;
                case "warning3":
                    // During WORKING, warning3 reports 100% progress and polls the status one
                    // second later.
                    switch (state){
                        case CubiioState.WORKING:
                            onProgressUpdatedListener.onUpdated(100.0f);
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    checkRemoteState();
                                }
                            }, 1000);
                            break;
                        case CubiioState.USER_PASSWORD_CHECK:
                            changeCubiioState(CubiioState.IDLE);
                            break;
                        case CubiioState.IDLE:
                            if(isManuActivity){
                                warning1 =true;
                            }
                            break;
                    }
                    break;
                case "warning4":
                    passwordBoolean = false;
                    setPasswordSuccessFlag = false;
                    // During a password change a warning4 only returns to IDLE; otherwise it shows
                    // the incorrect-code dialog.
                    if(state.equals(CubiioState.SET_PASSWORD)){
                        changeCubiioState(CubiioState.IDLE);
                        break;
                    }
                    showMessage("Warning4", topActivity.getResources().getString(R.string.unlock_code_incorrect));
                    break;
                case "warning5":
                    break;
                case "warning6":
                    showMessage("Warning6", topActivity.getResources().getString(R.string.warning6));
                    break;
                case "warning7":
                    showMessage("Warning7", topActivity.getResources().getString(R.string.warning7));
                    //transfer error here
                    if(isTransferringFile()){
                        transferError = true;
                    }
                    break;
                case "warning8":
                    break;
                case "warning9":
                    showMessage("Warning9", topActivity.getResources().getString(R.string.warning9));
                    break;
            }
        }

    }

    /**
     * Accepts names ending in .bmp or .txt in any case, unless they contain "~".
     */
    private boolean isVaildFileName(String fileName){
        fileName = fileName.toLowerCase();
        if(fileName.contains("~")){
            return false;
        }
        if(fileName.endsWith(".bmp")){
            return true;
        }
        if(fileName.endsWith(".txt")){
            return true;
        }
        return false;
    }

    private void transferFile(){
        // Switching the action first makes writeCubiio and checkChunkToSend use the file queue for
        // the slice.
        nowActing(CubiioAction.SEND_FILE_DATA);
        sendNextFileSlice();
    }

    private byte[] previousFileSlice;
    /**
     * Keeps the slice in previousFileSlice for a possible resend. It waits for a reply even when
     * cancelled or out of slices, so the final "ok" or error still gets handled.
     */
    private void sendNextFileSlice(){
        if(action.equals(CubiioAction.CANCEL_TRANSFER_FILE)){
            System.out.println("Canceled. Wait for final response.");
        }else if(fileSliceToSend.size() == 0){
            System.out.println("No more slice to send. Wait for final response.");
        }else{
            byte[] fileSlice = fileSliceToSend.poll();
            writeCubiio(fileSlice);
            System.out.println("--CL--" + fileSlice.length);
            previousFileSlice = fileSlice;
        }
        waitForResponses();
    }

    /**
     * Each resend lengthens the per-chunk pause by 1 ms; after three resends it is 7 + 3 = 10 ms.
     */
    private void resendFileSlice(){
        System.out.println("Try to resend previous file slice.");
        System.out.println("--CL2--" + realExeedCharNumber);
        realExeedCharNumber = 0;
        if(action.equals(CubiioAction.CANCEL_TRANSFER_FILE)){
            System.out.println("Canceled. Wait for final response.");
        }else{
            timeDelayForUart += 1;
            System.out.println("Time to slowdown:" + timeDelayForUart);
            writeCubiio(previousFileSlice);
        }
        waitForResponses();
    }

    /**
     * Only changes the action; nothing here sends anything or clears any queue.
     */
    public void cancelCurrentCommand(){
        nowActing(CubiioAction.CANCELING_CURRENT_COMMAND);
    }

    private String takeNextResponse(){
        String result = null;
        if(responsesList.size() > 0){
            result = responsesList.poll();
        }
        return result;
    }

    /**
     * Each notification is "KIND payload" split on spaces. Only the first word of the payload is
     * appended, so text after a second space is dropped.
     */
    public void parseResponse()
    {
        String data = connectedDevice.getNextResponse();
        String[] segments = data.split(" ");
        for(String segment : segments)
        {
        }
        switch (segments[0])
        {
            case "ACTION_DATA_AVAILABLE":
                responseBuffer += segments[1];
                // Example: the buffer "ok\r\n12" has its last "\r\n" at 2 while its length is 6,
                // so "ok" is queued and "12" is kept; "ok\r\n" has 4 - 2 = 2, so everything is
                // queued and the buffer emptied. A buffer with no "\r\n" is kept whole.
                String[] responses = responseBuffer.split("\\r\\n");
                if(responseBuffer.contains("\r\n") ){
                    int end = responses.length;
                    if(responseBuffer.length() - 2 == responseBuffer.lastIndexOf("\r\n")){
                        for(int i = 0; i < end; i=i+1){
                            responsesList.add(responses[i]);
                        }
                        responseBuffer = "";
                    }else{
                        // keep the unterminated tail for the next data chunk
                        for(int i = 0; i < end-1; i=i+1){
                            responsesList.add(responses[i]);
                        }
                        responseBuffer = responses[end - 1];
                    }
                }
                break;
            case "ACTION_GATT_DISCONNECTED":
                // A disconnect notification closes the current activity.
                topActivity.finish();
                break;
        }
    }

    /**
     * Reads at most one notification every 10 ms and reschedules itself. disconnect does not stop
     * it, and each extra call starts another loop.
     */
    public void monitorResponse()
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(connectedDevice.hasNextResponse())
                {
                    parseResponse();
                }

                monitorResponse();
            }
        }, 10);
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    /**
     * Changing the state by hand changes how the next reply is read.
     */
    public void changeCubiioState(String state){
        this.state = state;
        System.out.println("Cubiio state : " + state);
    }

    private void nowActing(String action){
        this.action = action;
        System.out.println("Cubiio action :" + action);
    }

    /**
     * Drops unsent slices and chunks; the send and resend paths then stop writing, and the
     * transfer ends when the device answers "ok" or an error.
     */
    public void cancelFileTransferring()
    {
        fileSliceToSend.clear();
        fileChunkToSend.clear();
        nowActing(CubiioAction.CANCEL_TRANSFER_FILE);
    }

    /**
     * Prepare to transfer file to Cubiio
     * @param fileName name of transferred file
     * @param fileData data of transferred file
     */
    public void prepareTrandferredFile(String fileName, byte[] fileData)
    {
        // Example: "job.txt" with 4000 bytes queues slices of 1500, 1500 and 1000 bytes and sends
        // "_TF=job.txt:4000"; no data goes out until the device replies "TF_READY".
        fileSize = fileData.length;
        progressInt = 0;
        determineCubiioMode(fileName);
        // The slices are queued before the command is sent, so they are in place when "TF_READY"
        // arrives.
        splitDataInToChunks(fileSliceToSend, fileData, Cubiio.FILE_SLICE_SIZE);

        sendCommand(String.format("%s%s:%d", Cubiio.COMMAND_TRANSFER_FILE, fileName, fileSize));
        file = fileData;
    }

    /**
     * Check whether the cubiio is transferring a file
     * @return
     *          true: yes
     *          false: no
     */
    public boolean isTransferringFile()
    {
        return state.equals(CubiioState.TRANSFERRING_FILE);
    }

    /**
     * Automatically check the type of transferred file: GCODE or BMP
     * @param fileName full name of a file, including file extension name
     */
    public void determineCubiioMode(String fileName){
        // Only all-lower or all-upper extensions match; "a.Bmp" becomes UNKNOW.
        if(fileName.endsWith(".BMP") || fileName.endsWith(".bmp")){
            fileType = CubiioFileType.BMP;
        }else if(fileName.endsWith(".TXT") || fileName.endsWith(".txt")){
            fileType = CubiioFileType.GCODE;
        } else{
            fileType = CubiioFileType.UNKNOW;
        }
    }

    /**
     * Prepare to connect cubiio's bluetooth module for transferring
     */
    public void connect()
    {
        connectedDevice.connect(device.getAddress());
        connectedDevice.getSupportedGattService();

        // Commands queued while disconnected are not sent here; they go out at the next
        // sendCommand call.
        if(isConnected()){
            checkChunkToSend();
        }
    }

    /**
     * Disconnect from the bluetooth module.
     */
    public void disconnect()
    {
        // Removes pending output ticks; the response monitor keeps running.
        handler.removeCallbacks(checkChunkTask);
        connectedDevice.disconnect();
    }

    /**
     * Check whether it is connected to a cubiio's bluetooth module
     * @return
     *          true: connected  false: not
     */
    public boolean isConnected()
    {
        return connectedDevice.isConnected();
    }

    /**
     * Get current state of cubiio
     * @return The current cubiio's state in CubiioState.
     */
    public String getState(){
        return state;
    }

    /**
     * Enter six-digit code as password for accessing cubiio.
     * The code is cut or padded with spaces to six characters.
     * @param password Six digits code for unlocking cubiio
     */
    public void enterPassword(String password){
        // Example: "1234" is padded to "1234  " and sent as "CPW1234  "; "12345678" is cut to
        // "CPW123456". The command matches no case in sendCommand, so its reply is read under
        // whatever state is current.
        int passwordLen = password.length();
        if(passwordLen > 6){
            password = password.substring(0,6);
        }else if (password.length() < 6){
            int left = 6 - password.length();
            for(int i = 0; i< left; i=i+1){
                password += " ";
            }
        }

        String crossString = PASSWORD_FORMATE+password;

        passwordBoolean = true;
        sendCommand(crossString);
    }

    /**
     * Check if Cubiio is working now
     * @return
     *          true: Cubiio is working  flase: no
     */
    public boolean isCubiioWorking(){
        return state.equals(CubiioState.PREVIEW) || state.equals(CubiioState.WORKING);
    }

    /**
     * Get the type of selected work file in cubiio
     * @return String  type of CubiioFileType
     */
    public String getFileType(){
        return fileType;
    }

    /**
     * Show a loading diolog window
     * @param context  context of current calling activity
     * @param rid R.layout.compnent id
     * @return ProgressDialog  returning loading diolog window
     */
    public static ProgressDialog showRoundProcessDialog(Context context, int rid) {
        // The content view is set after show(); the window background is made transparent and the
        // dim around the dialog is turned off.
        ProgressDialog rdialog = new ProgressDialog(context);
        rdialog.setProgressStyle(R.style.Widget_AppCompat_ProgressBar);

        rdialog.show();
        rdialog.setContentView(rid);
        rdialog.setCancelable(false);
        rdialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams params = rdialog.getWindow().getAttributes();
        /* Dim around the Dialog */
        params.dimAmount = 0.0f;
        /* Set layout value */
        rdialog.getWindow().setAttributes(params);

        return rdialog;

    }

    /**
     * Pop up a message window for user
     * @param title title of the message window
     * @param msg main body content of the message window
     */
    public void showMessage(String title, String msg)
    {
        // The OK button sends the reset command and clears the dialog field, which isShowingDialog
        // relies on. If show() throws, the dialog is dismissed and discarded.
        try {
            LinearLayout ll2 = (LinearLayout) topActivity.getLayoutInflater().inflate(R.layout.message_dialog, null);
            LinearLayout ll = new LinearLayout(topActivity);
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ll.addView(ll2);

            AlertDialog.Builder builder = new AlertDialog.Builder(topActivity, R.style.MessageDialog);
            builder.setCancelable(false).setView(ll);
            this.dialog = builder.create();
            try {
                if (this.topActivity != null)
                    this.dialog.show();
                else
                    this.dialog = null;

            } catch (Exception e) {
                e.printStackTrace();
                this.dialog.dismiss();
                this.dialog = null;
                System.out.println("cubiio.showMessage show Exception");
                return;
            }

            TextView textView = (TextView) this.dialog.findViewById(R.id.messageText);
            TextView okBtn = (TextView) this.dialog.findViewById(R.id.messageOkBtn);
            TextView titleTxt = (TextView) this.dialog.findViewById(R.id.messageTitle);

            textView.setText(msg);
            titleTxt.setText(title);
            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Cubiio.this.resetCubiio();
                    Cubiio.this.dialog.dismiss();
                    Cubiio.this.dialog = null;
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            if (this.dialog != null)
                this.dialog.dismiss();
            this.dialog = null;
            System.out.println("cubiio.showMessage Exception");
        }
    }

    public boolean isFirstUser()
    {
        return firstFlag;
    }

    public void setPassword(String password)
    {
        sendCommand(Cubiio.SET_USER_PASSWORD + password);
    }

    public void askFirmware()
    {
        sendCommand(Cubiio.COMMAND_CHECK_FIRMWARE_VERSION);
    }

    public boolean isSetPasswordSuccessful()
    {
        return setPasswordSuccessFlag;
    }

    public boolean isShowingDialog(){
        if(dialog != null){
            return true;
        }
        return false;
    }

    /**
     * Only forgets the reference; a dialog on screen stays visible.
     */
    public void clearDialog()
    {
        if(this.dialog != null){
            this.dialog = null;
        }
    }

    public void writeByteToEEPROM(int address, byte data)
    {
        // Example: address 506 with 12 sends "_ROM506=12"; bytes above 127 go out as negative
        // values.
        sendCommand(String.format(Cubiio.COMMAND_WRITE_ROM + "%d=%d", address, data));
    }

    public void writeUByteToEEPROM(int address, short data)
    {
        // Takes values 0..255 as produced by float2Ubytes, e.g. "_ROM114=192".
        sendCommand(String.format(Cubiio.COMMAND_WRITE_ROM + "%d=%d", address, data));
    }


    /**
     * Only one listener is kept, so a new read replaces the previous callback. The
     * "REROMaddress,length" reply is parsed in the READ_EEPROM branch.
     */
    public void readEEPROM(int address, int retrieveLength, OnReadEEPROMStringListener listener)
    {
        this.onReadEEPROMStringListener = listener;
        sendCommand(String.format(Cubiio.COMMAND_READ_ROM + "%d,%d",address, retrieveLength));
    }

    /**
     * The start and end markers keep the state at WRITE_EEPROM_STRING while the bytes are written,
     * one _ROM command per byte. Each reply releases the next write through the default branch.
     */
    public void writeStringToEEPROM(int address, String string)
    {
        int startAddress = address;
        byte[] singleData = string.getBytes();

        sendCommand(Cubiio.COMMAND_WRITE_ROM_STRING_START);
        for(int i = 0; i< singleData.length; i+=1){
            writeByteToEEPROM(startAddress + i, singleData[i]);
        }
        sendCommand(Cubiio.COMMAND_WRITE_ROM_STRING_END);
    }

    /**
     * Two chained reads: one byte at 506 gives the length, and that many bytes are then read from
     * 507 and passed to the caller's listener.
     */
    public void readAdminEmail(final OnReadEEPROMStringListener listener){
          readEEPROM(EMAIL_LEN_ADDRESS, 1, new OnReadEEPROMStringListener()
          {
              @Override
              public void onReadFinish(byte[] bytes)
              {
                  System.out.println("readData:" + bytes);
                  System.out.println("readDataInt:" + Integer.valueOf(bytes[0]));
                  readEEPROM(EMAIL_START_ADDRESS, Integer.valueOf(bytes[0]), listener);
              }
          });
    }

    public void readEmailHead(final OnReadEEPROMStringListener listener){
        readEEPROM(EMAIL_HEAD_ADDRESS, EMAIL_HEAD_LEN, listener);
    }

    public void saveAdminEmail(String email)
    {
        writeByteToEEPROM(EMAIL_LEN_ADDRESS, (byte) email.length());
        writeStringToEEPROM(EMAIL_START_ADDRESS, email);
        writeStringToEEPROM(EMAIL_HEAD_ADDRESS, Cubiio.FLAG_EMAIL_REGISTED);
    }

    public void setTopActivity(Activity topActivity){
        this.topActivity = topActivity;
    }

    public void checkSensorThreshold(){
        sendCommand(Cubiio.COMMAND_READ_SENSOR_THRESHOLD);
    }

    /**
     * ByteBuffer writes the float big-endian, and each signed byte is lifted into 0..255 by adding
     * 256 when negative. Example: 1.5f gives bytes 63, -64, 0, 0 and returns {63, 192, 0, 0}.
     */
    public static short[] float2Ubytes(float value){

        byte[] bytes = new byte[4];
        ByteBuffer.wrap(bytes).putFloat(value);
        short[] r = new short[bytes.length];
        System.out.println(value);
        System.out.println(Arrays.toString(bytes));
        for(int index = 0; index < bytes.length; index +=1){
            byte b = bytes[index];
            short unsignedB = 0;
            if(b < 0){
                unsignedB = (short) (b + 256);
            }else{
                unsignedB = b;
            }
            r[index] = unsignedB;
            System.out.println(String.format("%d\t->\t%02X", b, b));
        }
        System.out.println(Arrays.toString(bytes));
        System.out.println("=> " + String.format("0x%02X%02X%02X%02X", r[3],r[2],r[1],r[0]));
        System.out.println();
        return r;

    }

    public void parseCurrentRange(String response){
    }
}
