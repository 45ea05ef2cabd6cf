/*
 * Runs a two-step balance transfer against a web API: step one looks up a user id, step two sends
 * an amount and notes to that user. Query and Transfer each build a token from USERPWD, a sequence
 * placeholder, an operation name and the device ESN. They encrypt the token and the data with
 * WebAPIAsync.ENCKEY and post through WebAPIAsync, whose reply reaches OnWebPostResult. That
 * method moves between the steps with setControlStatus, and after a successful transfer it stores
 * the new balance in the static BALANCE and WebAPIAsync.USERBAL.
 */
package com.belsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

public class mgr_TransferActivity extends AppCompatActivity implements WebListener
{
	private EditText txtUserId, txtOprNotes, txtAmount;
	public static String ENCKEY;
	/**
	 * USERID is overwritten from WebAPIAsync.USERID on each onCreate; USERPWD is read as it stands
	 * whenever a token is built.
	 */
	public static String USERID, USERPWD;
	public static String TITLE = "";
	/**
	 * Shown in the balance line and compared with the amount in isDataCorrect after commas are
	 * removed; a transfer reply replaces it.
	 */
	public static String BALANCE = "0";
	private String[] ServiceList;
	private WebAPIAsync postAsync;
	private ProgressDialog progress;
	private Context ctx;
	private TextView txtBalance, txtAmountText, txtUserName, txtUserBal;
	private Button btnTransfer, btnReset, btnQuery;
	private int selectedServiceIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_tab);

		ctx = this;

		USERID = WebAPIAsync.USERID;

		final TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(TITLE);

		txtUserId = (EditText)findViewById(R.id.txt_user_id);
		txtUserName = (TextView)findViewById(R.id.lbl_username);
		txtUserBal = (TextView)findViewById(R.id.lbl_userbal);
		txtOprNotes = (EditText)findViewById(R.id.txt_notes);
		txtAmount = (EditText)findViewById(R.id.txt_amount);
		txtAmountText = (TextView)findViewById(R.id.lbl_amounttext);
		txtBalance = (TextView)findViewById(R.id.txt_balance);
		btnTransfer = (Button)findViewById(R.id.btn_transfer);
		btnReset = (Button)findViewById(R.id.btn_reset);
		btnQuery = (Button)findViewById(R.id.btn_query);

		btnReset.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				btnReset_OnClick();
			}
		});
		
		btnQuery.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				WebAPIAsync.HideSoftKeyboard((Activity) ctx);
				// Type 1 checks only the user id; type 2 checks only the amount, since the user id
				// field is locked by then.
				if(isDataCorrect(1))
					startQuery();
			}
		});
		
		btnTransfer.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				WebAPIAsync.HideSoftKeyboard((Activity) ctx);
				if(isDataCorrect(2))
				{
					ConfirmPostAlert(TITLE);
				}
			}
		});
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_tab);
		ImageButton imageButton = (ImageButton) toolbar.findViewById(R.id.br_btnhome);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txtAmount.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(s==null || s.equals("") || s.length()==0)
					txtAmountText.setText(ctx.getResources().getString(R.string.lyt_amount_dec));
				else
					txtAmountText.setText(SpelNumber.NumToStr(Double.parseDouble(s.toString())));
			}
		});

		// Built once here from the static BALANCE; afterwards only a transfer reply rewrites it.
		txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE + ")");
		// Starts in step one: user id and Query on, amount step off.
		setControlStatus(true, false);
	}

	private void btnReset_OnClick()
	{
		// Returns to step one and clears both steps, then opens the keyboard on the user id field.
		setControlStatus(true, false);

		txtUserId.setText("");
		txtAmount.setText("");
		txtUserName.setText("");
		txtOprNotes.setText("");
		txtUserBal.setText("");
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(txtUserId, 0);
		txtUserId.requestFocus();
	}

	/**
	 * The pairs used are (true,false) for lookup, (false,true) for amount entry and (false,false)
	 * while a transfer waits for its reply.
	 */
	private void setControlStatus(boolean fstpart, boolean sndpart)
	{
		txtUserId.setEnabled(fstpart);
		btnQuery.setEnabled(fstpart);
		btnTransfer.setEnabled(sndpart);
		txtAmount.setEnabled(sndpart);
		txtOprNotes.setEnabled(sndpart);
	}
	
	private void startQuery()
	{
		// Created on the calling thread, the UI thread for a Query click, so the Runnable posted
		// below reads the field and calls postQueryUser on that thread after the worker's 1 ms
		// sleep.
		Handler mHandler = new Handler();
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				mHandler.post(new Runnable()
				{
					public void run()
					{
						String Par = ctx.getResources().getString(R.string.smstext_parser);
						// The *SEQUNCE* placeholder is left in and replaced with WebAPIAsync.SEQ()
						// inside postQueryUser just before encryption.
						String tmp_userPwd = USERPWD + Par + "*SEQUNCE*" + Par + "QueryUser" + Par + Crypto.getDeviceESN(ctx);
						String tmp_data = txtUserId.getText().toString();
						postQueryUser(USERID, tmp_userPwd, tmp_data);
					}
				});
			}
		});
		thread.start();
	}
	
	private boolean isDataCorrect(int type)
	{
		String capt = ctx.getResources().getString(R.string.act_error);
		
		String cus = txtUserId.getText().toString();
		String amt = txtAmount.getText().toString();
		// A blank amount counts as 0, so in type 2 it fails the minimum check rather than reaching
		// parseDouble as empty text.
		if(amt.trim().equals(""))
			amt = "0";
		
		if(type==1)
		{
			if(cus.length()==0 || cus.contains(" "))
			{
				String msg = ctx.getResources().getString(R.string.act_incorrect_userid);
				WebAPIAsync.showAlertDialog(ctx, msg, capt);
				return false;
			}
			else
				return true;
		}
		else
		{
			// Minimum comes from DBHelper under MinimumBalanceTransferAmount, with "1000" passed
			// as the second argument; e.g. amount 500 against 1000 shows act_transfer_alert with
			// XXXX replaced by 1000.
			String minamt = new DBHelper(ctx).GetServiceMinmums("MinimumBalanceTransferAmount", "1000");
			
			Double mn = Double.parseDouble(minamt);
			Double ta = Double.parseDouble(amt);
			
			if(ta<mn)
			{
				String msg = ctx.getResources().getString(R.string.act_transfer_alert).replace("XXXX", minamt);
				WebAPIAsync.showAlertDialog(ctx, msg, capt);
				return false;
			}
			else if(Double.parseDouble(amt) > Double.parseDouble(BALANCE.replace(",", "")))
			{
				// Reached when the amount passes the minimum but exceeds BALANCE without commas,
				// e.g. 13000 against "12,500", read as 12500.
				String msg = ctx.getResources().getString(R.string.act_wrong_balance);
				capt = ctx.getResources().getString(R.string.act_fail);
				WebAPIAsync.showAlertDialog(ctx, msg, capt);
				return false;
			}
			else
				return true;
		}
	}
	
	public void OnWebPostFail()
	{
		String errmsg = ctx.getResources().getString(R.string.act_smssendfail);
		Toast.makeText(ctx, errmsg, Toast.LENGTH_LONG).show();
	}
	
	public void OnWebPostSent(String PostMethod) {
	}

	public void OnWebPostResult(String PostMethod, String s_res)
	{
		// The waiting dialog is closed for every reply, including ones whose method is not handled
		// below.
		if(progress != null)
			progress.dismiss();
		
		String Par = ctx.getResources().getString(R.string.smstext_parser);

		String[] Parms = s_res.split(Par);

		// Both sides are upper-cased, so method and operation names match regardless of case.
		String PST = "DoOperationResponse".toUpperCase();
		String QRY = "QueryUser".toUpperCase();
		String TRN = "TransBal".toUpperCase();
		
		if(PostMethod.toUpperCase().equals(PST))
		{
			if(Parms[0].toUpperCase().equals("OK"))
			{
				if(Parms[1].toUpperCase().equals(QRY))
				{
					// A successful lookup clears any earlier amount and notes, shows the user's
					// name and balance from fields 2 and 3, and moves to step two.
					txtAmount.setText("");
					txtOprNotes.setText("");
					
					txtUserName.setText(Parms[2]);
					txtUserBal.setText(Parms[3]);
					setControlStatus(false, true);
				}
				else if(Parms[1].toUpperCase().equals(TRN))
				{
					// Field 2 is the new balance; it is stored in both statics and shown before
					// returning to step one.
					BALANCE = Parms[2];
					WebAPIAsync.USERBAL = Parms[2];
					txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE + ")");
					String capt = ctx.getResources().getString(R.string.act_succes);
					String msg = ctx.getResources().getString(R.string.success_proc);
					WebAPIAsync.showAlertDialog(ctx, msg, capt);
					setControlStatus(true, false);
				}
			}
			else
			{
				// With at least three fields the alert shows field 1 in parentheses before field
				// 2, e.g. parts ERR, 12 and Denied give "(12): Denied"; otherwise the raw reply is
				// shown.
				if(Parms.length>=3)
				{
					String capt = ctx.getResources().getString(R.string.act_fail);
					WebAPIAsync.showAlertDialog(ctx, "(" + Parms[1] + "): " + Parms[2], capt);
				}
				else
				{
					String capt = ctx.getResources().getString(R.string.act_fail);
					WebAPIAsync.showAlertDialog(ctx, s_res, capt);
				}
				// Only a query is sent while the user id is open: after a failed query it stays
				// open with the amount step shut; after a failed transfer the user id stays locked
				// and the amount step stays open for another try.
				setControlStatus(txtUserId.isEnabled(), !txtUserId.isEnabled());
			}
		}
	}

	private void ConfirmPostAlert(String title)
	{
		// The dialog theme id is kept as a string resource and parsed to an int.
		android.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx, Integer.parseInt(ctx
				.getResources().getString(R.string.act_dialog_style)));

		alertDialog.setTitle(ctx.getResources().getString(R.string.act_warning));
		String confmsg = ctx.getResources().getString(R.string.act_smsAlertMessage) + " "
				+ title + ctx.getResources().getString(R.string.act_qMark);
		alertDialog.setMessage(confmsg);
		alertDialog.setPositiveButton(ctx.getResources().getString(R.string.act_yes), 
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						WebAPIAsync.CONTEXT = ctx;
						// Both steps stay locked until the reply or a cancel decides which one
						// reopens.
						setControlStatus(false, false);
						StartWatingProgress();
						
						String Par = ctx.getResources().getString(R.string.smstext_parser);
						String tmp_userPwd = USERPWD + Par + "*SEQUNCE*" + Par + "TransBal" + Par + Crypto.getDeviceESN(ctx);
						// Data is user id, amount and notes joined by the same separator used in
						// the token.
						String tmp_data = txtUserId.getText().toString() + Par + txtAmount.getText().toString() + Par + txtOprNotes.getText().toString();
						postTransfer(USERID, tmp_userPwd, tmp_data);
					}
				});
		
		alertDialog.setNegativeButton(ctx.getResources().getString(R.string.act_no), 
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// No returns to step two so the amount can be edited and sent again.
						setControlStatus(false, true);
					}
				});
		alertDialog.create();
		// Not cancelable, so only Yes or No closes it.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	public void postTransfer(String USERID, String TOKEN, String DATA)
	{
		String method = "DoOperation";
		String api = "UserID;"+USERID;
		String userpwd;
		try {
			userpwd = "UserToken;";

			// Each post takes a fresh WebAPIAsync.SEQ() value for the placeholder before the token
			// is encrypted.
			String temp_param = TOKEN.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
			userpwd = userpwd + Crypto.Encrypt(temp_param, WebAPIAsync.ENCKEY);
			String data = "OperationToken;" + Crypto.Encrypt(DATA, WebAPIAsync.ENCKEY);
			
			String[] params = new String[] { method, api, userpwd, data };
			postAsync = new WebAPIAsync(this);
			postAsync.PostMethod = method;
			postAsync.execute(params);
		} catch(Exception ex){
			ex.printStackTrace();
			// progress was shown by ConfirmPostAlert before this call; on failure it is closed and
			// step two is reopened.
			progress.dismiss();
			setControlStatus(false, true);
			WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
		}
	}
	
	public void postQueryUser(String USERID, String TOKEN, String DATA)
	{
		// Unlike postTransfer, the query shows its own waiting dialog, so the catch below can
		// dismiss it.
		StartWatingProgress();
		String method = "DoOperation";
		String api = "UserID;"+USERID;
		String userpwd;
		try {
			userpwd = "UserToken;";

			String temp_param = TOKEN.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
			userpwd = userpwd + Crypto.Encrypt(temp_param, WebAPIAsync.ENCKEY);
			String data = "OperationToken;" + Crypto.Encrypt(DATA, WebAPIAsync.ENCKEY);
			
			String[] params = new String[] { method, api, userpwd, data };
			postAsync = new WebAPIAsync(this);
			postAsync.PostMethod = method;
			postAsync.execute(params);
		} catch(Exception ex){
			ex.printStackTrace();
			progress.dismiss();
			// Controls are left as they were, so step one stays open for another query.
			WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
		}
	}
	
	private void StartWatingProgress()
	{
		// A new dialog replaces the field each time; setCancelable(false) keeps Back and outside
		// taps from closing it, leaving the Cancel button as the way out.
		progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources()
				.getString(R.string.act_dialog_style)));
		progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
		progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));

		progress.setCancelable(false);
		// Cancel closes the dialog, cancels the pending post and, for a transfer, reopens the
		// amount step as No does.
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, ctx
				.getResources().getString(R.string.lyt_cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						postAsync.cancel(true);
						setControlStatus(txtUserId.isEnabled(), !txtUserId.isEnabled());
					}
				});
		progress.show();
	}
}
