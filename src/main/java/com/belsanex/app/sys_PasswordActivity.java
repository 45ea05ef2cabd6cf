/*
 * Lets the user change their password: the typed old password is checked against the static
 * OLDPWD, the new one is validated, and the change is sent to a web service. Callers set the
 * static TITLE, USERID and OLDPWD before starting the activity. Save is enabled only after the
 * old-password field loses focus while holding a match. A click validates, builds a delimited
 * token and asks for confirmation, then postChangePasscode encrypts and posts it behind a progress
 * dialog. OnWebPostResult dismisses that dialog and, on an OK reply, stores the new password
 * locally and signs out.
 */
package com.belsanex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

public class sys_PasswordActivity extends AppCompatActivity implements WebListener {
	public static String TITLE = "";
	public static String USERID = "";
	public static String OLDPWD = "";
	public static String ENCKEY = "";

	private EditText txtOldPin, txtNewPin, txtConfPin;
	private ProgressDialog progress;
	Context ctx;
	String oldPass, newPin;
	private WebAPIAsync postAsync;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_tab);
		ctx = this;
		((TextView) findViewById(R.id.title_text)).setText(TITLE);

		txtOldPin = (EditText) findViewById(R.id.txt_oldpin);
		txtNewPin = (EditText) findViewById(R.id.txt_newpin);
		txtConfPin = (EditText) findViewById(R.id.txt_confpin);

		((TextView) findViewById(R.id.txt_desc1)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.txt_desc2)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.txt_desc3)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.txt_desc4)).setVisibility(View.INVISIBLE);

		final Button btn_Save = (Button) findViewById(R.id.btn_save);
		// Save starts disabled and is enabled only by the focus listener below.
		btn_Save.setEnabled(false);
		btn_Save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSoftKeyboard();
				oldPass = txtOldPin.getText().toString();
				newPin = txtNewPin.getText().toString();
				String confirm = txtConfPin.getText().toString();
				// Checks run in order and stop at the first failure: new length 8 to 50 inclusive,
				// old password non-empty, old password equal to OLDPWD, new password different
				// from OLDPWD. For example, a 7-character new password is rejected before the old
				// one is even looked at.
				if (newPin.length() < 8) {
					WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_small_password), ctx.getResources().getString(R.string.act_error));
					return;
				} else if (newPin.length() > 50) {
					WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_large_password), ctx.getResources().getString(R.string.act_error));
					return;
				} else if (oldPass.equals("")) {
					WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_updateerror), ctx.getResources().getString(R.string.act_error));
					return;
				} else if (!OLDPWD.equals(oldPass)) {
					WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrectpin), ctx.getResources().getString(R.string.act_error));
					return;
				} else if (OLDPWD.equals(newPin)) {
					WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_no_changed_pw), ctx.getResources().getString(R.string.act_error));
					return;
				}
				// Only after every rule passes is the confirmation compared; a mismatch shows a
				// toast instead of an alert dialog.
				if (newPin.equals(confirm)) {
					String PARSER = ctx.getResources().getString(R.string.smstext_parser);
					// The token joins old password, a sequence placeholder, new password and the
					// device ESN with the smstext_parser string. The placeholder is filled only
					// when the user confirms the post.
					String postTxt = OLDPWD + PARSER + "*SEQUNCE*" + PARSER + newPin + PARSER + Crypto.getDeviceESN(ctx);
					try {
						newPin = newPin.equals("") ? oldPass : newPin;
						ConfirmPostAlert(postTxt);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else
					Toast.makeText(ctx, ctx.getResources().getString(R.string.act_passworderror), Toast.LENGTH_LONG).show();
			}
		});

		txtOldPin.requestFocus();
		txtOldPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View vv, boolean hasFocus) {
				if (!hasFocus) {
					// This runs only when focus leaves the field, so typing a matching password
					// leaves Save disabled until focus moves elsewhere.
					if (txtOldPin.getText().toString().equals(OLDPWD)) {
						btn_Save.setEnabled(true);
						loadUserData();
					} else
						btn_Save.setEnabled(false);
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
	}

	private void ConfirmPostAlert(final String postText) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The shared WebAPIAsync.CONTEXT is set to this activity right before posting;
					// only the positive button posts, and the negative one just shows a cancel
					// toast.
					WebAPIAsync.CONTEXT = ctx;
					postChangePasscode(USERID, postText);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Toast.makeText(ctx, ctx.getResources().getString(R.string.lyt_cancel), Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		};
		// The dialog theme is read from a string resource and parsed as an int, so a non-numeric
		// value throws NumberFormatException.
		int style = Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style));
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, style);
		builder.setTitle(ctx.getResources().getString(R.string.act_change_pass_title));
		builder.setMessage(ctx.getResources().getString(R.string.act_change_pass_alert)).setPositiveButton(ctx.getResources().getString(R.string.act_yes), dialogClickListener)
				.setNegativeButton(ctx.getResources().getString(R.string.act_no), dialogClickListener).show();
	}

	public void hideSoftKeyboard() {
	}


	@Override
	public void OnWebPostFail() {
		Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
	}

	@Override
	public void OnWebPostResult(String PostMethod, String PostResult) {
		// progress is created by StartWatingProgress before each post, so it exists when a result
		// comes back.
		progress.dismiss();
		// The reply is split on the same parser string as the request. A first field equal to OK,
		// ignoring case, means success. Otherwise, with three or more fields, fields 1 and 2 are
		// shown as "(field1): field2", and a shorter reply is shown whole. Replies for any other
		// PostMethod are ignored.
		String[] msg = PostResult.split(ctx.getResources().getString(R.string.smstext_parser));
		if (PostMethod.toUpperCase().equals("ChangePasswordResponse".toUpperCase())) {
			if (msg[0].toUpperCase().equals("OK")) {
				if (WebAPIAsync.LogInContext != null) {
					// Clears the password stored for the login screen, so the old one is not
					// offered again.
					WebAPIAsync.toSavePass(WebAPIAsync.LogInContext, "");
				}
				UpdateUserData(newPin);
				WebAPIAsync.SignOut(ctx, false);
			} else if (msg.length >= 3)
				WebAPIAsync.showAlertDialog(ctx, "(" + msg[1] + "): " + msg[2], ctx.getResources().getString(R.string.act_fail));
			else
				WebAPIAsync.showAlertDialog(ctx, PostResult, ctx.getResources().getString(R.string.act_fail));
		}
	}

	@Override
	public void OnWebPostSent(String progressText) {
	}

	private void UpdateUserData(String newPin) {
		DBHelper dbOperation = new DBHelper(ctx);
		if (dbOperation.UpdateUserData(USERID, this.newPin, newPin)) {
			try {
				MainActivity.USERPWD = newPin;
				WebAPIAsync.SignOut(ctx, false);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(ctx, ctx.getResources().getString(R.string.fail_proc) + "\n" + e.getMessage().toString(), Toast.LENGTH_LONG).show();
			}
		} else
			Toast.makeText(ctx, ctx.getResources().getString(R.string.act_savefail), Toast.LENGTH_LONG).show();
	}

	private void loadUserData() {
		DBHelper dbOperation = new DBHelper(ctx);
		String[] userdata = dbOperation.GetUserData(USERID);
		// The user row must have at least four entries; entry 3 becomes ENCKEY.
		ENCKEY = userdata[3];
	}

	public void postChangePasscode(String userId, String passText) {
		StartWatingProgress();
		String[] param = new String[3];
		param[0] = "ChangePassword";
		param[1] = "UserID;" + userId;
		// The placeholder is replaced at send time with String.valueOf(WebAPIAsync.SEQ()), so each
		// post gets its own value.
		passText = passText.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
		try {
			// Parameters are name;value pairs, and the token is encrypted with WebAPIAsync.ENCKEY.
			// If encryption or the post setup throws, the progress dialog is closed and the
			// exception message is shown.
			param[2] = "UserToken;" + Crypto.Encrypt(passText, WebAPIAsync.ENCKEY);
			postAsync = new WebAPIAsync(this);
			postAsync.PostMethod = param[0];
			postAsync.execute(param);
		} catch (Exception e) {
			e.printStackTrace();
			progress.dismiss();
			WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
		}
	}



	private void StartWatingProgress() {
		int style = Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style));
		progress = new ProgressDialog(ctx, style);
		progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
		progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
		// Back cannot dismiss the dialog; only its Cancel button does, and that button also
		// cancels postAsync with interruption.
		progress.setCancelable(false);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.lyt_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				postAsync.cancel(true);
			}
		});
		progress.show();
	}
}
