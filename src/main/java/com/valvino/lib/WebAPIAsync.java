/*
 * Sends one SOAP call per task to a web service whose host and port come from system properties
 * with built-in defaults, and hands the reply to a WebListener on the UI thread. Static helpers
 * for session state, dialogs, fonts, locale, the saved password, connectivity and contacts sit
 * alongside it. A caller passes the operation name and 'name;value' pairs to execute.
 * doInBackground posts the envelope and returns 'ResponseName|payload'. onPostExecute splits that,
 * decrypts non-error payloads with ENCKEY, then signs out, shows a dialog or calls the listener.
 * The static fields are shared by every instance, and CONTEXT must be set before a reply arrives
 * because onPostExecute and SignOut read it.
 */
package com.valvino.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * An AsyncTask can be executed only once, so each request needs a new WebAPIAsync; the listener
 * given to the constructor receives all three callbacks.
 */
public class  WebAPIAsync  extends AsyncTask<String,Integer,String> {

    /**
     * Holds only the last part of the default host. The constructor prefixes it with three fixed
     * parts, unless the soap.ip system property supplies a full host instead.
     */
    String SOAP_IP = (89)+"";
    String SOAP_PORT;
    String NAMESPACE = "http://tempuri.org/";
    public String PostMethod;
    /**
     * The constructor replaces the two placeholder runs with the host and port. Because the URL is
     * built per instance, a changed system property takes effect on the next task.
     */
    String SOAP_URL = "http://########:****/MobileWebService/MobileService.svc?wsdl";


    /**
     * Session state shared across all instances and screens: ENCKEY is the key used to encrypt and
     * decrypt reply payloads, USERSEQ is moved by SEQ and DESEQ, and USERLANG is set by
     * loadLocale.
     */
    public static String USERID;
    public static long USERSEQ;
    public static String ENCKEY;
    public static String USERBAL;
    public static String USERLANG;
    /**
     * Holds one flag character per permission, read by isPermitted with a 1-based index; in this
     * default only the tenth is '1'.
     */
    public static String USERPERM = "0000000001";
    /**
     * Read by onPostExecute and SignOut for resources and dialogs, so it must be set before any
     * reply is processed.
     */
    public static Context CONTEXT;
    /**
     * Must be an Activity, because SignOut hands it to toSavePass, which casts it to read that
     * Activity's own preferences.
     */
    public static Context LogInContext;//To Sign Out
    /**
     * All three setters below assign this one field, so the last call wins and every callback goes
     * to that single listener.
     */
    private WebListener iWebListener;

    public void OnWebPostResult(WebListener listener ) {
        iWebListener = listener;
    }
    public void OnWebPostSent(WebListener listener ) {
        iWebListener = listener;
    }
    public void OnWebPostFail(WebListener listener ){
        iWebListener = listener;
    }

    /**
     * Takes host and port from the soap.ip and soap.port system properties, falling back to
     * defaults, substitutes them into SOAP_URL and registers the listener.
     */
    public WebAPIAsync(WebListener l){
        SOAP_IP = System.getProperty("soap.ip", 203+"."+0+"."+113+"."+SOAP_IP);
        SOAP_PORT = System.getProperty("soap.port", 8088+"");
        SOAP_URL = SOAP_URL.replace("########",SOAP_IP);
        SOAP_URL = SOAP_URL.replace("****", SOAP_PORT);
        OnWebPostResult(l);
    }

    /**
     * Runs off the UI thread. strings[0] is the SOAP operation. Each further argument must contain
     * a ';', since Str[1] is read unguarded, and only the first two parts are used. Example:
     * execute("GetData", "Id;5") sends a GetData element with Id=5 under the SOAPAction
     * NAMESPACE+"IService/GetData".
     */
    @Override
    protected String doInBackground(String... strings) {

        String Result=null;
        PostMethod = strings[0];
        SoapObject Request = new SoapObject(NAMESPACE, strings[0]);

        for (int i=1;i<strings.length;i++) {
            String[] Str = strings[i].split(";");
            Request.addProperty(Str[0], Str[1]);
        }
        // Added as one more request property, after the caller's parameters.
        Request.addProperty("Content-Type", "text/xml; charset=utf-8");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);

        // dotNet switches ksoap2 to the encoding it uses for .NET services.
        envelope.dotNet = true;
        envelope.bodyOut = Request;

        // The constructor timeout is in milliseconds, here 200 seconds.
        HttpTransportSE ht = new HttpTransportSE(SOAP_URL,200000);

        SoapPrimitive res=null;
        try {
            ht.setReadTimeout(300000);
            ht.call(NAMESPACE+"IService/"+strings[0], envelope);
            // A reply that is not a single primitive makes this cast throw, which lands in the
            // catch below just like a network failure.
            res=(SoapPrimitive)envelope.getResponse();

        } catch (Exception e) {

            // Transport and cast failures produce a plain, unencrypted error in the same
            // 'NameResponse|...' shape a real reply has, so onPostExecute can route it.
            try {
                Result = "لا يمكن الوصول للخدمة في الوقت الحالي";
                Result = PostMethod + "Response|Error#0x001#لا يمكن الوصول للخدمة في الوقت الحالي";
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return Result;
        }

        // A null response yields an error payload encrypted with ENCKEY, so it passes through the
        // same decrypt step as normal replies; if encryption throws, the plain form assigned first
        // is kept.
        if(res == null){
            Result = PostMethod + "Response|Error#0x002#Unkown Error";
            try {
                Result = PostMethod + "Response|" + Crypto.Encrypt("Error#0x002#Unkown Error", ENCKEY);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        else
            Result = ((SoapObject) envelope.bodyIn).getName()+"|"+res.toString();

        // On success the value is the reply element's name, a '|' and the primitive's text, e.g.
        // 'GetDataResponse|payload'.
        return Result;
    }

    /**
     * Runs on the UI thread before doInBackground assigns PostMethod. The listener therefore
     * receives whatever this public field holds now, which is null unless the caller set it.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        iWebListener.OnWebPostSent(PostMethod);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {}

    /**
     * A cancelled task never reaches onPostExecute; the listener learns of it only through
     * OnWebPostFail.
     */
    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
        iWebListener.OnWebPostFail();
    }

    /**
     * Turns 'Name|payload' into Strings[0]=Name and Strings[1]=payload by swapping '|' for '@' and
     * splitting, so an '@' inside the payload starts extra segments that are ignored. Payloads
     * whose first token is not ERROR are decrypted with ENCKEY; if decryption fails, the payload
     * is left as it was.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            result = result.replace("|", "@");
            // The separator comes from a string resource, and split treats it as a regular
            // expression.
            String seprate = CONTEXT.getResources().getString(R.string.smstext_parser);
            String[] Strings = result.split("\\@");

            try {
                if (!Strings[1].split(seprate)[0].toUpperCase().equals("ERROR")) {
                    Strings[1] = Crypto.Decrypt(Strings[1], ENCKEY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A decrypted error reads as ERROR, a code and optional text. Codes 6 and 7 sign out,
            // and 7 also wipes saved user data; other codes with fewer than three parts show a
            // generic error dialog. SignOut ends the process, so the listener call below runs only
            // for other codes.
            String[] errArray = Strings[1].split(seprate);
            if (errArray[0].toUpperCase().equals("ERROR")) {
                switch (errArray[1]) {
                    case "6":
                        WebAPIAsync.SignOut(CONTEXT, false);
                        break;
                    case "7":
                        WebAPIAsync.SignOut(CONTEXT, true);
                        break;
                    default:
                        if (errArray.length >= 3) {

                        } else {
                            showAlertDialog(CONTEXT, CONTEXT.getResources().getString(R.string.act_unknown_error), CONTEXT.getResources().getString(R.string.act_error));
                        }
                }
                // Every occurrence of that digit run in the payload is replaced with the English
                // sentence before the listener sees it.
                iWebListener.OnWebPostResult(Strings[0], Strings[1].replace("405914012","The account balance is insufficient."));
            } else {

                iWebListener.OnWebPostResult(Strings[0], Strings[1].replace("405914012","The account balance is insufficient."));
            }
        } catch (Exception e) {
            // A missing payload segment or a lone ERROR token with no code ends here: the generic
            // dialog is shown and the listener is not called.
            showAlertDialog(CONTEXT, CONTEXT.getResources().getString(R.string.act_unknown_error), CONTEXT.getResources().getString(R.string.act_error));
        }
    }


    /**
     * Restarts the app from its launcher activity in a fresh task and ends the process with
     * System.exit. With ClearData it first blanks the saved password in LogInContext's preferences
     * and deletes stored user data. If deletion reports failure, it posts an error dialog and
     * exits with status 1 instead.
     */
    public static void SignOut(Context cnt, boolean ClearData){

        if(ClearData) {
            DBHelper db = new DBHelper(CONTEXT);

            toSavePass(LogInContext, "");

            if(!db.deleteUserData()) {
                showAlertDialog(CONTEXT, CONTEXT.getResources().getString(R.string.act_unknown_error)+" 0x1.user", CONTEXT.getResources().getString(R.string.act_error));
                System.exit(1);
            }
        }

        // makeRestartActivityTask clears the existing task. startActivity is issued before exit,
        // so the relaunch is already requested when the process ends.
        Intent intent = Intent.makeRestartActivityTask(cnt.getPackageManager().getLaunchIntentForPackage(cnt.getPackageName()).getComponent());

        cnt.startActivity(intent);
        System.exit(0);
    }

    /**
     * permitIndex is 1-based into USERPERM, and 9 is always allowed. With the default flags, index
     * 10 reads '1' and returns true, while index 3 reads '0', shows the permission dialog and
     * returns false. An index past the string's end returns false with no dialog; 0 or less throws
     * from charAt.
     */
    public static boolean isPermitted(Context c, int permitIndex){

        if(permitIndex == 9)
            return true;
        if(permitIndex <= WebAPIAsync.USERPERM.length()) {
            if (WebAPIAsync.USERPERM.charAt(permitIndex - 1) == '0') {
                showAlertDialog(c, c.getResources().getString(R.string.act_permission_alert), c.getResources().getString(R.string.act_warning));
                return false;
            } else
                return true;
        }
        return false;
    }

    /**
     * Posts the dialog to the main looper, so it may be called from any thread. The outer try
     * covers only the post; anything thrown while building the dialog happens later on the main
     * thread. An empty title falls back to the warning string, PrivateDialog 1 selects the private
     * style, and this dialog cannot be dismissed with back.
     */
    public static void showAlertDialog(Context ctx, String txtMessage, String title, int PrivateDialog) {

        try {
            Handler h = new Handler(ctx.getMainLooper());
            // Add the task
            h.post(new Runnable() {
                public void run() {

                    final String TitleText;
                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };

                    if (title.equals(""))
                        TitleText = ctx.getResources().getString(R.string.act_warning);
                    else
                        TitleText = title;

                    // The theme id is parsed from a string resource, so that resource must hold a
                    // decimal integer.
                    AlertDialog.Builder builder;
                    if (PrivateDialog == 1)
                        builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AlertDialogPrivate), Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
                    else
                        builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AlertDialogPublic), Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));

                    builder.setTitle(TitleText);
                    builder.setCancelable(false);

                    try {
                        builder.setMessage(txtMessage).setPositiveButton(ctx.getResources().getString(R.string.act_ok), dialogClickListener).show();
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Works like the four-argument form with the public style, except that setCancelable is not
     * called, so the builder's default lets back dismiss the dialog.
     */
    public static void showAlertDialog(Context ctx, String txtMessage, String title) {

        try {
            Handler h = new Handler(ctx.getMainLooper());
            // Add the task
            h.post(new Runnable() {
                public void run() {

                    final String TitleText;
                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };

                    if (title.equals(""))
                        TitleText = ctx.getResources().getString(R.string.act_warning);
                    else
                        TitleText = title;

                    AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AlertDialogPublic), Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));

                    builder.setTitle(TitleText);
                    try {
                        builder.setMessage(txtMessage).setPositiveButton(ctx.getResources().getString(R.string.act_ok), dialogClickListener).show();
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public static void setFontSize(final TextView obj, float fontSize) {

        obj.setTextSize(fontSize);
    }

    /**
     * Loads 'fonts/<FontFamily>' from the app's assets, with Locale.US keeping the path format
     * independent of the device locale; the final text size is fontSize.
     */
    public static void setFont(final Context curActivity,final TextView obj, String FontFamily, float fontSize) {

        obj.setTextSize(18);
        Typeface my_font = Typeface.createFromAsset(curActivity.getApplicationContext().getAssets(),
                String.format(Locale.US, "fonts/%s", FontFamily));
        obj.setTypeface(my_font);
        obj.setTextSize(fontSize);
    }

    /**
     * Uses the same asset lookup as setFont, applying the size before the typeface.
     */
    public static void setAppFont(Context context, TextView obj, String FontFamily, float fontSize) {

        obj.setTextSize(fontSize);
        Typeface my_font_general = Typeface.createFromAsset(context.getApplicationContext()
                .getAssets(), String.format(Locale.US, "fonts/%s", FontFamily));
        obj.setTypeface(my_font_general);
    }

    public static void setButtonFont(Context context, Button obj, String FontFamily, float fontSize) {

            obj.setTextSize(fontSize);
            Typeface my_font_general = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), String.format(Locale.US,
                    "fonts/%s", FontFamily));
            obj.setTypeface(my_font_general);
    }

    /**
     * Joins a fixed prefix and number into '3.3.75'.
     */
    public static String GetAppVersion(){

        return "3.3." + String.valueOf(75);
    }

    /**
     * Shows an indefinite Snackbar whose built-in text is hidden and replaced by an inflated
     * custom view, with the title in white centred text on blue. Only the dismiss button closes
     * it, because back and next are made invisible. setTextAlignment needs API 17, hence the
     * annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void AlertSnackbar(Context context, View view, String title){

        final Snackbar snackbar= Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);

// Get the Snackbar layout view
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();

        TextView txt = (TextView)layout.findViewById(android.support.design.R.id.snackbar_text);
        txt.setVisibility(View.INVISIBLE);

// Inflate our custom view
        View snackView =  LayoutInflater.from(context).inflate(R.layout.activity_snackbar, null);
// Configure the view

        snackView.setBackgroundColor(Color.BLUE);

        TextView textViewTop = (TextView) snackView.findViewById(R.id.txt_snackbar_title);
        textViewTop.setText(title);

        textViewTop.setTextColor(Color.WHITE);
        textViewTop.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        ImageButton btnDiss = (ImageButton) snackView.findViewById(R.id.btn_dismiss);
        btnDiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        final ImageButton btnBack = (ImageButton) snackView.findViewById(R.id.btn_back);
        final ImageButton btnNext = (ImageButton) snackView.findViewById(R.id.btn_next);

        btnBack.setVisibility(View.INVISIBLE);
        btnNext.setVisibility(View.INVISIBLE);

// Add a custom view to this layout
        layout.addView(snackView, 0);

// Show the Snackbar
        snackbar.show();
    }

    /**
     * Hides the keyboard for the focused view; with nothing focused, getCurrentFocus gives null
     * and the exception is swallowed.
     */
    public static void HideSoftKeyboard(Activity c){

        try {
            InputMethodManager inputManager = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(c.getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception ex){
            ex.getMessage();
        }
    }

    /**
     * Turns each '$$' into '@', splits records on ',,' and splits fields on '@'. Example:
     * 'a$$b,,c@d@e' gives [[a, b], [c, d, e]]. Each row is reallocated to its own field count, so
     * rows may differ in length. split drops trailing empty fields, and empty text yields one row
     * holding an empty string.
     */
    public static String[][] NotificationParser(String text){

        String[] notifica;
        text = text.replace("$$", "@");
        notifica = text.split(",,");
        String[] NotiSplit2 = notifica[0].split("@");
        String[][] notiArr = new String[notifica.length][NotiSplit2.length];
        int nCount=-1;
        for (String notification ="";nCount <(notifica.length - 1);) {
            nCount ++;
            notification = notifica[nCount];
            notiArr[nCount] = new String[notification.split("@").length];
            int sCount = -1;
            for (String value: notification.split("@")){
                sCount ++;
                notiArr[nCount][sCount] = value;
            }
        }
        return notiArr;
    }

    /**
     * Pre-increments the shared counter and returns the new value, so 5 becomes 6 and 6 is
     * returned; DESEQ undoes one step.
     */
    public static long SEQ(){
        USERSEQ ++;
        return WebAPIAsync.USERSEQ;
    }

    public static void DESEQ(){
        USERSEQ --;
    }

    /**
     * Reads the saved language from CommonPrefs; when none is stored, it saves 'ar' and calls
     * itself once, which then finds it. It sets USERLANG to the upper-cased code, e.g. 'AR', makes
     * the locale the JVM default and applies it to the context's resources.
     */
    public static void loadLocale(Context ctx) {

        SharedPreferences prefs = ctx.getSharedPreferences("CommonPrefs", ctx.MODE_PRIVATE);
        String language = prefs.getString("Language", "");

        if (language.trim().equals("")){
            WebAPIAsync.saveLocale(ctx, "ar");
            loadLocale(ctx);
        }
        else {
            WebAPIAsync.USERLANG = language.toUpperCase();
            final Locale newcurrentLocale = new Locale(language);

            Locale.setDefault(newcurrentLocale);
            Configuration config = new Configuration();
            config.locale = newcurrentLocale;
            ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
        }

    }

    public static void saveLocale(Context ctx, String lang) {
        String langPref = "Language";
        SharedPreferences prefs = ctx.getSharedPreferences("CommonPrefs", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(langPref, lang);
        // commit writes synchronously, so the value is in place before loadLocale reads it again.
        editor.commit();
    }

    /**
     * Copies the field's text to the clipboard, using the text itself as the clip label, and
     * reports success or failure through a toast and the return value.
     */
    public static boolean CopyText(Context ctx, EditText txt){
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData
                    .newPlainText(txt.getText(),txt.getText().toString());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(ctx, ctx.getResources().getString(R.string.act_coped_success), Toast.LENGTH_LONG)
                    .show();
            return true;
        } catch (Exception e) {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.act_copy_faild), Toast.LENGTH_LONG)
                    .show();
            return false;
        }
    }

    /**
     * Reads the encrypted password from the calling Activity's own preferences, so it finds only
     * what toSavePass stored through the same Activity. A blank value or a failed decryption gives
     * an empty string.
     */
    public static String toGetPass(Context act) {
        SharedPreferences sharedPreferences = ((Activity) act).getPreferences(Context.MODE_PRIVATE);
        String defaultValue = "";
        String s = sharedPreferences.getString("Password", defaultValue);
        if (!s.trim().equals("")){
        try {
            s = Crypto.Decrypt(s, null);
        }
        catch (Exception ex){
            s = "";
        }
        }
        else {
            s = "";
        }
        return s;
    }

    /**
     * Stores an empty password as is, which is how SignOut clears it; a failed encryption also
     * stores an empty string. act must be an Activity because of the cast.
     */
    public static void toSavePass(Context act, String pass) {
        if (!pass.equals("")){

            try {
                pass = Crypto.Encrypt(pass, null);
            }
            catch (Exception ex){
                pass = "";
            }

        }
        SharedPreferences sharedPreferences = ((Activity) act).getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Password", pass);
        editor.commit();
    }

    /**
     * Checks only mobile and Wi-Fi networks, and counts a connecting network as connected; with
     * neither, it posts a warning dialog and returns false.
     */
    public static boolean isConnected(Context applicationContext) {

        ConnectivityManager connec = (ConnectivityManager) applicationContext
                .getSystemService(Activity.CONNECTIVITY_SERVICE);

        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isConnected0 = mobile != null && mobile.isConnectedOrConnecting();
        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isConnected1 = wifi != null && wifi.isConnectedOrConnecting();
        System.out.println(isConnected0+" net "+isConnected1);
        if (isConnected0 == false && isConnected1 == false) {

            showAlertDialog(applicationContext, applicationContext.getResources().getString(R.string.act_network_disconn_alert),
                    applicationContext.getResources().getString(R.string.act_warning));
            return false;
        }
        return true;

    }

    /**
     * Walks every contact phone row sorted by name, removing spaces, parentheses and dashes before
     * an exact comparison with Number; other characters such as '+' must match as given. Example:
     * '(12) 345-67' becomes '1234567'.
     */
    public static boolean isFoundPhone(Context cnt, String Number) {

        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        String[] projection = new String[] {
                Phone.NUMBER,
                Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone._ID
        };

        // Using the column name alone as the selection keeps rows whose HAS_PHONE_NUMBER is
        // non-zero.
        String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER;

        Cursor people = cnt.getContentResolver().query(uri, projection,
                selection, null, Phone.DISPLAY_NAME + " ASC");

        people.moveToFirst();
        if (people.moveToFirst()) {
            do {
                int nameFieldColumnIndex = people
                        .getColumnIndex(Contacts._ID);
                String number = people
                 .getString(people.getColumnIndex(Phone.NUMBER));

                 // Strip formatting characters before comparing
                 number = number.replace(" ","");
                 number = number.replace("(","");
                 number = number.replace(")","");
                 number = number.replace("-","");

                if (number.equals(Number)) {
                    return true;
                }
            } while (people.moveToNext());
        }
        return false;
    }

    /**
     * Inserts a new local contact in one batch: a raw contact with no account, then a name row and
     * a mobile phone row. Returns false when the provider call fails with RemoteException or
     * OperationApplicationException; other exceptions are not caught here.
     */
    public static boolean WritePhoneContact(Context context, String phoneNumber, String name) {
        // Creates a new array of ContentProviderOperation objects.
        System.out.println("NAME> "+name+"    NUMBER ====>  "+phoneNumber);
        ArrayList<ContentProviderOperation> ops = new ArrayList();

        // The raw contact is the first operation, so this is 0, and the back references below give
        // both data rows the id that insert produces.
        int rawContactInsertIndex = ops.size();

        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        Contacts.Data.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(Contacts.Data.MIMETYPE,
                        StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());

        ops.add(ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(
                Contacts.Data.RAW_CONTACT_ID,
                rawContactInsertIndex)
        .withValue(Contacts.Data.MIMETYPE,
                Phone.CONTENT_ITEM_TYPE)
        .withValue(Phone.NUMBER, phoneNumber)
        .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());

        // Ask the Contact provider to create a new contact
        try
        {
            context.getContentResolver().
                    applyBatch(ContactsContract.
                            AUTHORITY,ops);

        } catch (RemoteException e)
        {
            return false;
        } catch (OperationApplicationException e) {
            return false;
        }
                return true;
    }
}
