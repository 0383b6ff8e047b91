/*
 * List row view that inflates the button_list layout and shows a main text and a secondary text,
 * which the getters return. The device constructor uses the device name and address, and the
 * string constructor uses the texts it is given. Both helpers build the same full-width row and
 * fill in the two texts.
 */
package com.torravik.cubiiobleremote;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fpic.forceble.HC08;

public class ListButton extends LinearLayout {
    private String majorText, minorText;
    public ListButton(Context context, BluetoothDevice bluetoothDevice) {
        super(context);
        // getName can be null for a device that reports no name; setText then shows an empty line.
        this.majorText = bluetoothDevice.getName();
        this.minorText = bluetoothDevice.getAddress();
        initScanBtn();
    }
    public ListButton(Context context, String majorText, String minorText) {
        super(context);
        this.majorText = majorText;
        this.minorText = minorText;
        initFileBtn();
    }
    /**
     * These two constructors read neither bluetoothDevice nor hc08, so both texts, and both
     * getters, stay null.
     */
    public ListButton(Context context, @Nullable AttributeSet attrs, BluetoothDevice bluetoothDevice, HC08 hc08) {
        super(context, attrs);
        initScanBtn();
    }
    public ListButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr, BluetoothDevice bluetoothDevice, HC08 hc08) {
        super(context, attrs, defStyleAttr);
        initScanBtn();
    }

    private void initScanBtn(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout listBtn = (LinearLayout)inflater.inflate(R.layout.button_list, null);
        // Full width and content height, applied both to the inflated row and to this view.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        listBtn.setLayoutParams(params);
        // The row is added before the text lookups below, so findViewById on this view finds the
        // ids inside it.
        addView(listBtn);
        this.setLayoutParams(params);
        ((TextView)findViewById(R.id.majorText)).setText(majorText);
        ((TextView)findViewById(R.id.minorText)).setText(minorText);
    }

    /**
     * Builds the row exactly as initScanBtn does.
     */
    private void initFileBtn(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout listBtn = (LinearLayout)inflater.inflate(R.layout.button_list, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        listBtn.setLayoutParams(params);
        addView(listBtn);
        this.setLayoutParams(params);
        ((TextView)findViewById(R.id.majorText)).setText(majorText);
        ((TextView)findViewById(R.id.minorText)).setText(minorText);
    }


    public String getMajorText() {
        return majorText;
    }

    public String getMinorText() {
        return minorText;
    }
}
