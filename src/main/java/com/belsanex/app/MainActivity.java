/*
 * The app's main menu screen. It makes sure the local databases exist, loads menu rows from
 * DBHelper on a worker thread, and lays them out on the UI thread as groups of up to nine buttons.
 * A tapped button is routed to another activity by a numeric type stored in its row, and the
 * session credentials are passed through that activity's static fields. onCreate also starts a
 * sync through a Handler and registers static listeners for sync progress, notification badges and
 * the closing of the notification screen. An inactivity countdown, started from finish() or a Home
 * press and cancelled by onStart/onResume, exits the process when it runs out.
 */
package com.belsanex.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also receives WebListener callbacks for web posts. The public static fields carry session state
 * that static listeners and other classes can reach without a reference to this instance.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements WebListener {
    //Intent Fields
    public static String USERPWD;
    /**
     * Session credentials and key read by mainMenue, which copies them into the static fields of
     * the activity it opens; they must be set before a menu button is tapped.
     */
    public static String USERID;
    public static String ENCKEY;
    public static String TITLE;
    /**
     * True from onStart, onResume and onPostResume until onStop or onDestroy; public so other
     * classes can tell whether this screen is in the foreground.
     */
    public static boolean isActive;
    /**
     * Set to this activity in onCreate. Every Handler, listener and DBHelper here uses it, so it
     * must be set before StartLoadData or doCheckAndSync run.
     */
    public static Context ctx;
    private ImageButton btnLogout;
    private ImageButton btnNotification;
    private TextView txtItemTag;
    /**
     * Receives the table's previous tag each time a non-empty result is laid out by handler.
     */
    private String backItemId = "0";
    /**
     * Inactivity timer, null when none is running; callers that restart it cancel and null the old
     * one first so the earlier countdown stops.
     */
    private Timer logOutTimer = new Timer();
    /**
     * Seconds left before the process exits; StartTimeOut resets it and each one-second tick
     * decrements it.
     */
    private int timerCounter = 300;
    /**
     * Set by logOut so that the finish() which follows skips starting the inactivity countdown;
     * finish clears it again.
     */
    private boolean isLogOut = false;
    /**
     * Created by StartWatingProgress. The sync listener shows and dismisses it and OnWebPostResult
     * dismisses it, so StartWatingProgress has to have run before those callbacks.
     */
    private ProgressDialog progress;
    private BadgeView badge;
    /**
     * Created with the activity on the main thread, so its messages run on the UI thread;
     * doCheckAndSync posts to it from a worker thread so the dialog and SyncApp are set up there.
     */
    private final Handler synvHandler = new Handler() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        public void handleMessage(Message msg) {
            // Mode 2 builds the dialog with the sync title but does not show it; the SyncStarted
            // callback shows it later.
            StartWatingProgress(2);
            SyncApp syncApp = new SyncApp(ctx);
            syncApp.doCheckAndSync();
        }
    };

    /**
     * Coming back to the foreground cancels any pending inactivity exit, asks LogInMonitor to act
     * when no balance is cached, and closes the screen when the launching intent carries
     * EXIT=true.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onResume() {
        super.onResume();
        isActive = true;
        if (logOutTimer != null) {
            logOutTimer.cancel();
            logOutTimer = null;
        }
        // A null cached balance is what triggers the login check here.
        if (WebAPIAsync.USERBAL == null) {
            LogInMonitor.Action(ctx);
        }
        Intent intent = getIntent();
        // EXIT=true on the intent asks this screen to close itself; the same check runs in
        // onCreate and onPostResume so it takes effect however the screen is reached.
        boolean result = intent.getBooleanExtra("EXIT", false);
        if (result) {
            finish();
        }
    }

    /**
     * Cancels the countdown as well, since onStart runs before onResume whenever the screen
     * becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
        if (logOutTimer != null) {
            logOutTimer.cancel();
            logOutTimer = null;
        }
    }

    /**
     * Only clears isActive; the countdown is started from finish or a Home press, not here.
     */
    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        isActive = true;
        Intent intent = getIntent();
        boolean result = intent.getBooleanExtra("EXIT", false);
        if (result) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    /**
     * Unless this finish comes from logOut, leaving the screen starts a fresh inactivity
     * countdown, after cancelling any running timer. isLogOut is reset afterwards so the next
     * finish behaves normally.
     */
    @Override
    public void finish() {
        super.finish();
        if (!isLogOut) {
            if (logOutTimer != null) {
                logOutTimer.cancel();
                logOutTimer = null;

            }
            StartTimeOut();
        }
        isLogOut = false;
    }

    /**
     * Only logs Menu and Home key presses and passes every event on unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d("Test", "Back button pressed!");
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            Log.d("Test", "Home button pressed!");
        }
        return super.onKeyDown(keyCode, event);
    }
    private Toolbar toolbar;
    private ImageButton btnBack;
    private TableLayout tableLayout;
    private TableRow tableRow;
    private Cursor cursor;
    /**
     * Builds the screen and wires all listeners. When EXIT is set it returns right after finish(),
     * before any database or view setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ctx = this;
        Intent intent = getIntent();
        boolean result = intent.getBooleanExtra("EXIT", false);
        if (result) {
            finish();
            return;
        }
        // Copies both databases from assets when DBHelper reports that the stored copy is not
        // current; an I/O failure is only shown as a toast and setup continues.
        try {
            DBHelper db = new DBHelper(ctx);
            if (!db.isLast()) {
                db.CopyAppDataBaseFromAsset(ctx);
                DBHelper.CopyAccDataBaseFromAsset(ctx);
            }
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(),
                    e.getMessage(), Toast.LENGTH_LONG).show();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        TextView txtAppTitel = (TextView) findViewById(R.id.txt_app_title);
        txtAppTitel.setText(ctx.getResources().getString(R.string.app_title));
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_sms);
        // Opens the SMS history snackbar with strLastSMSText; buildSnackbar treats a null text as
        // empty and then shows the first history row.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildSnackbar(view, strLastSMSText);
            }
        });
        btnLogout = (ImageButton) findViewById(R.id.btn_logout);
        // The logout button behaves like Back: at the top level it logs out, inside a submenu it
        // reloads another level.
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        btnNotification = (ImageButton) findViewById(R.id.btn_notify);
        btnNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doNotification();
            }
        });
        // The root level is tagged "1"; onBackPressed compares the table's tag with it to tell the
        // top level from a submenu.
        tableLayout = (TableLayout) findViewById(R.id.tableView1);
        tableLayout.setTag("1");
        StartLoadData("1");
        // The one-millisecond tick does nothing; only onFinish acts, setting the toolbar title
        // about 50 ms after start.
        CountDownTimer tmr = new CountDownTimer(50, 1) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                toolbar.setTitle(ctx.getResources().getString(R.string.app_title));
            }
        };
        tmr.start();
        // Screen width in pixels picks the site label font size: wider than 540 gets 17, otherwise
        // 14.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        TextView txtSite=(TextView)findViewById(R.id.txt_site);
        TextView txtopenurl=(TextView)findViewById(R.id.txt_openurl);
        // Opens the web portal page in the device browser.
        txtopenurl.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://payments.example:444/portal/system.wgx"));
                startActivity(browserIntent);
            }
        });
        doCheckAndSync();
        WebAPIAsync.setFontSize(txtopenurl, 14);
        if (width>540) {
            WebAPIAsync.setFont(ctx, txtSite, "amine_mod.ttf", 17);
        } else {
            WebAPIAsync.setFont(ctx, txtSite, "amine_mod.ttf", 14);
        }
        TextView txtAppTitle = (TextView) toolbar.findViewById(R.id.txt_app_title);
        WebAPIAsync.setAppFont(ctx, txtAppTitle, "ge_medium.ttf", 18);
        TextView txtAppDesc = (TextView) toolbar.findViewById(R.id.txt_app_desc);
        WebAPIAsync.setAppFont(ctx, txtAppDesc, "generator_black.ttf", 17);
        // --- Sync. notifaction --- //
        SyncApp.SyncFinished(new SyncListener() {
            @Override
            public void SyncFinished() {
                // The Home-press watch begins only after a sync has finished; any exception thrown
                // while dismissing or starting it is swallowed.
                try{
                    progress.dismiss();
                    InitTimeOut();
                }catch(Exception ex){}
            }

            @Override
            public void SyncStarted() {
                // Relies on progress having been created by the synvHandler call to
                // StartWatingProgress(2) before the sync starts.
                progress.show();
            }

        });
        // The badge is drawn over the notify button.
        View menuItemView = findViewById(R.id.btn_notify);
        badge = new BadgeView(this, menuItemView);
        MyIntentService.Notify(new NotificationListener() {
            @Override
            public void Notify(String txt) {
                // Non-empty text goes onto the badge and cancels the system notification with id
                // 0; empty text clears and hides the badge.
                badge.setBadgeBackgroundColor(((Color.BLUE)));
                if (txt.equals("") == false) {
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(0);
                    badge.setText(txt);
                    badge.show();
                } else {
                    badge.setText("");
                    badge.hide();
                }
            }
        });
        // When the notification screen closes, the badge is cleared and the notify button is
        // enabled.
        NotificationActivityAction.OnClosed(new NotificationActionistener() {
            @Override
            public void OnClosed() {
                if (badge != null) {
                    badge.setText("");
                    badge.hide();
                }
                btnNotification.setEnabled(true);
            }
        });
    }
    /**
     * A new thread only posts an empty message, so the sync setup itself runs on the UI thread
     * inside synvHandler.
     */
    private void doCheckAndSync() {
        new Thread() {
            public void run() {
                synvHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Each Home press restarts the inactivity countdown. This is called from every SyncFinished
     * callback, so each finished sync creates and starts another watcher.
     */
    @SuppressWarnings("deprecation")
    private void InitTimeOut() {
        HomeWatcher mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                if (logOutTimer != null) {
                    logOutTimer.cancel();
                    logOutTimer = null;
                }
                StartTimeOut();
            }
            @Override
            public void onHomeLongPressed() {

            }
        });
        mHomeWatcher.startWatch();
    }
    /**
     * Ticks every second after a one-second delay, on the UI thread. Starting from 150, the
     * process exits about 150 seconds later unless onStart, onResume, finish or a Home press
     * cancels this timer first.
     */
    public void StartTimeOut() {
        timerCounter = 150;
        logOutTimer = new Timer();
        logOutTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    public void run() {
                        timerCounter--;
                        if (timerCounter <= 0) {
                            // Ends the whole process with status 1, not just this activity.
                            System.exit(1);
                        }

                    }
                });
            }
        }, 1000, 1000);
    }
    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    /**
     * Queries the children of itemTag on a worker thread. DBHelper leaves the result in the static
     * DataSet, and handler reads it on the UI thread after the empty message; loads that overlap
     * share that single field.
     */
    protected void StartLoadData(final String itemTag) {
        final DBHelper db = new DBHelper(ctx);
        new Thread() {
            public void run() {
                db.GetData(itemTag, "", DBHelper.SelectType.Chiled);
                handler.sendEmptyMessage(0);
            }
        }.start();
    }
    /**
     * Lays out the loaded rows nine to an inflated item_main view, one row per button, replacing
     * the current table only when there is at least one row.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null DataSet shows the missing-database message; a cursor with no rows leaves the
            // current table as it is.
            cursor = DBHelper.DataSet;
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        backItemId = tableLayout.getTag().toString();
                        tableLayout.removeAllViews();
                        while (cursor.moveToNext()) {
                            String s = String.valueOf(cursor.getInt(cursor.getColumnIndex("ItemId")));
                            // Only the first row of each group of nine sets the tag, so with 12
                            // rows the final tag is the ItemId of row 10. onBackPressed later
                            // passes this id to GetItemId.
                            tableLayout.setTag(s);
                            View view;
                            view = View.inflate(ctx, R.layout.item_main, null);
                            // The view's tag holds the group's first ItemNo as text.
                            view.setTag(String.valueOf(cursor.getInt(cursor.getColumnIndex("ItemNo"))));
                            view.setVerticalScrollBarEnabled(true);
                            view.setClickable(true);
                            Button btn = null;
                            if (view != null) {
                                // The outer moveToNext has already put the cursor on the group's
                                // first row, which fills imageButton1.
                                btn = (Button) view.findViewById(R.id.imageButton1);
                                btn = MakeButton(cursor, btn);
                            }
                            // Each inner moveToNext takes the next row into the next button. When
                            // rows run out, the buttons left without a row are removed from this
                            // view.
                            if (cursor.moveToNext()) {
                                btn = (Button) view.findViewById(R.id.imageButton2);
                                btn = MakeButton(cursor, btn);
                            }
                            if (cursor.moveToNext()) {
                                btn = (Button) view.findViewById(R.id.imageButton3);
                                btn = MakeButton(cursor, btn);
                            }
                            if (cursor.moveToNext()) {
                                btn = (Button) view.findViewById(R.id.imageButton4);
                                btn = MakeButton(cursor, btn);
                            }
                            if (cursor.moveToNext()) {
                                btn = (Button) view.findViewById(R.id.imageButton5);
                                btn = MakeButton(cursor, btn);
                            }
                            if (cursor.moveToNext()) {
                                btn = (Button) view.findViewById(R.id.imageButton6);
                                btn = MakeButton(cursor, btn);
                            }
                            if (cursor.moveToNext()) {
                                btn = (Button) view.findViewById(R.id.imageButton7);
                                btn = MakeButton(cursor, btn);
                            }
                            if (cursor.moveToNext()) {
                                btn = (Button) view.findViewById(R.id.imageButton8);
                                btn = MakeButton(cursor, btn);
                            }
                            if (cursor.moveToNext()) {
                                btn = (Button) view.findViewById(R.id.imageButton9);
                                btn = MakeButton(cursor, btn);
                            } else {
                                // Empty buttons are dropped only when the ninth move fails. A
                                // filled button carries the String[] tag set by MakeButton, while
                                // an unfilled one still has a null tag and is removed from its
                                // parent. Example: with 3 rows left, buttons 1 to 3 stay and
                                // buttons 4 to 9 are removed. After this failed move the outer
                                // while also ends.
                                for (int id : new int[]{R.id.imageButton2, R.id.imageButton3, R.id.imageButton4, R.id.imageButton5,
                                        R.id.imageButton6, R.id.imageButton7, R.id.imageButton8, R.id.imageButton9}) {
                                    View btnTemp = view.findViewById(id);
                                    ViewGroup viewGroup = (ViewGroup) btnTemp.getParent();
                                    if (btnTemp.getTag() == null)
                                        viewGroup.removeView(btnTemp);
                                }
                            }
                            tableLayout.addView(view);
                        }
                    }
                } catch (Exception e) {
                    // Any error during layout only shows a toast, and the cursor is still closed
                    // below.
                    Toast.makeText(getApplicationContext(),
                            e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Closed after every layout, so each level change needs a new query through
                // StartLoadData.
                cursor.close();
            } else {
                Toast.makeText(getApplicationContext(),
                        ctx.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Sets the title from ItemTitle and stores every column of the current row as a string in the
     * tag. mainMenue later reads index 3 as the title it passes on and index 9 as the item type.
     * BLOB columns are decoded with the platform default charset, and a NULL column becomes the
     * text "null".
     */
    private Button MakeButton(Cursor cursor, final Button btnItem) {
        btnItem.setContentDescription(cursor.getString(cursor.getColumnIndex("ItemTitle")));
        btnItem.setText(cursor.getString(cursor.getColumnIndex("ItemTitle")));
        // The click reads the tag and description back from the button, so it gets the values of
        // the last MakeButton call on that button.
        btnItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainMenue(btnItem.getTag(), btnItem.getContentDescription().toString());
            }
        });
        String[] arr = new String[cursor.getColumnCount()];
        for (int iFlag = 0; iFlag < cursor.getColumnCount(); iFlag++) {
            if (cursor.getType(iFlag) == Cursor.FIELD_TYPE_BLOB) {
                byte[] cc = cursor.getBlob(iFlag);
                arr[iFlag] = new String(cc);
            } else {
                arr[iFlag] = String.valueOf((cursor.getString(iFlag)));
            }
        }
        btnItem.setTag(arr);
        btnItem.setTextSize(10);
        return btnItem;
    }
    /**
     * Dispatches on the type at index 9 of the row's tag. A non-numeric value throws
     * NumberFormatException, and types with no case do nothing. Every branch but 17 first checks a
     * permission level and, for the bill types, a service flag, returning silently when refused,
     * then fills the target activity's static fields before starting it.
     */
    private void mainMenue(Object itemTag, String title) {
        DBHelper db = new DBHelper(ctx);
        String[] arr = (String[]) itemTag;
        int iCase = Integer.parseInt(arr[9]);
        switch (iCase) {
            case 2: {
                if (!WebAPIAsync.isPermitted(ctx, 1)) {
                    return;
                }
                // Column 3 of the tapped row becomes the target screen's title.
                MobilePaymentActivity.TITLE = arr[3];
                MobilePaymentActivity.USERPWD = this.USERPWD;
                MobilePaymentActivity.USERID = this.USERID;
                // The phone number is reset to empty each time this screen is opened.
                MobilePaymentActivity.PHONENUMBER = "";
                MobilePaymentActivity.BALANCE = WebAPIAsync.USERBAL;
                MobilePaymentActivity.ENCKEY = this.ENCKEY;
                Intent intPayment = new Intent(MainActivity.ctx, MobilePaymentActivity.class);
                ctx.startActivity(intPayment);
                break;
            }
            case 1: //Offer
            case 9: {
                if (!WebAPIAsync.isPermitted(ctx, 2)) {
                    return;
                }
                OfferActivity.TITLE = arr[3];
                OfferActivity.USERPWD = this.USERPWD;
                OfferActivity.USERID = this.USERID;
                OfferActivity.ENCKEY = this.ENCKEY;
                Intent intOffer = new Intent(MainActivity.ctx, OfferActivity.class);
                ctx.startActivity(intOffer);
                break;
            }
            case 3:
            case 4: {
                // Type 3 is checked against the ADSL collection flag and type 4 against the land
                // line flag; a disabled service returns without opening anything.
                if (Integer.parseInt(arr[9]) == 3) {
                    if (db.GetServiceAvailability("ADSLCollectServiceAvailable") == false) {
                        return;
                    }
                } else if (Integer.parseInt(arr[9]) == 4) {
                    if (db.GetServiceAvailability("LandLineCollectServiceAvailable") == false) {
                        return;
                    }
                } else {
                    return;
                }
                if (!WebAPIAsync.isPermitted(ctx, 1)) {
                    return;
                }
                TelePaymentActivity.TITLE = arr[3];
                TelePaymentActivity.USERPWD = this.USERPWD;
                TelePaymentActivity.USERID = this.USERID;
                TelePaymentActivity.BALANCE = WebAPIAsync.USERBAL;
                TelePaymentActivity.ENCKEY = this.ENCKEY;
                // The raw type text, "3" or "4", is passed on so the target screen can tell the
                // two payment kinds apart.
                TelePaymentActivity.PAYTYPE = arr[9];
                Intent intPayment = new Intent(MainActivity.ctx, TelePaymentActivity.class);
                ctx.startActivity(intPayment);
                break;
            }
            case 5:
            case 6: {
                // Type 6 is checked against the electric collection flag and type 5 against the
                // water flag before the permission check.
                if (Integer.parseInt(arr[9]) == 6) {
                    if (db.GetServiceAvailability("ElectricCollectServiceAvailable") == false) {
                        return;
                    }
                } else if (Integer.parseInt(arr[9]) == 5) {
                    if (db.GetServiceAvailability("WaterCollectServiceAvailable") == false) {
                        return;
                    }
                } else {
                    return;
                }
                if (!WebAPIAsync.isPermitted(ctx, 1)) {
                    return;
                }
                SrvPaymentActivity.TITLE = arr[3];
                SrvPaymentActivity.USERPWD = this.USERPWD;
                SrvPaymentActivity.USERID = this.USERID;
                SrvPaymentActivity.BALANCE = WebAPIAsync.USERBAL;
                SrvPaymentActivity.ENCKEY = this.ENCKEY;
                SrvPaymentActivity.PAYTYPE = arr[9];
                Intent intServicePayment = new Intent(MainActivity.ctx, SrvPaymentActivity.class);
                ctx.startActivity(intServicePayment);
                break;
            }
            // No permission check is made for this type; TITLE is assigned twice, and the second,
            // change-language text is the value the target sees. The activity is started with
            // FLAG_ACTIVITY_NEW_TASK.
            case 17: {  //System iCase
                SystemActivity.TITLE = ctx.getResources().getString(R.string.lyt_personal_info);
                SystemActivity.USERID = this.USERID;
                SystemActivity.TITLE = ctx.getResources().getString(R.string.lyt_change_lang);
                SystemActivity.USERPWD = this.USERPWD;
                SystemActivity.ENCKEY = this.ENCKEY;
                SystemActivity.USERID = this.USERID;
                Intent intSystem = new Intent(MainActivity.ctx, SystemActivity.class);
                intSystem.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intSystem);
                break;
            }
            // Reports use permission level 9 and receive the user id and password but no key.
            case 7: {//Report
                if (!WebAPIAsync.isPermitted(ctx, 9)) {
                    return;
                }
                ReportActivity.TITLE = arr[3];
                ReportActivity.USERID = this.USERID;
                ReportActivity.USERPWD = this.USERPWD;
                Intent intReport = new Intent(MainActivity.ctx, ReportActivity.class);
                ctx.startActivity(intReport);
                break;
            }
            // Fills the static fields of ManagerActivity and of the three mgr_ screens, but starts
            // only ManagerActivity.
            case 8: {//mgr_User
                if (!WebAPIAsync.isPermitted(ctx, 1)) {
                    return;
                }
                ManagerActivity.USERPWD = this.USERPWD;
                ManagerActivity.USERID = this.USERID;
                ManagerActivity.ENCKEY = this.ENCKEY;

                mgr_UserActivity.TITLE = ctx.getResources().getString(R.string.act_add_user_tab);
                mgr_UserActivity.USERPWD = this.USERPWD;
                mgr_UserActivity.USERID = this.USERID;
                mgr_UserActivity.ENCKEY = this.ENCKEY;
                mgr_UserActivity.BALANCE = WebAPIAsync.USERBAL;

                mgr_TransferActivity.TITLE = ctx.getResources().getString(R.string.act_trasfer_money);
                mgr_TransferActivity.USERPWD = this.USERPWD;
                mgr_TransferActivity.BALANCE = WebAPIAsync.USERBAL;
                mgr_TransferActivity.ENCKEY = this.ENCKEY;

                mgr_UsersActivity.TITLE = ctx.getResources().getString(R.string.act_users_list);
                mgr_UsersActivity.USERPWD = this.USERPWD;
                mgr_UsersActivity.USERID = this.USERID;
                mgr_UsersActivity.BALANCE = WebAPIAsync.USERBAL;
                mgr_UsersActivity.ENCKEY = this.ENCKEY;

                Intent intManager = new Intent(MainActivity.ctx, ManagerActivity.class);
                ctx.startActivity(intManager);
                break;
            }
        }
    }
    /**
     * Opens the login screen in a new task and sets isLogOut, so the caller's following finish()
     * does not start the inactivity countdown.
     */
    private void logOut() {
        isLogOut = true;
        Intent ome = new Intent(MainActivity.ctx, LogInActivity.class);
        ome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(ome);
    }
    /**
     * At the top level (table tag "1") this logs out and closes the screen. Otherwise index 0 of
     * GetItemId for the current tag is taken as the level to load, and that level replaces the
     * table.
     */
    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");
        String itemTag = tableLayout.getTag().toString();
        if (itemTag.equals("1")) {
            logOut();
            finish();
        } else {
            itemTag = (new DBHelper(ctx)).GetItemId(itemTag)[0];
            StartLoadData(itemTag);
        }
    }
    /**
     * Asks the user to confirm sending the given text. Yes sets WebAPIAsync.CONTEXT and shows the
     * sending progress dialog; No only closes the dialog.
     */
    private void smsAlert(String msgTitle, final String sms) {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(
                ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                if (true) {
                                    WebAPIAsync.CONTEXT = ctx;
                                    StartWatingProgress(1);
                                }
                                break;
                        }
                    }
                };
        confirmDialog.setMessage(ctx.getResources().getString(R.string.act_smsAlertMessage)
                + "\r\n" + sms + ctx.getResources().getString(R.string.act_qMark))
                .setPositiveButton(ctx.getResources().getString(R.string.act_yes), dialogClickListener)
                .setNegativeButton(ctx.getResources().getString(R.string.act_no), dialogClickListener)
                .show();
    }
    /**
     * Only shows a failure toast; the progress dialog is left as it is.
     */
    @Override
    public void OnWebPostFail() {
        Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail),
                Toast.LENGTH_LONG).show();
    }
    /**
     * Dismisses progress first, so StartWatingProgress must have run. The reply is split with the
     * smstext_parser resource, which String.split treats as a regular expression. A first field
     * equal to OK in any letter case shows the success text; anything else shows the raw reply.
     */
    @Override
    public void OnWebPostResult(String target, String respond) {
        progress.dismiss();
        String[] arr = respond.split(ctx.getResources().getString(R.string.smstext_parser));
        if (arr[0].toUpperCase().equals("OK")) {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.act_sendsmssuccess),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(ctx, respond, Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void OnWebPostSent(String target) {
    }
    /**
     * Replaces progress with a new dialog that cannot be dismissed by tapping outside. Mode 1
     * titles it as sending and shows it at once; any other mode titles it as syncing and leaves
     * showing it to the SyncStarted listener.
     */
    private void StartWatingProgress(int iCase) {
        progress = new ProgressDialog(ctx);
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        if (iCase == 1) {
            progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
            progress.show();
        } else {
            progress.setTitle(ctx.getResources().getString(R.string.act_synch_id));
        }
    }
    /**
     * Text shown first in the SMS snackbar; when it is null or blank, the first history row is
     * shown instead.
     */
    private String strLastSMSText;
    /**
     * Shows an indefinite snackbar with a custom layout. Its back and next buttons step through
     * DBHelper.rsInHistory, a static cursor filled by GetInSmsHistory just before. Both buttons
     * and the initial display share that cursor's position.
     */
    private void buildSnackbar(View view, String sms) {
        final Snackbar snackBar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);
        // Get the Snackbar's layout view
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackBar.getView();
        TextView text = (TextView) layout.findViewById(R.id.snackbar_text);
        // The default text is hidden and the custom view is inserted at index 0, so only the
        // custom content shows.
        text.setVisibility(View.INVISIBLE);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View yourCustomView = inflater.inflate(R.layout.activity_snackbar, null);
        layout.addView(yourCustomView, 0);
        final TextView yourTextView = (TextView) yourCustomView.findViewById(R.id.txt_snackbar_title);
        if (sms == null) {
            sms = "";
        }
        yourTextView.setText(sms);
        yourTextView.setTextColor(Color.YELLOW);
        ImageButton btn = (ImageButton) yourCustomView.findViewById(R.id.btn_dismiss);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackBar.dismiss();
            }
        });
        DBHelper db = new DBHelper(ctx);
        db.GetInSmsHistory();
        final ImageButton btnBack = (ImageButton) yourCustomView.findViewById(R.id.btn_back);
        final ImageButton btnNext = (ImageButton) yourCustomView.findViewById(R.id.btn_next);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Stepping before the first row hides Back, and Next is shown again after any
                    // Back press. Exceptions, such as a null history cursor, are swallowed.
                    if (DBHelper.rsInHistory.moveToPrevious()) {
                        yourTextView.setText(buildHistotySMS(DBHelper.rsInHistory.getString(DBHelper.rsInHistory.getColumnIndex("SmsText")), DBHelper.rsInHistory.getString(DBHelper.rsInHistory.getColumnIndex("SmsDate"))));
                    } else {
                        btnBack.setVisibility(View.INVISIBLE);
                    }
                    btnNext.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                }

            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Stepping past the last row hides Next, and Back is shown again after any
                    // Next press.
                    if (DBHelper.rsInHistory.moveToNext()) {
                        yourTextView.setText(buildHistotySMS(DBHelper.rsInHistory.getString(DBHelper.rsInHistory.getColumnIndex("SmsText")), DBHelper.rsInHistory.getString(DBHelper.rsInHistory.getColumnIndex("SmsDate"))));
                    } else {
                        btnNext.setVisibility(View.INVISIBLE);
                    }
                    btnBack.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                }
            }
        });
        // With history rows and a blank text, the cursor moves to row 0 and shows it. With a
        // non-blank text it stays before row 0, so the first Next shows row 0. With no rows or no
        // cursor, Next is hidden.
        if (DBHelper.rsInHistory != null) {
            if (DBHelper.rsInHistory.getCount() > 0) {
                btnNext.setVisibility(View.VISIBLE);
                if (sms != null && sms.trim().equals("") == true && DBHelper.rsInHistory.moveToNext()) {
                    yourTextView.setText(buildHistotySMS(DBHelper.rsInHistory.getString(DBHelper.rsInHistory.getColumnIndex("SmsText")), DBHelper.rsInHistory.getString(DBHelper.rsInHistory.getColumnIndex("SmsDate"))));
                }
            } else {
                btnNext.setVisibility(View.INVISIBLE);
            }
        } else {
            btnNext.setVisibility(View.INVISIBLE);
        }
        // Back always starts hidden, since there is nothing before the starting position.
        btnBack.setVisibility(View.INVISIBLE);
        // Show the Snackbar
        snackBar.show();
    }
    /**
     * Parses a yyyyMMddHHmmss stamp and appends the date label, the date as day/short month
     * name/year in the default locale, a tab and the HH:mm:ss time under the text. A parse failure
     * returns the exception message instead of the SMS.
     */
    private String buildHistotySMS(String sms, String smsDate) {
        String r = "";
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String newFormat = "dd/MMM/yyyy";
            SimpleDateFormat dateFormat = new SimpleDateFormat(newFormat);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            Date date = format.parse(smsDate);
            r = sms + "\n" + ctx.getResources().getString(R.string.lyt_date_label) + " " +
                    dateFormat.format(date) + "\t" + timeFormat.format(date);
        } catch (Exception ex) {
            r = ex.getMessage();
        }
        return r;
    }
    /**
     * After a 500 ms pause on a worker thread, the handler runs on the UI thread, because it is
     * created on the click thread. It reads pending notification text, appends each parsed entry
     * to the shared NotificationActivityAction.iLIST and opens that screen. Empty text shows a
     * fixed toast saying there are no new notifications.
     */
    private void doNotification() {
        final Handler notifyHandler = new Handler() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void handleMessage(Message msg) {
                String recivedTxt = (new DBHelper(ctx)).GetNotification();
                if (!recivedTxt.equals("")) {
                    // iLIST is created on first use and then only appended to here, so entries
                    // build up across calls.
                    if (NotificationActivityAction.iLIST == null) {
                        NotificationActivityAction.iLIST = new ArrayList<String[]>();
                    }
                    String arr[][] = WebAPIAsync.NotificationParser(recivedTxt);
                    for (int i = 0; i < arr.length; i++) {
                        NotificationActivityAction.iLIST.add(arr[i]);
                    }
                    Intent myIntent = new Intent(MainActivity.ctx, NotificationActivityAction.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(myIntent);
                } else {
                    Toast.makeText(ctx, "لا توجد اي اشعارات جديدة", Toast.LENGTH_LONG).show();
                }
            }
        };
        new Thread() {
            public void run() {
                try {
                    sleep(500);
                } catch (Exception e) {
                }
                notifyHandler.sendEmptyMessage(0);
            }
        }.start();
    }
}
