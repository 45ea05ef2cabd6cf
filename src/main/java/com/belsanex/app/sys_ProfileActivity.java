/*
 * Shows and edits the local profile and the user's network service type. onCreate binds seven text
 * fields, a save button and a three-entry spinner, then GetProfileData fills them from DBHelper.
 * Save requires a non-blank name, writes the seven fields through SaveProfileData, then writes the
 * spinner position into the user row for USERID. Callers set the static TITLE and USERID before
 * starting the activity.
 */
package com.belsanex.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class sys_ProfileActivity extends AppCompatActivity {
	public static String TITLE = "";
	/**
	 * Unlike TITLE, USERID has no default and stays null until a caller sets it.
	 */
	public static String USERID;

	private Context ctx;
	private EditText txtName, txtMobile, txtTel, txtJob, txtMail, txtFax, txtTelegram;
	private Spinner spinner;

	private String[] ServiceList;
	private int selectedServiceIndex = 0;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_tab);
		ctx = this;
		((TextView) findViewById(R.id.title_text)).setText(TITLE);

		txtName = (EditText) findViewById(R.id.txt_name);
		txtMobile = (EditText) findViewById(R.id.txt_mobile);
		txtTel = (EditText) findViewById(R.id.txt_telephone);
		txtJob = (EditText) findViewById(R.id.txt_job);
		txtMail = (EditText) findViewById(R.id.txt_email);
		txtFax = (EditText) findViewById(R.id.txt_faxnum);
		txtTelegram = (EditText) findViewById(R.id.txt_telegram);

		Button btn_Save = (Button) findViewById(R.id.btn_save);
		btn_Save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSoftKeyboard();
				// The name is trimmed only for this emptiness check and is stored exactly as
				// typed.
				if (txtName.getText().toString().trim().equals("")) {
					Toast.makeText(ctx, ctx.getResources().getString(R.string.act_incorrect_name), Toast.LENGTH_LONG).show();
				} else {
					DBHelper dbOperation = new DBHelper(ctx);
					if (dbOperation.SaveProfileData(txtName.getText().toString(), txtMobile.getText().toString(), txtTel.getText().toString(), txtFax.getText().toString(), txtJob.getText().toString(), txtMail.getText().toString(), txtTelegram.getText().toString())) {
						// The spinner position is stored as a string. The success toast appears
						// only when both the profile write and this user-row write succeed.
						if (dbOperation.UpdateUserData(USERID, String.valueOf(selectedServiceIndex)))
							Toast.makeText(ctx, ctx.getResources().getString(R.string.act_savesuccess), Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(ctx, ctx.getResources().getString(R.string.act_savefail), Toast.LENGTH_LONG).show();
				}
			}
		});

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_tab);
		ImageButton btnhom = (ImageButton) toolbar.findViewById(R.id.br_btnhome);
		btnhom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		spinner = (Spinner) findViewById(R.id.spnr_serviec);
		// Entry 0 is a title string and entries 1 and 2 are the two service types. The position is
		// stored as is, so saving with entry 0 selected stores "0".
		ServiceList = new String[3];
		ServiceList[0] = ctx.getResources().getString(R.string.lyt_network_type_title);
		ServiceList[1] = ctx.getResources().getString(R.string.act_network_type_smpp);
		ServiceList[2] = ctx.getResources().getString(R.string.act_network_type_modm);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, ServiceList);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// Tracks the current spinner position, including the one set when GetProfileData
				// restores the stored type, and Save writes this value.
				selectedServiceIndex = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {	
			}
		});

		// Loading runs after the listener is attached, so a restored selection is reported to
		// selectedServiceIndex.
		GetProfileData();
	}

	public void hideSoftKeyboard() {
	}

	/**
	 * Profile index 0 is not shown. Indexes 1 to 7 fill the fields in the same order
	 * SaveProfileData takes them. A short or null array stops filling at the first missing index,
	 * and the fields after it stay empty. The spinner then takes the stored service type.
	 */
	private void GetProfileData() {
		DBHelper dbOperation = new DBHelper(ctx);
		String[] profile = dbOperation.GetProfileData();
		try {
			txtName.setText(profile[1]);
			txtMobile.setText(profile[2]);
			txtTel.setText(profile[3]);
			txtFax.setText(profile[4]);
			txtJob.setText(profile[5]);
			txtMail.setText(profile[6]);
			txtTelegram.setText(profile[7]);
			// Entry 7 of the user row holds the index written by Save. A missing or non-numeric
			// value is caught and leaves the spinner at its default position.
			spinner.setSelection(Integer.parseInt(dbOperation.GetUserData(USERID)[7]));
		} catch (Exception ex) {	}
	}

}
