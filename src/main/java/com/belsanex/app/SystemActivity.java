/*
 * Settings screen offering profile, password and language buttons plus a link that opens a web
 * page. onCreate has a background thread post a message, and the handler, on the main thread,
 * inflates the buttons and tags them 1 to 3. A click hands the tag and button text to mainMenue,
 * which copies them with the static user values into the target activity's static fields and
 * starts it. An EXIT extra set to true finishes the screen in onCreate, onResume and onPostResume.
 */
package com.belsanex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.WebAPIAsync;

public class SystemActivity extends AppCompatActivity  {

    private Toolbar toolbar;
    private ImageButton btnBack;
    /**
     * Static and set in onCreate, so it refers to the last instance created; the handler and
     * mainMenue use it.
     */
    public  static  Context ctx;
    private String strLastSMSText;
    private TableLayout tableLayout;
    private TableRow tableRow;
    /**
     * True from onStart until onStop or onDestroy; being static, it reflects whichever instance
     * changed it last.
     */
    public  static boolean isActive;
    public static String TITLE;
    /**
     * USERID, ENCKEY and USERPWD must be set by the caller before the screen opens, since
     * mainMenue hands them on.
     */
    public static String USERID;
    public static String ENCKEY;
    public static String USERPWD;
    private String backItemId = "0";
    private TextView txtItemTag;



    /**
     * Created without a Looper argument, so it is bound to the thread that builds the activity,
     * the main thread, and may touch views.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Clearing first keeps a repeated load from stacking a second copy.
                tableLayout.removeAllViews();

                View view = View.inflate(ctx, R.layout.item_system, null);
                view.setTag(1);

                view.setVerticalScrollBarEnabled(true);
                view.setClickable(true);

                if (view != null) {
                    Button btnProfile = (Button) view.findViewById(R.id.btn_profile);
                    // The tags 1, 2 and 3 given here are the cases mainMenue switches on.
                    MakeButton(1 , btnProfile);

                    Button btnPassword = (Button) view.findViewById(R.id.btn_password);
                    MakeButton(2, btnPassword);

                    Button btnLanguage = (Button) view.findViewById(R.id.btn_language);
                    MakeButton(3, btnLanguage);
                }
                tableLayout.addView(view);

            }catch(Exception e){
                // A failure while building the view shows as a toast instead of ending the
                // activity.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // When WebAPIAsync holds no balance, LogInMonitor.Action is run with the shared context.
        if(WebAPIAsync.USERBAL == null){LogInMonitor.Action(ctx);}
        // Checked here too, because resuming an existing instance does not rerun onCreate.
        boolean EXITAPP = getIntent().getBooleanExtra("EXIT", false);
        if (EXITAPP) { finish();}
    }




    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;

    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        isActive = true;
        boolean EXITAPP = getIntent().getBooleanExtra("EXIT", false);
        if (EXITAPP) { finish();  }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActive = false;

    }

    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the menu and home keys; every key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d("Test", "Back button pressed!");
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            Log.d("Test", "Home button pressed!");
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        ctx = this;
        boolean EXITAPP = getIntent().getBooleanExtra("EXIT", false);
        // Returning stops setup, so no views are looked up and no load starts for a closing
        // screen.
        if (EXITAPP) { finish();return; }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title_text);
        title.setText(ctx.getResources().getString(R.string.lyt_usersetting_label));
        btnBack = (ImageButton) toolbar.findViewById(R.id.action_bar_home);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {  finish(); }
        });

        tableLayout = (TableLayout) findViewById(R.id.tableView1);
        tableLayout.setTag("1");
        StartLoadData();
        // Fires once after 50 ms and sets the toolbar title to the app title; onTick does nothing.
        new CountDownTimer(50,1) {
            public void onTick(long millisUnitFinished) {}
            public void onFinish() { toolbar.setTitle(ctx.getResources().getString(R.string.app_title));}
        }.start();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen width in pixels picks the site text size below: 720 gives 17, 480 gives 14.
        int width = size.x;

        TextView txtSite = (TextView) findViewById(R.id.txt_site);
        TextView txtOpenUrl = (TextView) findViewById(R.id.txt_openurl);
        txtOpenUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the fixed address in whatever app handles a view intent for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example:444/app/system.wgx"));
                startActivity(browserIntent);
            }
        });
        WebAPIAsync.setFontSize(txtOpenUrl, 14);
        WebAPIAsync.setFont(ctx, txtSite, "amine_mod.ttf", (width > 540) ? 17 : 14);
    }

    /**
     * The thread only sends an empty message; the handler does the view work on the main thread.
     */
    protected void StartLoadData(){
        Thread thread = new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }


    /**
     * Stores the number as an Integer tag and wires the click to mainMenue with that tag and the
     * button's text as title.
     */
    private Button MakeButton(int itemTag, Button btnItem){
        btnItem.setTag(itemTag);
        btnItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainMenue(btnItem.getTag(), btnItem.getText().toString());
            }
        });
        return btnItem;
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    private void mainMenue(Object selectedValue , String Title){
        // The cast unboxes the Integer tag set by MakeButton; a tag of another type would throw,
        // and tags other than 1 to 3 do nothing.
        switch((int) selectedValue) {
            case 1:
                sys_ProfileActivity.TITLE = Title;
                sys_ProfileActivity.USERID = USERID;
                Intent inte = new Intent(ctx, sys_ProfileActivity.class);
                ctx.startActivity(inte);
                break;
            case 2:
                sys_PasswordActivity.TITLE = Title;
                sys_PasswordActivity.USERID = USERID;
                // The password screen also receives the key, and the current password as OLDPWD.
                sys_PasswordActivity.ENCKEY = ENCKEY;
                sys_PasswordActivity.OLDPWD = USERPWD;
                Intent pinInt = new Intent(ctx, sys_PasswordActivity.class);
                ctx.startActivity(pinInt);
                break;
            case 3:
                sys_LanguageActivity.TITLE = Title;
                sys_LanguageActivity.USERID = USERID;
                Intent langInte = new Intent(ctx, sys_LanguageActivity.class);
                ctx.startActivity(langInte);
                break;


        }
    }
}
