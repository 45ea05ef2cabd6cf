/*
 * Screen for looking up a phone subscriber and then paying toward that number, for the service
 * chosen by the static PAYTYPE. The launching code sets the static fields PAYTYPE, TITLE, USERID,
 * USERPWD and BALANCE first, because onCreate reads them. When an 8-digit number starting with 0
 * is entered, startQuery sends a QueryBalance request through WebAPIAsync. OnWebPostResult then
 * fills the detail labels and unlocks the amount and payment controls. A payment is confirmed in a
 * dialog and sent as DoPaymentYTC; its result updates the balance and runs the query again. The
 * static ctx holds the current instance and is used for every resource, dialog and request.
 */
package com.belsanex.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

/**
 * Implements WebListener so that each WebAPIAsync request created here reports back through
 * OnWebPostResult, OnWebPostFail and OnWebPostSent.
 */
public class TelePaymentActivity extends AppCompatActivity implements WebListener {

    /**
     * Set to this instance in onCreate; onResume ends the whole process when it is still null.
     */
    public static Context ctx;
    /**
     * Holds the most recent request so the progress dialog's cancel button can cancel it; each
     * post replaces it.
     */
    private WebAPIAsync postAsync;
    /**
     * "3" selects service id "025", "4" selects "001", and any other value selects an empty id; it
     * must not be null when onCreate runs.
     */
    public static String PAYTYPE;
    public static String TITLE;
    public static String USERID;
    public static String USERPWD;
    /**
     * Shown in the balance label and checked before a payment. It may contain commas, which are
     * removed before parsing. It is overwritten from WebAPIAsync.USERBAL when a full number is
     * typed, and from the payment response.
     */
    public static String BALANCE;
    public static String ENCKEY;
    public static String ITEMID;
    public static boolean isActive;

    /**
     * Created anew by StartWatingProgress before each request and dismissed by OnWebPostResult or
     * OnWebPostFail.
     */
    ProgressDialog progress ;

    private Toolbar toolbar;
    private Button btnQuery;
    private Button btnReset;
    private Button btnPayment;
    private EditText txtPhoneNo;
    private EditText txtAmount;
    private TextView txtAmountText;
    private TextView txtData1;
    private TextView txtData2;
    private TextView txtData3;
    private TextView txtTitle;
    private TextView txtTitle1;
    private TextView txtTitle2;
    private TextView txtTitle3;
    private TextView txtBalance;
    private ImageButton loadButton;
    private TextView txtSubcriberName;
    private ImageView btnBack;


    /**
     * Sent in both request texts, and also decides which field layout OnWebPostResult reads from a
     * query response.
     */
    private String ServiceId="";


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onResume(){
        super.onResume();
        // Any exception while resuming ends the process instead of leaving the screen half set up.
        try {
            if (ctx != null) {
                WebAPIAsync.HideSoftKeyboard(this);
                if (WebAPIAsync.USERBAL == null)
                {
                    LogInMonitor.Action(ctx);
                }
            }
            else
            {
                System.exit(1);
            }

            // A launching intent that carries EXIT=true closes this screen as soon as it resumes.
            if(getIntent().getBooleanExtra("EXIT", false))
            {
                finish();
            }

        }catch (Exception e)
        {
            System.exit(1);
        }

    }

    @Override
    public void onStop(){
        super.onStop();
        isActive = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telepayment);
        // Assigned before any listener is created, because the listeners and callbacks reach
        // resources and dialogs only through the static ctx.
        ctx=this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        txtTitle = (TextView)toolbar.findViewById(R.id.title_text);
        txtData1 = (TextView)findViewById(R.id.lbl_data1);
        txtData2 = (TextView)findViewById(R.id.lbl_data2);
        txtData3 = (TextView)findViewById(R.id.lbl_data3);
        txtTitle1 = (TextView)findViewById(R.id.lbl_title1);
        txtTitle2 = (TextView)findViewById(R.id.lbl_title2);
        txtTitle3 = (TextView)findViewById(R.id.lbl_title3);
        txtAmountText = (TextView)findViewById(R.id.lbl_amounttext);
        txtBalance = (TextView)findViewById(R.id.lbl_balance);

        btnReset = (Button)findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });

        btnQuery = (Button)findViewById(R.id.btn_query);
        btnQuery.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                startQuery();
            }
        });


        btnPayment = (Button)findViewById(R.id.btn_payment);
        btnPayment.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnPayment_OnClick();
            }
        });


        txtPhoneNo = (EditText)findViewById(R.id.txt_phoneno);
        // First phone watcher: it hands the text to setLogo, which wipes any entry whose first
        // character is not "0". For example, typing "7" empties the field.
        txtPhoneNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.equals("") || s.length() == 0) {
                    setLogo("");
                } else {
                    setLogo(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        // Limits the number to 8 characters, which is the exact length that both the auto-query
        // watcher and isCorrectPhone require.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(8);
        txtPhoneNo.setFilters(FilterArray);

        txtTitle.setText(TITLE);

        btnBack = (ImageView)toolbar.findViewById(R.id.action_bar_back);
        // Example: PAYTYPE "3" sets ServiceId "025" and the matching logo; this choice later shows
        // the second detail row and switches OnWebPostResult to the "025" layout.
        if (PAYTYPE.equals("3")) {
            ServiceId = "025";
            btnBack.setImageResource(R.drawable.yemennet_logo);
            txtData3.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        }
        else if (PAYTYPE.equals("4")) {
            ServiceId = "001";
            btnBack.setImageResource(R.drawable.landline_logo);
            txtData3.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        }
        else {
            ServiceId = "";
            btnBack.setBackgroundColor(R.color.header_color);
            txtData3.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        }

        txtData2.setText(ctx.getResources().getString(R.string.lyt_detail_dec));

        txtAmount = (EditText)findViewById(R.id.txt_amount);
        // Spells the typed amount out through SpelNumber.NumToStr, and restores the placeholder
        // text when the field is emptied.
        txtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.equals("") || s.length() == 0) {
                    txtAmountText.setText(ctx.getResources().getString(R.string.lyt_amount_dec));
                } else {
                    double d = Double.parseDouble(s.toString());
                    String sArab = SpelNumber.NumToStr(d);
                    txtAmountText.setText(sArab);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        // A full-length number triggers the query automatically when the balance allows it
        txtPhoneNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.equals("") || s.length() == 0) {
                    setLogo("");
                } else {
                    if(s.length()==8) {
                        // Example: a USERBAL of "1,250" becomes BALANCE "1250", and 1250 ≥ 10
                        // starts the query; a balance of "5" shows the low-balance alert instead.
                        BALANCE=WebAPIAsync.USERBAL.replace(",","");
                        if(Double.parseDouble(BALANCE)>=10)
                        {
                            startQuery();
                        }
                        else
                        {
                            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
                        }

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        ImageButton btnHome = (ImageButton)toolbar.findViewById(R.id.action_bar_home);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shows the BALANCE the caller provided, before any query has refreshed it.
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE +")");
        // Starting state: the number can be entered and queried, and amount and payment stay
        // locked until a query succeeds.
        setControlStatus(true, false);

        loadButton = (ImageButton) findViewById(R.id.btn_load_contacts);
        loadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadContactActivity(txtTitle.getText().toString());
            }
        });

        txtSubcriberName = (TextView) findViewById(R.id.txt_contact_name);
        // The listener is registered statically on SearchActivity. A picked contact's default
        // phone has spaces, dashes and parentheses removed. setText then fires both phone
        // watchers, so a cleaned 8-digit number starts a query on its own.
        SearchActivity.OnSelectedItem(new SelectItemListener() {
            public void OnSelectedItem(ContactItem Item) {
                String contactNumber = Item.getDefaultPhone();
                contactNumber = contactNumber.replace(" ", "");
                contactNumber = contactNumber.replace("-", "");
                contactNumber = contactNumber.replace("(", "");
                contactNumber = contactNumber.replace(")", "");

                if (contactNumber.startsWith("00967") || contactNumber.startsWith("967") || contactNumber.startsWith("+967")) {
                    // Strips the country prefix by keeping the last 7 digits of the cleaned
                    // number after the local leading zero. For example, "+967 (1) 234-567"
                    // becomes "+9671234567", which gives "01234567".
                    contactNumber = "0" + contactNumber.substring(contactNumber.length() - 7, contactNumber.length());
                }
                txtSubcriberName.setText(Item.getContactName());
                txtPhoneNo.setText(contactNumber);
            }
        });

        // For "025" the third row is titled as an expiry date and the second row is shown; every
        // other service hides the second row.
        if(ServiceId.equals("025")) {
            txtTitle3.setText(ctx.getResources().getString(R.string.act_expire_date));
            txtData2.setVisibility(View.VISIBLE);
            txtTitle2.setVisibility(View.VISIBLE);
        }
        else{
            txtTitle3.setText(ctx.getResources().getString(R.string.act_query_title3));
            txtData2.setVisibility(View.INVISIBLE);
            txtTitle2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A background thread waits until SearchActivity.ISDONE is true and then sets SearchActivity's
     * static search settings. It then opens SearchActivity; the chosen contact comes back through
     * the listener registered in onCreate.
     */
    private void loadContactActivity(final String pageTitle) {
        new Thread(new Runnable() {
            public void run() {
                // Polls every 10 ms with no time limit, so the search screen opens only once
                // ISDONE becomes true.
                while (!SearchActivity.ISDONE) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                SearchActivity.TYPE = 4;
                SearchActivity.TITLE = TelePaymentActivity.TITLE;
                SearchActivity.FILTERVALUES = new String[]{"" , "0%"};

                // The activity is started from this background thread through the static ctx, with
                // FLAG_ACTIVITY_NEW_TASK added.
                Intent i = new Intent(TelePaymentActivity.this.ctx, SearchActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TelePaymentActivity.this.ctx.startActivity(i);
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the user to confirm a payment. Yes sets WebAPIAsync.CONTEXT, locks all controls
     * (false,false), shows progress and posts the prepared text. No returns to (false,true) so the
     * amount can be edited.
     */
    private void ConfirmPostAlert(final String postText, String Msg){
        // The dialog theme id is read from a string resource, so that resource must hold an
        // integer or parseInt throws NumberFormatException.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        builder.setTitle(ctx.getResources().getString(R.string.act_warning));
        builder.setMessage(ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + Msg + ctx.getResources().getString(R.string.act_qMark));
        builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WebAPIAsync.CONTEXT=ctx;
                setControlStatus(false, false);
                StartWatingProgress();
                postPaymentYTC(USERID, postText);
            }
        });

        builder.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setControlStatus(false, true);
            }
        });

        builder.create();
        // Not cancelable, so the dialog closes only through Yes or No.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void OnWebPostFail() {
        // Closes the waiting dialog and shows a generic send-failure alert.
        progress.dismiss();
        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
    }

    @Override
    public void OnWebPostSent(String Method){

    }

    @Override
    public void OnWebPostResult(String Method, String parameters) {
        progress.dismiss();
        String smsParser=ctx.getResources().getString(R.string.smstext_parser);
        String PSTPID=ctx.getResources().getString(R.string.act_serv_pstpid);
        String PREPID=ctx.getResources().getString(R.string.act_serv_prepid);

        // String.split treats the parser resource as a regular expression, so regex metacharacters
        // in it change how fields are separated.
        String[] MsgBody = parameters.split(smsParser);
        String MessageStatus =MsgBody[0].toUpperCase();
        String QueryBalance ="QueryBalanceResponse".toUpperCase();
        String DoPaymentYTC="DoPaymentYTCResponse".toUpperCase();


        // An OK response for a method other than the two handled here changes nothing beyond the
        // dismissed progress dialog.
        if(MessageStatus.equals("OK"))
        {
            if (Method.toUpperCase().equals(QueryBalance))
            {
                // For "025" with more than four fields, fields a, b, c, d after "OK" set data1 to
                // c, data2 to a and data3 to d. With four or fewer fields, the second row is
                // hidden and field 2 picks the line type.
                if(ServiceId.equals("025")) {
                    txtData1.setText(MsgBody[1]);
                    if (MsgBody.length>4)
                    {
                        if (MsgBody.length>3) {
                            txtData1.setText(MsgBody[3]);
                        }
                        if (MsgBody.length>1) {
                            txtData2.setText(MsgBody[1]);
                            txtData2.setVisibility(View.VISIBLE);
                            txtTitle2.setVisibility(View.VISIBLE);
                        }

                        if (MsgBody.length>4) {
                            txtData3.setText(MsgBody[4]);
                            txtTitle3.setText(ctx.getResources().getString(R.string.act_expire_date));
                        }
                    }
                    else
                    {

                        txtData2.setVisibility(View.INVISIBLE);
                        txtTitle2.setVisibility(View.INVISIBLE);
                        txtTitle1.setText(ctx.getResources().getString(R.string.lyt_query_title2));
                        txtTitle3.setText(ctx.getResources().getString(R.string.act_mobile_type));
                        // Field 2 "1" shows PSTPID and "2" shows PREPID; any other value leaves
                        // data3 unchanged.
                        if(MsgBody[2].equals("1"))
                            txtData3.setText(PSTPID);
                        else if(MsgBody[2].equals("2"))
                            txtData3.setText(PREPID);
                    }

                }
                else{
                    // Non-"025" layout: field 2 goes to the first row and field 1 to the third
                    // row.
                    txtData1.setText(MsgBody[2]);
                    txtData2.setVisibility(View.INVISIBLE);
                    txtTitle2.setVisibility(View.INVISIBLE);
                    txtTitle3.setText(ctx.getResources().getString(R.string.act_query_title3));
                    if (MsgBody.length>1) {
                        txtData3.setText(MsgBody[1]);
                    }
                }

                // A successful query unlocks the amount and payment controls, locks the number,
                // and moves focus to the amount field.
                setControlStatus(false, true);
                txtAmount.requestFocus();
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE +")");
            }
            else if (Method.toUpperCase().equals(DoPaymentYTC))
            {
                // Field 1 of a payment response is the new balance, stored both here and in
                // WebAPIAsync.USERBAL so later balance checks use it.
                BALANCE=MsgBody[1];
                WebAPIAsync.USERBAL=MsgBody[1];
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE +")");
                ShowSuccessAlert();
            }
        }
        else
        {
            // With at least three fields the error shows as "(field1): field2"; otherwise the raw
            // response text is shown.
            if(MsgBody.length>=3)
                WebAPIAsync.showAlertDialog(ctx, "(" + MsgBody[1] + "): " + MsgBody[2], ctx.getResources().getString(R.string.act_fail));
            else
                WebAPIAsync.showAlertDialog(ctx, parameters, ctx.getResources().getString(R.string.act_fail));
            setControlStatus(true, false);
        }

    }

    /**
     * Reports success with the updated BALANCE. OK clears the amount and runs the query again,
     * which refreshes the details and the control states for the same number.
     */
    private void ShowSuccessAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        builder.setTitle(ctx.getResources().getString(R.string.act_succes));
        builder.setMessage(ctx.getResources().getString(R.string.success_proc) + "\n" +
                ctx.getResources().getString(R.string.act_balace) + " " + BALANCE + " " +
                ctx.getResources().getString(R.string.act_rial));
        builder.setPositiveButton(ctx.getResources().getString(R.string.act_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                txtAmountText.setText("");
                txtAmount.setText("");
                startQuery();
            }
        });

        builder.create();
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * Builds a non-cancelable waiting dialog whose cancel button dismisses it and cancels the
     * current postAsync, if there is one.
     */
    private void StartWatingProgress() {
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.lyt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (postAsync != null)
                    postAsync.cancel(true);
            }
        });
        progress.show();
    }


    /**
     * Returns to the entry state. Clearing the number fires the phone watchers with empty text;
     * the detail labels and contact name get their placeholders back; the keyboard is offered for
     * the phone field.
     */
    private void btnReset_OnClick() {
        setControlStatus(true, false);
        txtPhoneNo.setText("");
        txtAmount.setText("");
        txtData1.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        txtData2.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        txtData3.setText(ctx.getResources().getString(R.string.lyt_detail_dec));

        txtSubcriberName.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtPhoneNo, 0);
        txtPhoneNo.requestFocus();

    }

    /**
     * PhoneQuery enables the phone field and the query button, and Amount enables the amount field
     * and the payment button. (true,false) means entering a number, (false,true) means a query has
     * succeeded, and (false,false) means a payment is in flight.
     */
    private void setControlStatus(boolean PhoneQuery, boolean Amount) {
        txtPhoneNo.setEnabled(PhoneQuery);
        btnQuery.setEnabled(PhoneQuery);

        btnPayment.setEnabled(Amount);
        txtAmount.setEnabled(Amount);
    }

    /**
     * The new Handler is bound to the calling thread's looper. The background thread sleeps 1 ms
     * and then posts the work back, so validation and the request run on the calling thread after
     * the current callback, such as a text watcher, has returned.
     */
    private void startQuery() {
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    public void run() {
                        if (isCorrectPhone()) {
                            try {
                                String smsParser=ctx.getResources().getString(R.string.smstext_parser);
                                // Query text, joined by the parser string, is: password, the
                                // *SEQUNCE* placeholder, phone, ServiceId, "0", device ESN. The
                                // placeholder is replaced when the request is sent.
                                String mstrText = USERPWD +  smsParser +  "*SEQUNCE*"  +  smsParser + txtPhoneNo.getText().toString() + smsParser + ServiceId + smsParser + "0" + smsParser + Crypto.getDeviceESN(ctx);
                                StartWatingProgress();
                                postQueryBalance(USERID, mstrText);

                            } catch (Exception e) {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends only when WebAPIAsync.isPermitted(ctx, 1) allows it. The request array holds the
     * method name, "UserID;<id>" and "UserToken;<challenge encrypted with WebAPIAsync.ENCKEY>". An
     * encryption failure shows the exception message as a warning.
     */
    public void postQueryBalance(String UserID, String Parameters)
    {
        if(WebAPIAsync.isPermitted(ctx, 1))
        {

            String method = "QueryBalance";
            String user = "";
            // The placeholder is filled with WebAPIAsync.SEQ() at send time, just before
            // encryption.
            String challenge = Parameters.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));

            String[] StringParams = new String[3];
            StringParams[0] = method;

            user = "UserID" + ";" + UserID;
            StringParams[1] = user;
            try {
                user = "UserToken" + ";" + Crypto.Encrypt(challenge, WebAPIAsync.ENCKEY);
                StringParams[2] = user;
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = method;
                postAsync.execute(StringParams);
            } catch (Exception ex) {
                ex.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }
    }

    /**
     * Checks run in this order: valid number, non-empty amount, enough balance, and an amount of
     * at least 10. Only then is the confirmation dialog shown.
     */
    private void btnPayment_OnClick() {
        if (isCorrectPhone()) {
            String amount = txtAmount.getText().toString();
            if (amount.isEmpty() || amount.trim().equals("")) {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_amount), ctx.getResources().getString(R.string.act_warning));
                return;
            }
            else if((Double.parseDouble(BALANCE.replace(",",""))-Double.parseDouble(amount))<0)
            {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
                return;
            }
            else if(Double.parseDouble(amount)<10)
            {
                WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_wrong_amount), ctx.getResources().getString(R.string.act_warning));
                return;
            }

            try {
                String smsParser=ctx.getResources().getString(R.string.smstext_parser);
                // Payment text order is password, placeholder, phone, amount, ServiceId, device
                // ESN. The query text puts ServiceId before a fixed "0" instead of an amount.
                String mstrText = USERPWD +  smsParser + "*SEQUNCE*"  +  smsParser +  txtPhoneNo.getText().toString() + smsParser +  amount + smsParser + ServiceId + smsParser + Crypto.getDeviceESN(ctx);
                ConfirmPostAlert(mstrText, TITLE);
            } catch (Exception e) {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                e.printStackTrace();
            }
        }
    }

    // Clears the phone field when it does not start with "0"
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setLogo(String data) {
        // Clearing the field fires both phone watchers again with empty text, which then do
        // nothing.
        if (data.length() >= 1) {
            String firstChar = data.substring(0, 1);
            if (!firstChar.equals("0")) {
                txtPhoneNo.setText("");
            }
        }
    }

    /**
     * Hides the keyboard, then accepts only numbers that start with "0" but not "00" and have
     * exactly 8 characters. For example, "07123456" passes and "00123456" fails; each failure
     * shows the wrong-phone alert.
     */
    private boolean isCorrectPhone() {
        WebAPIAsync.HideSoftKeyboard(this);
        String phoneNo = txtPhoneNo.getText().toString();
        if (!phoneNo.isEmpty() && !phoneNo.trim().equals("")) {
            if (phoneNo.substring(0, 1).equals("0") && !phoneNo.substring(0, 2).equals("00") && phoneNo.length() == 8  && !phoneNo.equals("00000000")) {
                return true;
            } else {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
                return false;
            }
        } else {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
            return false;
        }
    }

    /**
     * Builds the same three-part request as postQueryBalance with method DoPaymentYTC, but without
     * the isPermitted check. It is reached only through the confirmation dialog's Yes button.
     */
    public void postPaymentYTC(String UserID, String Parameters) {
        String method = "DoPaymentYTC";
        String user = "";
        String challenge = Parameters.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));

        String[] StringParams = new String[3];
        StringParams[0] = method;

        user = "UserID" + ";" + UserID;
        StringParams[1] = user;
        try {
            user = "UserToken" + ";" + Crypto.Encrypt(challenge, WebAPIAsync.ENCKEY);
            StringParams[2] = user;
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod=method;
            postAsync.execute(StringParams);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

}
