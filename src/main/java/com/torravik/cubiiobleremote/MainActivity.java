/*
 * Test screen that sends raw commands and files to the device through the Cubiio object taken from
 * ChooseOperationTypeActivity. One button sends the typed command text. One prepares a fixed file
 * named "testBig". One passes fileNameList to updateFileList, then prints each entry with its
 * index.
 */
package com.torravik.cubiiobleremote;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torravik.cubiiosdk.Cubiio;

import java.util.LinkedList;

public class MainActivity extends AppCompatActivity {
    /**
     * Kept as a field, so the same list object is passed on every update click.
     */
    private LinkedList<String> fileNameList = new LinkedList<>();
    private EditText commandText;
    private Button snedCommand,sendFile,updatingFile;
    private Cubiio cubiio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Read once in onCreate; a later change to the static field is not seen here.
        cubiio = ChooseOperationTypeActivity.cubiio;
        commandText = (EditText) findViewById(R.id.commandEditText);
        snedCommand = (Button) findViewById(R.id.sentCommandBtn);
        snedCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cubiio.sendCommand(commandText.getText().toString());
            }
        });
        sendFile = (Button) findViewById(R.id.sendFileBtn);
        sendFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String testfile = "012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789";
                // The default charset on Android is UTF-8, so each ASCII digit becomes one byte.
                byte[] data = testfile.getBytes();
                cubiio.prepareTrandferredFile("testBig", data);
            }
        });

        updatingFile = (Button) findViewById(R.id.updatingFileBtn);
        updatingFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cubiio.updateFileList(fileNameList);
                int cnt = 0;
                for(String tmp : fileNameList) {
                    // Printed after updateFileList returns, with a zero-based index.
                    System.out.println(tmp + "..." + cnt);
                    cnt++;
                }
            }
        });
    }
}
