/*
 * Lists the files stored on the device and starts the preview for the one the user taps.
 * loadFileName resets the list and passes fileNameList to cubiio.updateFileList, and 500 ms later
 * showList reads it. While the state is not IDLE, showList retries once a second. After 25 retries
 * it shows a notice and closes. An IDLE state with an empty list triggers up to three reloads.
 * Otherwise it adds one ListButton per name and tags it BMP or G-CODE by extension. Tapping a
 * button selects that file through cubiio and opens PrepareToPreviewActivity with its name.
 */
package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torravik.cubiiosdk.Cubiio;

import java.util.LinkedList;

public class FileListActivity extends CubiioActivity {
	/**
	 * This is set from outside and consumed once in onResume, which then closes this screen. A
	 * newly created screen clears it, as it has nothing to close.
	 */
	public static boolean finishFileListActivity = false;
	private LinearLayout fileListLayout;
	private LinkedList<String> fileNameList = new LinkedList<String>();
	private TextView backTypeActivity;
	private ImageView reLoadBtn;
	private ProgressDialog progressDialog;
	/**
	 * This counts the one-second waits for IDLE within a single load, and loadFileName resets it.
	 */
	private int showListTimes = 0;
	/**
	 * This counts reloads caused by an empty list. loadFileName does not reset it, so the limit
	 * holds across those reloads. It goes back to 0 once a list is shown.
	 */
	private int fileSizeTimes = 0;
	private String responseString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishFileListActivity = false;
		setContentView(R.layout.activity_file_list);

		// Judge if ble is disconnected, if have disconnected, finish this
		// activity
		if (IntroductionActivity.isUnexpectdDisconnected) {
			finish();
			return;
		}
		backTypeActivity = (TextView) findViewById(R.id.backToTypeActivityBtn);
		backTypeActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		fileListLayout = (LinearLayout) findViewById(R.id.fileListLayout);
		reLoadBtn = (ImageView) findViewById(R.id.reloadFileBtn);
		reLoadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFileName();
			}
		});
		loadFileName();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (finishFileListActivity) {
			finishFileListActivity = false;
			finish();
		}
	}

	private void loadFileName() {
		// Get file name lists
		showListTimes = 0;
		// The list and the views are cleared before the request, so a reload does not add names or
		// buttons on top of the previous result.
		fileNameList.clear();
		fileListLayout.removeAllViews();
		cubiio.updateFileList(fileNameList);
		progressDialog = Cubiio.showRoundProcessDialog(FileListActivity.this, R.layout.loading_process_dialog_anim);
		reLoadBtn.postDelayed(new Runnable() {
			@Override
			public void run() {
				showList();
			}
		}, 500);

	}

	private void showList() {
		// If cubiio is showing a dialog, polling stops here without building the list; the reload
		// button starts a new attempt.
		if (cubiio.isShowingDialog()) {
			progressDialog.dismiss();
			return;
		}
		String machineState = cubiio.getState();
		if (machineState.equals("IDLE")) {
			// Judge if the file size is 0, then the idle state error happend ,
			// reload the file list
			System.out.println("Files size: " + fileNameList.size());
			// With the limit at 2 the counter passes 0, 1 and 2, which gives three reloads. A
			// fourth empty result is shown as an empty list.
			if (fileNameList.size() == 0 && fileSizeTimes <= 2) {
				fileSizeTimes++;
				progressDialog.dismiss();
				loadFileName();
				return;
			} else {
				fileSizeTimes = 0;
			}
			for (String fileName : fileNameList) {
				String type = "G-CODE";
				// Only the exact suffixes .bmp and .BMP count, so a name ending in .Bmp is
				// labelled G-CODE.
				if (fileName.endsWith(".bmp") || fileName.endsWith(".BMP")) {
					type = "BMP";
				}
				final ListButton fileListBtn = new ListButton(FileListActivity.this, fileName, type);
				fileListLayout.addView(fileListBtn);
				System.out.println(fileListBtn.getMajorText().toString());
				fileListBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("Start engrave: " + fileListBtn.getMajorText().toString());
						// Start engrave
						cubiio.specifyFile(fileListBtn.getMajorText().toString());
						Intent i = new Intent();
						i.putExtra("fileName", fileListBtn.getMajorText().toString());
						i.setClass(FileListActivity.this, PrepareToPreviewActivity.class);
						startActivity(i);
					}

				});
			}
			progressDialog.dismiss();
		} else {
			reLoadBtn.postDelayed(new Runnable() {
				@Override
				public void run() {
					showListTimes++;

					// The first check runs 500 ms after loading and each retry adds 1000 ms. The
					// 26th retry, about 25.5 s in, gives up.
					if (showListTimes > 25) {
						IntroductionActivity.showNoticeMessageIntro("Notice", getResources().getString(R.string.notice_check_connect),
								FileListActivity.this);
						System.out.println();
						finish();
						return;
					}
					showList();

				}
			}, 1000);
		}
	}
}
