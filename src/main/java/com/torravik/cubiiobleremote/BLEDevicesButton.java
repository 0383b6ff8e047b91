/*
 * Wraps one Bluetooth device as a clickable list row. buildView returns a 26 sp TextView reading
 * "name:[address]" and makes this object its click listener. A tap calls connect with the address
 * on the HC08 instance, then getSupportedGattService. It records the tap in the static isClick,
 * shared by all instances, and the tapped address in whichClick.
 */
package com.torravik.cubiiobleremote;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.fpic.forceble.HC08;

public class BLEDevicesButton implements View.OnClickListener {
	BluetoothDevice device = null;
	Context context = null;
	HC08 remoteDevice = null;
	/**
	 * Set true by a tap on any instance and never cleared in this class.
	 */
	public static boolean isClick;

	String whichClick;
	
	public BLEDevicesButton(Context context, BluetoothDevice device, HC08 remoteDevice)  
	{
		this.device = device;
		this.context = context;
		this.remoteDevice = remoteDevice;
	}

	public TextView buildView() 
	{
		TextView textView = new TextView(this.context);

		textView.setText(String.format(
				"%s:[%s]",
				device.getName(),
				device.getAddress()));

		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		textView.setOnClickListener(this);

		return textView;
	}
	
	public HC08 getRemoteDevice()
	{
		return this.remoteDevice;
	}
	
	@Override
	public void onClick(View v) 
	{
		remoteDevice.connect(device.getAddress());
		remoteDevice.getSupportedGattService();

        isClick = true;
        whichClick = device.getAddress().toString();
	}

    public boolean isClick() {
        return isClick;
    }

    public String whichClick(){
        return whichClick;
    }

}
