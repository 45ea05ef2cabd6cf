/*
 * Collects search filters (a user name, a mobile number and an optional balance condition) and
 * hands them back to a caller through a static FilterListener. Confirming, cancelling or pressing
 * back all close the screen, then deliver the field values with a flag telling which choice was
 * made. The contacts button waits on a background thread for SearchActivity.ISDONE, sets
 * SearchActivity's static fields and opens it. The contact picked there comes back through a
 * callback that cleans the phone number and puts it in the mobile field. A listener must be
 * registered through DoFind before the user confirms or cancels.
 */
package com.belsanex.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.valvino.lib.WebAPIAsync;

public class FilterActivity extends Activity {

	Context ctx;
	/**
	 * Static, so one listener is shared by every instance and stays set across screen recreations.
	 */
	private static FilterListener tListener;
	private ProgressDialog progress;

	private ImageButton loadButton;

	private EditText txtUserName;
	private EditText txtUserMobile;
	private EditText txtUserBal;
	private Spinner spnrOPer;
	/**
	 * Holds -1 until the spinner reports a selection; -1 falls through the switch in Finish and
	 * yields an empty balance condition.
	 */
	private int selectedIndex = -1;

	/**
	 * True between onStart and onStop, so other code can check whether this screen is visible.
	 */
	public static boolean isActive = false;

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		// Finishes again on resume when the launching intent carries EXIT.
		if (intent.getBooleanExtra("EXIT", false)) {
			finish();
		}
	}

	public void onStart() {
		super.onStart();
		isActive = true;
	}

	public void onStop() {
		super.onStop();
		isActive = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		ctx = this;
		WebAPIAsync.loadLocale(ctx);

		Intent intent = getIntent();
		// Returns before any view is wired, so an EXIT launch never touches the layout.
		if (intent.getBooleanExtra("EXIT", false)) {
			finish();
			return;
		}

		txtUserName = (EditText) findViewById(R.id.txt_fusername);
		txtUserMobile = (EditText) findViewById(R.id.txt_fusermobile);
		txtUserBal = (EditText) findViewById(R.id.txt_fuserbal);
		spnrOPer = (Spinner) findViewById(R.id.spnr_operation);
		// The order of these entries gives the indexes 0 to 3 that Finish maps to no prefix, "E",
		// "L" and "G".
		String[] strOper = {
				ctx.getResources().getString(R.string.act_operation_0),
				ctx.getResources().getString(R.string.act_operation_1),
				ctx.getResources().getString(R.string.act_operation_2),
				ctx.getResources().getString(R.string.act_operation_3) };
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_spinner_item, strOper);
		adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spnrOPer.setAdapter(adapter1);
		spnrOPer.setEnabled(true);
		spnrOPer.setSelection(0);
		spnrOPer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onNothingSelected(AdapterView<?> arg0) {

			}

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int selectIndex, long arg3) {
				selectedIndex = selectIndex;
			}
		});

		Button btn1 = (Button) findViewById(R.id.btn_dotransfer);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Finish(true);
			}
		});
		Button btn2 = (Button) findViewById(R.id.btn_docancel);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Finish(false);
			}
		});

		loadButton = (ImageButton) findViewById(R.id.btn_load_contacts);
		loadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadContactActivity();
			}
		});

		SearchActivity.OnSelectedItem(new SelectItemListener() {
			public void OnSelectedItem(ContactItem cItem) {
				cItem.getContactName();
				// Strips spaces, dashes and parentheses first, so "+967 (77) 123-4567" becomes
				// "+967771234567".
				String mobile = cItem.getDefaultPhone().replace(" ", "")
						.replace("-", "").replace("(", "").replace(")", "");
				// Drop the country code, keeping the last 9 digits; a shorter number is kept whole
				if ((mobile.startsWith("00967") || mobile.startsWith("967")
						|| mobile.startsWith("+967")) && mobile.length() >= 9) {
					// For "+967771234567" (13 characters) this keeps the last 9, giving
					// "771234567".
					mobile = mobile.substring(mobile.length() - 9,
							mobile.length());
				}
				txtUserMobile.setText(mobile);
			}
		});
	}

	private void loadContactActivity() {
		StartWatingProgress(ctx.getResources().getString(
				R.string.act_loadin_id));
		// Polls on a separate thread so the UI thread stays free while the progress dialog is
		// shown.
		new Thread(new Runnable() {
			public void run() {
				// Wait until the contacts have been loaded
				while (true) {
					if (SearchActivity.ISDONE == true)
						break;
					try {
						// Checks every 10 ms; an interrupt is only printed and the loop keeps
						// waiting.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				progress.dismiss();

				// SearchActivity reads these static fields, so they are set before the intent is
				// started.
				SearchActivity.TYPE = 1;
				SearchActivity.TITLE = ctx.getResources().getString(
						R.string.lyt_contacts_title);
				SearchActivity.FILTERVALUES = new String[] { "", "77%",
						"+96777%", "0096777%", "73%", "+96773%", "0096773%",
						"71%", "+96771%", "0096771%" };
				Intent intent = new Intent(ctx, SearchActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
		}).start();
	}

	private void StartWatingProgress(String title) {
		// The dialog theme is read from a string resource parsed as an integer; a non-numeric
		// value throws here.
		this.progress = new ProgressDialog(ctx, Integer.parseInt(ctx
				.getResources().getString(R.string.act_dialog_style)));
		this.progress.setTitle(title);
		this.progress.setMessage(ctx.getResources().getString(
				R.string.act_waiting_id));
		this.progress.setCancelable(false);
		// Cancel only closes the dialog; the polling thread keeps running and still opens the
		// search screen once ISDONE is set.
		this.progress.setButton(DialogInterface.BUTTON_NEGATIVE, ctx
				.getResources().getString(R.string.lyt_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		this.progress.show();
	}

	@Override
	public void onBackPressed() {
		Finish(false);
	}

	private void Finish(final boolean isOk) {
		try {
			finish();
			// The listener runs 10 ms after finish() is requested and still reads the views, which
			// remain in memory.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					String uBal = "";
					switch (selectedIndex) {
					case 0:
						uBal = "";
						break;
					case 1:
						// With the balance field set to "500", index 1 produces "E500".
						uBal = "E" + txtUserBal.getText().toString();
						break;
					case 2:
						uBal = "L" + txtUserBal.getText().toString();
						break;
					case 3:
						uBal = "G" + txtUserBal.getText().toString();
						break;
					}
					tListener.DoFind(isOk, txtUserName.getText().toString(),
							txtUserMobile.getText().toString(), uBal);
				}
			}, 10);
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces any earlier listener; only the last one registered receives results.
	 */
	public static void DoFind(FilterListener llistener) {
		tListener = llistener;
	}
}
