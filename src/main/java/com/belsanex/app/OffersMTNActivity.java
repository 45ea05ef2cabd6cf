/*
 * Lets the user enter or pick a nine-digit number starting with 73, lists locally stored offers
 * for a chosen payment type, and submits the chosen offer to a web service after a confirmation
 * step. Typing or picking a contact fills txtPhoneNo. At nine digits the watcher runs startQuery,
 * and after isCorrectPhone passes it shows the payment-type radio buttons. Choosing one runs
 * loadLocalOffers on a worker thread, and handler turns DBHelper.DataOffers into tappable rows. A
 * row opens an action sheet whose button checks cost against BALANCE and goes through
 * btnAddNew_OnClick and ConfirmPostAlert to postAddNew. Static fields such as ctx, TITLE, USERPWD,
 * CUSTOFFER and WebAPIAsync.USERBAL carry state shared with other screens.
 */
package com.belsanex.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

/**
 * <h1>Offers list activity.</h1>
 * Activity that shows the list of MTN offers.
 */
public class OffersMTNActivity extends AppCompatActivity
        implements ActionSheet.ActionSheetListener
{
    /**
     * Offer ids the subscriber already has, matched case-insensitively by isInCustOffers; null
     * means none, and btnReset_OnClick sets it back to null.
     */
    public static String[] CUSTOFFER;
    /**
     * The web request in flight, kept so the progress dialog's cancel button can cancel it.
     */
    private WebAPIAsync postAsync;
    /**
     * Static reference to the most recently created instance, set in onCreate; worker threads,
     * dialogs and resource lookups all go through it, and onResume ends the process when it is
     * null.
     */
    public static Context ctx;
    private TableLayout tableLayout;
    /**
     * Column values of one offer row: index 0 is the offer id, 1 the name and 2 the cost, as read
     * by showOfferCost and onOtherButtonClick. A row tap replaces it with that row's tag.
     */
    private String[] offerData;
    private ProgressDialog progress;
    private Button btnQuery;
    private Button btnReset;
    /**
     * TITLE is shown in the toolbar and handed to the contact search. USERPWD is the first field
     * of the user token. BALANCE is the user balance with commas removed, refreshed before each
     * query and after a successful purchase.
     */
    public static String TITLE, USERID, USERPWD, BALANCE;
    private ActionSheet iActionSheet;
    private boolean isShownSheet = false;
    /**
     * The offer being bought; filled from offerData on a row tap or sheet click and cleared to
     * empty strings on reset.
     */
    public String NEW_OFFERID, NEW_OFFERNAME, NEW_OFFERCOST;
    private TextView txtData2;
    private EditText txtPhoneNo;
    private TextView txtBalance;
    private ImageButton loadButton;
    private TextView txtSubcriberName;
    private TextView txtTitle;
    private Toolbar toolbar;
    private RadioButton rdoPrePaid;
    private RadioButton rdoPostPaid;
    /**
     * "2" after the prepaid button, "1" after the postpaid button and "0" after reset; it replaces
     * XXX in the offer SQL and is sent in the operation token.
     */
    private String MobileType;
    private RadioGroup radioGroup;
    /**
     * Cleared whenever the activity stops.
     */
    public static boolean isActive = false;

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Without ctx the listeners and handler cannot resolve resources, so the process is
            // ended. With ctx, a missing balance hands control to LogInMonitor.
            if (ctx != null) {
                WebAPIAsync.HideSoftKeyboard(this);
                if (WebAPIAsync.USERBAL == null)
                    LogInMonitor.Action(ctx);
            } else
                System.exit(1);
            // An EXIT extra set to true closes the activity here and also in onCreate.
            if (getIntent().getBooleanExtra("EXIT", false))
                this.finish();
        } catch (Exception ex) {
            // Any exception while resuming also ends the process.
            System.exit(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers_mtn);
        // Set before any listener is wired, because every handler below reads ctx.
        ctx = this;
        toolbar = findViewById(R.id.toolbar);
        // finish only schedules closing, so the rest of onCreate still runs and must find all
        // views.
        if (getIntent().getBooleanExtra("EXIT", false))
            finish();

        tableLayout = findViewById(R.id.tableOffers);
        txtTitle = toolbar.findViewById(R.id.title_text);

        txtData2 = findViewById(R.id.lbl_data2);
        txtBalance = findViewById(R.id.lbl_balance);
        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });

        btnQuery = findViewById(R.id.btn_query);
        btnQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strips thousands separators before parsing, e.g. "1,250" becomes 1250.0; this
                // button needs a balance of zero or more, while the nine-digit auto-query below
                // needs at least 10.
                BALANCE = WebAPIAsync.USERBAL.replace(",", "");
                double bal = Double.parseDouble(BALANCE);
                if (bal >= 0)
                    btnQuery_OnClick();
                else
                    WebAPIAsync.showAlertDialog(ctx
                            , ctx.getResources().getString(R.string.act_wrong_balance)
                            , ctx.getResources().getString(R.string.act_fail));
            }
        });

        loadButton = findViewById(R.id.btn_load_contacts);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContactActivity(txtTitle.getText().toString());
            }
        });

        txtPhoneNo = findViewById(R.id.txt_phoneno);
        txtPhoneNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // unused
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text first goes through setLogo, which may rewrite the field and fire
                // this watcher again. The query starts automatically on reaching exactly nine
                // characters.
                if (s != null && !s.equals("") && s.length() != 0) {
                    setLogo(s.toString());
                    if (s.length() == 9) {
                        BALANCE = WebAPIAsync.USERBAL.replace(",", "");
                        double bal = Double.parseDouble(BALANCE);
                        if (bal >= 10)
                            btnQuery_OnClick();
                        else
                            WebAPIAsync.showAlertDialog(ctx
                                    , ctx.getResources().getString(R.string.act_wrong_balance)
                                    , ctx.getResources().getString(R.string.act_fail));
                    }
                } else {
                    // For empty text, setLogo("") does nothing, because neither of its length
                    // checks passes.
                    setLogo("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // unused
            }
        });

        radioGroup = findViewById(R.id.radio_Group);
        rdoPrePaid = findViewById(R.id.rdo_prepid);
        rdoPrePaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileType = "2";
                Radio_OnClick(MobileType);
            }
        });

        rdoPostPaid = findViewById(R.id.rdo_pstpid);
        rdoPostPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileType = "1";
                Radio_OnClick(MobileType);
            }
        });

        // TITLE must already be set by the screen that opened this one.
        txtTitle.setText(TITLE);

        // Set back function
        ImageButton iButton = toolbar.findViewById(R.id.action_bar_home);
        iButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtSubcriberName = findViewById(R.id.txt_contact_name);
        // Registers a static callback that SearchMTNActivity calls with the picked contact;
        // spaces, dashes and parentheses are removed from its default phone first.
        SearchMTNActivity.OnSelectedItem(new SelectMTNItemListener() {
            @Override
            public void OnSelectedItem(ContactItem contactItem) {
                String contactName = contactItem.getContactName();
                String contactPhone = contactItem.getDefaultPhone()
                        .replace(" ", "")
                        .replace("-", "")
                        .replace("(", "")
                        .replace(")", "");
                // Numbers with one of the three listed prefix forms keep only their last nine
                // digits, e.g. "+967 73-123-4567" becomes "+967731234567" and then "731234567".
                if (contactPhone.startsWith("00967") || contactPhone.startsWith("967") || contactPhone.startsWith("+967")) {
                    // length - 9
                    contactPhone = contactPhone.substring(contactPhone.length() - 9, contactPhone.length());
                }
                txtSubcriberName.setText(contactItem.getContactName());
                // Setting the text fires the TextWatcher, so a nine-digit contact number starts
                // the query on its own.
                txtPhoneNo.setText(contactPhone);
            }
        });
        // Starting state: number entry enabled, radio group hidden until a number passes
        // validation.
        setControlStatus(true, false);
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)
                + ": (" + WebAPIAsync.USERBAL + ")");
    }

    /**
     * Shows a waiting dialog, then a worker thread polls SearchMTNActivity.ISDONE every 10 ms.
     * Once it is true, the thread sets the search screen's static TYPE, TITLE and filter values
     * and starts it through ctx with FLAG_ACTIVITY_NEW_TASK.
     */
    private void loadContactActivity(String ActivityTitle) {
        StartWatingProgress(ctx.getResources().getString(R.string.act_loadin_id));

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!SearchMTNActivity.ISDONE) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                progress.dismiss();
                SearchMTNActivity.TYPE = 3;
                SearchMTNActivity.TITLE = TITLE;
                // Filter patterns for the contact search: an empty value, then a local 73 prefix
                // and two international forms of it, each ending in a % wildcard.
                SearchMTNActivity.FILTERVALUES = new String[]{"", "73%", "+96773%", "0096773%"};
                Intent iActivity = new Intent(ctx, SearchMTNActivity.class);
                iActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(iActivity);
            }
        }).start();
    }

    /**
     * Created during field initialisation, so it handles messages on the main thread. Each message
     * makes it read the static cursor left by DBHelper.getLocalOffers and rebuild the offer table
     * from it.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("deprecation")
            Cursor cursor = DBHelper.DataOffers;
            if (cursor != null) {
                try {
                    WebAPIAsync.HideSoftKeyboard((Activity) ctx);
                    // Rows are cleared only when the cursor has results, so an empty result leaves
                    // the previous list on screen.
                    if (cursor.getCount() > 0) {
                        tableLayout.removeAllViews();
                        while (cursor.moveToNext()) {
                            byte[] blob;
                            offerData = new String[cursor.getColumnCount()];
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                // Blob columns are decoded with the platform default charset;
                                // other columns go through String.valueOf, so a null column
                                // becomes the text "null".
                                if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                                    blob = cursor.getBlob(i);
                                    offerData[i] = new String(blob);
                                } else {
                                    offerData[i] = String.valueOf(cursor.getString(i));
                                }
                            }
                            View Layout = View.inflate(ctx, R.layout.item_offer, null);
                            TextView txtDataName = Layout.findViewById(R.id.txtOfferName);
                            // Each row carries its own value array as its tag, so a tap reads that
                            // row's values; offerData ends the loop holding the last row's values.
                            Layout.setTag(offerData);
                            txtDataName.setText(cursor.getString(cursor.getColumnIndex("OfferName")));
                            // The table's tag is overwritten for every row and ends with the last
                            // row's OfferId.
                            tableLayout.setTag(String.valueOf(cursor.getInt(cursor.getColumnIndex("OfferId"))));
                            Layout.setVerticalScrollBarEnabled(true);
                            Layout.setClickable(true);
                            Layout.setOnClickListener(tablerowOnClickListener);
                            tableLayout.addView(Layout);
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(ctx
                            , ex.getMessage()
                            , Toast.LENGTH_LONG).show();
                }

                cursor.close();
                tableLayout.refreshDrawableState();
            } else {
                Toast.makeText(ctx
                        , ctx.getResources().getString(R.string.db_misseddb)
                        , Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Returns without loading when the service-availability flag read through DBHelper is off.
     * Otherwise it runs the query once on the calling thread. If that returns null it switches to
     * the default offer SQL for the current MobileType, then runs the query again on a worker
     * thread and signals handler.
     */
    protected void loadLocalOffers(String Sql) {
        final DBHelper db = new DBHelper(ctx);
        boolean iSEnabled = db.GetServiceAvailability("MTNCollectServiceAvailable");
        if (!iSEnabled)
            return;
        if (db.getLocalOffers(Sql) == null)
            Sql = ctx.getResources().getString(R.string.sql_offer_mtn).replace("XXX", MobileType);
        final String sql = Sql;
        Thread t = new Thread() {
            @Override
            public void run() {
                db.getLocalOffers(sql);
                // The message content is ignored; handler only needs the signal that
                // DBHelper.DataOffers has been refreshed.
                handler.sendEmptyMessage(0);

            }
        };
        t.start();
    }

    /**
     * A non-empty cost is shown as the number plus its SpelNumber.NumToStr wording, e.g. "500"
     * gives "(500) " followed by that text. An empty cost shows the default amount label.
     */
    private void showOfferCost() {
        NEW_OFFERNAME = offerData[1];
        NEW_OFFERCOST = offerData[2];
        if (NEW_OFFERCOST != null && !NEW_OFFERCOST.equals("") && NEW_OFFERCOST.length() != 0)
            txtData2.setText("(" + NEW_OFFERCOST + ") " + SpelNumber.NumToStr(Double.parseDouble(NEW_OFFERCOST.toString())));
        else
            txtData2.setText(ctx.getResources().getString(R.string.lyt_amount_dec));
    }

    /**
     * Case-insensitive membership test against CUSTOFFER; a null list gives false.
     */
    private boolean isInCustOffers(String tempOffer) {
        if (CUSTOFFER != null) {
            for (String offer : CUSTOFFER) {
                if (offer.toUpperCase().equals(tempOffer.toUpperCase()))
                    return true;
            }
        }
        return false;
    }

    private final View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the String[] attached by handler when the row was built.
            offerData = (String[]) view.getTag();
            NEW_OFFERID = offerData[0];
            showOfferCost();
            showActionSheet(getSheetItems(NEW_OFFERID));
        }
    };

    public void showActionSheet(String[] sheetItems) {
        isShownSheet = true;
        // The second setCancelableOnTouchOutside call is the one that holds, so tapping outside
        // dismisses the sheet; this activity receives the button and dismiss callbacks.
        iActionSheet = ActionSheet.createBuilder(ctx,
                getSupportFragmentManager()).setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(sheetItems)
                .setCancelableOnTouchOutside(false)
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }

    /**
     * A one-button sheet: labelled "new" when the offer id is not in CUSTOFFER, otherwise
     * "change".
     */
    private String[] getSheetItems(String tempOfferID) {
        return new String[]{(!isInCustOffers(tempOfferID) ? ctx.getResources().getString(R.string.lyt_new_label)
                : ctx.getResources().getString(R.string.lyt_change_label))};
    }

    /**
     * Only offers not already in CUSTOFFER go on to purchase; for an owned offer the button closes
     * the sheet and nothing else. Commas are removed from both values before comparing, e.g. cost
     * "1,200" against balance "1000" gives 1200 > 1000 and shows the balance alert.
     */
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        isShownSheet = false;
        if (!isInCustOffers(offerData[0])) {

            NEW_OFFERID = offerData[0];
            NEW_OFFERNAME = offerData[1];
            NEW_OFFERCOST = offerData[2];

            if (Double.parseDouble(NEW_OFFERCOST.replace(",", ""))
                    > Double.parseDouble(BALANCE.replace(",", ""))) {

                WebAPIAsync.showAlertDialog(ctx
                        , ctx.getResources().getString(R.string.act_wrong_balance)
                        , ctx.getResources().getString(R.string.act_fail));

            } else {
                btnAddNew_OnClick();
            }
        }
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        // Drops the sheet reference so the next row tap builds a new sheet.
        iActionSheet = null;
        isShownSheet = false;
    }

    /**
     * Refreshes the amount label from the current offer's cost in words, then leaves menu handling
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String cost = offerData[2];
        if (cost != null && !cost.equals("") && cost.length() != 0)
            txtData2.setText(SpelNumber.NumToStr(Double.parseDouble(cost)));
        else
            txtData2.setText(ctx.getResources().getString(R.string.lyt_amount_dec));
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the user to confirm. Yes points WebAPIAsync.CONTEXT at ctx, disables the inputs, shows
     * the sending dialog and, only when action is 1, calls postAddNew with the tokens. No just
     * closes the dialog.
     */
    private void ConfirmPostAlert(final String UserToken, final String OperationToken
            , final int action, String message) {
// Create a new AlertDialog.Builderr
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx
                , Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        builder.setTitle(ctx.getResources().getString(R.string.act_warning));

        // Set the dialog's content for the given dialog
        message += ctx.getResources().getString(R.string.act_qMark);
        builder.setMessage(message);

        //Positive Button
        builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes)
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        WebAPIAsync.CONTEXT = ctx;

                        setControlStatus(false, false);
                        StartWatingProgress();
                        if (action == 1)
                            postAddNew(WebAPIAsync.USERID
                                    , UserToken, OperationToken);
                    }
                });

        // Negative Button
        builder.setNegativeButton(ctx.getResources().getString(R.string.act_no)
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Show the AlertDialog
        AlertDialog dialog = builder.create();
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Runs only when CUSTOFFER is non-null, non-empty and its first entry is the empty string. For
     * each entry it removes the first table row whose tag id matches case-insensitively; the break
     * means at most one row is removed per id.
     */
    private void removeFromOffers() {
        if (CUSTOFFER != null)
            if (CUSTOFFER.length > 0) {
                if (CUSTOFFER[0].equals("")) {
                    for (String custOffer : CUSTOFFER) {
                        for (int i = 0; i < tableLayout.getChildCount(); i++) {
                            View o = tableLayout.getChildAt(i);
                            String[] cel = (String[]) o.getTag();
                            if (custOffer.toUpperCase().equals(cel[0].toUpperCase())) {
                                tableLayout.removeView(o);
                                break;
                            }
                        }
                    }
                }
            }
    }

    /**
     * The callers set MobileType before calling, so the SQL is built with the chosen type
     * replacing XXX, e.g. "2" for prepaid.
     */
    private void Radio_OnClick(String type) {
        if (!MobileType.equals(type))
            MobileType = type;
        String Sql = ctx.getResources().getString(R.string.sql_offer_mtn).replace("XXX", MobileType);
        loadLocalOffers(Sql);
    }

    /**
     * Shows a non-cancellable waiting dialog with the given title, using the sending title when it
     * is empty. Its cancel button closes it and cancels postAsync when a request exists.
     */
    @SuppressWarnings("deprecation")
    private void StartWatingProgress(String Title) {
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        Title = (Title.equals("") ? ctx.getResources().getString(R.string.act_sending_id) : Title);
        progress.setTitle(Title);
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.setButton(DialogInterface.BUTTON_NEGATIVE
                , ctx.getResources().getString(R.string.lyt_cancel)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel stops the pending web request, if any, as well as closing the
                        // dialog.
                        if (postAsync != null)
                            postAsync.cancel(true);
                    }
                });
        progress.show();
    }

    /**
     * Same dialog as the titled overload, always with the sending title.
     */
    @SuppressWarnings("deprecation")
    private void StartWatingProgress() {
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.setButton(DialogInterface.BUTTON_NEGATIVE
                , ctx.getResources().getString(R.string.lyt_cancel)
                , new DialogInterface.OnClickListener() {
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
     * Returns the screen to number entry: controls re-enabled and radio group hidden, labels
     * reset, CUSTOFFER and the chosen offer cleared, MobileType set to "0", both radios unchecked
     * and the table emptied.
     */
    private void btnReset_OnClick() {
        setControlStatus(true, false);
        // Clearing the text fires the watcher's empty branch, which changes nothing.
        txtPhoneNo.setText("");
        txtData2.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        txtSubcriberName.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        CUSTOFFER = null;
        // The keyboard is requested for the number field before it takes focus, so the user can
        // type a new number at once.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtPhoneNo, 0);
        txtPhoneNo.requestFocus();
        NEW_OFFERID = "";
        NEW_OFFERNAME = "";
        NEW_OFFERCOST = "";
        MobileType = "0";
        rdoPrePaid.setChecked(false);
        rdoPostPaid.setChecked(false);
        offerData = null;
        tableLayout.removeAllViews();
    }

    /**
     * Trx enables number entry, the query button and the contact picker. TrxTable enables the
     * table and the radios and shows the group. Otherwise the group is made INVISIBLE, keeping its
     * layout space, and the radios are hidden rather than disabled.
     */
    private void setControlStatus(boolean Trx, boolean TrxTable) {
        txtPhoneNo.setEnabled(Trx);
        btnQuery.setEnabled(Trx);
        tableLayout.setEnabled(TrxTable);
        loadButton.setEnabled(Trx);
        if (TrxTable) {
            rdoPostPaid.setEnabled(TrxTable);
            rdoPrePaid.setEnabled(TrxTable);
            radioGroup.setVisibility(View.VISIBLE);
        } else
            radioGroup.setVisibility(View.INVISIBLE);
        if (CUSTOFFER != null)
            if (CUSTOFFER[0].equals("0"))
                return;
    }

    private void btnQuery_OnClick() {
        startQuery();
    }

    /**
     * The Handler is created on the calling thread, which is the main thread for the click and
     * text callbacks. The worker sleeps 0 ms and posts back, so validation runs after the current
     * event finishes. A valid number disables entry and shows the payment-type radios.
     */
    private void startQuery() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCorrectPhone()) {
                            try {
                                setControlStatus(false, true);
                            } catch (Exception e) {
                                WebAPIAsync.showAlertDialog(ctx
                                        , ctx.getResources().getString(R.string.act_sendsmsfail)
                                        , ctx.getResources().getString(R.string.act_fail));
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps the field to numbers starting with 73. A first character other than 7 clears the
     * field. With two or more characters and a prefix other than "73", the field is cut to its
     * first character when it starts with 7 and cleared otherwise, e.g. "74" becomes "7" with the
     * cursor after it. Each setText re-enters the watcher.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setLogo(String Number) {
        if (Number.length() >= 2) {
            if (!Number.substring(0, 2).equals("73")) {
                if (txtPhoneNo.getText().toString().startsWith("7")) {
                    txtPhoneNo.setText(Number.substring(0, 1));
                    txtPhoneNo.setSelection(1);
                } else {
                    txtPhoneNo.setText("");
                }
            }
        } else {
            if (Number.length() >= 1)
                if (!Number.substring(0, 1).equals("7"))
                    txtPhoneNo.setText("");
        }
    }

    /**
     * Hides the keyboard, then accepts only a nine-character number starting with "73" that is not
     * "733333333". Every rejection shows the same wrong-phone warning.
     */
    private boolean isCorrectPhone() {
        WebAPIAsync.HideSoftKeyboard((Activity) ctx);
        String phoneNo = txtPhoneNo.getText().toString();
        if (phoneNo == null) {
            WebAPIAsync.showAlertDialog(ctx
                    , ctx.getResources().getString(R.string.act_wrong_phone)
                    , ctx.getResources().getString(R.string.act_warning));

            return false;
        } else if (phoneNo.isEmpty() || phoneNo.trim().equals("")) {
            WebAPIAsync.showAlertDialog(ctx
                    , ctx.getResources().getString(R.string.act_wrong_phone)
                    , ctx.getResources().getString(R.string.act_warning));
            return false;
        } else if (phoneNo.length() < 9) {
            WebAPIAsync.showAlertDialog(ctx
                    , ctx.getResources().getString(R.string.act_wrong_phone)
                    , ctx.getResources().getString(R.string.act_warning));
            return false;
        } else if (!phoneNo.substring(0, 2).equals("73")
                || phoneNo.length() != 9
                || phoneNo.equals("733333333")) {
            WebAPIAsync.showAlertDialog(ctx
                    , ctx.getResources().getString(R.string.act_wrong_phone)
                    , ctx.getResources().getString(R.string.act_warning));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends SentData to the "QueryBalance" target once WebAPIAsync.isPermitted allows it. The
     * *SEQUNCE* placeholder is replaced with the next WebAPIAsync.SEQ value before encryption with
     * ENCKEY. When permission is refused, the progress dialog is closed and nothing is sent.
     */
    public void postQuery(String SentUserID, String SentData) {

        if (WebAPIAsync.isPermitted(ctx, 2)) {
            String UrlTarget = "QueryBalance";
            String userName = "UserID;" + SentUserID;
            // Put the sequence number into the data before it is encrypted
            SentData = SentData.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
            String userPass;

            String EncryptedData;

            try {
                EncryptedData = Crypto.Encrypt(SentData, WebAPIAsync.ENCKEY);
                userPass = "UserToken;" + EncryptedData;

                postAsync = new WebAPIAsync(new WebListener() {
                    @Override
                    public void OnWebPostSent(String name) {

                    }

                    @Override
                    public void OnWebPostResult(String name, String strResult) {
                        if (progress != null)
                            progress.dismiss();
                        // Replies are split on the parser string. A non-OK reply with at least
                        // three parts shows "(part1): part2", e.g. parts status, code and text
                        // show "(code): text"; shorter replies show the generic failure text.
                        String[] GetMsgParts = strResult
                                .split(ctx.getResources().getString(R.string.smstext_parser));
                        if (!GetMsgParts[0].toUpperCase().equals("OK")) {

                            if (GetMsgParts.length >= 3)
                                WebAPIAsync.showAlertDialog(ctx
                                        , "(" + GetMsgParts[1] + "): "
                                                + GetMsgParts[2]
                                        , ctx.getResources().getString(R.string.act_fail));
                            else
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources()
                                                .getString(R.string.fail_proc)
                                        , ctx.getResources().getString(R.string.act_fail));
                            // When the third part of a failed reply mentions ECONNRESET,
                            // WebAPIAsync.DESEQ is also called, and the inputs are re-enabled for
                            // another try.
                            if (GetMsgParts.length >= 3
                                    && GetMsgParts[2].toUpperCase().contains("ECONNRESET")) {
                                WebAPIAsync.DESEQ();
                            }

                            setControlStatus(true, false);
                        }
                    }

                    @Override
                    public void OnWebPostFail() {
                        if (progress != null)
                            progress.dismiss();
                        WebAPIAsync.showAlertDialog(ctx
                                , ctx.getResources().getString(R.string.act_sendsmsfail)
                                , ctx.getResources().getString(R.string.act_fail));
                    }
                });
                // PostMethod is set to the same target passed as the first execute argument; the
                // other arguments are "name;value" pairs.
                postAsync.PostMethod = UrlTarget;
                postAsync.execute(UrlTarget, userName, userPass);
            } catch (Exception e1) {
                e1.printStackTrace();
                progress.dismiss();
                WebAPIAsync.showAlertDialog(ctx, e1.getMessage()
                        , ctx.getResources().getString(R.string.act_warning));
            }
        } else {
            progress.dismiss();
        }
    }

    /**
     * Encrypts the user token, after replacing its *SEQUNCE* placeholder, and the operation token
     * separately with ENCKEY. Both go to the "DoOperation" target as UserToken and OperationToken
     * fields. The listener below handles the reply, including any balance update.
     */
    public void postAddNew(String SentUserID, String USSDTxt, String APPTxt) {

        String UrlTarget = "DoOperation";
        String userName = "UserID;" + SentUserID;
        // Put the sequence number into the data before it is encrypted
        USSDTxt = USSDTxt.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        String userPass;
        String OperationToken;

        try {
            String TmpEnc;
            TmpEnc = Crypto.Encrypt(USSDTxt, WebAPIAsync.ENCKEY);
            userPass = "UserToken;" + TmpEnc;
            TmpEnc = Crypto.Encrypt(APPTxt, WebAPIAsync.ENCKEY);
            OperationToken = "OperationToken;" + TmpEnc;
            Crypto.Encrypt("OK#8350", WebAPIAsync.ENCKEY);

            postAsync = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostSent(String name) {

                }

                @Override
                public void OnWebPostResult(String name, String strResult) {
                    if (progress != null)
                        progress.dismiss();
                    String[] GetMsgParts = strResult
                            .split(ctx.getResources().getString(R.string.smstext_parser));
                    // An OK reply carries the new balance in part 1. It is stored with commas in
                    // WebAPIAsync.USERBAL and without them in BALANCE for display, e.g. "1,500" is
                    // shown as "(1500)". The controls stay disabled until reset.
                    if (GetMsgParts[0].toUpperCase().equals("OK")) {
                        // Write balance
                        BALANCE = GetMsgParts[1].replace(",", "");
                        WebAPIAsync.USERBAL = GetMsgParts[1];
                        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)
                                + ": (" + BALANCE + ")");
                        WebAPIAsync.showAlertDialog(ctx
                                , ctx.getResources().getString(R.string.success_proc)
                                , ctx.getResources().getString(R.string.act_succes));
                    } else {

                        // The server's own code and text are shown only when the third part
                        // mentions ECONNRESET; any other failure shows the generic failure
                        // message.
                        if (GetMsgParts.length >= 3) {
                            if (GetMsgParts[2].toUpperCase().contains("ECONNRESET"))
                                WebAPIAsync.showAlertDialog(ctx
                                        , "(" + GetMsgParts[1] + "): "
                                                + GetMsgParts[2]
                                        , ctx.getResources().getString(R.string.act_fail));
                            else
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources()
                                                .getString(R.string.fail_proc)
                                        , ctx.getResources().getString(R.string.act_fail));
                        } else
                            WebAPIAsync.showAlertDialog(ctx, ctx.getResources()
                                            .getString(R.string.fail_proc)
                                    , ctx.getResources().getString(R.string.act_fail));
                        if (GetMsgParts.length >= 3
                                && GetMsgParts[2].toUpperCase().contains("ECONNRESET")) {
                            WebAPIAsync.DESEQ();
                        }

                        setControlStatus(true, false);
                    }
                }

                @Override
                public void OnWebPostFail() {
                    if (progress != null)
                        progress.dismiss();

                    WebAPIAsync.showAlertDialog(ctx
                            , ctx.getResources().getString(R.string.act_sendsmsfail)
                            , ctx.getResources().getString(R.string.act_fail));
                }
            });
            postAsync.PostMethod = UrlTarget;
            postAsync.execute(UrlTarget, userName, userPass
                    , OperationToken);
        } catch (Exception e1) {
            // Encryption or setup failures close the waiting dialog, re-enable entry and show the
            // exception message.
            e1.printStackTrace();
            if (progress != null)
                progress.dismiss();
            setControlStatus(true, false);
            WebAPIAsync.showAlertDialog(ctx, e1.getMessage()
                    , ctx.getResources().getString(R.string.act_warning));
        }
    }

    private void doSuccess(int i) {
    }

    /**
     * Rejects a null, blank or "0" offer id with the wrong-offer warning, hiding the keyboard
     * first.
     */
    private boolean isCorrectOfferId(String offerId) {
        WebAPIAsync.HideSoftKeyboard((Activity) ctx);
        if (offerId == null) {
            WebAPIAsync.showAlertDialog(ctx
                    , ctx.getResources().getString(R.string.act_wrong_offer)
                    , ctx.getResources().getString(R.string.act_warning));
            return false;
        } else if (offerId.isEmpty() || offerId.trim().equals("")) {
            WebAPIAsync.showAlertDialog(ctx
                    , ctx.getResources().getString(R.string.act_wrong_offer)
                    , ctx.getResources().getString(R.string.act_warning));
            return false;
        } else if (offerId.equals("0")) {
            WebAPIAsync.showAlertDialog(ctx
                    , ctx.getResources().getString(R.string.act_wrong_offer)
                    , ctx.getResources().getString(R.string.act_warning));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds two parser-separated tokens. The user token is USERPWD, the sequence placeholder, the
     * operation name and the device ESN from Crypto.getDeviceESN. The operation token is phone,
     * MobileType, offer id and cost, e.g. 731234567, 2, 15, 500 in that order. Both go to the
     * confirmation dialog with action 1.
     */
    private void btnAddNew_OnClick() {
        if (!isCorrectOfferId(NEW_OFFERID))
            return;
        try {
            String parser = ctx.getResources().getString(R.string.smstext_parser);
            final String uToken = USERPWD + parser + "*SEQUNCE*"
                    + parser + "AddMTNOffer" + parser + Crypto.getDeviceESN(ctx);
            final String oToken = txtPhoneNo.getText().toString()
                    + parser + MobileType + parser + NEW_OFFERID + parser + NEW_OFFERCOST;
            ConfirmPostAlert(uToken, oToken, 1, ctx.getResources().getString(R.string.act_addoffer_alert));
        } catch (Exception e) {
            WebAPIAsync.showAlertDialog(ctx
                    , ctx.getResources().getString(R.string.act_sendsmsfail)
                    , ctx.getResources().getString(R.string.act_fail));
            e.printStackTrace();
        }
    }
}
