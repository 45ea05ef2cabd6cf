/*
 * Lists the caller's sub-users in a table and runs actions on them through the web service: load
 * the list, filter it, refresh one user, move balance to a user, toggle a user's status and change
 * a user's password. Each action builds a token of fields joined by the parser string, encrypts it
 * with WebAPIAsync.ENCKEY and posts it through a WebAPIAsync that has this activity as its
 * WebListener, and OnWebPostResult routes the reply by its operation code. The selected row, the
 * selected user's fields, isBusy, RequestId and the progress dialog are shared by the click
 * handlers, the dialogs, the post methods and the reply handler. A row action first copies its
 * row's data through getSelectedUser. The transfer, password and filter screens report back
 * through listeners handed to them in onCreate.
 */
package com.belsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

/**
 * Also receives the row menu's choices as its ActionSheet listener, and the outcome of each post
 * made here through the WebListener methods.
 */
public class mgr_UsersActivity extends AppCompatActivity implements WebListener, ActionSheet.ActionSheetListener {

    /**
     * Caller's own id, copied from WebAPIAsync.USERID in onCreate; sent as the UserID parameter of
     * every post, and as the first operation-token field of the full list and filtered searches.
     */
    public static String USERID;
    /**
     * First field of every user token, ahead of the sequence number, operation name and device
     * ESN.
     */
    public static String USERPWD;
    public static String ENCKEY;
    /**
     * Caller's balance as text, possibly with thousands commas. It is shown in the header, checked
     * against a transfer amount in isDataCorrect after its commas are removed, and replaced by a
     * successful TransBal reply.
     */
    public static String BALANCE = "0";
    /**
     * Text of the title label, also handed to ConfirmPostAlert.
     */
    public static String TITLE = "";

    private TextView txtBalance;
    private Context ctx;
    private TableLayout tableLayout;
    ImageButton btnUsersQuery;
    ImageButton btnUsersFind;
    private WebAPIAsync postAsync;
    private ProgressDialog progress;
    private int processType = 0; // 1=transfer, 2=call, 3=query, 4=password, 5=status
    /**
     * Array of the row most recently built or clicked. Each row's tag keeps its own array, so the
     * handlers re-read it from the tag; the build loop leaves this field on the last row.
     */
    private String[] userData;
    /**
     * Parsed list: one array per user, with 0 id, 1 name, 2 mobile, 3 balance and 4 status; null
     * when no list is loaded.
     */
    private String[][] USERS;
    /**
     * Selected user's fields, copied by getSelectedUser before each row action and read by the
     * token builders and dialogs; clearUserVar empties them when a new list arrives.
     */
    private String UserId;
    private String UserName;
    private String UserMobo;
    private String UserBal;
    private String UserStatus;
    /**
     * Transfer amount and notes from TransferActivity's callback. isDataCorrect checks them,
     * ConfirmPostAlert sends them, and after success ChangeUserBal adds the amount to the row and
     * resets both.
     */
    private String TransferAmount;
    private String TransferNotes;
    /**
     * Row whose tag and labels are rewritten when a QueryUser, TransBal or ChgClientStatus reply
     * succeeds.
     */
    private View SelectedRow;
    private ActionSheet iActionSheet;
    /**
     * Kind of the last request posted: SEARCH, QUERYUSER, TRANSBAL, CHGCLIENTSTATUS or
     * CHGCLIENPASS. The failure branch of OnWebPostResult and the progress Cancel button check it
     * for SEARCH.
     */
    private String RequestId = "";
    /**
     * True while the row menu is open; onOtherButtonClick and onDismiss clear it.
     */
    private boolean isShownSheet = false;
    /**
     * Row buttons and the row menu do nothing while this is true.
     */
    boolean isBusy = false;
    private String FindOper;

    /**
     * Built with the default constructor during field setup, so it runs on the thread that creates
     * the activity, where views may be touched. Message 0 rebuilds the table from USERS; any other
     * message only closes the progress dialog. SplitAndLoadUsers sends 0 and then 1 from one
     * thread, so they are handled in that order.
     */
    private final Handler handler = new Handler() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        public void handleMessage(Message msg) {

            if (msg.what == 0) {

                // Clearing first makes each search replace the table rather than append to it,
                // even when USERS is null.
                tableLayout.removeAllViews();

                if (USERS != null) {

                    try {


                        //Hide keypad
                        WebAPIAsync.HideSoftKeyboard((Activity) ctx);

                        if (USERS.length > 0) {

                            for (String[] users : USERS) {

                                userData = users;

                                // inflate a new row from our layout and fill it dynamically
                                final View rowView = View.inflate(ctx, R.layout.item_users, null);
                                rowView.setBackground(getResources().getDrawable(R.drawable.border_offer_row));

                                // The row tag carries this user's array; every click handler below
                                // reads the user back from here.
                                rowView.setTag(userData);

                                final TextView txtUserId = (TextView) rowView.findViewById(R.id.txt_user_id);
                                final TextView txtUserName = (TextView) rowView.findViewById(R.id.txt_user_Name);
                                final TextView txtUserMobile = (TextView) rowView.findViewById(R.id.txt_user_mobile);
                                final TextView txtUserBal = (TextView) rowView.findViewById(R.id.txt_user_bal);
                                final TextView txtUserStatus = (TextView) rowView.findViewById(R.id.txt_user_status);
                                // Columns come from USERS indexes 0 to 3. A record with fewer than
                                // five fields throws at index 4 below; the catch toasts the
                                // message, and the remaining records get no row.
                                txtUserId.setText(ctx.getResources().getString(R.string.lyt_userId) + ": " + userData[0]);
                                txtUserName.setText(ctx.getResources().getString(R.string.lyt_username) + ": " + userData[1]);
                                txtUserMobile.setText(userData[2]);
                                txtUserBal.setText(userData[3] + " " + ctx.getResources().getString(R.string.act_rial));

                                final ImageButton btnTransfer = (ImageButton) rowView.findViewById(R.id.btn_dotransfer);
                                final ImageButton btnDoCall = (ImageButton) rowView.findViewById(R.id.btn_docall);
                                final ImageButton btnRefresh = (ImageButton) rowView.findViewById(R.id.btn_dorefresh);
                                final ImageButton btnPassword = (ImageButton) rowView.findViewById(R.id.btn_dopassword);
                                final ImageButton btnStatus = (ImageButton) rowView.findViewById(R.id.btn_dostatus);

                                // Status "1" shows as active with the block icon, and any other
                                // value shows as inactive with the unblock icon, so the icon shows
                                // the action the status button will request.
                                if (userData[4].equals("1")) {
                                    txtUserStatus.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_active_status));
                                    txtUserStatus.setTextColor(Color.BLUE);
                                    btnStatus.setImageResource(ctx.getResources().getIdentifier("ic_block", "drawable", ctx.getPackageName()));
                                } else {
                                    txtUserStatus.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_inactive_status));
                                    txtUserStatus.setTextColor(Color.RED);
                                    btnStatus.setImageResource(ctx.getResources().getIdentifier("ic_unblock", "drawable", ctx.getPackageName()));
                                }

                                // Each tagged button holds its row view. The password and status
                                // buttons get no tag; their handlers reach the same row through
                                // btnDoCall and btnRefresh.
                                btnTransfer.setTag(rowView);
                                btnDoCall.setTag(rowView);
                                btnRefresh.setTag(rowView);

                                // render transfer button
                                btnTransfer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        //Prevent user from press button 2 time
                                        if (!isBusy) {
                                            // The transfer itself runs in TransferActivity. Its
                                            // answer comes back through the TransferListener set
                                            // in onCreate, which uses the UserId and SelectedRow
                                            // chosen here.
                                            processType = 1;
                                            SelectedRow = (View) btnTransfer.getTag();
                                            userData = (String[]) ((View) btnTransfer.getTag()).getTag();
                                            getSelectedUser(userData);

                                            //Hide keypad
                                            WebAPIAsync.HideSoftKeyboard((Activity) ctx);
                                            DoTransfer();

                                        }

                                    }
                                });

                                // render make call button
                                btnDoCall.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        //Prevent user from press button 2 time
                                        if (!isBusy) {
                                            processType = 2;
                                            SelectedRow = (View) btnDoCall.getTag();
                                            userData = (String[]) ((View) btnDoCall.getTag()).getTag();
                                            getSelectedUser(userData);

                                            // An empty mobile number skips the call; ACTION_CALL
                                            // dials at once rather than opening the dialer.
                                            if (!UserMobo.equals("")) {

                                                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + UserMobo)));

                                            }

                                        }

                                    }
                                });

                                // render make refresh button
                                btnRefresh.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        //Prevent user from press button 2 time
                                        if (!isBusy) {
                                            // Refresh posts QueryUser for the UserId just
                                            // selected, and the reply updates SelectedRow in
                                            // RefreshUserData.
                                            processType = 3;
                                            SelectedRow = (View) btnRefresh.getTag();
                                            userData = (String[]) ((View) btnRefresh.getTag()).getTag();
                                            getSelectedUser(userData);

                                            startUserQuery();

                                        }

                                    }
                                });

                                // render make change password
                                btnPassword.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        //Prevent user from press button 2 time
                                        if (!isBusy) {
                                            // The new password is entered in ClientPassActivity
                                            // and comes back through the ClientPassListener set in
                                            // onCreate, which asks for confirmation.
                                            processType = 4;
                                            SelectedRow = (View) btnDoCall.getTag();
                                            userData = (String[]) ((View) btnDoCall.getTag()).getTag();
                                            getSelectedUser(userData);

                                            DoPassword();

                                        }

                                    }
                                });

                                // render make change user status
                                btnStatus.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        //Prevent user from press button 2 time
                                        if (!isBusy) {
                                            // DoStatus reads UserStatus from the row just selected
                                            // and asks to flip it.
                                            processType = 5;
                                            SelectedRow = (View) btnRefresh.getTag();
                                            userData = (String[]) ((View) btnRefresh.getTag()).getTag();
                                            getSelectedUser(userData);

                                            DoStatus();

                                        }

                                    }
                                });

                                rowView.setVerticalScrollBarEnabled(true);
                                // Clickable, so tablerowOnClickListener, set below, gets taps on
                                // the row body.
                                rowView.setClickable(true);

                                // set on click listener
                                rowView.setOnClickListener(tablerowOnClickListener);

                                // add row to the table
                                tableLayout.addView(rowView);

                                tableLayout.refreshDrawableState();

                            }
                        }

                    } catch (Exception ex) {

                        // Rows added before the failure stay in the table.
                        Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();

                    }

                    tableLayout.refreshDrawableState();

                } else {

                    // show message no any rows founded

                    Toast.makeText(ctx, ctx.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();

                }

            } else {
                // Message 1 from SplitAndLoadUsers closes the waiting dialog that was kept open
                // for the row build.
                if (progress != null) {
                    if (progress.isShowing()) progress.dismiss();
                }
            }

        }
    };
    /**
     * Tapping a row body opens a two-item menu: item 0 toggles the status, worded by the current
     * status, and item 1 changes the password. onOtherButtonClick maps the indexes in this order,
     * so both lists must keep it.
     */
    private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            //Prevent user from press button 2 time
            if (!isBusy) {
                SelectedRow = view;
                userData = (String[]) view.getTag();
                getSelectedUser(userData);

                // The menu opens only while the table is enabled.
                if (tableLayout.isEnabled()) {
                    if (UserStatus.equals("1"))
                        showActionSheet(new String[]{ctx.getResources().getString(R.string.act_inactive_user),
                                ctx.getResources().getString(R.string.act_change_user_pwd)});
                    else
                        showActionSheet(new String[]{ctx.getResources().getString(R.string.act_active_user),
                                ctx.getResources().getString(R.string.act_change_user_pwd)});
                }
            }

        }

    };

    /**
     * Wires the screen: copies USERID, fills the title and the balance header, and sets up the
     * query, filter and home buttons. It also hands the transfer, password and filter screens the
     * listeners that carry their results back here. Rows appear only after the query button is
     * pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_tab);

        ctx = this;
        WebAPIAsync.loadLocale(ctx);

        // take the user id from the web API
        USERID = WebAPIAsync.USERID;

        //Set title label
        ((TextView) findViewById(R.id.title_text)).setText(TITLE);

        // assign layout objects
        txtBalance = (TextView) findViewById(R.id.lbl_balance);
        tableLayout = (TableLayout) findViewById(R.id.tableUsers);
        btnUsersQuery = (ImageButton) findViewById(R.id.btn_startquery);

        btnUsersQuery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Stays disabled until a search fails or is cancelled.
                btnUsersQuery.setEnabled(false);

                startUsersQuery();

            }

        });

        // assign layout objects
        btnUsersFind = (ImageButton) findViewById(R.id.btn_startfind);
        btnUsersFind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The filter button stays disabled while FilterActivity is open; its listener
                // re-enables it whether the filter is applied or dropped.
                btnUsersFind.setEnabled(false);
                Intent i = new Intent(ctx, FilterActivity.class);
                ctx.startActivity(i);

            }

        });

        //Disable btnUsersFind befor loadng data
        btnUsersFind.setEnabled(false);

        // show customer balance
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE + ")");

        setControlStatus(true, false);

        // assign delegate to handle with Transfer process
        TransferActivity.DoTransfer(new TransferListener() {
            @Override
            public void DoTransfer(boolean status, String Amount, String Notes) {

                // isBusy stays true while the confirm dialog is open. It is cleared here on
                // invalid data or a cancelled transfer, by the dialog's No button, by the server
                // reply, by the wait's Cancel or by a failed encryption.
                if (status) {
                    isBusy = true;

                    TransferAmount = Amount;
                    TransferNotes = Notes;

                    // isDataCorrect shows its own alert for a rejected amount, so only the busy
                    // flag needs resetting here.
                    if (isDataCorrect()) {

                        ConfirmPostAlert(TITLE);

                    } else {

                        isBusy = false;

                    }
                } else {

                    isBusy = false;

                }

            }
        });

        // assign delegate to handle with change password
        ClientPassActivity.DoChangePassword(new ClientPassListener() {
            @Override
            public void DoChangePassword(boolean status, String NewPwd) {

                if (status) {
                    // Operation 2 in ConfirmUpdateAlert posts the password change for the selected
                    // UserId; a cancelled password screen does nothing.
                    ConfirmUpdateAlert(ctx.getResources().getString(R.string.act_change_user_pwd) + ":" + UserName, 2, NewPwd);
                }

            }
        });

        // assign delegate to handle with find user process
        FilterActivity.DoFind(new FilterListener() {
            @Override
            public void DoFind(boolean status, String Name, String Mobile, String Bal) {

                if (status) {

                    // show progress bar
                    StartWatingProgress();

                    // sent message to host
                    final String smsTexT_Parser = ctx.getResources().getString(R.string.smstext_parser);
                    // Search sends the filter name, mobile and balance after the caller's USERID in
                    // the operation token.
                    String UserToken = USERPWD + smsTexT_Parser + "*SEQUNCE*" + smsTexT_Parser + "Search"
                            + smsTexT_Parser + Crypto.getDeviceESN(ctx);

                    // Fields in order: caller id, name, mobile and balance, joined by the parser
                    // string. With parser P, caller 7 and only the name N filled in, it reads
                    // 7PNPP, with the empty fields kept as empty slots.
                    String OperationToken = USERID + smsTexT_Parser + Name + smsTexT_Parser + Mobile + smsTexT_Parser + Bal;

                    // postFind opens no dialog of its own; the one shown above is closed by the
                    // reply, by a setup failure or by its Cancel button.
                    btnUsersFind.setEnabled(true);
                    postFind(USERID, UserToken, OperationToken);
                } else {
                    btnUsersFind.setEnabled(true);
                }
            }
        });

        // mange home button
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_user);
        ImageButton imageButton = (ImageButton) toolbar.findViewById(R.id.action_bar_home);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The home button closes this screen.
                finish();

            }
        });

    }

    /**
     * The handler is bound to the calling thread. The worker thread only sleeps 1 ms and posts the
     * token build and the post back to that thread, so the request starts there after the click
     * handler has returned.
     */
    private void startUsersQuery() {

        //This handler progress is for solve hang if thread run on Ui thread
        //1- define distonic handler
        final Handler handler = new Handler();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 2- Sleep Thread
                    Thread.sleep(1);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //prepare SMS text values
                        final String smsTexT_Parser = ctx.getResources().getString(R.string.smstext_parser);
                        // The *SEQUNCE* placeholder is swapped for WebAPIAsync.SEQ() in
                        // postQueryUsers, just before encryption.
                        String UserToken = USERPWD + smsTexT_Parser + "*SEQUNCE*" + smsTexT_Parser + "Search"
                                + smsTexT_Parser + Crypto.getDeviceESN(ctx);

                        // The full list takes only the caller's id as its operation token.
                        String OperationToken = USERID;

                        //Invoke Webservice
                        postQueryUsers(USERID, UserToken, OperationToken);
                    }
                });
            }
        })).start();

    }

    /**
     * Same thread hand-off as startUsersQuery, but for the QueryUser operation on the selected
     * user.
     */
    private void startUserQuery() {

        //This handler progress is for solve hang if thread run on Ui thread
        //1- define distonic handler
        final Handler handler = new Handler();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 2- Sleep Thread
                    Thread.sleep(1);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Refresh balance and user name from server
                        //prepare SMS text values
                        final String smsTexT_Parser = ctx.getResources().getString(R.string.smstext_parser);
                        String UserToken = USERPWD + smsTexT_Parser + "*SEQUNCE*" + smsTexT_Parser + "QueryUser"
                                + smsTexT_Parser + Crypto.getDeviceESN(ctx);

                        // UserId is the row chosen by the refresh button, so getSelectedUser must
                        // have run first.
                        String OperationToken = UserId;

                        //Invoke Webservice
                        postQueryUser(USERID, UserToken, OperationToken);
                    }
                });
            }
        })).start();

    }

    @Override
    public void OnWebPostSent(String Operation) {
    }

    /**
     * A failed post shows a toast.
     */
    @Override
    public void OnWebPostFail() {

        Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();

    }

    @Override
    public void OnWebPostResult(String Operation, String SMS) {

        String[] Result = SMS.split(ctx.getResources().getString(R.string.smstext_parser));
        // Codes are compared in upper case on both sides, so the server's casing does not matter.
        String DoOperationResponseCode = "DoOperationResponse".toUpperCase();
        String QueryUserCode = "QueryUser".toUpperCase();
        String Find = "Search".toUpperCase();
        String FundCode = "TransBal".toUpperCase();
        String chgClientStatus = "ChgClientStatus".toUpperCase();
        String chgClienPass = "ChgClienPass".toUpperCase();

        // Any reply, success or not, unlocks the row buttons.
        isBusy = false;

        // A reply splits on the parser string into status, operation code and payload, e.g.
        // "OK|Search|..." gives Result[0]="OK", Result[1]="Search", Result[2]=the user list. A
        // Search reply keeps the progress dialog open here because SplitAndLoadUsers closes it after
        // the rows are built; the failure branch below closes it for a failed search.
        if (Result.length > 1) {
            if (!Result[1].toUpperCase().equals(Find)) {

                // dismiss waiting progress
                if (progress != null) progress.dismiss();

            }
        } else {

            // dismiss waiting progress
            progress.dismiss();

        }

        // Replies to other operations get only the dialog handling above.
        if (Operation.toUpperCase().equals(DoOperationResponseCode)) {

            // A first field of "OK" marks success; the branches below then choose by Result[1],
            // the operation code.
            if (Result[0].toUpperCase().equals("OK")) {

                if (Result[1].toUpperCase().equals(Find)) {

                    // The old selection points at rows about to be removed, so it is cleared
                    // before the new list loads.
                    clearUserVar();
                    // An empty list leaves no third field after the split.
                    SplitAndLoadUsers(Result.length > 2 ? Result[2] : "");

                } else if (Result[1].toUpperCase().equals(QueryUserCode)) {

                    RefreshUserData(Result);

                } else if (Result[1].toUpperCase().equals(FundCode)) {

                    // For TransBal, Result[2] is the caller's new balance. It is stored here and
                    // on WebAPIAsync.USERBAL, and then the amount is added to the target row.
                    BALANCE = Result[2];
                    WebAPIAsync.USERBAL = Result[2];

                    // show user balance
                    txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE + ")");
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));

                    ChangeUserBal();

                } else if (Result[1].toUpperCase().equals(chgClientStatus)) {

                    // The server confirmed the change, so the row's status flips in place without
                    // a reload.
                    UpdateUserStatus();
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));

                } else if (Result[1].toUpperCase().equals(chgClienPass)) {

                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));

                }

            } else {

                // A failed search closes the wait, clears the table and re-enables the query button,
                // which stays disabled from its own click until then. RequestId covers replies whose
                // second field isn't "Search".
                if ((Result.length > 1 && Result[1].toUpperCase().equals(Find)) || RequestId.equals("SEARCH")) {

                    // A failed reply naming Search kept the waiting dialog open above; close it.
                    if (progress != null) progress.dismiss();
                    btnUsersQuery.setEnabled(true);
                    tableLayout.removeAllViews();

                }

                // Three or more fields give an alert such as "(TransBal): message", built from
                // Result[1] and Result[2]; shorter replies show the raw text.
                if (Result.length >= 3) {

                    WebAPIAsync.showAlertDialog(ctx, "(" + Result[1] + "): " + Result[2], ctx.getResources().getString(R.string.act_fail));

                } else {

                    WebAPIAsync.showAlertDialog(ctx, SMS, ctx.getResources().getString(R.string.act_fail));

                }

                setControlStatus(false, true);

            }

        }

    }

    /**
     * Writes a QueryUser reply into SelectedRow: Data[2] is the name and Data[3] the optional
     * balance. Any exception, such as a null SelectedRow or a two-field reply, is swallowed and
     * the row stays as it was.
     */
    private void RefreshUserData(String[] Data) {
        try {

            //updated Refreshed data
            ((TextView) SelectedRow.findViewById(R.id.txt_user_Name)).setText(Data[2]);

            if (Data.length > 3) {

                ((TextView) SelectedRow.findViewById(R.id.txt_user_bal)).setText(ctx.getResources().getString(R.string.lyt_balance) + " " + Data[3] + " " + ctx.getResources().getString(R.string.act_rial));

            }

        } catch (Exception e) {
        }

    }

    /**
     * Flips the selected user's status, "1" to "2" and anything else to "1", and writes it back
     * into the row's tag array so the next click and DoStatus see it. The label and icon follow
     * the same rules as the table build.
     */
    private void UpdateUserStatus() {

        try {

            // Set new action
            UserStatus = UserStatus.equals("1") ? "2" : "1";

            final TextView txtUserStatus = (TextView) SelectedRow.findViewById(R.id.txt_user_status);
            final ImageButton btnStatus = (ImageButton) SelectedRow.findViewById(R.id.btn_dostatus);

            userData = (String[]) SelectedRow.getTag();
            userData[4] = UserStatus;
            SelectedRow.setTag(userData);

            if (UserStatus.equals("1")) {
                txtUserStatus.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_active_status));
                txtUserStatus.setTextColor(Color.BLUE);
                btnStatus.setImageResource(ctx.getResources().getIdentifier("ic_block", "drawable", ctx.getPackageName()));
            } else {
                txtUserStatus.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_inactive_status));
                txtUserStatus.setTextColor(Color.RED);
                btnStatus.setImageResource(ctx.getResources().getIdentifier("ic_unblock", "drawable", ctx.getPackageName()));
            }
        } catch (Exception e) {
        }

    }

    /**
     * Adds the confirmed transfer to the row's balance label. Everything but digits and dots is
     * stripped from the label, and commas from the amount. For example, a label of "5,000" plus a
     * rial word and an amount of "1,500" give 5000 + 1500 = 6500.0, shown after the balance label
     * without the rial word. A parse error leaves the row unchanged.
     */
    private void ChangeUserBal() {

        try {
            //Get selected User balance
            final TextView txtUserBal = (TextView) SelectedRow.findViewById(R.id.txt_user_bal);
            //Calculate selected usere balance with new amount
            Double CurrentBal = Double.parseDouble(txtUserBal.getText().toString().replaceAll("[^0-9.]", "")) + Double.parseDouble(TransferAmount.replace(",", ""));
            txtUserBal.setText(ctx.getResources().getString(R.string.lyt_balance) + " " + String.valueOf(CurrentBal));

            //Clear transactions vairable
            TransferAmount = "0";
            TransferNotes = "";

        } catch (Exception e) {
        }

    }

    // method to show confirm message before send operation
    private void ConfirmPostAlert(String Title) {

        // Asks before sending a transfer; the dialog style is parsed from a string resource, so
        // that resource must hold an integer. The dialog is not cancelable, so only Yes, which
        // sets isBusy, or No, which clears it, can close it.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AlertDialogPublic), Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));

        builder.setTitle(ctx.getResources().getString(R.string.act_warning));
        builder.setMessage(ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + ctx.getResources().getString(R.string.act_trasfer_money) + ctx.getResources().getString(R.string.act_qMark));
        builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                isBusy = true;

                WebAPIAsync.CONTEXT = ctx;
                setControlStatus(false, false);

                //start waiting progress
                StartWatingProgress();

                //prepare SMS text values
                final String smsTexT_Parser = ctx.getResources().getString(R.string.smstext_parser);
                // The operation token sends the target UserId, the amount and the notes, in that
                // order, while USERID goes out as the UserID parameter.
                String UserToken = USERPWD + smsTexT_Parser + "*SEQUNCE*" + smsTexT_Parser + "TransBal" + smsTexT_Parser + Crypto.getDeviceESN(ctx);
                String OperationToken = UserId + smsTexT_Parser + TransferAmount + smsTexT_Parser + TransferNotes;

                //Invoke Webservice
                postTransfer(USERID, UserToken, OperationToken);

            }

        });

        builder.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                setControlStatus(false, true);

                isBusy = false;

            }
        });

        builder.create();
        builder.setCancelable(false);
        builder.show();

    }

    // method to show confirm messages before send operations
    private void ConfirmUpdateAlert(String Title, final int operation, final String NewValue) {

        // Confirms a status or password change. Operation 1 passes NewValue to ChaneUserStatus as
        // the new status, operation 2 passes it to ChangeUserPwd as the new password, and any
        // other value sends nothing.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AlertDialogPublic), Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));

        builder.setTitle(ctx.getResources().getString(R.string.act_warning));
        builder.setMessage(ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + Title + ctx.getResources().getString(R.string.act_qMark));
        builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                WebAPIAsync.CONTEXT = ctx;
                setControlStatus(false, false);

                switch (operation) {

                    // Do active/inactive operation
                    case 1:
                        ChaneUserStatus(NewValue);
                        break;

                    // Do change password operation
                    case 2:
                        ChangeUserPwd(NewValue);
                        break;

                }


            }

        });

        builder.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                setControlStatus(false, true);

            }
        });

        builder.create();
        builder.setCancelable(false);
        builder.show();

    }

    /**
     * Posts the full-list request. values holds the method name and then name;value pairs, such as
     * "UserID;7", and both tokens are encrypted with WebAPIAsync.ENCKEY after the sequence
     * placeholder is replaced. RequestId is set before posting so that the failure and Cancel
     * paths can re-enable the query button.
     */
    public void postQueryUsers(String UserID, String UserToken, String OpToken) {

        // show progress bar
        StartWatingProgress();

        RequestId = "SEARCH";

        String[] values = new String[4];

        // service method name and parameters in the array below
        values[0] = "DoOperation";
        values[1] = "UserID" + ";" + UserID;
        UserToken = UserToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));

        try {

            values[2] = "UserToken" + ";" + Crypto.Encrypt(UserToken, WebAPIAsync.ENCKEY);
            values[3] = "OperationToken" + ";" + Crypto.Encrypt(OpToken, WebAPIAsync.ENCKEY);

            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = values[0];

            //Execute method
            postAsync.execute(values);

        } catch (Exception e) {

            // On an encryption or setup failure the progress dialog opened above closes, the query
            // button comes back, as after a failed search, and an alert is shown.
            e.printStackTrace();
            progress.dismiss();
            btnUsersQuery.setEnabled(true);
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));

        }

    }

    /**
     * Like postQueryUsers, but for one user; a setup failure leaves the query button as it is.
     */
    public void postQueryUser(String UserID, String UserToken, String OpToken) {

        // show progress bar
        StartWatingProgress();

        RequestId = "QUERYUSER";

        String[] values = new String[4];

        // service method name and parameters in the array below
        values[0] = "DoOperation";
        values[1] = "UserID" + ";" + UserID;
        UserToken = UserToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));

        try {

            values[2] = "UserToken" + ";" + Crypto.Encrypt(UserToken, WebAPIAsync.ENCKEY);
            values[3] = "OperationToken" + ";" + Crypto.Encrypt(OpToken, WebAPIAsync.ENCKEY);

            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = values[0];

            //Execute method
            postAsync.execute(values);

        } catch (Exception e) {

            e.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));

        }

    }

    /**
     * Sends a filtered search. It relies on the caller having opened the progress dialog, which
     * its catch closes.
     */
    public void postFind(String UserID, String UserToken, String OpToken) {

        String[] values = new String[4];

        // service method name and parameters in the array below
        values[0] = "DoOperation";
        values[1] = "UserID" + ";" + UserID;
        UserToken = UserToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));

        try {

            RequestId = "SEARCH";
            values[2] = "UserToken" + ";" + Crypto.Encrypt(UserToken, WebAPIAsync.ENCKEY);
            values[3] = "OperationToken" + ";" + Crypto.Encrypt(OpToken, WebAPIAsync.ENCKEY);

            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = values[0];

            //Execute method
            postAsync.execute(values);

        } catch (Exception e) {

            e.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));

        }

    }

    /**
     * Sends the confirmed transfer; the progress dialog comes from the Yes button of
     * ConfirmPostAlert. A setup failure also clears isBusy, since no reply will arrive to do it.
     */
    public void postTransfer(String UserID, String UserToken, String OpToken) {

        String[] values = new String[4];

        // service method name and parameters in the array below
        values[0] = "DoOperation";
        values[1] = "UserID" + ";" + UserID;
        UserToken = UserToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));

        try {

            RequestId = "TRANSBAL";
            values[2] = "UserToken" + ";" + Crypto.Encrypt(UserToken, WebAPIAsync.ENCKEY);
            values[3] = "OperationToken" + ";" + Crypto.Encrypt(OpToken, WebAPIAsync.ENCKEY);

            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = values[0];

            //Execute method
            postAsync.execute(values);

        } catch (Exception e) {

            e.printStackTrace();
            progress.dismiss();
            isBusy = false;
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));

        }

    }

    //Show progress bar:
    private void StartWatingProgress() {

        // Each call builds a new dialog into progress, so the dismiss calls elsewhere act on the
        // latest one. Back cannot close it; only a reply path, a setup failure or the Cancel
        // button does.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.lyt_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // dimisse progress
                dialog.dismiss();
                // cancel post method
                postAsync.cancel(true);
                // a cancelled request unlocks what its failed reply would: the row buttons, and
                // the query button after a search
                isBusy = false;
                if (RequestId.equals("SEARCH")) btnUsersQuery.setEnabled(true);

            }
        });

        progress.show();

    }

    //*****************************************************
    protected void SplitAndLoadUsers(String Data) {

        // Parses a Search payload, splitting records on "::" and fields on "!!". For example,
        // "5!!N1!!M1!!1,000!!1::6!!N2!!M2!!0!!2" gives two rows, the second
        // {"6","N2","M2","0","2"}. USERS is reset first, so an empty payload leaves it null.
        USERS = null;
        if (!Data.equals("")) {

            String[] Users;
            String[] User;
            int j = 0;

            Users = Data.split("::");
            if (Users.length > 0) {

                // The filter button is enabled only once a list with users has loaded.
                btnUsersFind.setEnabled(true);

                // Each row is then replaced by the split result, so a row takes the field count of
                // its record rather than five.
                USERS = new String[Users.length][5];
                for (String Record : Users) {
                    User = Record.split("!!");
                    USERS[j] = User;
                    j++;
                }

            } else {
                // Reached when Data holds only separators, which split into no records.
                btnUsersFind.setEnabled(false);
            }

            // The worker sends 0 to build the rows, waits 5 ms per user (200 ms for 40 users) and
            // then sends 1 to close the dialog. Both messages go to the same handler in order, so
            // the dialog closes after the build message has been handled.
            new Thread() {
                public void run() {
                    //Show search result
                    handler.sendEmptyMessage(0);

                    //Wait till finished of generate list view
                    try {
                        sleep(USERS.length * 5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //Close search progress
                    handler.sendEmptyMessage(1);

                }
            }.start();

        } else {

            btnUsersFind.setEnabled(false);
            // No users: the table is emptied and the waiting dialog, kept open for the rows, closes.
            tableLayout.removeAllViews();
            handler.sendEmptyMessage(1);

        }

    }

    //*****************************************************
    //show action sheet
    public void showActionSheet(String[] ListItems) {
        // Opens the row menu with ListItems as its buttons; this activity receives the choice in
        // onOtherButtonClick and the close in onDismiss.
        isShownSheet = true;
        new ActionSheet();
        iActionSheet = ActionSheet.createBuilder(ctx, getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel)).setOtherButtonTitles(ListItems).setCancelableOnTouchOutside(false)
                .setCancelableOnTouchOutside(true).setListener(this).show();

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {

        isShownSheet = false;
        // Index 0 is the status toggle and 1 the password change, matching the lists built in
        // tablerowOnClickListener.
        switch (index) {
            case 0: //Active/Inactive User

                DoStatus();
                break;
            case 1: //Change User password

                DoPassword();
                break;

        }


    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        // Drops the sheet reference on any close, whether an item was chosen or the sheet was
        // cancelled.
        iActionSheet = null;
        isShownSheet = false;
    }

    /**
     * Copies a row array into the selected-user fields and needs at least five fields. UserBal
     * drops commas and ".0", so "1,250.0" becomes "1250".
     */
    private void getSelectedUser(String[] UserData) {
        UserId = UserData[0];
        UserName = UserData[1];
        UserMobo = UserData[2];
        UserBal = UserData[3].replace(",", "").replace(".0", "");
        UserStatus = UserData[4];
    }

    //Clear selected customer variables
    private void clearUserVar() {

        // Run when a new list arrives, since the old selection's row is removed.
        UserId = "";
        UserName = "";
        UserMobo = "";
        UserBal = "0";
        UserStatus = "";

    }

    private void setControlStatus(boolean isDafult, boolean Status) {
    }

    //Active/Inactive User status
    private void DoStatus() {

        // Status "1" asks to set "2", and "2" asks to set "1"; any other value opens no dialog.
        switch (UserStatus) {

            case "1": //Active User status
                ConfirmUpdateAlert(ctx.getResources().getString(R.string.act_inactive_user) + ":" + UserName, 1, "2");
                break;

            case "2": //Inactive User status
                ConfirmUpdateAlert(ctx.getResources().getString(R.string.act_active_user) + ":" + UserName, 1, "1");
                break;

        }

    }

    //Change User password
    private void DoPassword() {

        //Intent will run Client change password page
        Intent i = new Intent(ctx, ClientPassActivity.class);
        // Opens the password screen; the new password comes back through the ClientPassListener
        // set in onCreate.
        ctx.startActivity(i);

    }

    /**
     * Posts a status change. The sequence number is written straight into the token, so no
     * placeholder is replaced. UserID is the caller, and the operation token names the target
     * UserId and NewStatus.
     */
    private void ChaneUserStatus(String NewStatus) {

        // show progress bar
        StartWatingProgress();

        //prepare SMS text values
        final String smsTexT_Parser = ctx.getResources().getString(R.string.smstext_parser);
        String UserToken = USERPWD + smsTexT_Parser +
                String.valueOf(WebAPIAsync.SEQ()) + smsTexT_Parser + "ChgClientStatus" + smsTexT_Parser + Crypto.getDeviceESN(ctx);
        String OperationToken = UserId + smsTexT_Parser + NewStatus;

        RequestId = "CHGCLIENTSTATUS";

        String[] values = new String[4];

        values[0] = "DoOperation";
        values[1] = "UserID" + ";" + USERID;

        try {

            values[2] = "UserToken" + ";" + Crypto.Encrypt(UserToken, WebAPIAsync.ENCKEY);
            values[3] = "OperationToken" + ";" + Crypto.Encrypt(OperationToken, WebAPIAsync.ENCKEY);

            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = values[0];

            //Execute method
            postAsync.execute(values);

        } catch (Exception e) {

            e.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));

        }

    }

    /**
     * Same build as ChaneUserStatus, but for the ChgClienPass operation; the operation token is
     * the target UserId and the new password.
     */
    private void ChangeUserPwd(String NewPwd) {

        // show progress bar
        StartWatingProgress();

        //prepare SMS text values
        final String smsTexT_Parser = ctx.getResources().getString(R.string.smstext_parser);
        String UserToken = USERPWD + smsTexT_Parser + String.valueOf(WebAPIAsync.SEQ()) + smsTexT_Parser +
                "ChgClienPass" + smsTexT_Parser + Crypto.getDeviceESN(ctx);
        String OperationToken = UserId + smsTexT_Parser + NewPwd;

        // Upper-cased to CHGCLIENPASS, the same form as the other RequestId values.
        RequestId = "ChgClienPass".toUpperCase();

        String[] values = new String[4];

        values[0] = "DoOperation";
        values[1] = "UserID" + ";" + USERID;

        try {

            values[2] = "UserToken" + ";" + Crypto.Encrypt(UserToken, WebAPIAsync.ENCKEY);
            values[3] = "OperationToken" + ";" + Crypto.Encrypt(OperationToken, WebAPIAsync.ENCKEY);

            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = values[0];

            //Execute method
            postAsync.execute(values);

        } catch (Exception e) {

            e.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));

        }

    }

    // method to do operation funds balnce
    private void DoTransfer() {

        //Intent will run transfer page
        Intent i = new Intent(ctx, TransferActivity.class);
        // Opens the transfer screen; the amount and notes come back through the TransferListener
        // set in onCreate.
        ctx.startActivity(i);

    }

    // method to help user fill all data correct
    private boolean isDataCorrect() {

        // Checks the pending transfer and shows an alert when it is rejected. The minimum comes
        // from DBHelper.GetServiceMinmums for MinimumBalanceTransferAmount, called with "1000" as
        // its second argument. With a minimum of 1000, an amount of 500 is rejected, with XXXX
        // replaced by the minimum. With BALANCE "1,500", an amount of 2000 is rejected as over the
        // balance, and 1200 passes.
        Double MinLimit;
        DBHelper dBHelper = new DBHelper(ctx);

        String MinDaValue = dBHelper.GetServiceMinmums("MinimumBalanceTransferAmount", "1000");
        MinLimit = Double.parseDouble(MinDaValue);

        // A blank amount becomes "0", which fails any positive minimum.
        TransferAmount = TransferAmount.trim().equals("") ? "0" : TransferAmount;

        //check minimum value
        if (Double.parseDouble(TransferAmount) < MinLimit) {

            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_transfer_alert).replace("XXXX", MinDaValue), ctx.getResources().getString(R.string.act_error));

            return false;

            //check available balance
        } else if (Double.parseDouble(TransferAmount) > Double.parseDouble(BALANCE.replace(",", ""))) {

            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));

            return false;

        }
        return true;
    }

}
