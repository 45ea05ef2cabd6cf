/*
 * Collects a new user's details on a form, validates them, asks for confirmation and sends an
 * AddUser operation through WebAPIAsync. This activity receives the reply as the WebListener.
 * Control runs from the Save click through isDataCorrect, ConfirmPostAlert and postNewUser to
 * OnWebPostResult. The form stays disabled while a request is pending. The static TITLE and
 * BALANCE are read in onCreate, and a successful reply overwrites BALANCE together with
 * WebAPIAsync.USERBAL.
 */
package com.belsanex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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

public class mgr_UserActivity extends AppCompatActivity implements WebListener {
    /**
     * TITLE heads the screen and is also the text placed into the confirmation question.
     */
    public static String TITLE="";
    /**
     * Kept as text and may contain commas, which isDataCorrect strips before parsing; a successful
     * AddUser reply replaces it with the balance field of the reply.
     */
    public static String BALANCE="0";
    /**
     * USERID is copied from WebAPIAsync.USERID in onCreate and sent as the plain user id; USERPWD
     * becomes the first field of the user token built in ConfirmPostAlert.
     */
    public static String ENCKEY,USERID,USERPWD;
    private Context ctx;
    private int selectedServiceIndex =0;
    private String [] ServiceList;
    /**
     * Holds the latest request so the wait dialog's Cancel button can cancel it; it stays null
     * until the first post.
     */
    private WebAPIAsync postAsync;

    private Button btnSave,btnReset;
    private EditText txtUserId, txtUserPwd,txtConfirmPWD,txtUserName,txtUserMobile,txtOpenBalance,txtUserPostFees,txtUserPreFees;
    private TextView txtBalance;
    /**
     * Created only by StartWatingProgress; OnWebPostResult and the encryption-failure path dismiss
     * it, so both rely on the wait having been shown first.
     */
    private ProgressDialog progress;
    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_tab);

        ctx=this;

        TextView state_title=(TextView)findViewById(R.id.title_text);
        state_title.setText(TITLE);

        txtUserId=(EditText)findViewById(R.id.txt_userId);
        txtUserName=(EditText)findViewById(R.id.txt_userName);
        txtUserPwd=(EditText)findViewById(R.id.txt_userPassword);
        txtConfirmPWD=(EditText)findViewById(R.id.txt_confirmPWD);
        txtUserMobile=(EditText)findViewById(R.id.txt_userMobile);
        txtOpenBalance=(EditText)findViewById(R.id.txt_openBalance);
        txtUserPostFees=(EditText)findViewById(R.id.txt_userpostFees);
        txtUserPreFees=(EditText)findViewById(R.id.txt_userPreFees);

        txtBalance=(TextView)findViewById(R.id.txt_balance);

        btnReset =(Button)findViewById(R.id.btn_reset);
        btnSave    =(Button)findViewById(R.id.btn_post);

        // Read once per onCreate, so a later change to WebAPIAsync.USERID is not seen here until
        // the screen is created again.
        USERID= WebAPIAsync.USERID;

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // Confirmation is asked only after every check passes; a failing check has already
                // shown its own alert.
                if(isDataCorrect()){
                    ConfirmPostAlert(TITLE);
                }
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });

        Toolbar bar = (Toolbar)findViewById(R.id.toolbar_tab);
        ImageButton b =(ImageButton)bar.findViewById(R.id.br_btnhome);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With BALANCE "1,500" the label reads the balance title followed by ": (1,500)";
        // OnWebPostResult rebuilds the same text after a success.
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)+": ("+BALANCE+")");

        // Starts with every input and Save enabled; the Reset button is not affected by
        // setControlStatus.
        setControlStatus(true);
    }

    /**
     * Clears the identity fields and restores the defaults (opening balance 1000, both fees 0),
     * then moves focus to the user id and asks for the keyboard. It does not re-enable a disabled
     * form.
     */
    private void btnReset_OnClick(){
        txtUserId.setText("");  txtUserPwd.setText(""); txtUserName.setText(""); txtConfirmPWD.setText("");txtUserMobile.setText("");
        txtOpenBalance.setText("1000");
        txtUserPostFees.setText("0"); txtUserPreFees.setText("0");

        InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(txtUserId, 0);
        txtUserId.requestFocus();
    }
    public void hideSoftKeyboard() {
    }
    /**
     * Checks run in a fixed order and stop at the first failure, which shows its own alert and
     * returns false. Empty fee and opening-balance fields, and a fee of a lone point, count as "0".
     */
    private  boolean isDataCorrect(){
        String userId = txtUserId.getText().toString();
        // A blank or spaces-only opening balance becomes "0"; any other text is kept untrimmed for
        // parsing.
        String openBal=txtOpenBalance.getText().toString(); openBal=(openBal.trim().equals(""))? "0":openBal;

        String userPhone=txtUserMobile.getText().toString();

        String userPostFees = txtUserPostFees.getText().toString();
        String userPreFees  = txtUserPreFees.getText().toString();
        userPostFees=(userPostFees.equals("")||userPostFees.equals("."))? "0":userPostFees;
        userPreFees=(userPreFees.equals("")||userPreFees.equals("."))? "0":userPreFees;

        // The normalized fees are written back so the form shows exactly what will be sent.
        txtUserPostFees.setText(userPostFees);
        txtUserPreFees.setText(userPreFees);

        userPostFees=(userPostFees.equals(""))? "0":userPostFees;
        userPreFees=(userPreFees.equals(""))? "0":userPreFees;
        openBal=(openBal.equals(""))?"0":openBal;

        // Fees above 100 are capped in the form, so 150 shows as 100 while the local strings keep
        // the typed value. Text that is not a number makes parseDouble throw
        // NumberFormatException.
        txtUserPostFees.setText((Double.parseDouble(userPostFees)>100)? "100":userPostFees);
        txtUserPreFees.setText((Double.parseDouble(userPreFees)>100)? "100":userPreFees);

        String newPwd = txtUserPwd.getText().toString();
        String confirmPwd = txtConfirmPWD.getText().toString();

        // Looks up the minimum opening balance by its key, passing "10" alongside it; the result
        // is parsed as a number in the balance check below.
        String minOpenBal = new DBHelper(ctx).GetServiceMinmums("MinimumNewUserStartingBalance",
                "10");

        // An id is rejected if it is empty or contains any space, leading or trailing spaces
        // included.
        if(userId.length()==0||userId.contains(" ")){
            WebAPIAsync.showAlertDialog(ctx,
                    ctx.getResources().getString(R.string.act_incorrect_userid),
                    ctx.getResources().getString(R.string.act_error));
            return false;
        }
        // The name must have at least 8 characters.
        if(txtUserName.getText().toString().length()<8){
            WebAPIAsync.showAlertDialog(ctx,
                    ctx.getResources().getString(R.string.act_incorrect_name),
                    ctx.getResources().getString(R.string.act_error));
            return false;
        }
        // The password must be 8 to 50 characters long and must equal the confirmation exactly;
        // the match is checked only after the length passes.
        if(newPwd.length()<8){
            WebAPIAsync.showAlertDialog(ctx,
                    ctx.getResources().getString(R.string.act_small_password),
                    ctx.getResources().getString(R.string.act_error));
            return false;
        }else if(newPwd.length()>50){
            WebAPIAsync.showAlertDialog(ctx,
                    ctx.getResources().getString(R.string.act_large_password),
                    ctx.getResources().getString(R.string.act_error));
            return false;
        } else if(!newPwd.equals(confirmPwd)){
            WebAPIAsync.showAlertDialog(ctx,
                    ctx.getResources().getString(R.string.act_passworderror),
                    ctx.getResources().getString(R.string.act_error));
            return false;
        }
        //user phone
        if(userPhone.length()<8){
            WebAPIAsync.showAlertDialog(ctx,
                    ctx.getResources().getString(R.string.act_wrong_phone),
                    ctx.getResources().getString(R.string.act_error));
            return false;
        }
        // The opening balance must lie between the minimum and the current BALANCE. For example,
        // with a minimum of 10 and BALANCE "1,500", 1000 passes while 5 and 2000 fail. In the
        // too-low message, XXXX is replaced by the minimum.
        if(Double.parseDouble(openBal)<Double.parseDouble(minOpenBal)){
            WebAPIAsync.showAlertDialog(ctx,
                    ctx.getResources().getString(R.string.act_incorrect_opnBal).replace("XXXX",minOpenBal),
                    ctx.getResources().getString(R.string.act_error));
            return false;
        }else if(Double.parseDouble(openBal)>Double.parseDouble(BALANCE.replace(",",""))){
            WebAPIAsync.showAlertDialog(ctx,
                    ctx.getResources().getString(R.string.act_wrong_balance),
                    ctx.getResources().getString(R.string.act_fail));
            return false;
        }

        return true;
    }

    @Override
    public void OnWebPostSent(String message) {

    }
    @Override
    public void OnWebPostFail() {
        Toast.makeText(ctx,ctx.getResources().getString(R.string.act_smssendfail),Toast.LENGTH_LONG).show();
    }
    @Override
    public void OnWebPostResult(String postName, String result) {

        progress.dismiss();
        // Reply fields are separated by the smstext_parser resource, which String.split treats as
        // a regular expression.
        String[] resultList = result.split(ctx.getResources().getString(R.string.smstext_parser));
        String methodFun= "DoOperationResponse".toUpperCase();

        // Only replies named DoOperationResponse are handled, compared case-insensitively; other
        // names are ignored after the wait closes.
        if(postName.toUpperCase().equals(methodFun)) {
            if(resultList[0].toUpperCase().equals("OK")) {
                // On AddUser success, the third field is the new balance. The form is left
                // disabled, including Save, so the same user is not sent again.
                if(resultList[1].toUpperCase().equals("AddUser".toUpperCase())){
                    mgr_UserActivity.BALANCE =resultList[2];
                    WebAPIAsync.USERBAL=resultList[2];
                    txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)+": ("+BALANCE+")");

                    WebAPIAsync.showAlertDialog(ctx,
                            ctx.getResources().getString(R.string.success_proc),
                            ctx.getResources().getString(R.string.act_succes));
                    btnSave.setEnabled(false);

                }
            }else{
                // A failure reply with fields FAIL, 12 and "No funds" shows "(12): No funds";
                // replies with fewer than three fields are shown raw.
                if(resultList.length>=3){
                    WebAPIAsync.showAlertDialog(ctx,"("+resultList[1]+"): "+resultList[2],ctx.getResources().getString(R.string.act_fail));
                }else{
                    WebAPIAsync.showAlertDialog(ctx,result,ctx.getResources().getString(R.string.act_fail));
                }
                setControlStatus(true);
            }

        }
    }

    /**
     * Builds the four post arguments: the method name, the plain user id, the encrypted user
     * token, and the encrypted operation token. If encryption fails, the wait closes, the form is
     * re-enabled, an alert is shown and nothing is posted.
     */
    public void postNewUser(String userId,String UserTokenData,String OperationToken){
        String [] subPostArgs =new String [4];

        subPostArgs[0] = "DoOperation";
        subPostArgs[1] = "UserID" + ";" + userId;
        // The *SEQUNCE* placeholder is replaced with WebAPIAsync.SEQ() just before encryption, so
        // the token carries the value current at sending time.
        String userToken = UserTokenData.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            subPostArgs[2] = "UserToken"+";" + Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);
            subPostArgs[3] = "OperationToken"+";" + Crypto.Encrypt(OperationToken, WebAPIAsync.ENCKEY);

            postAsync = new WebAPIAsync(mgr_UserActivity.this);
            // PostMethod is set to DoOperation, while the reply handler expects the post name
            // DoOperationResponse.
            postAsync.PostMethod=subPostArgs[0];
            postAsync.execute(subPostArgs);

        } catch (Exception e) {
            e.printStackTrace();
            progress.dismiss();
            setControlStatus(true);
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * SmsText is the screen title, and it is inserted into the confirmation question. The dialog
     * cannot be dismissed without choosing, so the form is re-enabled only through No, a failure
     * reply, a failed encryption or the wait's Cancel.
     */
    private void ConfirmPostAlert(String SmsText) {
        // The dialog theme is read as an integer from a string resource, so that resource must
        // hold a plain number.
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx,Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        dialog.setTitle(ctx.getResources().getString(R.string.act_warning));
        dialog.setMessage(ctx.getResources().getString(R.string.act_smsAlertMessage)+" "+SmsText+ctx.getResources().getString(R.string.act_qMark));

        dialog.setPositiveButton(ctx.getResources().getString(R.string.act_yes),new  DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                WebAPIAsync.CONTEXT =mgr_UserActivity.this.ctx;

                // The form is disabled before the wait shows; the field values are read after
                // this, while the user can no longer edit them.
                setControlStatus(false);
                StartWatingProgress();

                String parser = ctx.getResources().getString(R.string.smstext_parser);
                String [] smsTextArray=new String[2];

                String SEQNo="*SEQUNCE*";

                // First token: USERPWD, the sequence placeholder, the operation name AddUser and
                // Crypto.getDeviceESN, joined by the parser separator.
                smsTextArray[0]=USERPWD+parser+SEQNo
                                +parser
                                +"AddUser"+parser
                                +Crypto.getDeviceESN(ctx);

                // Form values are joined in the order id, name, password, mobile, post fee, pre
                // fee and opening balance, with no escaping. A value that contains the separator
                // therefore adds an extra field.
                smsTextArray[1]=txtUserId.getText().toString()+parser
                                +txtUserName.getText().toString()+parser
                                +txtUserPwd.getText().toString()+parser
                                +txtUserMobile.getText().toString()+parser
                                +txtUserPostFees.getText().toString()+parser
                                +txtUserPreFees.getText().toString()+parser
                                +txtOpenBalance.getText().toString();

                //send Post
                postNewUser(USERID,smsTextArray[0],smsTextArray[1]);
            }
        });
        dialog.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setControlStatus(true);
            }
        });

        AlertDialog alertDialog = dialog.create();

        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    /**
     * Toggles every input and Save together; Reset and the home button keep their state.
     */
    private void setControlStatus(boolean status){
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
     * The dialog is not cancelable, so it closes only through OnWebPostResult, a failed encryption
     * in postNewUser or its own Cancel button, which also cancels postAsync and re-enables the form.
     */
    private void StartWatingProgress(){
        progress = new ProgressDialog(ctx,
                Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));

        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));

        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE,ctx.getResources().getString(R.string.lyt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mgr_UserActivity.this.postAsync != null)
                    mgr_UserActivity.this.postAsync.cancel(true);
                setControlStatus(true);
            }
        });
        progress.show();
    }

}
