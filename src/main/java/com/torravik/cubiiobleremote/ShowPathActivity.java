/*
 * Converts the x/y point lists from the launching Intent into G-code style lines (M03S255, M05S0,
 * G1 moves) and shows them in a TextView. A point of (-1, -1) marks a break between strokes. The
 * back button just finishes the activity.
 */
package com.torravik.cubiiobleremote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class ShowPathActivity extends CubiioActivity {

    private Button backBtn;
    private TextView pathText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_path);
        backBtn = (Button)findViewById(R.id.backkBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        pathText = (TextView)findViewById(R.id.pathText);
        showPath();
    }

    /**
     * The first point only writes M03S255, so its coordinates are never printed. A (-1, -1) pair
     * writes M05S0 and G1F10000. The point after a break writes its G1 move followed by F200 and
     * M03S255. The text ends with M05S0.
     */
    private void showPath(){
        Intent intent1 = getIntent();
        ArrayList<String> x = intent1.getStringArrayListExtra("x");
        ArrayList<String> y = intent1.getStringArrayListExtra("y");
        // If "width" is missing it defaults to 0, and float division by 0 then yields Infinity or
        // NaN rather than an exception.
        int width = intent1.getIntExtra("width", 0);
        boolean down = false;
        for(int i=0; i < x.size(); i++){
            if(i==0){
                // setText replaces anything already shown; later lines append to it.
                pathText.setText("M03S255\n");
            }
            else if(x.get(i).toString().equals("-1") && y.get(i).toString().equals("-1")){
                pathText.append("M05S0\n");
                pathText.append("G1F10000\n");
                down = true;
            }
            else{
                if(down == true){
                    // Both x and y are scaled by width to a 0 to 1000 range. For example, x "250"
                    // with width 500 gives 250 / 500 * 1000 = 500.0.
                    pathText.append("G1x"+ Float.valueOf(x.get(i)) / width * 1000f +"y"+ Float.valueOf(y.get(i)) / width * 1000f+"\n");
                    pathText.append("F200\n");
                    pathText.append("M03S255\n");
                    down = false;
                }
                else {
                    pathText.append("G1x" + Float.valueOf(x.get(i)) / width * 1000f + "y" + Float.valueOf(y.get(i)) / width * 1000f + "\n");
                }
            }

        }

        pathText.append("M05S0\n");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
