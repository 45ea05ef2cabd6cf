/*
 * Lets the user query a service account of the kind PAYTYPE selects and then pay it, talking to a
 * web service through WebAPIAsync with this activity as its WebListener. onCreate maps PAYTYPE to
 * a service code and area type, fills the area spinner from DBHelper and opens in the query stage.
 * The query button posts "QueryBalance", and a confirmed payment posts "DoPaymentEW". Both replies
 * come back through OnWebPostResult, which tells them apart by method name, updates the labels and
 * BALANCE, and calls setControlStatus to move between the query stage and the amount stage. The
 * progress field is shared between StartWatingProgress and the callbacks that dismiss it.
 */
package com.belsanex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

/**
 * Screen for querying and then paying a service account chosen by PAYTYPE. TITLE, BALANCE,
 * PAYTYPE, USERID and USERPWD must be set before it starts; onCreate calls equals on PAYTYPE
 * without a null check.
 */
public class SrvPaymentActivity extends AppCompatActivity implements WebListener{
    /**
     * Holds the most recently created instance. onResume ends the process when it is null, and the
     * listeners and helpers read resources through it.
     */
    public static Context ctx;
    /**
     * Only onStop touches this flag here, and it only clears it.
     */
    public static boolean isActive = false;

    private ImageView btnBack;
    private Button btnReset;
    private Button btnQuery;
    private Button btnPayment;
    private EditText txtPhoneNo;
    private EditText txtAmount;
    private Spinner esprAria;
    private TextView txtTitle;
    private TextView txtTitle2;
    private TextView txtData2;
    private TextView txtData3;
    private TextView txtAmountText;
    private TextView txtBalance;
    private Toolbar toolbar;
    private WebAPIAsync postAsync;

    /**
     * Each entry is tab-separated. Only the text before the first tab is sent as the area.
     * AriaIndex points into this array, starts at 0 and changes only when the spinner reports a
     * selection.
     */
    String[] AriaList;
    /**
     * Both are set once in onCreate from PAYTYPE and then go into the request tokens and the
     * DBHelper area lookup.
     */
    private String ServiceId = "";
    private String ServiceType = "";
    private int AriaIndex=0;

    /**
     * Static inputs read in onCreate and in the request builders. BALANCE is also overwritten
     * after a successful payment.
     */
    public static String TITLE;
    public static String BALANCE;
    public static String PAYTYPE;
    public static String USERID;
    public static String USERPWD;

    /**
     * A new dialog is created by each StartWatingProgress call and dismissed by the web callbacks
     * or by postQueryBalance.
     */
    ProgressDialog progress;
    public static String ENCKEY;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onResume()  {
        super.onResume();
        try {
            // A null ctx, or any exception thrown in this block, ends the process with
            // System.exit(1).
            if(ctx!=null){
                WebAPIAsync.HideSoftKeyboard(this);
                // A null WebAPIAsync.USERBAL hands control to LogInMonitor.Action.
                if(WebAPIAsync.USERBAL==null)
                    LogInMonitor.Action(ctx);
            }else{
                System.exit(1);
            }
            // An intent carrying EXIT=true makes the activity finish as soon as it resumes.
            if(getIntent().getBooleanExtra("EXIT", false))
                finish();
        } catch (Exception e) {
            System.exit(1);
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srvpayment);
        // ctx must be assigned before loadAria and the listeners below, because they read
        // resources and the DBHelper through it.
        ctx=this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        txtTitle = (TextView)toolbar.findViewById(R.id.title_text);
        esprAria = (Spinner)findViewById(R.id.spnr_aria);

        txtData2  = (TextView)findViewById(R.id.lbl_data2);
        txtData3  = (TextView)findViewById(R.id.lbl_data3);
        txtTitle2 = (TextView)findViewById(R.id.lbl_title2);
        txtAmountText = (TextView)findViewById(R.id.lbl_amounttext);
        txtBalance = (TextView)findViewById(R.id.lbl_balance);

        btnReset = (Button)findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });
        btnQuery = (Button)findViewById(R.id.btn_query);
        btnQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQuery();
            }
        });

        btnPayment = (Button)findViewById(R.id.btn_payment);
        btnPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPayment_OnClick();
            }
        });

        txtPhoneNo = (EditText)findViewById(R.id.txt_phoneno);
        txtAmount = (EditText)findViewById(R.id.txt_amount);

        txtTitle.setText(TITLE);
        btnBack  = (ImageView) toolbar.findViewById(R.id.action_bar_back);
        // Any PAYTYPE other than "5" or "6" leaves ServiceType empty, so loadAria asks DBHelper
        // for areas of type "". In that case the back view gets a header background colour instead
        // of a logo image.
        if(PAYTYPE.equals("5")) {
            ServiceId = "004";
            ServiceType = "W";
            btnBack.setImageResource(R.drawable.water_logo);
        }else if(PAYTYPE.equals("6")) {
            ServiceId = "003";
            ServiceType = "E";
            btnBack.setImageResource(R.drawable.power_logo);
        }else
        {
            ServiceId = "";
            btnBack.setBackgroundColor(getResources().getColor(R.color.header_color));
        }

        txtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank input shows the placeholder description. Otherwise the text is parsed as a
                // double and spelled out by SpelNumber.NumToStr, so typing "1500" shows
                // NumToStr(1500.0).
                if(s!=null && !s.equals("") && s.length()!=0){
                    txtAmountText.setText(SpelNumber.NumToStr(Double.parseDouble(s.toString())));
                }else{
                    txtAmountText.setText(ctx.getResources().getString(R.string.lyt_amount_dec));
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        ImageButton actionBarButton = (ImageButton)toolbar.findViewById(R.id.action_bar_home);
        actionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run after ServiceType is set above, since it selects the areas by that type.
        loadAria();
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": ("+ BALANCE +")");
        // Opening state: the phone field and Query are enabled, while the amount field and Payment
        // stay disabled until a query succeeds.
        setControlStatus(true, false);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtPhoneNo, 0);
        txtPhoneNo.requestFocus();
    }

    /**
     * The worker thread only sleeps for 1 ms and then posts the real work to a Handler created on
     * the UI thread. Validation, token building and the dialogs therefore run on the main thread
     * after the click handler returns.
     */
    private void startQuery(){
        final Handler h = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isCorrectPhone())
                        {
                            try {
                                // The token joins USERPWD, a sequence placeholder, the phone,
                                // ServiceId, the area and the device ESN with the smstext_parser
                                // separator. With "|" as the separator it reads
                                // "pwd|*SEQUNCE*|0912|004|21|esn".
                                String Aria= AriaList[AriaIndex].split("\t")[0];
                                String separator = ctx.getResources().getString(R.string.smstext_parser);
                                String smsText  = USERPWD +
                                        separator + "*SEQUNCE*" +
                                        separator + txtPhoneNo.getText().toString() +
                                        separator + ServiceId +
                                        separator + Aria +
                                        separator + Crypto.getDeviceESN(ctx);

                                // The progress dialog is shown before posting. postQueryBalance
                                // dismisses it itself when posting is not permitted or encryption
                                // fails.
                                StartWatingProgress();
                                postQueryBalance(USERID, smsText);
                            } catch (Exception e) {
                                WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_sendsmsfail),  ctx.getResources().getString(R.string.act_fail));
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        t.start();
    }
    /**
     * Rebuilds the spinner from DBHelper.GetArea results for the current ServiceType. The
     * selection listener keeps AriaIndex in step with the chosen row.
     */
    private void loadAria() {
        DBHelper db = new DBHelper(ctx);
        AriaList= db.GetAria(ServiceType);
        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item,AriaList);
        itemsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        esprAria.setAdapter(itemsAdapter);
        esprAria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,long id) {
                AriaIndex=position;
            }
            @Override public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void ConfirmPostAlert(final String smsText, String service) {
        // The dialog theme id is stored as a string resource and parsed to an int.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        builder.setTitle(ctx.getResources().getString(R.string.act_warning));
        builder.setMessage(ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + service + ctx.getResources().getString(R.string.act_qMark));

        builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The payment path sets WebAPIAsync.CONTEXT before posting and disables both
                // stages while the request is in flight.
                WebAPIAsync.CONTEXT= ctx;
                setControlStatus(false, false);
                StartWatingProgress();
                postPaymentEW(USERID,smsText);
            }
        });
        builder.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining returns to the amount stage with the phone and query controls still
                // locked.
                setControlStatus(false, true);
            }
        });
        builder.create();
        builder.setCancelable(false);
        builder.show();
    }
    @Override
    public void OnWebPostSent(String URL) { }
    @Override
    public void OnWebPostFail() {
        // A failed post dismisses the wait dialog and leaves the controls as they were.
        progress.dismiss();
        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
    }
    @Override
    public void OnWebPostResult(String method,String result)
    {
        progress.dismiss();
        String separator = ctx.getResources().getString(R.string.smstext_parser);
        String pstpid = ctx.getResources().getString(R.string.act_serv_pstpid);
        String prepid = ctx.getResources().getString(R.string.act_serv_prepid);
        // The reply is split on the same separator used to build requests. Field 0 is the status,
        // compared case-insensitively with "OK".
        String[] results= result.split(separator);
        String QueryTypeInResult = "QueryBalanceResponse";
        String PaymentTypeInResult = "DoPaymentEWResponse";

        if(results[0].toUpperCase().equals("OK"))
        {
            // Method names are matched case-insensitively against the expected response names.
            if(method.toUpperCase().equals(QueryTypeInResult.toUpperCase()))
            {
                // Field 1 fills the first detail label. Field 2 chooses the second: "1" shows the
                // act_serv_pstpid text and "2" shows the act_serv_prepid text. Any other value
                // falls back to a text picked by whether ServiceId is "004".
                txtData2.setText(results[1]);
                if (results[2].equals("1")) {
                    txtData3.setText(pstpid);
                    txtTitle2.setText(ctx.getResources().getString(R.string.lyt_query_title2));

                } else if(results[2].equals("2")){
                    txtData3.setText(prepid);
                    txtTitle2.setText(ctx.getResources().getString(R.string.lyt_query_title2));
                }else{
                    txtTitle2.setText(ctx.getResources().getString(R.string.lyt_query_title2));
                    txtData3.setText(ServiceId.equals("004")? ctx.getResources().getString(R.string.lyt_serv_value1) :ctx.getResources().getString(R.string.lyt_serv_value2));
                }
                // A successful query unlocks the amount stage and locks the phone and query
                // controls.
                setControlStatus(false, true);
                txtAmount.requestFocus();
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": ("+ BALANCE +")");
            }
            else if(method.toUpperCase().equals(PaymentTypeInResult.toUpperCase()))
            {
                // Field 1 of a payment reply becomes the new balance, both here and in
                // WebAPIAsync.USERBAL, so later payments are checked against it.
                BALANCE=results[1];
                WebAPIAsync.USERBAL=BALANCE;
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": ("+ BALANCE +")");
                ShowSuccessAlert();
            }
        }
        else
        {
            // With at least three fields the alert reads "(code): message", so "ERR|12|Text" with
            // "|" as the separator shows "(12): Text". Shorter replies are shown raw.
            if(results.length>=3){
                WebAPIAsync.showAlertDialog(ctx, "(" + results[1]+"): "+results[2], ctx.getResources().getString(R.string.act_fail));
            }else{
                WebAPIAsync.showAlertDialog(ctx, result, ctx.getResources().getString(R.string.act_fail));
            }
            // Any non-OK reply, to a query or to a payment, returns the screen to the query stage.
            setControlStatus( true, false);
        }
    }
    private void ShowSuccessAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        builder.setTitle(ctx.getResources().getString(R.string.act_succes));
        builder.setMessage(ctx.getResources().getString(R.string.success_proc) +"\n"+ ctx.getResources().getString(R.string.act_balace)+ " "+ BALANCE + " " + ctx.getResources().getString(R.string.act_rial));

        builder.setPositiveButton(ctx.getResources().getString(R.string.act_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Confirming success clears only the amount, leaving the amount stage enabled for
                // another payment.
                txtAmountText.setText("");
                txtAmount.setText("");
            }
        });
        builder.create();
        builder.setCancelable(false);
        builder.show();
    }
    private void StartWatingProgress() {
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);// disable dismiss by tapping outside of the dialog
        // Cancel dismisses the dialog and cancels the pending request, but it does not change
        // which controls are enabled.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE,ctx.getResources().getString(R.string.lyt_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(postAsync!=null){
                            postAsync.cancel(true);
                        }
                    }
                });
        progress.show();
    }
    private void btnReset_OnClick(){
        // Returns to the query stage and resets both detail labels to their placeholder text.
        setControlStatus(true , false);
        txtPhoneNo.setText("");
        txtAmount.setText("");
        txtData2.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        txtData3.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtPhoneNo, 0);
        txtPhoneNo.requestFocus();
    }
    /**
     * The first flag drives the phone field and the Query button. The second drives the amount
     * field and the Payment button.
     */
    private void setControlStatus(boolean PhoneQuery,boolean Amount){
        txtPhoneNo.setEnabled(PhoneQuery);
        btnQuery.setEnabled(PhoneQuery);
        btnPayment.setEnabled(Amount);
        txtAmount.setEnabled(Amount);
    }
    /**
     * The checks run in order: phone and area, a non-blank amount, the amount within the balance,
     * then an amount of at least 10. With BALANCE "1,000" the commas are stripped, giving 1000. An
     * amount of 1200 leaves -200 and raises the balance alert. An amount of 5 leaves 995 but is
     * under 10, so it raises the amount alert.
     */
    private void btnPayment_OnClick(){
        if(isCorrectPhone())
        {
            String Amount=txtAmount.getText().toString();
            if(Amount.isEmpty() || Amount.trim().equals(""))
            {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_amount), ctx.getResources().getString(R.string.act_warning));
                return;
            }
            double value =(Double.parseDouble(Amount));
            String ClearBalance=BALANCE.replace(",","");
            double validAmount =Double.parseDouble(ClearBalance)-value;

            if(validAmount< 0){
                WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_wrong_balance),  ctx.getResources().getString(R.string.act_fail));
                return;
            }
            if(value<10){
                WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_wrong_amount),  ctx.getResources().getString(R.string.act_warning));
                return;
            }

            try {
                String Aria= AriaList[AriaIndex].split("\t")[0];
                String separator = ctx.getResources().getString(R.string.smstext_parser);
                // The payment token puts the amount after the phone and the area before ServiceId,
                // which is the reverse of the query token's order for those two fields.
                String smsText  = USERPWD +
                        separator + "*SEQUNCE*" +
                        separator + txtPhoneNo.getText().toString() +
                        separator + Amount +
                        separator + Aria +
                        separator + ServiceId +
                        separator + Crypto.getDeviceESN(ctx);

                // Nothing is sent until the user confirms in ConfirmPostAlert.
                ConfirmPostAlert(smsText,TITLE);
            } catch (Exception e) {
                WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_sendsmsfail),  ctx.getResources().getString(R.string.act_fail));
                e.printStackTrace();
            }
        }
    }
    /**
     * The phone needs at least 3 characters and must not be blank, and the selected area's first
     * tab field must be non-blank. The keyboard is hidden before either check.
     */
    private boolean isCorrectPhone(){
        WebAPIAsync.HideSoftKeyboard(this);
        String phoneNo= txtPhoneNo.getText().toString();
        String Aria   = AriaList[AriaIndex].split("\t")[0];
        if(phoneNo.isEmpty() || phoneNo.trim().equals("") || phoneNo.length()<3){
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_service_no), ctx.getResources().getString(R.string.act_warning));
            return false;
        }else if(Aria.isEmpty() || Aria.trim().equals("")){
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_aria), ctx.getResources().getString(R.string.act_warning));
            return false;
        }
        return true;
    }
    //Start Web Request
    public void postQueryBalance(String USERID,String smsText)  {
        // Nothing is posted unless WebAPIAsync.isPermitted(ctx,1) returns true; otherwise the
        // progress dialog is dismissed.
        if(WebAPIAsync.isPermitted(ctx,1))
        {
            String MethodName="QueryBalance";
            // The placeholder is replaced with a fresh WebAPIAsync.SEQ() value each time a request
            // is actually posted.
            String tmpSmsText=smsText.replace("*SEQUNCE*",WebAPIAsync.SEQ()+"");
            try {
                String tmpSmsText_enc=Crypto.Encrypt(tmpSmsText, WebAPIAsync.ENCKEY);
                // The first element is the web method name. The rest are "key;value" pairs, with
                // the encrypted token under UserToken.
                String[] PostValues={MethodName,"UserID;"+USERID , "UserToken;"+tmpSmsText_enc};
                // Kept in a field so that the progress dialog's Cancel button can cancel this
                // request.
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod=PostValues[0];
                postAsync.execute(PostValues);
            } catch (Exception e) {
                e.printStackTrace();
                progress.dismiss();
                WebAPIAsync.showAlertDialog(ctx,e.getMessage(),  ctx.getResources().getString(R.string.act_warning));
            }
        }
        else
            progress.dismiss();
    }
    /**
     * Unlike postQueryBalance, this method makes no WebAPIAsync.isPermitted check before posting.
     */
    public void postPaymentEW(String USERID , String smsText) {
        String MethodName="DoPaymentEW";
        String tmpSmsText=smsText.replace("*SEQUNCE*",WebAPIAsync.SEQ()+"");
        try {
            String tmpSmsText_enc=Crypto.Encrypt(tmpSmsText, WebAPIAsync.ENCKEY);
            String[] PostValues = {MethodName, "UserID;" + USERID, "UserToken;" + tmpSmsText_enc};
            postAsync= new WebAPIAsync(this);
            postAsync.PostMethod=PostValues[0];
            postAsync.execute(PostValues);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx,e.getMessage(),  ctx.getResources().getString(R.string.act_warning));
        }
    }
}
