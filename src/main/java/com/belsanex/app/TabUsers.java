/*
 * Lists the logged-in account's client users in a table and sends remote operations on them: the
 * full list, a filtered search, a refresh of one user, a balance transfer, a status toggle and a
 * password change. Each request joins USERPWD, a sequence number, the operation name and the value
 * from Crypto.getDeviceESN with the smstext_parser string into a user token. It adds an operation
 * token, encrypts both with WebAPIAsync.ENCKEY and posts a DoOperation call through a WebAPIAsync
 * that has this fragment as its listener. OnWebPostResult splits the reply with the same parser
 * and routes on its second part. The transfer, password and filter screens are separate activities
 * whose results come back through callbacks registered in onCreateView, and every action reads the
 * shared selected row and the User* fields.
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
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

public class TabUsers extends Fragment implements WebListener,ActionSheet.ActionSheetListener {
    /**
     * Starts at "0" and is shown in the balance label. After a successful transfer it is replaced
     * by the reply's third part, and isDataCorrect compares amounts against it after removing
     * commas.
     */
    public  static String BALANCE="0";
    /**
     * Overwritten from WebAPIAsync.USERID each time the view is created. Every request sends it as
     * "UserID;" and the list query also uses it as the whole operation token.
     */
    public  static String USERID;
    /**
     * The first field of every user token. This class only reads it.
     */
    public  static String USERPWD;
    public  static String ENCKEY;
    /**
     * Shown in the toolbar title. ConfirmPostAlert receives it but builds its own message.
     */
    public  static String TITLE="";
    private WebAPIAsync postAsync;
    /**
     * The row buttons set 1 for transfer, 2 for call, 3 for refresh, 4 for password and 5 for
     * status.
     */
    private int processType=0; //1=Transfer
    /**
     * Set before each post to SEARCH, QUERYUSER, TRANSBAL, CHGCLIENTSTATUS or CHGCLIENPASS. The
     * failure branch of OnWebPostResult and the progress Cancel button read it to decide whether
     * the query button comes back.
     */
    private String RequestId="";
    private TextView txtBalance;
    private ProgressDialog progress;
    private TableLayout tableLayout;
    /**
     * One array per user, built by splitting a record on "!!". The handler reads index 0 as id, 1
     * as name, 2 as mobile, 3 as balance and 4 as status ("1" means active).
     */
    private String[][] USERS;
    private Context ctx;
    /**
     * The row view whose tag is the selected user's array. The reply handlers update the text
     * views of whatever row this holds when the reply arrives.
     */
    private View SelectedRow;
    /**
     * The User* fields are copied from a row's tag array by getSelectedUser. TransferAmount and
     * TransferNotes come from the transfer screen's callback.
     */
    private String UserId,UserName,UserMobo,UserBal,UserStatus,TransferAmount,TransferNotes,FindOper;
    ImageButton btnUsersQuery,btnUsersFind;
    private boolean isShownSheet=false;
    private String[] userData;
    private ActionSheet iActionSheet;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctx = getContext();
        // Runs before the layout is inflated and before any string resource is read here.
        WebAPIAsync.loadLocale(ctx);
        USERID = WebAPIAsync.USERID;
        View view = inflater.inflate(R.layout.users_tab,container, false);
        TextView titleText = view.findViewById(R.id.title_text);
        titleText.setText(TITLE);
        txtBalance = view.findViewById(R.id.lbl_balance);
        tableLayout = view.findViewById(R.id.tableUsers);
        btnUsersQuery = view.findViewById(R.id.btn_startquery);
        btnUsersQuery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The query button comes back only when a search fails or is cancelled.
                btnUsersQuery.setEnabled(false);
                startUsersQuery();
            }
        });
        btnUsersFind = view.findViewById(R.id.btn_startfind);
        btnUsersFind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnUsersFind.setEnabled(false);
                Intent intent = new Intent(ctx, FilterActivity.class);
                ctx.startActivity(intent);
            }
        });

        // Find stays off until SplitAndLoadUsers receives a non-empty user list.
        btnUsersFind.setEnabled(false);
        // With BALANCE "0" the label reads the balance title followed by ": (0)".
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": ("+BALANCE+")");
        setControlStatus(true,false);
        // TransferActivity opens from a row's transfer button, which has already set SelectedRow
        // and UserId. Here the amount and notes are stored, checked against the minimum and the
        // balance, and only then confirmed.
        TransferActivity.DoTransfer(new TransferListener() {
            public void DoTransfer(boolean isTransfer,String amount,String notes) {
                if (isTransfer)
                {
                    TransferAmount = amount;
                    TransferNotes = notes;
                    if (isDataCorrect())
                        ConfirmPostAlert(TITLE);
                }
            }
        });

        // A confirmed new password goes to ConfirmUpdateAlert as type 2. UserName is the name from
        // the last selected row.
        ClientPassActivity.DoChangePassword(new ClientPassListener() {
            public void DoChangePassword(boolean isPassChange,String newPass) {
                if (isPassChange) {
                    String Title = ctx.getResources().getString(R.string.act_change_user_pwd) + ":"+UserName;
                    ConfirmUpdateAlert(Title,2,newPass);
                }
            }
        });

        // The dialog opens here because postFind does not open one. The Find button is enabled
        // again in both branches: before the post when a filter was given, and straight away when
        // the filter screen was left without one.
        FilterActivity.DoFind(new FilterListener() {
            public void DoFind(boolean isFind,String userName,String userMobile,String userBal) {
                if (isFind) {
                    StartWatingProgress();
                    String parser= ctx.getResources().getString(R.string.smstext_parser);
                    String mSeqnce = "*SEQUNCE*";
                    String operation="Search";
                    // The "*SEQUNCE*" placeholder stays in the string. postFind replaces it with
                    // WebAPIAsync.SEQ() just before encryption.
                    String userTokenData=USERPWD + parser + mSeqnce + parser +operation
                            +parser+ Crypto.getDeviceESN(ctx);
                    // The search token carries the logged-in USERID and the name, mobile and balance
                    // filter from the filter screen.
                    String OperationToken= USERID + parser +userName + parser +userMobile+ parser
                            +userBal;
                    // Enabled before the request goes out, so Find does not wait for the reply.
                    btnUsersFind.setEnabled(true);
                    postFind(USERID,
                            userTokenData,
                            OperationToken);
                }
                else
                    btnUsersFind.setEnabled(true);
            }
        });

        ImageButton btnHome = (ImageButton) ((Toolbar) view.findViewById(R.id.toolbar_user))
                .findViewById(R.id.action_bar_home);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home closes the host activity, not only this tab.
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * The Handler is made on the calling thread. A worker sleeps 1 ms and then posts the token
     * building and postQueryUsers back to that thread, so the progress dialog and the request
     * start after the click handler has returned. The operation token is USERID itself.
     */
    private void startUsersQuery() {
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                    } catch (InterruptedException e) {
                    e.printStackTrace();
                    }
                handler.post(new Runnable(){
                    public void run() {
                        String parser= ctx.getResources().getString(R.string.smstext_parser);
                        String mSeqnce = "*SEQUNCE*";
                        String operation="Search";
                        String userTokenData=USERPWD + parser + mSeqnce + parser +operation
                                +parser+ Crypto.getDeviceESN(ctx);
                        postQueryUsers(USERID,
                                userTokenData,
                                USERID);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Follows the same path as startUsersQuery, with operation QueryUser and the selected row's
     * UserId as the operation token. RefreshUserData handles the OK reply.
     */
    private void startUserQuery() {
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable(){
                    public void run() {
                        String parser= ctx.getResources().getString(R.string.smstext_parser);
                        String mSeqnce = "*SEQUNCE*";
                        String operation="QueryUser";
                        String userTokenData=USERPWD + parser + mSeqnce + parser +operation
                                +parser+ Crypto.getDeviceESN(ctx);
                        postQueryUser(USERID,
                                userTokenData,
                                UserId);
                    }
                });
            }
        });
        thread.start();
    }

    public void OnWebPostSent(String method)
    {
    }

    public void OnWebPostFail()
    {
        // Only shows a toast.
        Toast.makeText(ctx,ctx.getResources().getString(R.string.act_smssendfail),Toast.LENGTH_LONG).show();
    }

    public void OnWebPostResult(String method,String resultData)
    {
        // String.split takes a regular expression, so the parser string is read as a regex. A
        // reply of "OK", "TransBal" and "12,000" joined by the parser gives p =
        // {"OK","TransBal","12,000"}. p[0] is the status, p[1] the operation and the later parts
        // are data.
        String[] p = resultData.split(ctx.getResources().getString(R.string.smstext_parser));
        // Each name is upper-cased once, and p[1] is upper-cased before every comparison, so the
        // reply's letter case does not matter.
        String DoOperationResponse="DoOperationResponse".toUpperCase();
        String QueryUser="QueryUser".toUpperCase();
        String apiSearch="Search".toUpperCase();
        String apiTransBal="TransBal".toUpperCase();
        String apiChgClientStatus="ChgClientStatus".toUpperCase();
        String apiChgClienPass="ChgClienPass".toUpperCase();
        // A Search result keeps the progress dialog open. The handler closes it only after the
        // rows are built, so the user can't touch a half-filled table; a failed search closes it
        // below. Every other operation closes it here.
        if (p.length > 1) {
            if (!p[1].toUpperCase().equals(apiSearch)) {
                if (progress != null) {
                    progress.dismiss();
                }
            }
        }
        else
        {
            // A reply without a parser splits into one part, so there is no operation name to
            // inspect and the dialog closes.
            progress.dismiss();
        }

        // Only replies to DoOperationResponse are routed. Any other method has passed through the
        // dialog handling above and nothing more.
        if (method.toUpperCase().equals(DoOperationResponse))
        {
            // The comparison is case-insensitive. Any status other than "OK" goes to the failure
            // branch.
            if (p[0].toUpperCase().equals("OK")) {
                if (p[1].toUpperCase().equals(apiSearch)) {
                    // The selection is cleared because the rows it pointed into are about to be
                    // rebuilt.
                    clearUserVar();
                    // An empty list leaves no third part after the split.
                    SplitAndLoadUsers(p.length > 2 ? p[2] : "");
                } else if (p[1].toUpperCase().equals(QueryUser)) {
                    RefreshUserData(p);
                } else if (p[1].toUpperCase().equals(apiTransBal)) {
                    // The third part is the account's new balance. It is kept in BALANCE and in
                    // WebAPIAsync.USERBAL, and the label is redrawn.
                    BALANCE = p[2];
                    WebAPIAsync.USERBAL = p[2];
                    txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + BALANCE + ")");
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc)
                            , ctx.getResources().getString(R.string.act_succes));
                    // The selected row's balance is raised by the amount just sent.
                    ChangeUserBal();
                } else if (p[1].toUpperCase().equals(apiChgClientStatus)) {
                    // The row changes only after the server has confirmed the new status.
                    UpdateUserStatus();
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc)
                            , ctx.getResources().getString(R.string.act_succes));
                } else if (p[1].toUpperCase().equals(apiChgClienPass)) {
                    // A password change shows no field in the row, so only the message is needed.
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc)
                            , ctx.getResources().getString(R.string.act_succes));
                }
            }
            else
            {
                // RequestId is checked as well as p[1] because a failed reply may not carry the
                // operation name. RequestId still tells us the request was a search, so the wait
                // closes, the query button comes back and the table is emptied.
                if ((p.length > 1 && p[1].toUpperCase().equals(apiSearch)) || RequestId.equals("SEARCH")) {
                    // A failed reply naming Search kept the progress dialog open above; close it.
                    if (progress != null) progress.dismiss();
                    btnUsersQuery.setEnabled(true);
                    tableLayout.removeAllViews();
                }

                // With three or more parts the message reads "(operation): text". Otherwise the
                // whole raw reply is shown.
                if (p.length >=3)
                    WebAPIAsync.showAlertDialog(ctx, "(" + p[1] + "): " + p[2], ctx.getResources().getString(R.string.act_fail));
                else
                    WebAPIAsync.showAlertDialog(ctx, resultData, ctx.getResources().getString(R.string.act_fail));
                // Runs for every failed DoOperationResponse, whatever the operation.
                setControlStatus(false, true);
            }
        }
    }

    /**
     * p[2] becomes the row's name, set without the lyt_username prefix the handler uses. p[3], if
     * present, becomes the balance. Any exception, such as no selected row or a missing p[2], is
     * swallowed, so the row is simply left unchanged.
     */
    private void RefreshUserData(String[] p) {
        try
        {
            TextView txtUserName=(TextView) SelectedRow.findViewById(R.id.txt_user_Name);
            txtUserName.setText(p[2]);
            if (p.length>3)
            {
                TextView txtUserBal=(TextView) SelectedRow.findViewById(R.id.txt_user_bal);
                txtUserBal.setText(ctx.getResources().getString(R.string.lyt_balance) + " " + p[3]
                        +" "+ctx.getResources().getString(R.string.act_rial));
            }
        }
        catch (Exception ex){}
    }

    /**
     * "1" becomes "2", and any other value becomes "1". The new value goes into the row's tag
     * array, so a later tap on the row reads the new status. The text colour and the toggle icon
     * are then swapped.
     */
    private void UpdateUserStatus() {
        try
        {
            UserStatus=UserStatus.equals("1")?"2":"1";
            TextView txtUserStat=(TextView) SelectedRow.findViewById(R.id.txt_user_status);
            ImageButton btnUserStat=(ImageButton) SelectedRow.findViewById(R.id.btn_dostatus);
            // This tag array is the same object the handler took from USERS, so writing index 4
            // also changes USERS.
            userData = (String[]) SelectedRow.getTag();
            userData[4]=UserStatus;
            SelectedRow.setTag(userData);
            if (UserStatus.equals("1"))
            {
                txtUserStat.setText(ctx.getResources().getString(R.string.act_status)+" "+ctx.getResources().getString(R.string.act_active_status));
                txtUserStat.setTextColor(Color.BLUE);
                btnUserStat.setImageResource(ctx.getResources().getIdentifier("ic_block", "drawable",ctx.getPackageName()));
            }
            else
            {
                txtUserStat.setText(ctx.getResources().getString(R.string.act_status)+" "+ctx.getResources().getString(R.string.act_inactive_status));
                txtUserStat.setTextColor(Color.RED);
                btnUserStat.setImageResource(ctx.getResources().getIdentifier("ic_unblock", "drawable",ctx.getPackageName()));
            }
        }
        catch (Exception ex){}
    }

    /**
     * Digits and dots are kept from the row's balance text, and the sent amount is added without
     * its commas. For example, "5,000" followed by a word with no digits or dots becomes 5000, and
     * adding "1,500" shows 6500.0 after the lyt_balance label. The transfer fields are then reset.
     * Any exception, including a parse failure, leaves the row unchanged.
     */
    private void ChangeUserBal()
    {
        try
        {
            TextView txtBal=(TextView) SelectedRow.findViewById(R.id.txt_user_bal);
            double v1=Double.parseDouble(txtBal.getText().toString().replaceAll("[^0-9.]",""));
            double v2=Double.parseDouble(TransferAmount.replace(",",""));
            double total=v1+v2;
            txtBal.setText(ctx.getResources().getString(R.string.lyt_balance) + " " + String.valueOf(total));
            TransferAmount="0";
            TransferNotes="";
        }
        catch (Exception ex){}
    }

    /**
     * The Title argument is replaced by a fixed transfer question. Yes posts TransBal with an
     * operation token of UserId, TransferAmount and TransferNotes, and No only calls
     * setControlStatus.
     */
    private void ConfirmPostAlert(String Title)
    {
        // The dialog style is an integer parsed from a string resource, so a non-numeric value
        // throws NumberFormatException here.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ctx,R.style.AlertDialogPublic),Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        alertDialogBuilder.setTitle(ctx.getResources().getString(R.string.act_warning));
        Title = ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + ctx.getResources().getString(R.string.act_trasfer_money) + ctx.getResources().getString(R.string.act_qMark);
        alertDialogBuilder.setMessage(Title);
        alertDialogBuilder.setPositiveButton(ctx.getResources().getString(R.string.act_yes),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id)
            {
                WebAPIAsync.CONTEXT=ctx;
                setControlStatus(false,false);
                StartWatingProgress();
                String parser= ctx.getResources().getString(R.string.smstext_parser);
                String mSeqnce = "*SEQUNCE*";
                String operation="TransBal";
                String userTokenData=USERPWD + parser + mSeqnce + parser +operation
                        +parser+ Crypto.getDeviceESN(ctx);
                String OperationToken=UserId + parser + TransferAmount + parser +TransferNotes;
                postTransfer(USERID, userTokenData,OperationToken);
            }
        });
        alertDialogBuilder.setNegativeButton(ctx.getResources().getString(R.string.act_no),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id)
            {
                setControlStatus(false,true);
            }
        });
        alertDialogBuilder.create();
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * The caller has already opened the progress dialog. This fills the sequence placeholder,
     * encrypts both tokens and posts the four "name;value" arguments. If encryption or posting
     * throws, the dialog is closed and the exception message is shown.
     */
    public void postTransfer(String loginId,String userTokenData,String operationToken)
    {
        String[] postArgs = new String[4];
        postArgs[0]="DoOperation";
        postArgs[1]="UserID;" + loginId;
        String data =userTokenData.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try
        {
            // Set before encryption, so RequestId already names this request if the failure path
            // runs.
            RequestId="TRANSBAL";
            String UserToken = Crypto.Encrypt(data, WebAPIAsync.ENCKEY);
            postArgs[2] ="UserToken;" +UserToken ;
            operationToken = Crypto.Encrypt(operationToken, WebAPIAsync.ENCKEY);
            postArgs[3] ="OperationToken;" +operationToken;
            postAsync = new WebAPIAsync(TabUsers.this);
            postAsync.PostMethod = postArgs[0];
            postAsync.execute(postArgs);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(),ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Matches postTransfer but marks the request SEARCH, so a failed reply restores the query
     * button and empties the table. The dialog comes from the DoFind callback.
     */
    public void postFind(String loginId,String userTokenData,String operationToken)
    {
        String[] postArgs = new String[4];
        postArgs[0]="DoOperation";
        postArgs[1]="UserID;" + loginId;
        String data =userTokenData.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try
        {
            RequestId="SEARCH";
            String UserToken = Crypto.Encrypt(data, WebAPIAsync.ENCKEY);
            postArgs[2] ="UserToken;" +UserToken ;
            operationToken = Crypto.Encrypt(operationToken, WebAPIAsync.ENCKEY);
            postArgs[3] ="OperationToken;" +operationToken;
            postAsync = new WebAPIAsync(TabUsers.this);
            postAsync.PostMethod = postArgs[0];
            postAsync.execute(postArgs);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(),ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Opens the dialog itself and marks SEARCH before anything can throw. On an exception it also
     * enables the query button again, since the click disabled it.
     */
    public void postQueryUsers(String loginId,String userTokenData,String operationToken)
    {
        StartWatingProgress();
        RequestId="SEARCH";
        String[] postArgs = new String[4];
        postArgs[0]="DoOperation";
        postArgs[1]="UserID;" + loginId;
        String data =userTokenData.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try
        {
            String UserToken = Crypto.Encrypt(data, WebAPIAsync.ENCKEY);
            postArgs[2] ="UserToken;" +UserToken ;
            operationToken = Crypto.Encrypt(operationToken, WebAPIAsync.ENCKEY);
            postArgs[3] ="OperationToken;" +operationToken;
            postAsync = new WebAPIAsync(TabUsers.this);
            postAsync.PostMethod = postArgs[0];
            postAsync.execute(postArgs);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            progress.dismiss();
            btnUsersQuery.setEnabled(true);
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(),ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Opens its own dialog. The OK reply goes to RefreshUserData for SelectedRow.
     */
    public void postQueryUser(String loginId,String userTokenData,String operationToken)
    {
        StartWatingProgress();
        RequestId="QUERYUSER";
        String[] postArgs = new String[4];
        postArgs[0]="DoOperation";
        postArgs[1]="UserID;" + loginId;
        String data =userTokenData.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try
        {
            String UserToken = Crypto.Encrypt(data, WebAPIAsync.ENCKEY);
            postArgs[2] ="UserToken;" +UserToken ;
            operationToken = Crypto.Encrypt(operationToken, WebAPIAsync.ENCKEY);
            postArgs[3] ="OperationToken;" +operationToken;
            postAsync = new WebAPIAsync(TabUsers.this);
            postAsync.PostMethod = postArgs[0];
            postAsync.execute(postArgs);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(),ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Each call makes a new dialog and replaces the progress field, so only the latest one can be
     * dismissed through it. The back key cannot close it, and Cancel dismisses it and asks the
     * current postAsync to cancel.
     */
    private void StartWatingProgress() {
        progress  = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE,ctx.getResources().getString(R.string.lyt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();postAsync.cancel(true);
            // A cancelled search gives the query button back, as its failed reply would.
            if (RequestId.equals("SEARCH")) btnUsersQuery.setEnabled(true);}
            });
        progress.show();
    }

    /**
     * Records are separated by "::" and fields by "!!". For example,
     * "7!!A!!0912!!5,000!!1::8!!B!!!!0!!2" gives two users, the second with an empty mobile. An
     * empty value is the "no users" case.
     */
    protected void SplitAndLoadUsers(String value)
    {
        USERS = null;
        if (!value.equals(""))
        {
            String[] LSTusers = value.split("::");
            // split drops trailing empty strings, so a value made only of "::" separators yields
            // no records and Find is turned off.
            if (LSTusers.length>0) {
                btnUsersFind.setEnabled(true);
                // Each preset inner array of five is replaced by the split result, so a record's
                // length is however many fields it had. A record with fewer than five fields
                // throws in the handler, is caught there and shown as a toast.
                USERS = new String[LSTusers.length][5];
                int z = 0;
                for (String record : LSTusers) {
                    String[] p = record.split("!!");
                    USERS[z] = p;
                    z++;
                }
            }
            else
            {
                btnUsersFind.setEnabled(false);
            }
            // Both messages go to the same Handler queue in order. Rows are built first, and the
            // dialog closes after a pause of 5 ms per user, for example 200 ms for 40 users.
            new Thread() {
                // Build the rows, wait a little, then close the progress dialog
                public void run() {
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(USERS.length * 5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(1);
                }
            }.start();
        }
        else
        {
            btnUsersFind.setEnabled(false);
            // No users: the table is emptied and the progress dialog, kept open for the rows, closes.
            tableLayout.removeAllViews();
            handler.sendEmptyMessage(1);
        }
    }

    // what == 0 fills the table with USERS; any other message closes the progress dialog
    private final Handler handler = new Handler() {
        // The Handler is created with the field, so it is bound to the looper of the thread that
        // constructs the fragment.
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The table is cleared first, so repeated searches replace rows instead of adding
                // to them.
                tableLayout.removeAllViews();
                if (USERS!=null)
                {
                    try {
                        WebAPIAsync.HideSoftKeyboard((Activity)ctx);
                        if (USERS.length > 0) {
                            for (String[] mUser : USERS) {
                                userData = mUser;
                                View view = View.inflate(ctx, R.layout.item_users, null);
                                view.setBackground(getResources().getDrawable(R.drawable.border_offer_row));
                                // The row's tag is the user's array. The buttons are tagged with
                                // the row, so a button handler reaches the array through button,
                                // then row, then tag.
                                view.setTag(userData);

                                TextView txt_user_id = (TextView) view.findViewById(R.id.txt_user_id);
                                TextView txt_user_Name = (TextView) view.findViewById(R.id.txt_user_Name);
                                TextView txt_user_mobile = (TextView) view.findViewById(R.id.txt_user_mobile);
                                TextView txt_user_bal = (TextView) view.findViewById(R.id.txt_user_bal);
                                TextView txt_user_status = (TextView) view.findViewById(R.id.txt_user_status);

                                txt_user_id.setText(ctx.getResources().getString(R.string.lyt_userId) + ": " + userData[0]);
                                txt_user_Name.setText(ctx.getResources().getString(R.string.lyt_username) + ": " + userData[1]);
                                txt_user_mobile.setText(userData[2]);
                                txt_user_bal.setText(userData[3] + " " + ctx.getResources().getString(R.string.act_rial));
                                ImageButton btnTransfer = (ImageButton) view.findViewById(R.id.btn_dotransfer);
                                ImageButton btnDoCall = (ImageButton) view.findViewById(R.id.btn_docall);
                                ImageButton btnRefresh = (ImageButton) view.findViewById(R.id.btn_dorefresh);
                                ImageButton btnPassword = (ImageButton) view.findViewById(R.id.btn_dopassword);
                                ImageButton btnStatus = (ImageButton) view.findViewById(R.id.btn_dostatus);

                                // "1" shows active in blue with the block icon. Any other value
                                // shows inactive in red with the unblock icon.
                                if (userData[4].equals("1")) {
                                    txt_user_status.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_active_status));
                                    txt_user_status.setTextColor(Color.BLUE);
                                    btnStatus.setImageResource(ctx.getResources().getIdentifier("ic_block","drawable",ctx.getPackageName()));
                                } else {
                                    txt_user_status.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_inactive_status));
                                    txt_user_status.setTextColor(Color.RED);
                                    btnStatus.setImageResource(ctx.getResources().getIdentifier("ic_unblock","drawable",ctx.getPackageName()));
                                }

                                // Only three buttons get the row as their tag. The password and
                                // status handlers read btnDoCall's and btnRefresh's tags, which
                                // hold this same row.
                                btnTransfer.setTag(view);
                                btnDoCall.setTag(view);
                                btnRefresh.setTag(view);

                                btnTransfer.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        processType = 1;
                                        // SelectedRow is set before the transfer screen opens, so
                                        // the TransBal reply updates this row's balance.
                                        SelectedRow = (View) btnTransfer.getTag();
                                        userData = (String[]) ((View) btnTransfer.getTag()).getTag();
                                        getSelectedUser(userData);
                                        WebAPIAsync.HideSoftKeyboard((Activity)ctx);
                                        DoTransfer();
                                    }
                                });

                                btnDoCall.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        processType = 2;SelectedRow = (View) btnDoCall.getTag();
                                        userData = (String[]) ((View) btnDoCall.getTag()).getTag();
                                        getSelectedUser(userData);
                                        // An empty mobile does nothing. ACTION_CALL dials
                                        // directly, which Android allows only with the CALL_PHONE
                                        // permission.
                                        if (!UserMobo.equals("")) {
                                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + UserMobo));
                                            startActivity(intent);
                                        }
                                    }
                                });

                                btnRefresh.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        processType = 3;
                                        SelectedRow = (View) btnRefresh.getTag();
                                        userData = (String[]) ((View) btnRefresh.getTag()).getTag();
                                        getSelectedUser(userData);
                                        // The QueryUser reply refreshes the name and balance of
                                        // the row set just above.
                                        startUserQuery();
                                    }
                                });

                                btnPassword.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        processType = 4;
                                        SelectedRow = (View) btnDoCall.getTag();
                                        userData = (String[]) ((View) btnDoCall.getTag()).getTag();
                                        getSelectedUser(userData);
                                        DoPassword();
                                    }
                                });

                                btnStatus.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        processType = 5;
                                        SelectedRow = (View) btnRefresh.getTag();
                                        userData = (String[]) ((View) btnRefresh.getTag()).getTag();
                                        getSelectedUser(userData);
                                        DoStatus();
                                    }
                                });

                                view.setVerticalScrollBarEnabled(true);
                                view.setClickable(true);
                                // Tapping anywhere else on the row opens the status and password
                                // action sheet.
                                view.setOnClickListener(tablerowOnClickListener);
                                tableLayout.addView(view);
                                tableLayout.refreshDrawableState();
                            }
                        }
                    }
                    catch (Exception ex)
                    {Toast.makeText(ctx,ex.getMessage(),Toast.LENGTH_LONG).show();}
                    tableLayout.refreshDrawableState();
                }
                else
                {
                    // Reached when message 0 arrives while USERS is null.
                    Toast.makeText(ctx,ctx.getResources().getString(R.string.db_misseddb),Toast.LENGTH_LONG).show();
                }
            } else {
                // Any message other than 0 closes the dialog, but only if one exists and is
                // showing.
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
            }
        }
    };

    /**
     * The row is selected even when the table is disabled. The sheet lists the status action at
     * index 0 and the password action at index 1, the order onOtherButtonClick expects.
     */
    private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            SelectedRow = v;
            userData = (String[]) v.getTag();
            getSelectedUser(userData);
            if (tableLayout.isEnabled()) {
                if (UserStatus.equals("1"))
                    showActionSheet(new String[]{ctx.getResources().getString(R.string.act_inactive_user), ctx.getResources().getString(R.string.act_change_user_pwd)});
                else
                    showActionSheet(new String[]{ctx.getResources().getString(R.string.act_active_user), ctx.getResources().getString(R.string.act_change_user_pwd)});
            }
        }
    };

    public void showActionSheet(String[] OtherButton) {
        isShownSheet = true;
        new ActionSheet();
        iActionSheet = ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(OtherButton)
                .setCancelableOnTouchOutside(false)
                .setCancelableOnTouchOutside(true)
                .setListener(this).show();
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        isShownSheet = false;
        switch (index) {
            case 0: DoStatus();break;
            case 1: DoPassword();break;
            default:break;
        }
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        iActionSheet = null;isShownSheet = false;
    }

    /**
     * PROCESS_TYPE 1 sends a status change with Data as the new state. PROCESS_TYPE 2 sends a
     * password change with Data as the new password. Any other value closes the dialog without
     * sending anything.
     */
    private void ConfirmUpdateAlert(String Title,int PROCESS_TYPE,String Data)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ctx,R.style.AlertDialogPublic),Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        alertDialogBuilder.setTitle(ctx.getResources().getString(R.string.act_warning));
        Title = ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + Title + ctx.getResources().getString(R.string.act_qMark);
        alertDialogBuilder.setMessage(Title);
        alertDialogBuilder.setPositiveButton(ctx.getResources().getString(R.string.act_yes),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int id)
            {
                WebAPIAsync.CONTEXT=ctx;
                setControlStatus(false,false);
                switch (PROCESS_TYPE)
                {
                    case 1:ChaneUserStatus(Data);break;
                    case 2:ChangeUserPwd(Data);break;
                }
            }
        });

        alertDialogBuilder.setNegativeButton(ctx.getResources().getString(R.string.act_no),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int id)
            {
                setControlStatus(false,true);
            }
        });
        alertDialogBuilder.create();
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * Status "1" asks to set "2", and "2" asks to set "1". An empty or other status, such as after
     * clearUserVar, does nothing.
     */
    private void DoStatus()
    {
        switch (UserStatus)
        {
            case "1":
                String DesAction = ctx.getResources().getString(R.string.act_inactive_user) + ":"+UserName;
                ConfirmUpdateAlert(DesAction,1,"2");
                break;
            case "2":
                DesAction = ctx.getResources().getString(R.string.act_active_user) + ":"+UserName;
                ConfirmUpdateAlert(DesAction,1,"1");
                break;
            default:break;
        }
    }

    /**
     * The result arrives through the ClientPassActivity callback registered in onCreateView.
     */
    private void DoPassword()
    {
        Intent intent = new Intent(ctx, ClientPassActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * The sequence number from WebAPIAsync.SEQ() goes straight into the token, with no
     * placeholder. The operation token is the target UserId and the new state.
     */
    private void ChaneUserStatus(String U_STATE)
    {
        // The dialog opens before the tokens are built, and the catch below closes it if
        // encryption or posting fails.
        StartWatingProgress();
        String parser= ctx.getResources().getString(R.string.smstext_parser);
        String mSeqnce = String.valueOf(WebAPIAsync.SEQ());
        String operation="ChgClientStatus";
        String userTokenData=USERPWD + parser + mSeqnce + parser +operation
                +parser+ Crypto.getDeviceESN(ctx);
        String OperationToken=UserId + parser + U_STATE;
        // A failed CHGCLIENTSTATUS reply only shows the message. The row is flipped only by an OK
        // reply.
        RequestId="CHGCLIENTSTATUS";
        String[] postArgs = new String[4];
        postArgs[0]="DoOperation";
        postArgs[1]="UserID;" + USERID;
        try
        {
            String UserToken = Crypto.Encrypt(userTokenData, WebAPIAsync.ENCKEY);
            postArgs[2] ="UserToken;" +UserToken ;
            OperationToken = Crypto.Encrypt(OperationToken, WebAPIAsync.ENCKEY);
            postArgs[3] ="OperationToken;" +OperationToken;
            postAsync = new WebAPIAsync(TabUsers.this);
            postAsync.PostMethod = postArgs[0];
            postAsync.execute(postArgs);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(),ctx.getResources().getString(R.string.act_warning));
        }
    }

    private void ChangeUserPwd(String newPass)
    {
        // Follows the same steps as ChaneUserStatus. The sequence is read when the token is built,
        // and the operation token carries UserId and the new password.
        StartWatingProgress();
        String parser= ctx.getResources().getString(R.string.smstext_parser);
        String mSeqnce = String.valueOf(WebAPIAsync.SEQ());
        String operation="ChgClienPass";
        String userTokenData=USERPWD + parser + mSeqnce + parser +operation
                +parser+ Crypto.getDeviceESN(ctx);
        String OperationToken=UserId + parser + newPass;
        // Gives "CHGCLIENPASS", the same text the reply routing compares p[1] against.
        RequestId=operation.toUpperCase();
        String[] postArgs = new String[4];
        postArgs[0]="DoOperation";
        postArgs[1]="UserID;" + USERID;
        try
        {
            String UserToken = Crypto.Encrypt(userTokenData, WebAPIAsync.ENCKEY);
            postArgs[2] ="UserToken;" +UserToken ;
            OperationToken = Crypto.Encrypt(OperationToken, WebAPIAsync.ENCKEY);
            postArgs[3] ="OperationToken;" +OperationToken;
            postAsync = new WebAPIAsync(TabUsers.this);
            postAsync.PostMethod = postArgs[0];
            postAsync.execute(postArgs);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(),ctx.getResources().getString(R.string.act_warning));
        }
    }

    private void DoTransfer()
    {
        // The amount and notes come back through the TransferActivity callback registered in
        // onCreateView.
        Intent intent = new Intent(ctx, TransferActivity.class);
        ctx.startActivity(intent);
    }

    private boolean isDataCorrect()
    {
        // The minimum comes from DBHelper, with "1000" as the default. For example, an amount of
        // "500" is rejected with the alert text where XXXX becomes "1000". An amount of "2000"
        // against a BALANCE of "1,500" (read as 1500) gets the wrong-balance alert.
        DBHelper dbs=new DBHelper(ctx);
        String minText=dbs.GetServiceMinmums("MinimumBalanceTransferAmount","1000");
        Double Minimum=Double.parseDouble(minText);
        boolean correct=true;
        // A blank amount becomes "0". The amount is then parsed as it stands, so it must be a
        // plain number here, and only BALANCE has its commas removed.
        TransferAmount=TransferAmount.trim().equals("")?"0":TransferAmount;
        if (Double.parseDouble(TransferAmount) < Minimum) {
            String desc=ctx.getResources().getString(R.string.act_transfer_alert);
            desc=desc.replace("XXXX",minText);
            WebAPIAsync.showAlertDialog(ctx, desc,ctx.getResources().getString(R.string.act_error));
            correct = false;
        }
        else if (Double.parseDouble(TransferAmount) > Double.parseDouble(BALANCE.replace(",", "")))
        {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
            correct = false;
        }
        return correct;
    }

    private void getSelectedUser(String[] data)
    {
        // data must have at least five elements. UserBal loses its commas and every ".0", so
        // "5,000.0" becomes "5000".
        UserId=data[0];
        UserName=data[1];
        UserMobo=data[2];
        UserBal=data[3].replace(",","").replace(".0","");
        UserStatus=data[4];
    }

    private void clearUserVar()
    {
        // Reset before a new list loads. With UserStatus empty, DoStatus does nothing until a row
        // is selected.
        UserId="";
        UserName="";
        UserMobo="";
        UserBal="0";
        UserStatus="";
    }

    private void setControlStatus(boolean SHOW_LIST,boolean CanClick)
    {
    }
}
