/*
 * Runs a two-step balance transfer tab: a query first looks up a target user id and shows that
 * user's name and balance, then a confirmed transfer sends an amount and notes to that user. Both
 * steps post a "DoOperation" request through WebAPIAsync, with this fragment as the WebListener.
 * Each request carries an encrypted user token (password, sequence, operation name, device ESN)
 * and an encrypted operation token. Replies arrive in OnWebPostResult, are split on the same
 * separator, and update the labels and the static BALANCE. setControlStatus enforces the order:
 * user id and query first, then amount, notes and transfer.
 */
package com.belsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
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

/**
 * Implements WebListener so the WebAPIAsync requests started here report sending, failure and the
 * reply text back to this fragment.
 */
public class TabTransfer extends Fragment implements WebListener{

    private String[] ServiceList;
    private int selectedServiceIndex =0;
    private Context ctx;
    /**
     * USERPWD is the first segment of every user token built here; USERID is refreshed from
     * WebAPIAsync.USERID each time the view is created.
     */
    public static String USERPWD, USERID;
    public static String ENCKEY;
    /**
     * Holds the sender's balance as display text. It is shown in txtBalance, checked as the upper
     * limit for a transfer once commas are removed, and replaced by the reply after a successful
     * transfer.
     */
    public static String BALANCE = "0";
    /**
     * Shown in the title bar and inserted into the transfer confirmation message.
     */
    public static String TITLE="";
    /**
     * Holds the most recent request so that the progress dialog's Cancel button can cancel it.
     */
    private WebAPIAsync postAsync;
    private Button btnTransfer, btnReset,btnQuery;
    private ProgressDialog progress;
    private TextView txtBalance, txtUserName,txtUserBal,txtAmountText;
    private EditText  txtUserId, txtOprNotes,txtAmount;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup vg, Bundle b) {
        // The context is captured once and reused for resources and dialogs, and it is cast to
        // Activity when hiding the keyboard.
        ctx = this.getContext();
        USERID = WebAPIAsync.USERID;
        View tabView = inf.inflate(R.layout.transfer_tab, vg, false);
        ((TextView)tabView.findViewById(R.id.title_text)).setText(TITLE);
        txtUserId = (EditText) tabView.findViewById(R.id.txt_user_id);
        txtUserName = (TextView) tabView.findViewById(R.id.lbl_username);
        txtUserBal = (TextView) tabView.findViewById(R.id.lbl_userbal);

        txtOprNotes = (EditText) tabView.findViewById(R.id.txt_notes);
        txtAmount = (EditText) tabView.findViewById(R.id.txt_amount);
        txtAmountText = (TextView) tabView.findViewById(R.id.lbl_amounttext);

        txtBalance = (TextView) tabView.findViewById(R.id.txt_balance);
        btnTransfer = (Button) tabView.findViewById(R.id.btn_transfer);
        btnReset = (Button) tabView.findViewById(R.id.btn_reset);
        btnQuery = (Button) tabView.findViewById(R.id.btn_query);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });
        btnQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebAPIAsync.HideSoftKeyboard((Activity) ctx);
                // Mode 1 validates only the user id, so a query starts only when the id is
                // non-empty and contains no spaces.
                if(isDataCorrect(1))
                {
                    startQuery();
                }
            }
        });
        btnTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebAPIAsync.HideSoftKeyboard((Activity) ctx);
                // Mode 2 validates only the amount; passing it opens a confirmation dialog rather
                // than sending straight away.
                if(isDataCorrect(2))
                {
                            ConfirmPostAlert(TITLE);
                }
            }
        });


        // The home button inside the tab's toolbar finishes the hosting activity.
        ImageButton btn_back=(ImageButton)(( Toolbar) tabView.findViewById(R.id.toolbar_tab)).findViewById(R.id.br_btnhome);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        txtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty field restores the default amount caption. Otherwise the text is parsed
                // and spelled out: typing "1500" passes 1500.0 to SpelNumber.NumToStr, and its
                // result replaces the caption.
                if(s == null || s.equals("") || s.length()==0)
                {
                   txtAmountText.setText(ctx.getResources().getString(R.string.lyt_amount_dec));
                }
                else {
                    txtAmountText.setText(SpelNumber.NumToStr(Double.parseDouble(s.toString())));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Produces the balance title followed by ": (103100)" when BALANCE is "103100".
        // OnWebPostResult rebuilds the same format after a transfer.
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE + ")");
        // Starts in the query stage: only the user id field and the query button are enabled.
        setControlStatus(true,false);
  return tabView;
    }

    /**
     * Clears every input and result label, returns to the query stage, and puts focus and the soft
     * keyboard on the user id field so a new target can be typed.
     */
    private void btnReset_OnClick(){
        setControlStatus(true,false);
        txtUserId.setText("");
        txtAmount.setText("");
        txtUserName.setText("");
        txtOprNotes.setText("");
        txtUserBal.setText("");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtUserId, 0);
        txtUserId.requestFocus();
    }
    /**
     * The first flag enables the user id field and the query button, and the second enables the
     * amount, notes and transfer button. The pairs used are (true,false) at start, on reset and
     * after a transfer or a failed query, (false,true) after a query or a failed transfer, and
     * (false,false) while a transfer is pending.
     */
    private void setControlStatus(boolean querybtnstatus,boolean trnsbtnstatus) {
        txtUserId.setEnabled(querybtnstatus);
        btnQuery.setEnabled(querybtnstatus);
        btnTransfer.setEnabled(trnsbtnstatus);
        txtAmount.setEnabled(trnsbtnstatus);
        txtOprNotes.setEnabled(trnsbtnstatus);
    }
    private void startQuery() {
            // The Handler is created on the thread that handles the click, so the posted runnable
            // runs there after the 1 ms sleep and can read txtUserId safely.
            final Handler handler = new Handler();
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            // User token layout: USERPWD, the "*SEQUNCE*" placeholder, "QueryUser"
                            // and the device ESN, joined by the separator resource. postQueryUser
                            // swaps the placeholder for a sequence number.
                            String TAGStr = ctx.getResources().getString(R.string.smstext_parser);
                            StringBuilder s = new StringBuilder();
                            s.append(USERPWD)
                                    .append(TAGStr)
                                    .append("*SEQUNCE*")
                                    .append(TAGStr)
                                    .append("QueryUser")
                                    .append(TAGStr)
                                    .append(Crypto.getDeviceESN(ctx));
                            String userToken = s.toString();
                            // For a query, the operation token is just the typed target user id.
                            String opToken = txtUserId.getText().toString();
                        postQueryUser(USERID, userToken, opToken);
                        }
                    });
                }
            });
            t.start();


        }

    /**
     * Mode 1 checks the user id; any other mode checks the amount. A blank amount counts as "0",
     * so it fails any minimum above zero.
     */
    private boolean isDataCorrect(int mode) {
        String userid = txtUserId.getText().toString(), amount = txtAmount.getText().toString();
        if (amount.trim().equals("")) { amount = "0"; }
        if (mode == 1)
        {
            if (userid.length() == 0 || userid.contains(" "))
            {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrect_userid), ctx.getResources().getString(R.string.act_error));
                return false;
            }
        }
        else
        {
            DBHelper helper = new DBHelper(ctx);
            // The minimum is looked up through DBHelper under the MinimumBalanceTransferAmount
            // key, with "1000" as the second argument. With a value of "1000", an amount of 500 is
            // rejected, and the alert text has XXXX replaced by "1000".
            String value = helper.GetServiceMinmums("MinimumBalanceTransferAmount", "1000");
            Double minamount = Double.parseDouble(value);
            if (Double.parseDouble(amount) < minamount)
            {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_transfer_alert).replace("XXXX", value), ctx.getResources().getString(R.string.act_error));
                return false;
            }
           else if (Double.parseDouble(amount) > Double.parseDouble(BALANCE.replace(",","")))
            {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
                return false;
            }

        }

        return true;
    }


    @Override
    public void OnWebPostSent(String OpName) {
    }

    /**
     * A post failure only shows a long toast.
     */
    @Override
    public void OnWebPostFail() {
        Toast.makeText(ctx,ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG ).show();
    }
    @Override
    public void OnWebPostResult(String OpName, String Result) {

        if(progress !=null)progress.dismiss();
        // The reply is split on the same separator used to build tokens. A success looks like
        // "OK", the operation name, then operation-specific fields.
        String[] pt = Result.split(ctx.getResources().getString(R.string.smstext_parser));

        // Every comparison upper-cases both sides, so matching ignores case. Replies whose
        // operation name is not DoOperationResponse are ignored.
        String RESP_TAG = "DoOperationResponse".toUpperCase();
        String USERQUERY = "QueryUser".toUpperCase();
        String TRANSFER = "TransBal".toUpperCase();
        if (OpName.toUpperCase().equals(RESP_TAG)) {
            if (pt[0].toUpperCase().equals("OK")) {
                // A successful query fills pt[2] as the user name and pt[3] as that user's
                // balance, then moves to the transfer stage.
                if (pt[1].toUpperCase().equals(USERQUERY)) {
                    //DoOperationResponse;OK
                    //QueryUser                 || OPCODE
                    txtUserName.setText(pt[2]); //user name                 ||ACTION
                    txtUserBal.setText(pt[3]);  //500/00                    ||USERBALANCE
                    setControlStatus(false,true);
                }
                else if (pt[1].toUpperCase().equals(TRANSFER)) {
                    //DoOperationResponse;OK
                   //TransBal
                    BALANCE = pt[2]; //103100                    ||ACTION
                    WebAPIAsync.USERBAL=pt[2];
                    txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE + ")");
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                   setControlStatus(true,false);

                }
            }

            else {
                // With at least three parts, pt[1] and pt[2] are shown as "(E12): text" when they
                // are "E12" and "text". Otherwise the raw reply is shown unchanged.
                if (pt.length >= 3)
                    WebAPIAsync.showAlertDialog(ctx, "(" + pt[1] + "): " + pt[2], ctx.getResources().getString(R.string.act_fail));
                else {
                    WebAPIAsync.showAlertDialog(ctx, Result, ctx.getResources().getString(R.string.act_fail));
                }
                // Only a query is sent while the user id is open: after a failed query it stays
                // open with the transfer controls shut; after a failed transfer the user id stays
                // locked and the transfer controls are re-enabled, so the transfer can be retried
                // with the same target.
                setControlStatus(txtUserId.isEnabled(),!txtUserId.isEnabled());
            }
        }
    }

    /**
     * Asks for confirmation in a dialog that cannot be cancelled, styled by a theme id parsed from
     * a string resource. Yes locks every control, shows progress and sends a "TransBal" request.
     * No returns to the transfer stage with the same target.
     */
    private void ConfirmPostAlert(String optname)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,  Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        builder.setTitle(ctx.getResources().getString(R.string.act_warning));
        builder.setMessage(ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + optname + ctx.getResources().getString(R.string.act_qMark));
        builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        WebAPIAsync.CONTEXT = ctx;
                        setControlStatus(false,false);
                        StartWatingProgress();
                        StringBuilder s = new StringBuilder();
                        String TAGStr = ctx.getResources().getString(R.string.smstext_parser);
                        s.append(USERPWD)
                                .append(TAGStr)
                                .append("*SEQUNCE*")
                                .append(TAGStr)
                                .append("TransBal")
                                .append(TAGStr)
                                .append(Crypto.getDeviceESN(ctx));
                        String userToken = s.toString();
                        // Joins the target id, amount and notes with the separator; "u1", "1500"
                        // and "rent" become u1, 1500, rent separated by it. Empty notes leave a
                        // trailing separator.
                        String opToken = txtUserId.getText().toString() + TAGStr + txtAmount.getText().toString() + TAGStr + txtOprNotes.getText().toString();
                        postTransfer(USERID, userToken, opToken);

                    }
                });
        builder.setNegativeButton(ctx.getResources().getString(R.string.act_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setControlStatus(false,true);
                    }
                });
       // builder.show() creates its own dialog, so setCancelable(false), set after create(), still
       // applies to the dialog that is shown.
       builder.create();
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Builds four arguments: the method name, then "UserID;", "UserToken;" and "OperationToken;"
     * each followed by its value. The sequence placeholder is replaced with WebAPIAsync.SEQ()
     * before both tokens are encrypted with WebAPIAsync.ENCKEY. The caller has already shown the
     * progress dialog, and the reply comes back through OnWebPostResult.
     */
    public void postTransfer(String userId, String userToken, String operationToken) {
        String OPNAME = "DoOperation";
        String[] postArgs = new String[4];
        postArgs[0] = OPNAME;
        postArgs[1] = "UserID;" + userId;

        userToken = userToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        String EncUserToken = null;

        try {
            EncUserToken = Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);
            postArgs[2] = "UserToken;" + EncUserToken;
            String EncOperationToken = Crypto.Encrypt(operationToken, WebAPIAsync.ENCKEY);
            postArgs[3] = "OperationToken;" + EncOperationToken;
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = OPNAME;
            postAsync.execute(postArgs);
        } catch (Exception e) {
            e.printStackTrace();
            progress.dismiss();
            setControlStatus(false,true);
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Same request layout as postTransfer, but this method shows the progress dialog itself. On an
     * exception it leaves the control states unchanged, so the tab stays in the query stage.
     */
    public void postQueryUser(String userId, String userToken, String operationToken) {
        StartWatingProgress();
        String OPNAME = "DoOperation";
        String[] postArgs = new String[4];
        postArgs[0] = OPNAME;
        postArgs[1] = "UserID;" + userId;
        userToken = userToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        String EncUserToken = null;

        try {
            EncUserToken = Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);
            postArgs[2] = "UserToken;" + EncUserToken;
            String EncOperationToken = Crypto.Encrypt(operationToken, WebAPIAsync.ENCKEY);
            postArgs[3] = "OperationToken;" + EncOperationToken;
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = OPNAME;
            postAsync.execute(postArgs);
        } catch (Exception e) {
            e.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(),ctx.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * A new progress dialog replaces the field on every request, so dismissal always acts on the
     * latest one.
     */
    private void StartWatingProgress() {
        progress = new ProgressDialog(ctx,  Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        // Back cannot dismiss the progress dialog. Only the Cancel button closes it, and that also
        // cancels the running request and, for a transfer, reopens the transfer controls as No does.
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE,  ctx.getResources().getString(R.string.lyt_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        postAsync.cancel(true);
                        // Uses the same rule as a failed reply to restore the stage that was
                        // active before the request.
                        setControlStatus(txtUserId.isEnabled(),!txtUserId.isEnabled());
                    }
                });

        progress.show();
    }
}
