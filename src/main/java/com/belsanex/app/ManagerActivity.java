/*
 * Shows one menu of three buttons inside a table and opens the matching screen, copying the login
 * data held in static fields into that screen's own static fields. onCreate sets up the toolbar, a
 * link that opens a fixed payments address in a browser, and fonts, then calls StartLoadData,
 * whose thread posts message 0 to handler, which builds the menu. MakeButton gives each button a
 * numeric tag and a listener, and mainMenue uses that tag to pick the screen. ENCKEY, USERID and
 * USERPWD are only read here, when a button is pressed, so they must hold values before then.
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

public class ManagerActivity extends AppCompatActivity {
	
	/**
	 * Set to this activity in onCreate; handler, mainMenue and the title timer all use it.
	 */
	public static Context ctx;
	private ImageButton btnBack;
	private Toolbar toolbar;
	private TextView txtItemTag;
	private TableLayout tableLayout;
	private TableRow tableRow;
	
	public static String ENCKEY;
	public static String USERID;
	public static String USERPWD;
	public static String TITLE;
	private String backItemId="0";
	private String strLastSMSText;

	/**
	 * True from onStart, onResume or onPostResume until onStop or onDestroy sets it false.
	 */
	public static boolean isActive;

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
    protected void onResume() {
		super.onResume();
		isActive = true;
        // Calls LogInMonitor.Action when no balance has been cached in WebAPIAsync.USERBAL.
        if(WebAPIAsync.USERBAL==null)LogInMonitor.Action(ctx);
		// A launching intent with EXIT=true closes the screen; onCreate and onPostResume make the
		// same check.
		if (getIntent().getBooleanExtra("EXIT", false)) {finish();}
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
	public void onPostResume(){
		super.onPostResume();
		isActive = true;
		if (getIntent().getBooleanExtra("EXIT", false)) {finish();}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isActive = false;
	}

	public void finish() {
		super.finish();
	}

	/**
	 * Logs presses of the menu and home keys, then always passes every key on to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_MENU:
	            Log.d("Test", "Back button pressed!");
	            break;
	        case KeyEvent.KEYCODE_HOME:
	            Log.d("Test", "Home button pressed!");
	            break;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        ctx=this;
		// Returns at once so that no views are set up for an activity that is already finishing.
		if (getIntent().getBooleanExtra("EXIT", false)) {finish();return;}
	       	   toolbar = (Toolbar) findViewById(R.id.toolbar);
		       this.setSupportActionBar(toolbar);
		       TextView mTitle = (TextView)toolbar.findViewById(R.id.title_text);
		       mTitle.setText(ctx.getResources().getString(R.string.lyt_manager_label));
			   ImageButton mBtnLogo=(ImageButton)toolbar.findViewById(R.id.action_bar_home);
		       mBtnLogo.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							finish();
						}
				});
       tableLayout=(TableLayout)findViewById(R.id.tableView1);
       tableLayout.setTag("1");
	   StartLoadData();
		// Runs onFinish about 50 ms later, after onCreate has returned, to set the toolbar title;
		// the 1 ms ticks do nothing.
		new CountDownTimer(50, 1) { 
			 public void onFinish() {
			       toolbar.setTitle(ctx.getResources().getString(R.string.app_title));
			 }
			        public void onTick(long millisUntilFinished) {}
		}.start();
		
		Display display = getWindowManager().getDefaultDisplay();
	      Point size = new Point();
	      display.getSize(size);
	      // Picks the site font size: a display wider than 540 px gets 17, otherwise 14, so 720 px
	      // gives 17 and 480 px gives 14.
	      int width = size.x;
		  
		  TextView mTxtSite=(TextView)findViewById(R.id.txt_site);
		  TextView mTxtUrl=(TextView)findViewById(R.id.txt_openurl);
	      mTxtUrl.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						Intent w=new Intent(Intent.ACTION_VIEW,Uri.parse("https://payments.example:444/portal/system.wgx"));
						startActivity(w);
					}});
		WebAPIAsync.setFontSize(mTxtUrl,14);
		WebAPIAsync.setFont(ctx, mTxtSite, "amine_mod.ttf",width>540?17:14);
     }
    
	/**
	 * The thread does no work itself; it only posts message 0, so handler builds the menu on the
	 * thread that created it.
	 */
	protected void StartLoadData(){
		 Thread myThread=new Thread(){
		      public void run(){
		    	 handler.sendEmptyMessage(0);
		      }
		  };
		 myThread.start(); 
	}

	/**
	 * Created with the no-argument constructor while the activity is built, so it is bound to the
	 * main thread's looper and may touch views.
	 */
	private final Handler handler=new Handler() {
       @Override
       public void handleMessage(Message msg) {
          try {
        	 // Clears the table first, so a repeated load replaces the menu and does not stack a
        	 // second copy.
        	 tableLayout.removeAllViews();
        	 View iCatView = View.inflate(ctx, R.layout.item_manager, null);
        	 	  iCatView.setTag(1);
		      	  iCatView.setVerticalScrollBarEnabled(true);
		      	  iCatView.setClickable(true);
        	 if(iCatView!=null){
	        	  Button btnTransfer=(Button)iCatView.findViewById(R.id.btn_transfer);
	        	  // Tags 1, 2 and 3 decide in mainMenue whether a press opens the transfer, users
	        	  // or user screen.
	        	  MakeButton(1,btnTransfer);
				  Button btnUsers=(Button)iCatView.findViewById(R.id.btn_users);
				  MakeButton(2,btnUsers);
				  Button btnUser=(Button)iCatView.findViewById(R.id.btn_user);
				  MakeButton(3,btnUser);
        	 }
        	 tableLayout.addView(iCatView);
        	
           } catch (Exception e) {
        	    // Any failure while building the menu is only shown as a long toast; the table may
        	    // then be left empty.
        	    Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();
           }
         }
    };
	
    /**
     * Stores the tag and attaches a listener, then returns the same button, which the callers here
     * ignore.
     */
    private Button MakeButton(int Tag,final Button btnItem){
    	btnItem.setTag(Tag);
		btnItem.setOnClickListener(new View.OnClickListener(){
	 			public void onClick(View v){
	 				// Reads the tag and label at click time, so the label text becomes the next
	 				// screen's TITLE.
	 				mainMenue(btnItem.getTag(),btnItem.getText().toString());
	 			}});
    	
    	return btnItem;
    	
     }
    
  /**
   * The cast unboxes the Integer tag set by MakeButton; any tag other than 1, 2 or 3 does nothing.
   * Only the transfer screen also gets ENCKEY. BALANCE takes the cached balance as it stands at
   * the moment of the click.
   */
  private void mainMenue(Object TAG,String lblText){
	  switch ((int)TAG) {
	  case 1: // Transfer
	            mgr_TransferActivity.TITLE=lblText;
	    	    mgr_TransferActivity.USERPWD=ManagerActivity.USERPWD;  
	    	    mgr_TransferActivity.USERID=ManagerActivity.USERID;
				mgr_TransferActivity.ENCKEY=ManagerActivity.ENCKEY;
				mgr_TransferActivity.BALANCE=WebAPIAsync.USERBAL;
	    	    Intent gt = new Intent(ctx, mgr_TransferActivity.class);
				ctx.startActivity(gt);
	    	    break; 
	  case 2: // Users
	    	    mgr_UsersActivity.TITLE=lblText;
	    	    mgr_UsersActivity.USERPWD=ManagerActivity.USERPWD;
	    	    mgr_UsersActivity.USERID=ManagerActivity.USERID;
				mgr_UsersActivity.BALANCE=WebAPIAsync.USERBAL;
   	    	    Intent mi = new Intent(ctx, mgr_UsersActivity.class);
				ctx.startActivity(mi);
	    	    break;
	  case 3: // User
	    	    mgr_UserActivity.TITLE=lblText;
	    	    mgr_UserActivity.USERPWD=ManagerActivity.USERPWD;
	    	    mgr_UserActivity.USERID=ManagerActivity.USERID;
				mgr_UserActivity.BALANCE=WebAPIAsync.USERBAL;
    	    	Intent tt = new Intent(ctx, mgr_UserActivity.class);
    			ctx.startActivity(tt);
	    	    break;
	    }
	  
    }
   
    @Override
    public void onBackPressed() {
            // Back simply closes this screen.
            finish();
    }
}
