/*
 * Shows an HTML report in a WebView, with its title and content passed in through the static TITLE
 * and HTMLTEXT fields. An EXIT extra in the launching intent closes the screen in both onCreate
 * and onResume. onResume also runs LogInMonitor.Action when WebAPIAsync.USERBAL is null.
 * LoadDataToHTML centers bordered cells, then loads HTMLTEXT either as a file path or as inline
 * markup, depending on isAppInstalled.
 */
package com.belsanex.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

import java.nio.charset.StandardCharsets;

public class RepViewerActivity extends AppCompatActivity {
	public static Context ctx;
	private Toolbar toolbar;
	ProgressDialog progress;	
	/**
	 * Decides how HTMLTEXT is read: true treats it as a file path, false as the page markup
	 * itself.
	 */
	public static boolean isAppInstalled=false;
	private TextView txtTitle;
	/**
	 * Both statics are read in onCreate, so they must be set before this activity starts.
	 */
	public static String TITLE;
	public static String HTMLTEXT;
	public static boolean isActive=false;

	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onResume() {
		super.onResume();
		if(WebAPIAsync.USERBAL==null)
			LogInMonitor.Action(ctx);
		Intent mainIntent = getIntent();
		// The EXIT check is repeated on resume, so a closing intent also finishes a screen that is
		// resumed rather than created.
		final boolean isClosing=mainIntent.getBooleanExtra("EXIT", false);
		if(isClosing){
			finish();
		}
	}
		
	@Override
	public void onStop() {
		super.onStop();
		isActive=false;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repviewer);
		ctx=this;
		WebAPIAsync.loadLocale(ctx);
		
		toolbar =(Toolbar) findViewById(R.id.toolbar);
		

		Intent mainIntent = getIntent();
		final boolean isClosing=mainIntent.getBooleanExtra("EXIT", false);
		if(isClosing){
			finish();
		}

		txtTitle=(TextView)toolbar.findViewById(R.id.title_text);
		txtTitle.setText(TITLE);
		ImageButton ibtnRefresh=(ImageButton)toolbar.findViewById(R.id.action_bar_refresh);
		ibtnRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
        ImageButton ibtnHome=(ImageButton)toolbar.findViewById(R.id.action_bar_home);
        ibtnHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		WebView webController=(WebView)findViewById(R.id.iwebview);
		
        webController.setEnabled(false);           
        webController.setEnabled(true); 
        webController.performClick();
                 webController.clearView();                 
                 webController.goBack();
                 webController.restoreState(new Bundle(100)); 
                 webController.clearFormData();
        
		LoadDataToHTML(webController,HTMLTEXT);
		webController.reload();
		


	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}	
	
	private void LoadDataToHTML(WebView webController, String htmltext){
		// Adds centering to every style that contains "solid black; ". For example, "border: 1px
		// solid black; " becomes "border: 1px solid black; text-align: center; ".
		htmltext=htmltext.replace("solid black; ", "solid black; text-align: center; ");
		
		webController.setWebViewClient(new WebViewClient()
		{
		    @Override
		    public void onPageFinished(WebView view, String url) {
		            super.onPageFinished(view, url);
		    }
		    
			@Override
			public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) 
			{
			}
		}); 
		

    	// Overview mode with a wide viewport fits the page to the screen width; pinch zoom works
    	// but the on-screen zoom buttons are hidden.
    	webController.getSettings().setLoadWithOverviewMode(true);
    	webController.getSettings().setUseWideViewPort(true);
    	webController.getSettings().setBuiltInZoomControls(true);
    	webController.getSettings().setDisplayZoomControls(false);
							
        webController.getSettings().setDefaultTextEncodingName("utf-8");
        if(isAppInstalled){
        	// In this branch the text is a path, loaded as a file URL.
        	webController.loadUrl("file://"+htmltext);
        }else{
        	// base64, so that '#' and '%' in the page stay text
        	webController.loadData(Base64.encodeToString(htmltext.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
        }
        
		
	}   
	private void StartWatingProgress(){
		// The dialog cannot be dismissed by tapping outside it, so it stays until code dismisses
		// it.
		progress=new ProgressDialog(ctx);
		progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
		progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
		progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
		progress.show(); 
	}

}
