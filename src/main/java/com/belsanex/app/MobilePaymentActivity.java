/*
 * Runs a screen where the user enters or picks a nine-digit mobile number, asks a web service
 * about that number, and then pays an amount to it. Setup arrives through the public static fields
 * and the listener registered with PaymentCallback, and most methods read resources through the
 * static ctx that onCreate points at this instance. Control runs from the phone field's watcher or
 * the query button through isCorrectPhone and startQuery to postQueryBalance, and the reply comes
 * back in OnWebPostResult, which unlocks the amount and payment controls. Paying runs through
 * btnPayment_OnClick, ConfirmPostAlert, ConfirmAlert and postPayment, and a good reply ends in
 * ShowSuccessAlert. setControlStatus switches between the number-entry group and the payment group
 * at each step.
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
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

/**
 * Request outcomes come back through the WebListener methods below, because every request is built
 * with new WebAPIAsync(this).
 */
public class MobilePaymentActivity extends AppCompatActivity implements WebListener {
    /**
     * Cleared to false in onStop.
     */
    public static boolean isActive;
    public static String TITLE;
    /**
     * Sent as the "UserID;" value in every request.
     */
    public static String USERID;
    public static String ITEMID;
    /**
     * When non-empty, onCreate prefills and locks the number field, and both the home button and
     * the success dialog report to PayListener and close the screen. It must not be null when
     * onCreate runs, because it is compared with equals there.
     */
    public static String PHONENUMBER;
    /**
     * Becomes the first field of every request message before encryption.
     */
    public static String USERPWD;
    public static String ENCKEY;
    /**
     * The user's balance as text, possibly with thousands commas, which are removed before
     * parsing. The phone watcher reloads it from WebAPIAsync.USERBAL, and a payment reply
     * overwrites it.
     */
    public static String BALANCE;
    /**
     * Static, so it must be registered through PaymentCallback before a screen launched with
     * PHONENUMBER set reaches the home button or a successful payment.
     */
    private static PaymentListener PayListener;
    /**
     * Points at the latest instance created; onResume ends the process if it is still null.
     */
    public static Context ctx;
    /**
     * One row per offer from SplitOffer: [0] offer code, [1] and [2] the next two parts (possibly
     * reformatted), and [3] the price from the local database. It is null until an offer reply
     * arrives and after a reset, and CanRenewalOffer reads it.
     */
    String[][] CUSTOFFER = null;
    /**
     * Parsed from field 1 of an offer reply and compared with an offer price in ConfirmPostAlert.
     */
    private double SubcriberBal = 0;
    private Toolbar toolbar;
    private ImageView btnBack;
    private Button btnReset;
    private Button btnPayment;
    private Button btnQuery;
    private EditText txtPhoneNo;
    private EditSpinner txtAmount;
    private ImageButton btnCopy, loadButton;
    private TextView txtTitle, txtData2, txtData3, txtTitle2, txtSubcriberName, txtDataM, txtTitleM, txtBalance, txtAmountText;
    /**
     * The amount to pay, as text. For 73 and 71 numbers it comes from a database lookup of the
     * chosen entry, and otherwise it is the typed text. A reset sets it back to "0".
     */
    private String AMOUNT = "0";
    private ProgressDialog progress;
    /**
     * The most recent request, which the progress dialog's Cancel button cancels.
     */
    private WebAPIAsync postAsync;
    /**
     * "1" makes ConfirmAlert show the already-paid-today warning. It is read from an optional
     * reply field and cleared by a reset.
     */
    private String isPaidToday = "0";

    @Override
    public void onStop() {
        super.onStop();
        // onStop only clears the flag; the number and all other state stay in place.
        isActive = false;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onResume() {
        super.onResume();
        try {
            // Without a context from onCreate the process exits instead of running with no
            // context.
            if (MobilePaymentActivity.ctx != null) {
                WebAPIAsync.HideSoftKeyboard(this);
                // When the shared balance is missing, LogInMonitor.Action gets the context. The
                // phone watcher needs USERBAL to be non-null once nine digits are typed.
                if (WebAPIAsync.USERBAL == null) {
                    LogInMonitor.Action(MobilePaymentActivity.ctx);
                }
            } else
                System.exit(1);
            Intent intent = getIntent();
            // A launch carrying the EXIT extra as true closes this screen straight away.
            if (intent.getBooleanExtra("EXIT", false)) {
                finish();
            }
        } catch (Exception ex) {
            // Any exception while resuming ends the process with status 1.
            System.exit(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobopayment);

        // Must come first: the view setup and every callback below load strings and build dialogs
        // through ctx.
        MobilePaymentActivity.ctx = this;

        WebAPIAsync.loadLocale(MobilePaymentActivity.ctx);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
        txtData2 = (TextView) findViewById(R.id.lbl_data2);
        txtData3 = (TextView) findViewById(R.id.lbl_data3);
        txtTitle2 = (TextView) findViewById(R.id.lbl_title2);
        txtDataM = (TextView) findViewById(R.id.lbl_datam);
        txtTitleM = (TextView) findViewById(R.id.lbl_titlem);
        // The extra-data row stays hidden until a reply carries that field.
        txtDataM.setVisibility(View.INVISIBLE);
        txtTitleM.setVisibility(View.INVISIBLE);
        txtAmountText = (TextView) findViewById(R.id.lbl_amounttext);
        txtBalance = (TextView) findViewById(R.id.lbl_balance);
        btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });
        btnQuery = (Button) findViewById(R.id.btn_query);
        btnQuery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startQuery();
                    }
                }
        );

        btnPayment = (Button) findViewById(R.id.btn_payment);
        btnPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPayment_OnClick();
            }
        });
        txtPhoneNo = (EditText) findViewById(R.id.txt_phoneno);
        // Calling setText on the field from setLogo runs this watcher again with the new text, so
        // a changed prefix settles within the same edit.
        txtPhoneNo.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Empty text only resets the toolbar look; no query is tried.
                if (s == null || s.equals("") || s.length() == 0) {
                    setLogo("");
                    ResetColors();
                    return;
                }
                setLogo(s.toString());
                // Typing the ninth digit starts a query on its own, but only when the user's
                // balance is at least 10. For example, USERBAL "1,250" becomes "1250", and 1250 >=
                // 10, so a query starts. USERBAL "9.50" shows the low-balance alert instead.
                if (s.length() == 9) {
                    // WebAPIAsync.USERBAL must be non-null and numeric once commas are removed, or
                    // this throws.
                    BALANCE = WebAPIAsync.USERBAL.replace(",", "");
                    if (Double.parseDouble(BALANCE) >= 10) {
                        startQuery();
                    } else
                        WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_wrong_balance), MobilePaymentActivity.ctx.getResources().getString(R.string.act_fail));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        txtTitle.setText(MobilePaymentActivity.TITLE);
        btnBack = (ImageView) toolbar.findViewById(R.id.action_bar_back);
        btnBack.setBackgroundColor(getResources().getColor(R.color.transparent));
        txtAmount = (EditSpinner) findViewById(R.id.txt_amount);
        // Turns each amount change into AMOUNT and shows it spelled out in words below the field.
        txtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the amount puts back the placeholder text and leaves AMOUNT unchanged.
                if (s == null || s.equals("") || s.length() == 0) {
                    txtAmountText.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_amount_dec));
                    return;
                }
                DBHelper SQLite = new DBHelper(MobilePaymentActivity.ctx);
                // substring(0, 2) needs at least two characters in the phone field. The 73 and 71
                // prefixes map the chosen list entry to a value through the database, and any
                // other prefix uses the typed text directly.
                if (txtPhoneNo.getText().toString().substring(0, 2).equals("73")) {
                    AMOUNT = SQLite.GetPayListValue("MTNPAY", s.toString());
                } else if (txtPhoneNo.getText().toString().substring(0, 2).equals("71")) {
                    AMOUNT = SQLite.GetPayListValue("SFPAY", s.toString());
                } else
                    AMOUNT = txtAmount.getText().toString();

                // AMOUNT must parse as a number here, or parseDouble throws.
                txtAmountText.setText(SpelNumber.NumToStr(Double.parseDouble(AMOUNT)));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Closes the suggestion list after every change, so choosing an entry also closes
                // the list.
                txtAmount.dismissDropDown();
            }
        });
        // Starts in free-typing mode with a five-character limit. isCorrectPhone switches the mode
        // later to match the number.
        InitSpnner(false, "");
        ((ImageButton) toolbar.findViewById(R.id.action_bar_home)).setOnClickListener(new View.OnClickListener() {
                                                                                          @Override
                                                                                          public void onClick(View v) {
                                                                                              // Only a screen launched with a fixed number reports
                                                                                              // back: it tells the listener false and hides the
                                                                                              // keyboard. The screen closes in both cases.
                                                                                              if (!MobilePaymentActivity.PHONENUMBER.equals("")) {
                                                                                                  PayListener.PaymentCallback(false);
                                                                                                  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                                                  imm.hideSoftInputFromWindow(txtAmount.getWindowToken(), 0);
                                                                                              }
                                                                                              finish();
                                                                                          }
                                                                                      }

        );
        btnCopy = (ImageButton) findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtPhoneNo.isEnabled()) {
                    // Copying works only while the number field is locked, that is after a query
                    // or with a prefilled number. The button turns off when CopyText returns true.
                    btnCopy.setEnabled(!WebAPIAsync.CopyText(MobilePaymentActivity.ctx, txtPhoneNo));
                }
            }
        });
        txtSubcriberName = (TextView) findViewById(R.id.txt_subscriber_name);
        loadButton = (ImageButton) findViewById(R.id.btn_load_contacts);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadContactActivity(txtTitle.getText().toString());
            }
        });
        // Runs after every view is found, because the reset touches nearly all of them. It also
        // sets the first enabled state through setControlStatus(true, false).
        btnReset_OnClick();
        txtBalance.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE + ")");
        // setText fires the phone watcher, so a prefilled nine-digit number starts its query
        // straight away if the balance check passes. Then the field and the reset button are
        // locked.
        if (!MobilePaymentActivity.PHONENUMBER.equals("")) {
            txtPhoneNo.setText(MobilePaymentActivity.PHONENUMBER);
            txtPhoneNo.setEnabled(false);
            btnReset.setEnabled(false);

        } else {
            txtPhoneNo.setEnabled(true);
            btnReset.setEnabled(true);
        }
        // The contact picker sends its choice through this listener. Spaces, dashes and brackets
        // are removed, and a number starting with 967 in any of its three forms keeps only its
        // last nine digits. For example, "(+967) 712-345-678" becomes "+967712345678", then
        // "712345678". Setting the text then runs the phone watcher.
        SearchActivity.OnSelectedItem(new SelectItemListener() {
            @Override
            public void OnSelectedItem(ContactItem itm) {
                String cnm = itm.getDefaultPhone().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                if (cnm.startsWith("00967") || cnm.startsWith("967") || cnm.startsWith("+967")) {
                    cnm = cnm.substring(cnm.length() - 9, cnm.length());
                }
                txtSubcriberName.setText(itm.getContactName());
                txtPhoneNo.setText(cnm);
            }
        });
    }

    /**
     * Shows a progress dialog and waits on a background thread until SearchActivity.ISDONE is
     * true, checking every 10 ms. Then it closes the dialog, sets the picker's static type, title
     * and prefix filter list, and starts SearchActivity. The selection comes back through the
     * listener registered in onCreate.
     */
    private void loadContactActivity(String pageTitle) {
        StartWatingProgress(MobilePaymentActivity.ctx.getResources().getString(R.string.act_loadin_id));
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (!SearchActivity.ISDONE) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                progress.dismiss();
                SearchActivity.TYPE = 1;
                SearchActivity.TITLE = MobilePaymentActivity.TITLE;
                // The first entry is empty, and the rest are prefix patterns ending in %, each in
                // three forms of the country prefix.
                SearchActivity.FILTERVALUES = new String[]{"", "77%", "+96777%", "0096777%", "73%", "+96773%", "0096773%", "71%", "+96771%", "0096771%"};
                Intent intent = new Intent(MobilePaymentActivity.ctx, SearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MobilePaymentActivity.ctx.startActivity(intent);
            }
        });
        newThread.start();

    }

    /**
     * Divides the amount by 1.165 and formats the result to two decimals using the default locale.
     * For example, "1165" gives "1000.00" and "100" gives "85.84". A non-numeric argument throws
     * NumberFormatException.
     */
    private String calcActAmount(String Amount) {

        return String.format("%.2f", (Double.parseDouble(Amount) / 1.165));
    }

    /**
     * Stores one listener for all instances; each call replaces the previous one.
     */
    public static void PaymentCallback(PaymentListener pl) {
        PayListener = pl;
    }

    /**
     * List mode loads the database entries for Key as suggestions, makes the field non-editable
     * and allows up to 8 characters. Free mode removes the suggestions, makes the field editable
     * and allows up to 5 characters, so at most "99999" can be typed. The new length filter
     * replaces any filters set before.
     */
    private void InitSpnner(boolean IsList, String Key) {
        int le = 0;
        if (IsList) {
            DBHelper SQLite = new DBHelper(MobilePaymentActivity.ctx);
            String[] Values = SQLite.GetPayList(Key);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(MobilePaymentActivity.ctx, android.R.layout.simple_spinner_item, Values);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            txtAmount.setAdapter(adapter);
            txtAmount.setEditable(false);
            le = 8;
        } else {
            txtAmount.setAdapter(null);
            txtAmount.setEditable(true);
            le = 5;
        }
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(le);
        txtAmount.setFilters(FilterArray);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Warns before paying when the subscriber's balance is below a matching offer price.
     * CanRenewalOffer(AMOUNT) returns that price, or "0" when no offer matches. For example, with
     * an offer priced "1000", AMOUNT "1500" and SubcriberBal 200, the check 200 < 1000 shows the
     * warning. With SubcriberBal 1200, it goes straight to ConfirmAlert.
     */
    private void ConfirmPostAlert(final String postText, final String text) {
        String[] CanRenewal = CanRenewalOffer(AMOUNT);
        if (SubcriberBal < Double.parseDouble(CanRenewal[0])) {
            if (Double.parseDouble(CanRenewal[0]) > 0) {
                // The integer dialog style comes from the string resource act_dialog_style, so
                // that resource must hold an integer's digits.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MobilePaymentActivity.ctx, R.style.AlertDialogPrivate),
                        Integer.parseInt(MobilePaymentActivity.ctx.getResources().getString(R.string.act_dialog_style)));
                alertDialog.setTitle(MobilePaymentActivity.ctx.getResources().getString(R.string.act_important_warning));
                String SmsText = MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_have_offer_alert);
                // The message template gets the offer price in place of XXXX and the payment
                // amount in place of FFFF.
                SmsText = SmsText.replace("XXXX", CanRenewal[0]);
                SmsText = SmsText.replace("FFFF", AMOUNT);

                alertDialog.setMessage(SmsText);
                alertDialog.setPositiveButton(MobilePaymentActivity.ctx.getResources().getString(R.string.act_execute_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ConfirmAlert(postText, text, true);
                    }
                });
                alertDialog.setNegativeButton(MobilePaymentActivity.ctx.getResources().getString(R.string.act_cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining keeps the number locked and re-enables the amount and payment
                        // controls so the user can change the amount.
                        setControlStatus(false, true);
                    }
                });
                alertDialog.create();
                alertDialog.setCancelable(false);
                alertDialog.show();
                // Returning here stops the direct ConfirmAlert below from running as well; after
                // the warning, ConfirmAlert runs only from the positive button.
                return;
            }
        }
        ConfirmAlert(postText, text, true);
    }

    /**
     * Picks one of three routes. With isPaidToday "1" it asks about paying again today; otherwise,
     * when ShowSMSAlert is true, it asks the user to confirm using the given text; otherwise it
     * sends at once. ConfirmPostAlert always passes true.
     */
    private void ConfirmAlert(final String postText, final String text, boolean ShowSMSAlert) {
        if (isPaidToday.equals("1")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MobilePaymentActivity.ctx, R.style.AlertDialogPrivate),
                    Integer.parseInt(MobilePaymentActivity.ctx.getResources().getString(R.string.act_dialog_style)));
            alertDialog.setTitle(MobilePaymentActivity.ctx.getResources().getString(R.string.act_important_warning));
            String SmsText = MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_doublcate_alert) + MobilePaymentActivity.ctx.getResources().getString(R.string.act_qMark);
            alertDialog.setMessage(SmsText);
            alertDialog.setPositiveButton(MobilePaymentActivity.ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Each route sets the shared WebAPIAsync context, disables every control, and
                    // creates the progress dialog before postPayment. The order matters because
                    // the reply handlers dismiss that dialog.
                    WebAPIAsync.CONTEXT = MobilePaymentActivity.ctx;
                    setControlStatus(false, false);
                    StartWatingProgress(MobilePaymentActivity.ctx.getResources().getString(R.string.act_sending_id));
                    postPayment(USERID, postText);
                }
            });
            alertDialog.setNegativeButton(MobilePaymentActivity.ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setControlStatus(false, true);
                }
            });
            alertDialog.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else if (ShowSMSAlert) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MobilePaymentActivity.ctx, R.style.AlertDialogPublic),
                    Integer.parseInt(MobilePaymentActivity.ctx.getResources().getString(R.string.act_dialog_style)));
            alertDialog.setTitle(MobilePaymentActivity.ctx.getResources().getString(R.string.act_warning));
            String SmsText = MobilePaymentActivity.ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + text + MobilePaymentActivity.ctx.getResources().getString(R.string.act_qMark);
            alertDialog.setMessage(SmsText);
            alertDialog.setPositiveButton(MobilePaymentActivity.ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    WebAPIAsync.CONTEXT = MobilePaymentActivity.ctx;
                    setControlStatus(false, false);
                    StartWatingProgress(MobilePaymentActivity.ctx.getResources().getString(R.string.act_sending_id));
                    postPayment(USERID, postText);
                }
            });
            alertDialog.setNegativeButton(MobilePaymentActivity.ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setControlStatus(false, true);
                }
            });
            alertDialog.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            WebAPIAsync.CONTEXT = MobilePaymentActivity.ctx;
            setControlStatus(false, false);

            StartWatingProgress(MobilePaymentActivity.ctx.getResources().getString(R.string.act_sending_id));
            postPayment(USERID, postText);
        }
    }

    @Override
    public void OnWebPostFail() {
        progress.dismiss();
        // Back to number entry, as a failure reply does.
        setControlStatus(true, false);
        WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_sendsmsfail), MobilePaymentActivity.ctx.getResources().getString(R.string.act_fail));

    }

    @Override
    public void OnWebPostSent(String result) {
    }

    @Override
    public void OnWebPostResult(String PostMethod, String result) {
        progress.dismiss();
        String parser = MobilePaymentActivity.ctx.getResources().getString(R.string.smstext_parser);
        String post = MobilePaymentActivity.ctx.getResources().getString(R.string.act_serv_pstpid);
        String pre = MobilePaymentActivity.ctx.getResources().getString(R.string.act_serv_prepid);
        String[] fields = result.split(parser);
        // The names are upper-cased, like PostMethod below, so the comparison ignores case.
        String QueryOffer = "QueryOffer1Response".toUpperCase();
        String QueryBalance = "QueryBalanceResponse".toUpperCase();
        String SetPayment = "DoPaymentResponse".toUpperCase();


        if (fields[0].toUpperCase().equals("OK") || fields[0].toUpperCase().equals("HOLD")) {

            if (PostMethod.toUpperCase().equals(QueryOffer)) {
                // [1] Balance, [2] ServType, [3] offers
                progress.dismiss();
                // Offers sit in field 3. A missing or empty field is replaced by "0!0!0", which
                // SplitOffer turns into one row with code "0" and the database price for that
                // code.
                if (fields.length >= 4) {
                    if (!fields[3].equals(""))
                        SplitOffer(fields[3]);
                    else
                        SplitOffer("0!0!0");
                } else
                    SplitOffer("0!0!0");

                txtData2.setText(fields[1]);
                // Commas are removed before parsing, so "1,500.25" becomes 1500.25.
                SubcriberBal = Double.parseDouble(fields[1].replace(",", ""));
                txtDataM.setVisibility(View.INVISIBLE);
                txtTitleM.setVisibility(View.INVISIBLE);
                // Service type "1" shows the post label and, when present, the extra field 5; any
                // other value shows the pre label.
                if (fields[2].equals("1")) {
                    try {
                        txtData3.setText(post);
                        if (fields.length > 5) {
                            txtTitleM.setVisibility(View.VISIBLE);
                            txtDataM.setVisibility(View.VISIBLE);
                            txtDataM.setText(fields[5]);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    txtData3.setText(pre);
                }
                // The optional field 6 updates the paid-today flag; when absent, the flag keeps
                // its value.
                if (fields.length > 6) {
                    isPaidToday = fields[6];
                }

                // Keeps the number locked and opens the amount and payment controls.
                setControlStatus(false, true);
            } else if (PostMethod.toUpperCase().equals(QueryBalance)) {

                // [1] Balance, [2] ServType
                txtData2.setText(fields[1]);
                // The extra row is hidden first and shown again only when a type-"1" reply carries
                // field 3.
                txtTitleM.setVisibility(View.INVISIBLE);
                txtDataM.setVisibility(View.INVISIBLE);
                txtTitle2.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_query_title1));
                if (fields[2].equals("1")) {
                    // An exception while filling the extra row is ignored, so the type label set
                    // just before it stays.
                    try {
                        txtData3.setText(post);
                        if (fields.length > 3) {
                            txtTitleM.setVisibility(View.VISIBLE);
                            txtDataM.setVisibility(View.VISIBLE);
                            txtDataM.setText(fields[3]);
                        }
                    } catch (Exception ex) {

                    }
                } else if (fields[2].equals("1")) {
                    txtData3.setText(post);
                } else if (fields[2].equals("2")) {
                    // Type "2" shows the pre label, and any other value shows the unavailable
                    // label.
                    txtData3.setText(pre);
                } else {
                    txtData3.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.act_unavailable_label));
                }
                setControlStatus(false, true);
                txtAmount.requestFocus();
                // The balance label is refreshed from BALANCE as it stands; a balance query does
                // not change BALANCE.
                txtBalance.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE + ")");
                // The optional field 4 updates the paid-today flag.
                if (fields.length > 4) {
                    isPaidToday = fields[4];
                }
            } else if (PostMethod.toUpperCase().equals(SetPayment)) {
                // [1] Balance
                BALANCE = fields[1];

                WebAPIAsync.USERBAL = fields[1];
                txtBalance.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE + ")");
                ShowSuccessAlert();
            }
        } else {
            // Replies with at least three fields show "(" field 1 "): " field 2; shorter replies
            // are shown whole. Either way the screen goes back to number entry.
            if (fields.length >= 3) {
                WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, "(" + fields[1] + "): " + fields[2], MobilePaymentActivity.ctx.getResources().getString(R.string.act_fail));
            } else {
                WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, result, MobilePaymentActivity.ctx.getResources().getString(R.string.act_fail));
            }
            setControlStatus(true, false);
        }

    }

    /**
     * Returns {price, label} for the first offer row, in order, with a positive price that is
     * below or equal to TotalCost. For example, with prices "500" and "1000" and TotalCost "800",
     * the result is {"500", less-than label}. With TotalCost "300", or with no rows, it is {"0",
     * ""}. TotalCost and every row's price must parse as numbers.
     */
    private String[] CanRenewalOffer(String TotalCost) {
        String[] Result = {"0", ""};
        if (CUSTOFFER != null) {
            for (String[] Item : CUSTOFFER) {
                if (Double.parseDouble(TotalCost) > Double.parseDouble(Item[3]) && Double.parseDouble(Item[3]) > 0) {
                    Result[0] = Item[3];
                    Result[1] = MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_less_then);
                    return Result;
                } else if (Double.parseDouble(TotalCost) == Double.parseDouble(Item[3]) && Double.parseDouble(Item[3]) > 0) {
                    Result[0] = Item[3];
                    Result[1] = MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_eqel_then);
                    return Result;
                }
            }
            return Result;
        } else
            return Result;
    }

    /**
     * Reads a comma-separated list of offers, each made of "!"-separated parts, into CUSTOFFER,
     * replacing any rows from before. Part 0 is kept as it is. A later part longer than eight
     * characters becomes its first eight in 4-2-2 groups joined by dashes, so "ABCDEFGHIJ" becomes
     * "ABCD-EF-GH", and shorter parts are copied unchanged. An offer with more than four parts
     * overruns the four-column row and throws. An empty string leaves CUSTOFFER untouched.
     */
    private void SplitOffer(String Offer) {
        DBHelper SQLite = new DBHelper(MobilePaymentActivity.ctx);
        if (!Offer.equals("")) {
            String Price = "";
            String[] Fields;
            String[] Values = Offer.split(",");
            CUSTOFFER = new String[Values.length][4];
            int current = 0;
            for (String loopV : Values) {
                Fields = loopV.split("!");
                // Columns 1 and 2 start empty, so an offer that has only a code still has non-null
                // text there.
                CUSTOFFER[current][1] = "";
                CUSTOFFER[current][2] = "";
                for (int x = 0; x < Fields.length; x++) {
                    if (x > 0 && Fields[x].length() > 8) {
                        if (Fields[x].length() > 8) {
                            CUSTOFFER[current][x] = Fields[x].substring(0, 4) + "-" + Fields[x].substring(4, 6) + "-" + Fields[x].substring(6, 8);
                        } else
                            CUSTOFFER[current][x] = Fields[x] != null ? Fields[x] : "";
                    } else {
                        CUSTOFFER[current][x] = Fields[x];
                    }
                }
                // Column 3 is always replaced by the database price for the offer code, even when
                // the offer carried a fourth part.
                Price = SQLite.GetOfferPrice(CUSTOFFER[current][0]);
                CUSTOFFER[current][3] = Price;
                current += 1;
            }
        }
    }

    /**
     * Shows the success message with the new balance. The dialog cannot be cancelled, so OK is the
     * only way out. A screen launched with a fixed number reports true and closes; otherwise the
     * amount is cleared and the same number is queried again to refresh its details.
     */
    private void ShowSuccessAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MobilePaymentActivity.ctx, R.style.AlertDialogPublic),
                Integer.parseInt(MobilePaymentActivity.ctx.getResources().getString(R.string.act_dialog_style)));
        alertDialog.setTitle(MobilePaymentActivity.ctx.getResources().getString(R.string.act_succes));
        String SmsText = MobilePaymentActivity.ctx.getResources().getString(R.string.success_proc) + "\n" + MobilePaymentActivity.ctx.getResources().getString(R.string.act_balace) + " " + BALANCE + " " + MobilePaymentActivity.ctx.getResources().getString(R.string.act_rial);
        alertDialog.setMessage(SmsText);
        alertDialog.setPositiveButton(MobilePaymentActivity.ctx.getResources().getString(R.string.act_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!MobilePaymentActivity.PHONENUMBER.equals("")) {
                    PayListener.PaymentCallback(true);
                    finish();
                } else {
                    txtAmountText.setText("");
                    txtAmount.setText("");
                    startQuery();
                }

            }
        });

        alertDialog.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Builds a new dialog each time and stores it in progress, which the reply handlers dismiss.
     * Back cannot close it. Cancel closes it and cancels the current request, and any exception
     * from that, such as no request having started, is ignored.
     */
    private void StartWatingProgress(String title) {
        progress = new ProgressDialog(MobilePaymentActivity.ctx, Integer.parseInt(MobilePaymentActivity.ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(title);
        progress.setMessage(MobilePaymentActivity.ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface mDialog, int which) {
                mDialog.dismiss();
                try {
                    postAsync.cancel(true);
                } catch (Exception ex) {
                }
            }
        });
        progress.show();
    }

    /**
     * Returns the screen to its first state: number entry enabled and payment disabled. Clearing
     * the phone text runs its watcher, which resets the toolbar, and clearing the amount runs the
     * amount watcher's empty branch. The paid-today flag and offer rows are cleared so nothing
     * from the last number carries over.
     */
    private void btnReset_OnClick() {
        setControlStatus(true, false);
        txtPhoneNo.setText("");
        txtAmount.setText("");
        AMOUNT = "0";
        txtAmount.setHint(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_amount_title));

        btnBack.setBackgroundColor(getResources().getColor(R.color.transparent));
        txtData2.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_detail_dec));
        txtData3.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_detail_dec));
        txtSubcriberName.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_detail_dec));
        txtTitleM.setVisibility(View.INVISIBLE);
        txtDataM.setVisibility(View.INVISIBLE);
        txtDataM.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_detail_dec));
        isPaidToday = "0";
        CUSTOFFER = null;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtPhoneNo, 0);
        txtPhoneNo.requestFocus();
    }

    /**
     * status turns the number-entry group on or off: phone field, contacts button and query
     * button. status2 does the same for the payment group: payment button, amount field and copy
     * button. The calls used are (true, false) for entry, (false, true) after a query and (false,
     * false) while sending.
     */
    private void setControlStatus(boolean status, boolean status2) {
        txtPhoneNo.setEnabled(status);
        loadButton.setEnabled(status);
        btnQuery.setEnabled(status);
        btnPayment.setEnabled(status2);
        txtAmount.setEnabled(status2);
        btnCopy.setEnabled(status2);
    }

    /**
     * Hands the work to the UI thread: the handler is created on the calling thread, and the
     * background thread posts back to it after a 1 ms pause. isCorrectPhone then validates the
     * number and sets the amount mode. The prefix picks an availability flag in the database and a
     * service id, and an unavailable service returns with no message. The request message holds
     * the password, a sequence placeholder, the number, the service id, "0" and the device ESN,
     * joined by the parser string.
     */
    private void startQuery() {
        final Handler handler = new Handler();
        Thread pPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Post a message to the UI thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCorrectPhone()) {
                            String serviceId = "0";
                            try {
                                DBHelper SQLite = new DBHelper(MobilePaymentActivity.ctx);
                                // A 77 number skips the else block and is sent with id "005" by
                                // the code after it.
                                if (txtPhoneNo.getText().toString().startsWith("77")) {
                                    if (!SQLite.GetServiceAvailability("YMCollectServiceAvailable"))
                                        return;
                                    serviceId = "005";
                                } else {
                                    if (txtPhoneNo.getText().toString().startsWith("73")) {
                                        if (!SQLite.GetServiceAvailability("MTNCollectServiceAvailable"))
                                            return;
                                        serviceId = "006";
                                    } else if (txtPhoneNo.getText().toString().startsWith("71")) {
                                        if (!SQLite.GetServiceAvailability("SABAFONCollectServiceAvailable"))
                                            return;
                                        serviceId = "027";
                                    } else if (txtPhoneNo.getText().toString().startsWith("70")) {
                                        if (!SQLite.GetServiceAvailability("YTELCollectServiceAvailable"))
                                            return;
                                        serviceId = "0";
                                    }
                                    // When no service id was set, the request is skipped and the
                                    // payment controls open directly. That happens for 70, and for
                                    // any other prefix without an availability check.
                                    if (!serviceId.equals("0")) {
                                        String parser = MobilePaymentActivity.ctx.getResources().getString(R.string.smstext_parser);
                                        String smsText = MobilePaymentActivity.USERPWD + parser + "*SEQUNCE*" + parser + txtPhoneNo.getText().toString() + parser + serviceId + parser + "0" + parser + Crypto.getDeviceESN(MobilePaymentActivity.ctx);
                                        StartWatingProgress(MobilePaymentActivity.ctx.getResources().getString(R.string.act_sending_id));
                                        if (txtPhoneNo.getText().toString().substring(0, 2).equals("77")) {
                                            postQueryBalance(USERID, smsText);
                                        } else {
                                            postQueryBalance(USERID, smsText);
                                        }
                                        return;
                                    }
                                    setControlStatus(false, true);
                                    return;
                                }
                                String parser = MobilePaymentActivity.ctx.getResources().getString(R.string.smstext_parser);
                                String smsText = MobilePaymentActivity.USERPWD + parser + "*SEQUNCE*" + parser + txtPhoneNo.getText().toString() + parser + serviceId + parser + "0" + parser + Crypto.getDeviceESN(MobilePaymentActivity.ctx);
                                StartWatingProgress(MobilePaymentActivity.ctx.getResources().getString(R.string.act_sending_id));
                                if (txtPhoneNo.getText().toString().substring(0, 2).equals("77")) {
                                    postQueryBalance(USERID, smsText);
                                } else {
                                    postQueryBalance(USERID, smsText);
                                }
                            } catch (Exception e) {
                                WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_sendsmsfail), MobilePaymentActivity.ctx.getResources().getString(R.string.act_fail));
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        pPThread.start();
    }

    /**
     * Validates the number again, which also resets the amount mode, and then checks AMOUNT
     * against the balance and a minimum of 10. For example, with BALANCE "1,000", AMOUNT "1200"
     * leaves -200 and shows the low-balance alert, while AMOUNT "5" leaves 995 but shows the
     * wrong-amount alert. A valid amount builds the payment message and starts the confirmation
     * chain with TITLE as the text.
     */
    private void btnPayment_OnClick() {
        if (isCorrectPhone()) {
            //=== Check Amount ===
            String amt = AMOUNT;
            if (amt.isEmpty() || amt.trim().equals("")) {
                // Wrong Amount
                WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_wrong_amount), MobilePaymentActivity.ctx.getResources().getString(R.string.act_warning));
            } else {
                // parseDouble on AMOUNT and BALANCE runs outside the try, so non-numeric text
                // there throws out of the click handler.
                double Amount = Double.parseDouble(amt);
                String strBalance = BALANCE.replace(",", "");
                double Remain = Double.parseDouble(strBalance) - Amount;
                if (Remain < 0) {
                    WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_wrong_balance), MobilePaymentActivity.ctx.getResources().getString(R.string.act_fail));
                } else if (Amount < 10) {
                    // Wrong Amount
                    WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_wrong_amount), MobilePaymentActivity.ctx.getResources().getString(R.string.act_warning));
                } else {
                    String smsText = "";
                    try {

                        String parser = MobilePaymentActivity.ctx.getResources().getString(R.string.smstext_parser);
                        // The payment message has no service-id field: password, sequence
                        // placeholder, number, amount and device ESN.
                        smsText = MobilePaymentActivity.USERPWD + parser + "*SEQUNCE*" + parser + txtPhoneNo.getText().toString() + parser + amt + parser + Crypto.getDeviceESN(MobilePaymentActivity.ctx);
                        ConfirmPostAlert(smsText, TITLE);
                    } catch (Exception e) {
                        WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_sendsmsfail), MobilePaymentActivity.ctx.getResources().getString(R.string.act_fail));
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Styles the toolbar and amount hint for the 77, 73 or 71 prefix. Any other two-character
     * start, such as 70 or 78, is cut back to "7" with the cursor after it, or cleared when it
     * does not start with 7. A single character other than 7 is cleared. So the field keeps only
     * numbers starting 77, 73 or 71. The setText calls run the phone watcher again with the
     * shortened text.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setLogo(String Code) {
        if (Code.length() >= 2) {
            switch (Code.substring(0, 2)) {
                case "77":
                    btnBack.setImageResource(R.drawable.yem_logo);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.red1_yem11));
                    txtTitle.setTextColor(getResources().getColor(R.color.white));
                    txtAmount.setHint(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_mobile_amount_title));
                    break;
                case "73":
                    txtAmount.setHint(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_amount_title));
                    btnBack.setImageResource(R.drawable.mtn_logo);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.Golden));
                    txtTitle.setTextColor(getResources().getColor(R.color.black));

                    break;
                case "71":
                    txtAmount.setHint(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_amount_title));
                    btnBack.setImageResource(R.drawable.sabafon_logo);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.blue1));
                    txtTitle.setTextColor(getResources().getColor(R.color.white));
                    break;
                default:
                    if (txtPhoneNo.getText().toString().startsWith("7")) {
                        txtPhoneNo.setText(Code.substring(0, 1));
                        txtPhoneNo.setSelection(1);
                    } else {
                        txtPhoneNo.setText("");
                    }
                    ResetColors();
            }
        } else if (Code.length() >= 1) {
            ResetColors();
            if(!Code.substring(0, 1).equals("7") )
                    txtPhoneNo.setText("");
        } else {
            ResetColors();
        }

    }

    /**
     * Puts back the neutral header colour, white title, empty logo and the default amount hint.
     */
    private void ResetColors() {
        toolbar.setBackgroundColor(getResources().getColor(R.color.header_color));
        txtTitle.setTextColor(getResources().getColor(R.color.white));
        btnBack.setBackgroundColor(getResources().getColor(R.color.transparent));
        btnBack.setImageResource(android.R.color.transparent);
        txtAmount.setHint(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_amount_title));
    }

    /**
     * Hides the keyboard and accepts only nine-character numbers that start with 7, are not the
     * blocked 7786 prefix and are not one of the four repeated-digit numbers listed. Each failure
     * shows an alert and returns false. On success it also sets the amount field to list mode for
     * 73 and 71 and to free mode otherwise, so query and payment always match the field to the
     * number.
     */
    private boolean isCorrectPhone() {
        WebAPIAsync.HideSoftKeyboard(this);
        String mobNo = txtPhoneNo.getText().toString();
        if (mobNo.isEmpty() || mobNo.trim().equals("")) {
            // Wrong Mobilephone
            WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_wrong_phone), MobilePaymentActivity.ctx.getResources().getString(R.string.act_warning));
            return false;
        }
        if (mobNo.length() != 9) {
            // Wrong Mobilephone
            WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_wrong_phone), MobilePaymentActivity.ctx.getResources().getString(R.string.act_warning));
            return false;
        }
        // Taking four characters is safe because the length was just checked to be nine.
        String Key = mobNo.substring(0, 4);
        if (Key.equals("7786")) {
            // Charging number
            WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_charging_number_alert), MobilePaymentActivity.ctx.getResources().getString(R.string.act_warning));
            return false;
        }
        if (!mobNo.substring(0, 1).equals("7") ||
                mobNo.equals("777777777") ||
                mobNo.equals("733333333") ||
                mobNo.equals("711111111") ||
                mobNo.equals("700000000")) {
            // Wrong Mobilephone
            WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_wrong_phone), MobilePaymentActivity.ctx.getResources().getString(R.string.act_warning));
            return false;
        }
        if (mobNo.substring(0, 2).equals("73")) {
            InitSpnner(true, "MTNPAY");
        } else if (mobNo.substring(0, 2).equals("71")) {
            InitSpnner(true, "SFPAY");
        } else
            InitSpnner(false, "");
        return true;
    }

    //================================================================================
    //**************************** Query Offers ************************************
    //================================================================================
    public void postQueryOffers(String UserID, String Message) {
        // Sends only when the permission check at level 2 passes; otherwise it just dismisses the
        // progress dialog. The sequence placeholder is replaced with WebAPIAsync.SEQ() and the
        // whole message is encrypted with WebAPIAsync.ENCKEY. The reply reaches OnWebPostResult or
        // OnWebPostFail through this listener.
        if (WebAPIAsync.isPermitted(MobilePaymentActivity.ctx, 2)) {
            String PostMethod;
            PostMethod = "QueryOffer1";
            // The request values are the method name, "UserID;" plus the id, and "UserToken;" plus
            // the encrypted message.
            String[] values = new String[3];
            values[0] = PostMethod;
            values[1] = "UserID;" + UserID;

            Message = Message.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
            try {
                String EncText = "UserToken;" + Crypto.Encrypt(Message, WebAPIAsync.ENCKEY);
                values[2] = EncText;
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = PostMethod;
                postAsync.execute(values);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, e.getMessage(), MobilePaymentActivity.ctx.getResources().getString(R.string.act_warning));
            }
        } else
            progress.dismiss();
    }

    //================================================================================
    //**************************** Query Balance ************************************
    //================================================================================
    public void postQueryBalance(String UserID, String Message) {
        // When the check with level 1 fails, nothing is sent and the open progress dialog is
        // dismissed.
        if (WebAPIAsync.isPermitted(MobilePaymentActivity.ctx, 1)) {
            String PostMethod;
            PostMethod = "QueryBalance";
            String[] values = new String[3];
            values[0] = PostMethod;
            values[1] = "UserID;" + UserID;
            // The sequence value is taken at send time and put in before encryption, so the token
            // carries it.
            Message = Message.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
            try {
                String EncText = "UserToken;" + Crypto.Encrypt(Message, WebAPIAsync.ENCKEY);
                values[2] = EncText;
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = PostMethod;
                // The reply reaches OnWebPostResult under this request's method name.
                postAsync.execute(values);
            } catch (Exception e) {
                e.printStackTrace();
                // An encryption or send error closes the progress dialog before showing the
                // message.
                progress.dismiss();
                WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, e.getMessage(), MobilePaymentActivity.ctx.getResources().getString(R.string.act_warning));
            }
        } else
            progress.dismiss();
    }
    //================================================================================
    //*******************************Do Payment********************************
    //================================================================================

    public void postPayment(String UserID, String Message) {

        // Builds the same three values as the query requests, but without a permission check. A
        // caller must have shown the progress dialog first, because both reply handlers dismiss
        // it.
        String PostMethod;
        PostMethod = "DoPayment";
        String[] values = new String[3];
        values[0] = PostMethod;
        values[1] = "UserID;" + UserID;

        Message = Message.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            String EncText = "UserToken;" + Crypto.Encrypt(Message, WebAPIAsync.ENCKEY);
            values[2] = EncText;
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = PostMethod;
            // The reply arrives in OnWebPostResult, where the success branch updates both
            // balances.
            postAsync.execute(values);
        } catch (Exception e) {
            // An error here shows the exception message; the progress dialog opened by
            // ConfirmAlert stays open.
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, e.getMessage(), MobilePaymentActivity.ctx.getResources().getString(R.string.act_warning));
        }
    }
}
