/*
 * Builds one list row from an inflated layout, showing a name, power and speed text and an image
 * decoded from bytes. All fields are filled once, in the constructor, and only the three strings
 * can be read back.
 */
package com.torravik.cubiiobleremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ParameterListButton extends LinearLayout{
    private String power, speed, name;
    private byte[] imageBytes;
    public ParameterListButton(Context mContext, String name, String power, String speed, byte[] imageBytes) {
        super(mContext);
        this.power = power;
        this.speed = speed;
        this.name = name;
        this.imageBytes = imageBytes;
        initListBtn();
    }
    private void initListBtn(){
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the inflated root gets no layout params from the XML. Full
        // width and wrap height are set by hand just below.
        LinearLayout mainView = (LinearLayout) layoutInflater.inflate(R.layout.parameter_list_btn, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mainView.setLayoutParams(layoutParams);
        addView(mainView);
        setLayoutParams(layoutParams);

        ((TextView)findViewById(R.id.powerText)).setText(power);
        ((TextView)findViewById(R.id.speedText)).setText(speed);
        ((TextView)findViewById(R.id.nameText)).setText(name);
        ((ImageView)findViewById(R.id.parameterImage)).setImageBitmap(getImage());
    }

    private Bitmap getImage(){
        // BitmapFactory returns null for bytes it cannot decode, which leaves the image empty. A
        // null array throws on length.
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    public String getPower() {
        return power;
    }

    public String getSpeed() {
        return speed;
    }

    public String getName() {
        return name;
    }
}
