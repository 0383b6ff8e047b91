/*
 * Builds a list of six fixed material presets, each a ParameterListButton showing a name, laser
 * power, speed and picture. Tapping a preset passes its power and speed to
 * PrepareToEngraveActivity through its static setters and finishes the host activity. The four
 * lists are read by the same index, so entry i of each list belongs to the same preset.
 */
package com.torravik.cubiiobleremote;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class FragmentClassicPage extends Fragment {

    private View mainView;
    private LinearLayout classicListLayout;
    private Context context;
    /**
     * Parallel preset lists in which entries at equal indexes form one preset. For example, index
     * 3 is "Felt" with power "100", speed "2" and drawable d.
     */
    private ArrayList<String> powerArrayList = new ArrayList<>();
    private ArrayList<String> speedArrayList = new ArrayList<>();
    private ArrayList<String> nameArrayList = new ArrayList<>();
    private ArrayList<Bitmap> imageArrayList = new ArrayList<>();
    private String powerStr, speedStr, nameStr;


    public FragmentClassicPage() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is built only once, because the lists are fields and filling them a second time
        // would duplicate every entry.
        // A page the system rebuilt, after a rotation for example, never got setContext.
        if (context == null) {
            context = getActivity();
        }
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_classic_page, container, false);
            classicListLayout = (LinearLayout) mainView.findViewById(R.id.classicListLinearLayout);

            powerArrayList.add("60");
            powerArrayList.add("80");
            powerArrayList.add("65");
            powerArrayList.add("100");
            powerArrayList.add("65");
            powerArrayList.add("90");

            speedArrayList.add("100");
            speedArrayList.add("100");
            speedArrayList.add("100");
            speedArrayList.add("2");
            speedArrayList.add("100");
            speedArrayList.add("100");

            nameArrayList.add("Wood");
            nameArrayList.add("Paper Board");
            nameArrayList.add("Lether");
            nameArrayList.add("Felt");
            nameArrayList.add("Fabric");
            nameArrayList.add("Card Board");
            imageArrayList.add(BitmapFactory.decodeResource(getResources(), R.drawable.a));
            imageArrayList.add(BitmapFactory.decodeResource(getResources(), R.drawable.b));
            imageArrayList.add(BitmapFactory.decodeResource(getResources(), R.drawable.c));
            imageArrayList.add(BitmapFactory.decodeResource(getResources(), R.drawable.d));
            imageArrayList.add(BitmapFactory.decodeResource(getResources(), R.drawable.e));
            imageArrayList.add(BitmapFactory.decodeResource(getResources(), R.drawable.f));

            // The bound 5 matches the six entries added to each list above, so a new preset has to
            // go into all four lists and raise this bound.
            for (int i = 0; i <= 5; i++) {
                powerStr = powerArrayList.get(i);
                speedStr = speedArrayList.get(i);
                nameStr = nameArrayList.get(i);
                Bitmap bitmap = imageArrayList.get(i);
                // Bitmap to byte[]
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] imageInByte = stream.toByteArray();
                // Uses the context from setContext, or the host activity for a rebuilt page.
                final ParameterListButton b = new ParameterListButton(context, nameStr, powerStr, speedStr, imageInByte);
                classicListLayout.addView(b);

                //adding onClickListener for each button
                b.setOnClickListener(new View.OnClickListener() {
                    // Power and speed are read back from the clicked button rather than from the
                    // loop fields, which by then hold the last preset's values.
                    public void onClick(View v) {
                        Toast.makeText(getContext(), "You choose " + b.getName(), Toast.LENGTH_SHORT).show();
                        PrepareToEngraveActivity.setPower(b.getPower().toString());
                        PrepareToEngraveActivity.setSpeed(b.getSpeed().toString());
                        getActivity().finish();
                    }
                });
            }
        }
        return mainView;
    }


    /**
     * Returns the stored context instead of the platform's, so Toasts use whatever setContext or
     * onCreateView supplied.
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Takes effect only if called before onCreateView runs, since that method otherwise falls back
     * to the host activity.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
