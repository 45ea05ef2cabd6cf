/*
 * Runs the registration screen, where the user enters a user ID, a PIN and its confirmation.
 * onCreate requests permissions, wires the buttons and starts seeding two phone contacts. When a
 * permission request with code 3 succeeds, the app and account databases are copied from assets.
 * On save, the PIN is encrypted and the user record is replaced through DBHelper. postSignUp then
 * sends a SignUp request while a progress dialog blocks the screen. OnWebPostResult dismisses that
 * dialog, parses the reply and either activates the user and signs out, or shows the error.
 */
package com.belsanex.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

import java.io.IOException;
import java.util.Locale;

public class RegisterActivity extends MPermissionsActivity implements WebListener {
	/**
	 * Set to this activity in onCreate; the listeners and web callbacks use it for resources,
	 * dialogs and starting activities.
	 */
	Context ctx;
	public static String ItemId="";
	private String[] ServiceList;
	/**
	 * Only read in this class, so it stays 0; it is stored as a string with the saved user record.
	 */
	int selectedServiceIndex=0;
	EditText txtPinCode,txtConfPin,txtUserId;
	ProgressDialog progress;
	public static Context LogInContext;
	public static boolean isOtherAccount=false; 

	/**
	 * True only between onStart and onStop; it is static, so it can be checked without an
	 * instance.
	 */
	public static boolean isActive=false;
	@Override
	public void onStart() {
		super.onStart();
		isActive=true;
	}
	@Override 
	public void onStop()
	{
		super.onStop();
		isActive=false;
	}
	
	
	@Override
	public void permissionSuccess(int requestCode) {
		super.permissionSuccess(requestCode);
		
		// Only code 3 triggers the database copy. Whether both copies succeed or an IOException is
		// shown as a toast, WAKE_LOCK is then requested with code 5, so the copy always runs
		// before that request.
		if (requestCode == 3) {
			DBHelper db;
			try {
				db = new DBHelper(this);
				db.CopyAppDataBaseFromAsset(ctx);
				DBHelper.CopyAccDataBaseFromAsset(this);
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			requestPermission(new String[] {Manifest.permission.WAKE_LOCK},5);
		}		
		
	}
	
	/**
	 * Asks for the storage, internet, contacts and call permissions in a single request with code
	 * 1.
	 */
	private void InitPerm() {		
		
		requestPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.INTERNET,Manifest.permission.READ_CONTACTS,Manifest.permission.CALL_PHONE,Manifest.permission.WRITE_CONTACTS},1);
	}
	

	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		ctx=this;	
		final RegisterActivity activity = this;
		InitPerm();
		
		new WebAPIAsync(this);
		
		
		txtPinCode=(EditText)findViewById(R.id.txt_pincode);
		txtConfPin=(EditText)findViewById(R.id.txt_confpin);
		txtUserId=(EditText)findViewById(R.id.txt_userid);
		// The three fields are cleared on every creation, so a recreated screen starts empty.
		txtUserId.setText("");
		txtPinCode.setText("");
		txtConfPin.setText("");
		
		WebAPIAsync.CONTEXT=ctx;
		
		Button btnCancel=(Button)findViewById(R.id.btn_cancel);
		// Cancel is shown only for another account; INVISIBLE, unlike GONE, keeps its space in the
		// layout.
		btnCancel.setVisibility((isOtherAccount)?View.VISIBLE:View.INVISIBLE);		
		btnCancel.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		Button btnForgetPass=(Button)findViewById(R.id.btn_forget_pass);
		btnForgetPass.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The target screen gets its title from the tapped button's label through a static
				// field, so the field is set before the activity starts and reads it.
				ForgetPwdActivity.TITLE=((Button)v).getText().toString();
				Intent intent=new Intent(ctx,ForgetPwdActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
		});
		Button btnForContact=(Button)findViewById(R.id.btn_for_contact);
		btnForContact.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				ContactActivity.TITLE=((Button)v).getText().toString();				
				Intent intent=new Intent(ctx,ContactActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
		});
		Button btnSubscribe=(Button)findViewById(R.id.btn_subscriber);
		btnSubscribe.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				SubscribeActivity.TITLE=((Button)v).getText().toString();				
				Intent intent=new Intent(ctx,SubscribeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
		});
		
		Button btnSave=(Button)findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {	
				hideSoftKeyboard();
				
				final String pin=txtPinCode.getText().toString();
				final String userid=txtUserId.getText().toString();
				String confpin=txtConfPin.getText().toString();
				String encpin="";
				try {
					// The PIN is encrypted before any check. An exception or an empty result stops
					// the save with an alert, so the checks below only run when encryption returns
					// text.
					encpin=Crypto.EncryptKey(pin);
				} catch (Exception e) {
					e.printStackTrace();
					WebAPIAsync.showAlertDialog(ctx, e.getMessage(),ctx.getResources().getString(R.string.act_error));
					return;
				}
				if(encpin.equals("")){
					 WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrectpin),ctx.getResources().getString(R.string.act_error));
					 return;
				}
				// Both entries must be non-empty and equal. For example, "1234" and "1243" give
				// the password error, and an empty entry gives the save error.
				if(!pin.equals("") && !confpin.equals("")){
					 if(pin.equals(confpin)){							 
							DBHelper db=new DBHelper(ctx);
							// Existing user data is deleted first, so the saved record replaces it
							// rather than adding a second one.
							db.deleteUserData();
							
							// The encrypted PIN fills two columns, and the trimmed and raw user ID
							// are both passed.
							if(db.SaveUserData(txtUserId.getText().toString().trim(),encpin,encpin,"", "2018","false",userid,String.valueOf(selectedServiceIndex))){
								 Toast.makeText(ctx, ctx.getResources().getString(R.string.act_savesuccess), Toast.LENGTH_LONG).show();	
								 
								try{
									WebAPIAsync.CONTEXT = ctx;
									String SMS_PARSER=ctx.getResources().getString(R.string.smstext_parser);
									// Joins the plain PIN, the sequence value, the app version and
									// the device ESN with the parser string. With a separator of
									// ";", this gives "1234;seq;ver;esn". postSignUp encrypts the
									// whole string.
									String data=pin+SMS_PARSER+WebAPIAsync.SEQ()+SMS_PARSER+WebAPIAsync.GetAppVersion()+SMS_PARSER+Crypto.getDeviceESN(ctx);
									postSignUp(txtUserId.getText().toString(),data);
								}catch(Exception ex){
									ex.printStackTrace();
									WebAPIAsync.showAlertDialog(ctx, ex.getMessage(),ctx.getResources().getString(R.string.act_error));
								}
							}else{
								WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_savefail),ctx.getResources().getString(R.string.act_error));								
							}											
					}else{
						WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_passworderror), ctx.getResources().getString(R.string.act_error));
					}				
				}else{
					 WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_saveerror), ctx.getResources().getString(R.string.act_error));
				}
				
			}
		});
		
		// The language is upper-cased, so "ar" and "AR" both match.
		String lang=ctx.getResources().getString(R.string.app_language).toUpperCase();
		
		// Looks up the drawable of the other language
		if(lang.equals("AR")){
			ctx.getResources().getIdentifier("en", "drawable", ctx.getPackageName());
		}else{
			ctx.getResources().getIdentifier("ar", "drawable", ctx.getPackageName());
		}
		TextView txtOpenurl=(TextView)findViewById(R.id.txt_openurl);
		txtOpenurl.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example:444/portal/system.wgx"));
			startActivity(browserIntent);
			}
		});
		TextView txtSite=(TextView)findViewById(R.id.txt_site);
		
		// The width in pixels picks the site font size: 720 is over 540 and gives 17, while 480
		// gives 14.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		WebAPIAsync.setFontSize(txtOpenurl, 14f);
		WebAPIAsync.setFont(ctx, txtSite, "amine_mod.ttf", (width>540)?17f:14f);

		
		Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar_login);		
		TextView txtTitle = (TextView)toolbar.findViewById(R.id.txt_app_title);
		WebAPIAsync.setAppFont(ctx, txtTitle, "ge_medium.ttf",18f);
		TextView txtAppDesc = (TextView)toolbar.findViewById(R.id.txt_app_desc);
		WebAPIAsync.setAppFont(ctx, txtAppDesc, "generator_black.ttf",17f);
		
		doAddContacts();
	}
	

	
	/**
	 * Does nothing when no view has focus, since a window token is needed to hide the keyboard.
	 */
	public void hideSoftKeyboard() {	
	    if(getCurrentFocus()!=null) {
	        InputMethodManager inputMethodManager = 
	            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    }
	}

	@Override
	public void OnWebPostSent(String result) {
	}
	@Override
	public void OnWebPostFail() {
		// A failed post is reported with a toast only; the progress dialog is not dismissed here.
		String SMSSEND_FAIL=ctx.getResources().getString(R.string.act_smssendfail);
		Toast.makeText(ctx, SMSSEND_FAIL, Toast.LENGTH_LONG).show();
	}
	@Override
	public void OnWebPostResult(String method, String result) {
		// The dialog was created by StartWatingProgress in postSignUp, so this callback relies on
		// postSignUp having run first.
		progress.dismiss();
		String SMS_PARSER=ctx.getResources().getString(R.string.smstext_parser);
		// The reply is split on the same parser string used to build the request: field 0 is the
		// status, field 1 the returned key, and field 2 the error text.
		String[] arr=result.split(SMS_PARSER);		
		
		String parMethod="SignUpResponse".toUpperCase();		
		// Only the sign-up response is handled, and the method name is compared
		// case-insensitively.
		if(method.toUpperCase().equals(parMethod)){
			if(arr[0].toUpperCase().equals("OK")){					

				DBHelper db=new DBHelper(ctx);
				try {
					// The returned key is encrypted with EncryptKey and bound to the trimmed user
					// ID. If that succeeds, any saved password on the login context is cleared,
					// this screen finishes and the app signs out. If it fails, an access-denied
					// warning is shown.
					if(db.setActiveUser(txtUserId.getText().toString().trim(),Crypto.EncryptKey(arr[1]))){
						if(WebAPIAsync.LogInContext!=null)
							WebAPIAsync.toSavePass(WebAPIAsync.LogInContext, ""); 
							
						
						finish();
						WebAPIAsync.SignOut(ctx,false);
					}else {						
						WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_accessdenied_alert),ctx.getResources().getString(R.string.act_warning));
					}
				} catch (Exception e) {
					e.printStackTrace();
					WebAPIAsync.showAlertDialog(ctx, e.getMessage(),ctx.getResources().getString(R.string.act_error));				
				}
			}else{
				// A reply that is not OK is shown only when it has at least three fields. For
				// example, "ERROR;x;Access denied" contains DENIED and shows the localized alert,
				// and "ERROR;x;Busy" shows "Busy". A non-ERROR status shows the whole reply. Fewer
				// fields show nothing.
				if(arr.length>=3){
					if(arr[0].toUpperCase().equals("ERROR") && (arr.length>2)){
						if(arr[2].toUpperCase().contains("DENIED"))
							WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_accessdenied_alert),ctx.getResources().getString(R.string.act_warning));
						else
							WebAPIAsync.showAlertDialog(ctx,arr[2],ctx.getResources().getString(R.string.act_warning));
					}else{
						WebAPIAsync.showAlertDialog(ctx,result,ctx.getResources().getString(R.string.act_fail));
					}				
				}
			}
		}
	}
	private void StartWatingProgress(){
		// The dialog theme is an integer parsed from a string resource.
		progress=new ProgressDialog(ctx,Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
		progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
		progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
		progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
		progress.show(); 
	}
	public void saveLocale(String lang)
	{
	    // commit writes synchronously, so the language is stored before any restart.
	    SharedPreferences.Editor editor =getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).edit();
	    editor.putString("Language", lang);
	    editor.commit();
	}
	private void languageAlert(final String lang){
		
		AlertDialog.Builder diaBox = new AlertDialog.Builder(ctx,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		diaBox.setTitle(ctx.getResources().getString(R.string.Warning));
		// "EN" in any case gets the English message; every other code gets the Arabic one.
		diaBox.setMessage((lang.toUpperCase().equals("EN")?ctx.getResources().getString(R.string.en_language_alert):ctx.getResources().getString(R.string.ar_language_alert)));
		diaBox.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saves the locale, makes it the default and updates the resources. It then
				// restarts from SplashActivity so the screens are rebuilt in the new language.
				Locale locale = new Locale(lang);
				saveLocale(lang);
		        Locale.setDefault(locale);
		        android.content.res.Configuration config = new android.content.res.Configuration();
		        config.locale = locale;
		        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				Intent intent = new Intent(ctx,SplashActivity.class);
				startActivity(intent);
				RegisterActivity.this.finish();
			}
		});
		diaBox.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
		diaBox.create();
	  	diaBox.setCancelable(false);
	  	diaBox.show();
	}

	public void postSignUp(String devicenumber,String smstext){
		// The dialog is shown before the request, so it exists when OnWebPostResult dismisses it.
		StartWatingProgress();
		String link="SignUp";
		// Parameters are sent as "name;value" pairs, and the whole SMS text is encrypted into the
		// token.
		String userNo="UserID;"+devicenumber;

		String smstxt="";
		try {
			WebAPIAsync.ENCKEY=null;
			smstxt = "UserToken;"+Crypto.Encrypt(smstext,"");
			WebAPIAsync webAPI=new WebAPIAsync(this); 	
			webAPI.PostMethod=link;
			// The reply comes back through OnWebPostResult, which acts only on the SignUpResponse
			// method.
			webAPI.execute(link,userNo,smstxt);
		} catch (Exception e) {
			e.printStackTrace();
			WebAPIAsync.showAlertDialog(ctx,e.getMessage(),ctx.getResources().getString(R.string.act_warning));
		}		
		
		}
	
	
	private void doAddContacts(){
		

		// A Handler created in onCreate binds to the main thread's looper. So handleMessage,
		// including the contact reads and writes, runs on the main thread; the background thread
		// only sends the message.
		Handler addContactsHandler = new Handler() {
			  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			  public void handleMessage(Message msg) {
				String[] phones={"770000000","01000000"};
			    String[] phonenames={"متجر الجوال-الدعم الفني","متجر الجوال الفرع الرئيسي"};
			    // phones[i] pairs with phonenames[i], so the two arrays must keep the same length
			    // and order.
			    for(int i=0;i<phones.length;i++){
			    	String phone=phones[i];
			    	// Drops the first four characters; a nine-character number keeps its last
			    	// five.
			    	String phoneNo = phone.substring(4);
				    
			    	// Add the contact only if none of its number forms is stored yet
			    	if(!WebAPIAsync.isFoundPhone(ctx, phones[i]) && !WebAPIAsync.isFoundPhone(ctx, phoneNo) && !WebAPIAsync.isFoundPhone(ctx, "+967"+phoneNo)){
						WebAPIAsync.WritePhoneContact(ctx,phones[i],phonenames[i]); 
				    }
			    }
			  }
			};			

			 new Thread() {
			   @Override
			   public void run() {
			     addContactsHandler.sendEmptyMessage(0);
			   }
			 }.start(); 
	
	}
	
	
	
}
