/*
 * Lists the user's saved engraving presets from SampleRepo and rebuilds the list on every
 * onResume, so entries added elsewhere appear on return. Each entry becomes a ParameterListButton.
 * Tapping it hands its power and speed to PrepareToEngraveActivity and finishes the host activity.
 * A long press asks for confirmation, deletes the entry by id and rebuilds the list.
 */
package com.torravik.cubiiobleremote;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class FragmentCustomPage extends Fragment {

    private View mainView;
    private LinearLayout customListLayout;
    private Context context;
    private Sample sample = new Sample();
    private SampleRepo repo;
    private String powerStr, speedStr, nameStr;
    private byte[] imageBytes; // image to byte[]
    /**
     * Rows from the repo, of which only each row's "id" key is used, to fetch the full Sample.
     */
    private ArrayList<HashMap<String, String>> sampleList;

    public FragmentCustomPage() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is cached, and the list itself is filled in onResume rather than here.
        // A page the system rebuilt, after a rotation for example, never got setContext.
        if (context == null) {
            context = getActivity();
        }
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_custom_page, container, false);
            customListLayout = (LinearLayout) mainView.findViewById(R.id.customListLinearLayout);
        }
        return mainView;
    }


    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    /**
     * Rebuilds the whole list from scratch, both on resume and after a delete. Each call makes a
     * fresh SampleRepo and stores it in repo, which the delete dialog then uses. With zero
     * samples, the cleared layout stays empty.
     */
    private void updateList() {
        customListLayout.removeAllViews(); // remember to remove the existed view first
        //load all samples into listButtons
        repo = new SampleRepo(context);
        sampleList = repo.getSampleList();
        int sampleCount = sampleList.size();

        System.out.println("Size:" + sampleCount);
        if (sampleCount != 0) {
            for (int i = 0; i < sampleCount; i++) {
                // id is final and belongs to this iteration, so each button's delete listener
                // removes its own sample rather than the last one loaded.
                final String id = sampleList.get(i).get("id");
                sample = repo.getSampleById(Integer.valueOf(id));
                powerStr = sample.samplePower;
                speedStr = sample.sampleSpeed;
                nameStr = sample.sampleName;
                if (sample.sampleImage != null) { // If this sample has an image, decode the image to byte[]
                    // The stored image is a Base64 string and is decoded straight to the bytes
                    // ParameterListButton takes. A sample without one gets the collection drawable
                    // encoded as JPEG at quality 100.
                    imageBytes = Base64.decode(sample.sampleImage, Base64.DEFAULT);
                } else { // no image for this sample,using the default pic
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.collection);
                    // Bitmap to byte[]
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    imageBytes = stream.toByteArray();
                }

                final ParameterListButton b = new ParameterListButton(context, nameStr, powerStr, speedStr, imageBytes);
                customListLayout.addView(b);

                //adding onClickListener for each button
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Toast.makeText(getContext(), "You choose " + b.getName(), Toast.LENGTH_SHORT).show();
                        // Values come from the button because powerStr and speedStr are
                        // overwritten on each pass of the loop.
                        PrepareToEngraveActivity.setPower(b.getPower().toString());
                        PrepareToEngraveActivity.setSpeed(b.getSpeed().toString());
                        getActivity().finish();
                    }
                });

                b.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        String title = "";
                        String message = "Are you sure to delete this parameter?";
                        String btnText = "Yes";
                        new AlertDialog.Builder(context)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogBox, int which) {
                                        // After the delete, updateList reads the repo again so the
                                        // removed entry's button disappears.
                                        repo.delete(Integer.valueOf(id))
                                        ;
                                        updateList();
                                    }
                                })
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .show();
                        // consume the long click so the regular click does not also fire
                        return true;
                    }
                });
            }

        }

    }

    public void setContext(Context context) {
        this.context = context;
    }

}
