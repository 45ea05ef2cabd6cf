/*
 * Runs the login screen. It fills the user id and encryption key from DBHelper.GetUserData and
 * restores a saved pin, then on login joins the pin, a sequence number, the literal LogIn and the
 * device ESN with the parser string. It encrypts that with WebAPIAsync.ENCKEY and posts it as
 * DoOperation through WebAPIAsync. The reply comes back in OnWebPostResult, since this activity is
 * the WebListener. On OK it copies balance, permissions, sequence and credentials into static
 * fields of WebAPIAsync, SyncApp, MainActivity and PasswordActivity, then opens PasswordActivity,
 * NotificationActivity or MainActivity. A HideSelected callback registered with
 * NotificationActivity posts HideNotification before opening MainActivity, and other buttons open
 * the side screens, passing their titles through static fields.
 */
package com.belsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.WebNotification;

import java.util.Locale;

public class LogInActivity extends Activity implements WebListener
{
    Context ctx;
    public static String URLMessage;
    public static boolean isURLMessage=false;
    private EditText txtUserId,txtPinCode;
    /**
     * Set only after a successful DoOperation reply, from the pin field; postHideMsg puts it first
     * in its token.
     */
    private String USERPWD;
    private CheckBox chkSavePwd;
    /**
     * Created by StartWatingProgress just before each post. It is dismissed at the top of
     * OnWebPostResult, or in a post's catch block when building the request throws.
     */
    ProgressDialog progress;
    /**
     * Replaced on each post, so the progress dialog's cancel button cancels whichever request is
     * current.
     */
    private WebAPIAsync postAsync;
    private NotificationUtils mNotificationUtils;
    public static boolean hideLanguage=false;
//***********************************
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored language, so the saved choice replaces whatever locale newConfig
        // carries.
        this.loadLocale();
    }

    @Override
    public void onStart() {
        super.onStart();

        //focus on password box for start
        txtPinCode.requestFocus();
        this.showSoftKeyboard(txtPinCode);
        // Runs after onCreate has bound chkSavePwd and txtPinCode. On every start it refills the
        // pin field from the saved password, replacing anything typed before the screen was left.
        toGetPass();

        this.loadLocale();

    }
    /**
     * Reads "Language" from the CommonPrefs preferences and makes it both the JVM default locale
     * and the resource locale. With none stored, Arabic is saved first, as WebAPIAsync.loadLocale
     * does. It relies on ctx having been set in onCreate.
     */
    public void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("CommonPrefs",
                Activity.MODE_PRIVATE);
        String language = prefs.getString("Language", "");
        if (language.trim().equals("")) {
            saveLocale("ar");
            // The second pass reads back the "ar" just committed and takes the else branch, so the
            // recursion ends there.
            loadLocale();
        } else {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            ctx.getResources().updateConfiguration(config, ctx.getResources()
                    .getDisplayMetrics());
        }
    }
    @Override
    public void onStop() {
        super.onStop();
    }
//***********************************
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ctx=this;
        // Unless MyIntentService reports it is running, registers a BootDeviceReceiver for the
        // boot action and sends that broadcast itself, so the receiver gets it now without a
        // reboot.
        if(!MyIntentService.isRunning){
            IntentFilter filter = new IntentFilter("android.intent.action.ACTION_BOOT_COMPLETED");
            BootDeviceReceiver mReceiver = new BootDeviceReceiver();
            registerReceiver(mReceiver, filter);
            Intent broadcastIntent = new Intent("android.intent.action.ACTION_BOOT_COMPLETED");
            sendBroadcast(broadcastIntent);
        }
        // LogInContext is published before the WebAPIAsync constructor runs with this activity as
        // its listener.
        WebAPIAsync.LogInContext=ctx;
        new WebAPIAsync(this);
        txtUserId=(EditText) findViewById(R.id.txt_userid);//User ID
        txtPinCode=(EditText) findViewById(R.id.txt_password);//Password
        //show keyboard
        this.showSoftKeyboard(txtPinCode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_login);
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_app_title);
        WebAPIAsync.setAppFont(ctx,txtTitle,"ge_medium.ttf",18f);
        TextView txtDesc = (TextView) toolbar.findViewById(R.id.txt_app_desc);
        //Setting Fonts.
        WebAPIAsync.setAppFont(ctx,txtDesc,"generator_black.ttf",17f);
        DBHelper DB = new DBHelper(this.ctx);
        // Data[0] is the stored user id and Data[3] the key, which is copied to both WebAPIAsync
        // and WebNotification. With no stored user, Data is null, the id field is blanked and
        // ENCKEY keeps its previous value.
        String[] Data=DB.GetUserData("");
        if(Data != null){
            txtUserId.setText(Data[0]);
            WebAPIAsync.ENCKEY=Data[3];//ENCKEY
            WebNotification.ENCKEY=Data[3];
        }else{
            txtUserId.setText("");
        }

        //Register
        Button btnRegister=(Button)findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                //Setting Other Account
                RegisterActivity.isOtherAccount=true;
                RegisterActivity.LogInContext=ctx;
                Intent i = new Intent(ctx, RegisterActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            }
        });
        //Forget Password
        findViewById(R.id.btn_forget_pass).setOnClickListener(
        new View.OnClickListener(){
            @Override
            public void onClick(View v){
                //Setting Title
                ForgetPwdActivity.TITLE=((Button)v).getText().toString();
                Intent p = new Intent(ctx, ForgetPwdActivity.class);
                p.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(p);
            }
        }
        );
        //Contact
        findViewById(R.id.btn_for_contact).setOnClickListener
        (new View.OnClickListener(){
            @Override
            public void onClick(View v){
                //Setting Title
                ContactActivity.TITLE=((Button)v).getText().toString();
                Intent p = new Intent(ctx, ContactActivity.class);
                p.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(p);
            }
        }
        );
        //Subscription request
        findViewById(R.id.btn_subscriber).setOnClickListener(
        new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //Setting Title
                SubscribeActivity.TITLE = ((Button) v).getText().toString();
                Intent p = new Intent(ctx, SubscribeActivity.class);
                p.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(p);
            }
        }
        );
        // LogIn
        Button btnLogIn=(Button)findViewById(R.id.btn_login);
        btnLogIn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                //check if pin code is empty
                if (txtPinCode.getText().toString().trim().equals("")) {
                    //Alert Notification
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrectlogin),
                            ctx.getResources().getString(R.string.act_warning));
                }else{
                    //Save Password if it checked
                    if (chkSavePwd.isChecked()) {
                        toSavePass(txtPinCode.getText().toString());
                    }else{//Erase Password if it no checked
                        toSavePass("");
                    }

                    //Setting Global Variables
                    WebAPIAsync.CONTEXT = ctx;
                    // The sequence is reset here and later set from the server's reply in
                    // OnWebPostResult.
                    WebAPIAsync.USERSEQ = 0;
                    WebAPIAsync.USERID = txtUserId.getText().toString();
                    // The key is overridden only when a stored user exists; otherwise whatever
                    // WebAPIAsync.ENCKEY already holds is used for encryption.
                    if (Data != null) {
                        WebAPIAsync.ENCKEY=Data[3];
                        MainActivity.ENCKEY=Data[3];
                    }
                    //********** Formatting Post SMS String **********
                    String smsTxt = txtPinCode.getText().toString()
                            + ctx.getResources().getString(R.string.smstext_parser)
                            + WebAPIAsync.SEQ() + ctx.getResources().getString(R.string.smstext_parser)
                            + "LogIn" + ctx.getResources().getString(R.string.smstext_parser)
                            + Crypto.getDeviceESN(ctx);
                    // The operation payload is "1", the separator and the app version. postLogIn
                    // encrypts it separately as OperationToken.
                    String appText="1"+ ctx.getResources().getString(R.string.smstext_parser)
                            + WebAPIAsync.GetAppVersion();
                    postLogIn(txtUserId.getText().toString(), smsTxt, appText);
                }
            }
        }
        );
        //save password
        chkSavePwd=(CheckBox) findViewById(R.id.chk_save_pwd);
        chkSavePwd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CheckBox thisChk = (CheckBox) v;
                if(thisChk.isChecked()){
                }
            }
        }
        );
        TextView txtUrl=(TextView) findViewById(R.id.txt_openurl);
        txtUrl.setOnClickListener
        (new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Opens a fixed web address in whatever app handles ACTION_VIEW.
                Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://portal.example:444/system/system.wgx"));
                startActivity(intent);
            }
        }
        );
        //set language AR/EN
        String currLanguage=ctx.getResources().getString(R.string.app_language);
        // Picks the drawable named for the other language: en when the current resource language
        // is AR, and ar otherwise. getIdentifier returns 0 when no such drawable exists.
        int id = (currLanguage.toUpperCase().equals("AR")) ?
        this.ctx.getResources().getIdentifier("en","drawable",this.ctx.getPackageName()) :
        this.ctx.getResources().getIdentifier("ar","drawable",this.ctx.getPackageName());
        LogInActivity.hideLanguage=true;
        // NotificationActivity keeps this callback and runs it later. It always opens
        // MainActivity, and when ids is not blank it first starts a HideNotification post, without
        // waiting for its reply.
        NotificationActivity.HideSelected(new Notificationistener() {
            @Override
            public void HideSelected(String ids) {
                if(!ids.trim().equals("")){
                    // Collapses doubled commas and drops the last character, which is expected to
                    // be a trailing comma. For example, "4,,7," becomes "4,7," and then "4,7".
                    String hideIds = ids.replace(",,", ",");
                    hideIds = hideIds.substring(0, hideIds.length() - 1);
                    // The length test uses the original ids, so a lone "," (length 1) posts
                    // nothing, while ",," still posts an empty list.
                    if(ids.length() > 1){
                        postHideMsg(WebAPIAsync.USERID,hideIds);
                    }
                }
                //show main form
                Intent mainIntent = new Intent(ctx, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(mainIntent);
            }
        });
        TextView txtSite=(TextView) findViewById(R.id.txt_site);
        //get display size
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        WebAPIAsync.setFontSize(txtUrl,14f);
        // Width is in pixels: a 480-wide display gets 14f for the site text and a 1080-wide one
        // gets 17f.
        WebAPIAsync.setFont(this.ctx, txtSite,"amine_mod.ttf",(width<=540)?14f:17f);

        //App Version
        TextView txtVersion=(TextView)findViewById(R.id.txt_version);
        // The label and the version are joined with a single space.
        txtVersion.setText(ctx.getResources().getString(R.string.act_version_lable) +" "+ WebAPIAsync.GetAppVersion());
    }

    public void saveLocale(String lang) {
        SharedPreferences prefs = getSharedPreferences("CommonPrefs",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Language", lang);
        // commit writes synchronously, which lets loadLocale read the value back right after
        // saving it.
        editor.commit();
    }

    public void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view is focused first so that showSoftInput has a focused view to act on; flag 0
        // asks for no special show mode.
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }
    //set language
    private void languageAlert(final String lang){
        // Asks for confirmation before switching to lang, choosing the message by whether lang is
        // EN. Yes saves lang, applies it as both the default and the resource locale, starts
        // SplashActivity and ends the process. No does nothing.
        android.app.AlertDialog.Builder alert=new android.app.AlertDialog.Builder(ctx,
        android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        alert.setTitle(ctx.getResources().getString(R.string.Warning));
        alert.setMessage((lang.toUpperCase().equals("EN")) ?
        ctx.getResources().getString(R.string.en_language_alert)
        : ctx.getResources().getString(R.string.ar_language_alert)
        );
        alert.setPositiveButton
        (
        ctx.getResources().getString(R.string.act_yes),new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface,int i){
                //Changing Language
                Locale locale = new Locale(lang);
                // Saving Current Locale
                saveLocale(lang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext()
                        .getResources().getDisplayMetrics());
                //Restarting from the splash screen
                Intent mainIntent = new Intent(ctx, SplashActivity.class);
                startActivity(mainIntent);
                // Ending the process discards every static field set during login, so the app
                // starts over from SplashActivity.
                System.exit(0);
            }
        }
        );

        alert.setNegativeButton
        (
        ctx.getResources().getString(R.string.act_no),new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface,int i){
            }
        }
        );

        AlertDialog alert2=alert.create();
        // Back and outside taps cannot close the dialog; only Yes or No can.
        alert2.setCancelable(false);
        alert2.show();
    }
    @Override
    public void onBackPressed(){
        // Starts MainActivity with CLEAR_TOP and EXIT=true, then finishes. The receiving activity
        // reads EXIT itself; ForgetPwdActivity's onCreate, for instance, finishes on it.
        closeActivity(new MainActivity());
        finish();
    }
    private void closeActivity(Object Activity){
        try{
            // Only the runtime class of the passed object is used, so new MainActivity() just
            // names the target. Any exception from starting it is swallowed.
            Intent a=new Intent(getApplicationContext(), Activity.getClass());
            a.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a.putExtra("EXIT", true);
            startActivity(a);
        }catch(Exception exc){
        }
    }
    //***Hide Message Posting***///
    public void postHideMsg(String UserID, String MstSeq)
    {
        //********** Formatting Post SMS String **********
        String smsTxt = USERPWD+ctx.getResources().getString(R.string.smstext_parser)
                + String.valueOf(WebAPIAsync.SEQ()) + ctx.getResources().getString(R.string.smstext_parser)
                + MstSeq + ctx.getResources().getString(R.string.smstext_parser)
                + Crypto.getDeviceESN(ctx);
        // Token parts are the password from the last successful login, a fresh SEQ(), the
        // comma-joined message ids and the device ESN, joined by the parser string. The dialog
        // opens before the try so the catch can dismiss it. Unlike postLogIn, no connectivity
        // check comes first.
        StartWatingProgress();
        try{
            String userToken = "UserToken;" + Crypto.Encrypt(smsTxt, WebAPIAsync.ENCKEY);
            postAsync=new WebAPIAsync(this);
            // Arguments are the operation name followed by key;value pairs. OnWebPostResult treats
            // an Operation of HideNotificationResponse as this post's reply and does nothing
            // further with an OK one.
            postAsync.execute("HideNotification",
                    "UserID;" + UserID,
                    userToken);
        }catch (Exception exc){
            exc.printStackTrace();
            progress.dismiss();
            //Alert Notification
            WebAPIAsync.showAlertDialog(ctx, exc.getMessage(),
                    ctx.getResources().getString(R.string.act_warning));
        }
    }
    //***POST Message***///
    public void postLogIn(String UserID, String SMS,String appVersion)
    {
        // When offline nothing is sent and no message appears; the progress dialog opens only once
        // connected.
        if (WebAPIAsync.isConnected(ctx)) {
            StartWatingProgress();
            try{
                // Every *SEQUNCE* placeholder in SMS is replaced by a new SEQ() value before
                // encryption.
                String smsTxt=SMS.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
                String userToken = "UserToken;"+Crypto.Encrypt(smsTxt,WebAPIAsync.ENCKEY);
                // Both tokens are encrypted with the same key. Any failure, such as a missing key,
                // lands in the catch, which closes the dialog and shows the exception message.
                String operationToken = "OperationToken;"+Crypto.Encrypt(appVersion,WebAPIAsync.ENCKEY);
                postAsync=new WebAPIAsync(this);
                postAsync.execute("DoOperation",
                        "UserID;" + UserID,
                        userToken,
                        operationToken);
            }catch (Exception exc){
                exc.printStackTrace();
                progress.dismiss();
                //Alert Notification
                WebAPIAsync.showAlertDialog(ctx, exc.getMessage(),
                        ctx.getResources().getString(R.string.act_warning));
            }
        }
    }

    @Override
    public void OnWebPostSent(String Operation) {

    }

    @Override
    public void OnWebPostFail() {
        Toast.makeText(ctx,ctx.getResources().getString(R.string.act_smssendfail)
                ,Toast.LENGTH_LONG).show();
    }

    @Override
    public void OnWebPostResult(String Operation, String SMSTXT) {
        progress.dismiss();
        // Replies are split on the same parser string used to build requests, and Tokens[0] is the
        // status. For an OK DoOperation reply, Tokens[1] is the sequence, Tokens[2] the permission
        // string, Tokens[3] the balance, and the optional Tokens[4] and Tokens[5] are a flag and
        // notifications.
        String[] Tokens = SMSTXT.split(ctx.getResources().getString(R.string.smstext_parser));
        String doOperation = "DoOperationResponse".toUpperCase();
        String hideMsg="HideNotificationResponse".toUpperCase();
        //Check Operation Type.
        if(Tokens[0].toUpperCase().equals("OK")) {
            if(Operation.toUpperCase().equals(doOperation)){
                WebAPIAsync.USERBAL = Tokens[3];
                // For example, Tokens[2]="1101" is stored as "110100000010".
                WebAPIAsync.USERPERM = Tokens[2] + "00000010";
                // A reply sequence of 42 is stored as 41. A non-numeric token throws
                // NumberFormatException, which nothing here catches.
                WebAPIAsync.USERSEQ = Long.parseLong(Tokens[1]) - 1;
                WebAPIAsync.USERID = txtUserId.getText().toString();
                SyncApp.USERID = txtUserId.getText().toString();
                SyncApp.USERPWD = txtPinCode.getText().toString();
                MainActivity.USERPWD = txtPinCode.getText().toString();
                MainActivity.USERID = txtUserId.getText().toString();
                this.USERPWD = txtPinCode.getText().toString();
                // Tokens[4] equal to "1" forces the change-password screen, handing it the current
                // pin, key and id through statics. Otherwise a sixth token holds notifications to
                // show first, and without one MainActivity opens directly.
                if (Tokens.length > 4) {
                    if (Tokens[4].equals("1")) {
                        //Setting Old Password for Save Function.
                        PasswordActivity.OLDPWD = this.USERPWD;
                        //********** Setting ENCKEY for Change PWD **********
                        PasswordActivity.ENCKEY = WebAPIAsync.ENCKEY;
                        //********** Setting UserID for Change PWD **********
                        PasswordActivity.USERID = WebAPIAsync.USERID;
                        Intent p = new Intent(ctx, PasswordActivity.class);
                        p.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(p);
                    } else {
                        //filter if token length > 5
                            if (Tokens.length > 5) {
                                //notification
                                NotificationActivity.MESSAGES=WebAPIAsync.NotificationParser(Tokens[5]);
                                Intent p = new Intent(ctx, NotificationActivity.class);
                                p.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(p);
                            } else {
                                //Show Main Activity.
                                Intent mainIntent = new Intent(ctx, MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(mainIntent);
                            }
                    }
                } else {
                    //Show Main Activity.
                    Intent mainIntent = new Intent(ctx, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(mainIntent);
                }
                //Clear LogIn field
                txtPinCode.setText("");
            }else if(Operation.toUpperCase().equals(hideMsg)) {
                //Hide Messages.
            }else {
                // Reached for an OK reply to an unrecognized operation; Tokens[2] is shown as the
                // message.
                if(Tokens[0].toUpperCase().equals("ERROR")) {
                    //Alert Notification
                    WebAPIAsync.showAlertDialog(ctx, Tokens[2],
                            ctx.getResources().getString(R.string.act_error));
                } else {
                    //Alert Notification
                    try{
                        // A reply with fewer than three tokens throws here, and the exception is
                        // swallowed, so nothing is shown.
                        WebAPIAsync.showAlertDialog(ctx,Tokens[2],
                                ctx.getResources().getString(R.string.act_warning));
                    }catch (Exception exc){
                    }
                }
            }
            //Clear password field unless the response code is 0x001 or 0x002
            if((Tokens.length>=2) && !(Tokens[1].equals("0x001") || Tokens[1].equals("0x002"))){
                txtPinCode.setText("");
            }
        }else{
            // Non-OK replies to HideNotification are ignored. For other operations, only an ERROR
            // status with at least three tokens produces a dialog. A message containing DENIED in
            // any case also unchecks save-password and erases the stored pin through clearPwd.
            if(!Operation.toUpperCase().equals(hideMsg)){
                if(Tokens[0].toUpperCase().equals("ERROR")){
                    //Alert Notification
                    if(Tokens.length>2){
                        if(Tokens[2].toUpperCase().contains("DENIED")){
                            WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_accessdenied_alert),
                                    ctx.getResources().getString(R.string.act_warning));
                            clearPwd(Operation);
                            txtPinCode.setText("");
                        }else{
                            WebAPIAsync.showAlertDialog(ctx,Tokens[2],
                                    ctx.getResources().getString(R.string.act_warning));
                        }
                    }
                }
            }
        }
    }

    private void clearPwd(String Operation){
        String doOperation = "DoOperationResponse".toUpperCase();
        //Check Operation Type.
        if (Operation.toUpperCase().equals(doOperation)) {
            //uncheck save password
            chkSavePwd.setChecked(false);
            //erase saved password
            WebAPIAsync.toSavePass(ctx, "");
        }
    }
    private void StartWatingProgress()
    {
        // The theme comes from act_dialog_style, a string resource that must parse as an integer
        // theme id or parseInt throws.
        progress = new ProgressDialog(ctx,Integer.parseInt(
            ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        // Back cannot close the dialog. Only this button can, and it also cancels the current
        // postAsync.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE,
        ctx.getResources().getString(R.string.lyt_cancel),
        new DialogInterface.OnClickListener() {

            @Override

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                postAsync.cancel(true);
            }

        });
        progress.show();
    }
    //save password
    public void toSavePass(String pwd) {
        //Save password in a preferences file
        WebAPIAsync.toSavePass(ctx,pwd);
    }
    //Recovery password
    public void toGetPass() {
        //Recovery password from preferences file
        String Pwd=WebAPIAsync.toGetPass(ctx);
        //Setting password and checked box
        if(!Pwd.trim().equals("")){
            //setting check box
            chkSavePwd.setChecked(true);
            // A non-blank saved pin checks the box, so the next login saves it again. A blank
            // value, including one erased by toSavePass(""), leaves the box unchecked and the
            // field empty.
            txtPinCode.setText(Pwd);
        }else{
            //clear password
            chkSavePwd.setChecked(false);
            txtPinCode.setText("");
        }
    }
}
