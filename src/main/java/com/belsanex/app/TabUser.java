/*
 * Lets the signed-in user create a new user account. The form is validated, confirmed in a dialog,
 * and sent as an "AddUser" operation through WebAPIAsync, whose replies come back through the
 * WebListener callbacks. Pressing save runs hideSoftKeyboard, then isDataCorrect, then
 * ConfirmPostAlert. A yes there locks the form, opens the wait dialog, builds two tokens and calls
 * postNewUser, which encrypts them and executes the request. OnWebPostResult splits the reply on a
 * separator resource, updates the balance on success and unlocks the form on failure. Public
 * static fields hold the title, the user id and password, and the current balance.
 */
package com.belsanex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

public class TabUser extends Fragment implements WebListener {
	public static String TITLE = "";
	public static String USERID;
	/**
	 * Placed first in the message that becomes the encrypted UserToken in ConfirmPostAlert; this
	 * class reads it but never sets it.
	 */
	public static String USERPWD;
	/**
	 * Current balance as text, possibly with thousands commas. It is shown in the header, compared
	 * against the opening balance in isDataCorrect, and replaced by the server's value after a
	 * successful add.
	 */
	public static String BALANCE = "0";

	public static String ENCKEY;

	/**
	 * Kept so the wait dialog's cancel button can cancel the request in flight; it is null until
	 * the first post.
	 */
	private WebAPIAsync postAsync;
	private ProgressDialog progress;
	private Context ctx;

	private EditText txtUserId, txtUserName, txtUserPwd, txtUserMobile,
			txtOpenBalance, txtUserPostFees, txtUserPreFees, txtConfirmPWD;
	private TextView txtBalance;
	private Button btnSave, btnReset;

	private String[] ServiceList;
	private int selectedServiceIndex = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = null;
		// ctx is cached here and used by every later handler for resources and dialogs, so all of
		// them rely on onCreateView having run first.
		ctx = getContext();
		rootView = inflater.inflate(R.layout.user_tab, container, false);

		TextView top_title_txt = (TextView) rootView.findViewById(R.id.title_text);
		top_title_txt.setText(TITLE);

		txtUserId = (EditText) rootView.findViewById(R.id.txt_userId);
		txtUserName = (EditText) rootView.findViewById(R.id.txt_userName);
		txtUserPwd = (EditText) rootView.findViewById(R.id.txt_userPassword);
		txtConfirmPWD = (EditText) rootView.findViewById(R.id.txt_confirmPWD);
		txtUserMobile = (EditText) rootView.findViewById(R.id.txt_userMobile);
		txtOpenBalance = (EditText) rootView.findViewById(R.id.txt_openBalance);
		txtUserPostFees = (EditText) rootView.findViewById(R.id.txt_userpostFees);
		txtUserPreFees = (EditText) rootView.findViewById(R.id.txt_userPreFees);
		txtBalance = (TextView) rootView.findViewById(R.id.txt_balance);

		btnReset = (Button) rootView.findViewById(R.id.btn_reset);
		btnSave = (Button) rootView.findViewById(R.id.btn_post);
		// Copied from WebAPIAsync each time the view is built; postNewUser sends it as the UserID
		// field.
		USERID = WebAPIAsync.USERID;

		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				hideSoftKeyboard();
				if (isDataCorrect()) {
					ConfirmPostAlert(TITLE);
				}
			}
		});

		btnReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				btnReset_OnClick();
			}
		});

		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_tab);
		ImageButton btnHome = (ImageButton) toolbar.findViewById(R.id.br_btnhome);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		// With BALANCE "5,000", the header reads the balance title followed by ": (5,000)".
		txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE + ")");
		setControlStatus(true);
		return rootView;
	}

	private void btnReset_OnClick() {
		txtUserId.setText("");
		txtUserPwd.setText("");
		txtUserName.setText("");
		txtConfirmPWD.setText("");
		txtUserMobile.setText("");
		// Reset restores 1000, the smallest opening balance isDataCorrect accepts, and zero fees.
		// It then asks for the keyboard on the user id field and focuses that field.
		txtOpenBalance.setText("1000");
		txtUserPostFees.setText("0");
		txtUserPreFees.setText("0");
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txtUserId, 0);
		txtUserId.requestFocus();
	}
	
	/**
	 * Checks rules in a fixed order and stops at the first one that fails, showing its message in
	 * an alert and returning false. The fee fields are normalized and written back before any rule
	 * runs, so they change even when validation fails.
	 */
	private boolean isDataCorrect(){
		Resources res = ctx.getResources();
		String userId = txtUserId.getText().toString();
		String tmpStr = txtOpenBalance.getText().toString();
		// A blank or whitespace-only opening balance becomes "0", which then fails the 1000
		// minimum below.
		String openBalance = tmpStr.trim().equals("") ? "0" : tmpStr;
		String userMobile = txtUserMobile.getText().toString();
		String userPostFees = txtUserPostFees.getText().toString();
		String userPreFees = txtUserPreFees.getText().toString();
		// A blank fee, or a lone point, counts as "0".
		userPostFees = userPostFees.equals("") || userPostFees.equals(".") ? "0" : userPostFees;
		txtUserPostFees.setText(userPostFees);
		userPreFees = userPreFees.equals("") || userPreFees.equals(".") ? "0" : userPreFees;
		txtUserPreFees.setText(userPreFees);
		userPostFees = userPostFees.equals("") ? "0" : userPostFees;
		userPreFees = userPreFees.equals("") ? "0" : userPreFees;
		openBalance = openBalance.equals("") ? "0" : openBalance;
		// A fee above 100 is clamped to "100" and written back: "150" becomes "100", while "99.5"
		// stays as typed.
		userPostFees = Double.parseDouble(userPostFees) > 100 ? "100" : userPostFees;
		txtUserPostFees.setText(userPostFees);
		userPreFees = Double.parseDouble(userPreFees) > 100 ? "100" : userPreFees;
		txtUserPreFees.setText(userPreFees);

		String password = txtUserPwd.getText().toString();
		String confirmPassword = txtConfirmPWD.getText().toString();

		// The id must be non-empty and must not contain the space character. For example, "ab c"
		// is rejected.
		if (userId.length() == 0 || userId.contains(" ")) {
			String msg = ctx.getResources().getString(
					R.string.act_incorrect_userid);
			WebAPIAsync.showAlertDialog(ctx, msg, ctx.getResources().getString(R.string.act_error));
			return false;
		}

		if (txtUserName.getText().toString().length() < 8) {
			String msg = res.getString(R.string.act_incorrect_name);
			WebAPIAsync.showAlertDialog(ctx, msg, ctx.getResources().getString(R.string.act_error));
			return false;
		}

		// Passwords must be 8 to 50 characters long, inclusive, and must equal the confirmation
		// field.
		if (password.length() < 8) {
			String msg = res.getString(R.string.act_small_password);
			WebAPIAsync.showAlertDialog(ctx, msg, ctx.getResources().getString(R.string.act_error));
			return false;
		}

		if (password.length() > 50) {
			String msg = res.getString(R.string.act_large_password);
			WebAPIAsync.showAlertDialog(ctx, msg, ctx.getResources().getString(R.string.act_error));
			return false;
		}

		if (!password.equals(confirmPassword)) {
			String msg = res.getString(R.string.act_passworderror);
			WebAPIAsync.showAlertDialog(ctx, msg, ctx.getResources().getString(R.string.act_error));
			return false;
		}

		if (userMobile.length() < 8) {
			String msg = res.getString(R.string.act_wrong_phone);
			WebAPIAsync.showAlertDialog(ctx, msg, ctx.getResources().getString(R.string.act_error));
			return false;
		}

		if (Double.parseDouble(openBalance) < 1000) {
			String msg = res.getString(R.string.act_incorrect_opnBal);
			WebAPIAsync.showAlertDialog(ctx, msg, ctx.getResources().getString(R.string.act_error));
			return false;
		}
		
		// Commas are stripped from BALANCE before parsing. With BALANCE "5,000", an opening
		// balance of 6000 fails here and 5000 passes.
		if(Double.parseDouble(openBalance) > Double.parseDouble(BALANCE.replace(",", ""))){
			String msg = res.getString(R.string.act_wrong_balance);
			WebAPIAsync.showAlertDialog(ctx, msg, ctx.getResources().getString(R.string.act_fail));
			return false;
		}

		return true;
	}
	
	public void OnWebPostSent(String PostMethod) {
	}

	/**
	 * Reports a failed post with a long toast.
	 */
	public void OnWebPostFail() {
		String msg = ctx.getResources().getString(R.string.act_smssendfail);
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Handles only replies whose operation name equals DoOperationResponse, ignoring case. The
	 * reply is split on the smstext_parser separator. A success such as OK, AddUser, 12,000 makes
	 * the third part the new BALANCE, mirrors it into WebAPIAsync.USERBAL and refreshes the
	 * header.
	 */
	public void OnWebPostResult(String OperationName, String operationResult) {
		// The wait dialog is dismissed first, so StartWatingProgress must have created progress
		// before any reply arrives.
		progress.dismiss();

		final String SpaceSMS = ctx.getResources().getString(R.string.smstext_parser);
		String[] smsList = operationResult.split(SpaceSMS);

		String UpperOperationName = "DoOperationResponse".toUpperCase();

		if ((OperationName.toUpperCase()).equals(UpperOperationName)) {

			if ((smsList[0].toUpperCase()).equals("OK")) {
				if ((smsList[1].toUpperCase()).equals("AddUser".toUpperCase())) {
					BALANCE = smsList[2];
					WebAPIAsync.USERBAL = smsList[2];
					txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE + ")");
					WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
					// After a success only the save button is turned off here; the inputs are
					// still disabled from the confirm step.
					btnSave.setEnabled(false);
				}

			} else {
				// A failure reply with at least three parts is shown as "(part two): part three".
				// A shorter reply is shown whole.
				if (smsList.length >= 3) {
					WebAPIAsync.showAlertDialog(ctx, "(" + smsList[1] + "): "	+ smsList[2], ctx.getResources().getString(R.string.act_fail));
				} else {
					WebAPIAsync.showAlertDialog(ctx, operationResult, ctx.getResources().getString(R.string.act_fail));
				}
				// Only a failure reply unlocks the form here; a success leaves it locked.
				setControlStatus(true);

			}
		}
	}

	/**
	 * Builds four request fields: the operation name, "UserID;" plus the id, "UserToken;" plus the
	 * encrypted message, and "OperationToken;" plus the encrypted user data. Both tokens are
	 * encrypted with WebAPIAsync.ENCKEY. The first field also becomes PostMethod.
	 */
	public void postNewUser(String userId, String message, String operationToken) {
		String[] smsText = new String[4];
		smsText[0] = "DoOperation";
		smsText[1] = "UserID;" + userId;

		String EncryptedUserDataToken = "";
		String USERTOKEN = "UserToken;";
		long seq = WebAPIAsync.SEQ();
		// The *SEQUNCE* placeholder is replaced by the value WebAPIAsync.SEQ() returns, before
		// encryption.
		message = message.replace("*SEQUNCE*", String.valueOf(seq));
		try {
			EncryptedUserDataToken = Crypto.Encrypt(message,	WebAPIAsync.ENCKEY);
			smsText[2] = USERTOKEN + EncryptedUserDataToken;

			String EncryptedOperationDataToken = "";
			String USERDATATOKEN = "OperationToken;";

			EncryptedOperationDataToken = Crypto.Encrypt(operationToken,	WebAPIAsync.ENCKEY);
			smsText[3] = USERDATATOKEN + EncryptedOperationDataToken;

			// A new WebAPIAsync is made for each post with this fragment as its listener, and kept
			// in postAsync so it can be cancelled.
			postAsync = new WebAPIAsync(this);
			postAsync.PostMethod = smsText[0];
			postAsync.execute(smsText);

		} catch (Exception e) {
			e.printStackTrace();
			progress.dismiss();
			setControlStatus(true);
			WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
		}
	}

	private void ConfirmPostAlert(String ActionData) {
		// The dialog theme id is read as a string resource and parsed with Integer.parseInt;
		// StartWatingProgress uses the same resource.
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
		builder.setTitle(ctx.getResources().getString(R.string.act_warning));
		// The prompt is act_smsAlertMessage, a space, the action text (TITLE from the save button)
		// and act_qMark.
		builder.setMessage(ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + ActionData + ctx.getResources().getString(R.string.act_qMark));

		builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				WebAPIAsync.CONTEXT = ctx;
				// The inputs stay disabled until a failure reply, a failed encryption or the wait's
				// cancel re-enables them.
				setControlStatus(false);

				StartWatingProgress();
				String operation = "AddUser";

				String space = ctx.getResources().getString(R.string.smstext_parser);
				String SequnceS = "*SEQUNCE*" + space;
				String DVID = Crypto.getDeviceESN(ctx);

				// Text Message User Password
				String userPwd = USERPWD + space;
				// message yields USERPWD, separator, "*SEQUNCE*", separator, "AddUser", separator,
				// device ESN.
				String message = userPwd + SequnceS + operation + space + DVID;
				String obUser = txtUserId.getText().toString();
				obUser += space + txtUserName.getText().toString();
				obUser += space + txtUserPwd.getText().toString();
				obUser += space + txtUserMobile.getText().toString();
				obUser += space + txtUserPostFees.getText().toString();
				obUser += space + txtUserPreFees.getText().toString();
				obUser += space + txtOpenBalance.getText().toString();
				// obUser carries the new user's fields, in order: id, name, password, mobile, post
				// fees, pre fees, opening balance. These become the OperationToken.
				postNewUser(USERID, message, obUser);
			}
		});

		// No sends nothing; the form was never locked before this dialog, so re-enabling it leaves
		// the form as it was.
		builder.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setControlStatus(true);
			}
		});

		builder.create();
		// Not cancelable, so the dialog closes only through yes or no.
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Enables or disables all eight inputs and the save button together. The reset and home
	 * buttons are not touched, so they stay usable while a post is pending.
	 */
	private void setControlStatus(boolean status) {
		txtUserId.setEnabled(status);
		txtUserName.setEnabled(status);
		txtUserPwd.setEnabled(status);
		txtConfirmPWD.setEnabled(status);
		txtUserMobile.setEnabled(status);
		txtOpenBalance.setEnabled(status);
		txtUserPostFees.setEnabled(status);
		txtUserPreFees.setEnabled(status);

		btnSave.setEnabled(status);
	}

	/**
	 * The wait dialog cannot be cancelled with the back key. Its cancel button closes it, cancels
	 * postAsync if one exists and unlocks the form.
	 */
	private void StartWatingProgress(){
		progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
		progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
		progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
		progress.setCancelable(false);
		progress.setButton(ProgressDialog.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.lyt_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (postAsync != null)
					postAsync.cancel(true);
				setControlStatus(true);
			}
		});
		progress.show();
	}

	public void hideSoftKeyboard() {
	}
}
