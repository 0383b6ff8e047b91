/*
 * Hosts the preset picker, in which a tab bar swaps FragmentClassicPage and FragmentCustomPage in
 * the container view. Both fragments are created once in onCreate, given this activity as context
 * and reused by every switch, which is why each one caches its view. Switching to the custom page
 * also wires that page's add button to open AddNewParameterActivity.
 */
package com.torravik.cubiiobleremote;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FragmentMainActivity extends CubiioActivity {

    private ImageView classicBtn, customBtn;
    private TextView backBtn, addNewBtn;
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    private ViewGroup container;
    private FragmentClassicPage fragmentClassic;
    private FragmentCustomPage fragmentCustom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_main);

        container = (ViewGroup) findViewById(R.id.container);
        fragmentManager = getFragmentManager();
        fragmentClassic = new FragmentClassicPage();
        fragmentCustom = new FragmentCustomPage();
        // Each fragment gets the activity before first use, so its Toasts, dialogs and list
        // buttons have a context even before the fragment attaches.
        fragmentClassic.setContext(this);
        fragmentCustom.setContext(this);
        // Add first fragment automatically
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.container, fragmentClassic);
        fragmentTransaction.commit();
        classicBtn = (ImageView) findViewById(R.id.classic_btn);
        // The selected tab's icon is tinted blue and the other's filter cleared. The classic tab
        // starts selected to match the fragment added above.
        classicBtn.setColorFilter(getResources().getColor(R.color.ios_text_blue));
        classicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToClassicPage(container);
                classicBtn.setColorFilter(getResources().getColor(R.color.ios_text_blue));
                customBtn.clearColorFilter();
            }
        });

        customBtn = (ImageView) findViewById(R.id.custom_btn);
        customBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToCustomPage(container);
                customBtn.setColorFilter(getResources().getColor(R.color.ios_text_blue));
                classicBtn.clearColorFilter();
            }
        });

        backBtn = (TextView) findViewById(R.id.backFromfragment);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to the previous activity
                finish();
            }
        });

    }

    /**
     * replace removes whichever page is present and adds the reused instance, so that fragment's
     * onCreateView and onResume run again.
     */
    public void changeToClassicPage(View v) {
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragmentClassic);
        fragmentTransaction.commit();
    }

    public void changeToCustomPage(View v) {
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragmentCustom);
        fragmentTransaction.commit();

        // look up the custom page's add button after a short delay
        customBtn.postDelayed(new Runnable() {
            public void run() {
                addNewBtn = (TextView) container.findViewById(R.id.addNewBtn);
                // Null when the preset page is back by now. The next switch wires the button.
                if (addNewBtn == null) {
                    return;
                }
                addNewBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returning from this activity resumes the custom page, whose onResume
                        // reloads the list with the new entry.
                        Intent intent = new Intent(FragmentMainActivity.this, AddNewParameterActivity.class);
                        startActivity(intent);
                    }
                });

            }
        }, 200);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The back key closes the picker directly, like backBtn, and no fragment transactions are
     * popped because none are added to the back stack here.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
