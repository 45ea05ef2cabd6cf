/*
 * Lets the user pick Arabic or English from a spinner and, after confirmation, stores the choice,
 * applies the locale and restarts the app. The spinner listener records the chosen position. The
 * Save handler maps that position to a language code and skips the change when the code matches
 * the app_language resource. languageAlert performs the switch. The WebListener callbacks close
 * the wait and report failure replies.
 */
package com.belsanex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

import java.util.Locale;

public class sys_LanguageActivity extends AppCompatActivity implements WebListener {
    public static String TITLE="";
    public static String ENCKEY="",USERID="",OLDPIN="",OLDPWD="";
    ProgressDialog progress;
    private Spinner spinner;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    Context ctx;
    private  String smsMessageText="";
    /**
     * Starts at 0, the title entry, so Save does nothing until a language is chosen.
     */
    private int selectedIndex=0;
    /**
     * Index 0 is a title entry, not a language; only index 1 (ar) and index 2 (en) lead to a
     * change.
     */
    String[] aryList;
    String newPin,oldPin;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.language_tab);

        ctx=this;

        TextView state_title=(TextView)findViewById(R.id.title_text);
        state_title.setText(TITLE);


        Spinner spnLanguage = (Spinner)findViewById(R.id.spnr_language);

        aryList = new String[3];

        aryList[0]=ctx.getResources().getString(R.string.lyt_language_title);
        aryList[1]=ctx.getResources().getString(R.string.ar_language_title);
        aryList[2]=ctx.getResources().getString(R.string.en_language_title);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,aryList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnLanguage.setAdapter(adapter);
        spnLanguage.setEnabled(true);

        spnLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v,
                                       int position, long id) {
                selectedIndex=position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button btnSave = (Button)findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String Lang="";
                boolean status=true;

                switch(selectedIndex) {
                    case 1:
                        Lang="ar";
                        // status is true only when the chosen code differs, case-insensitively,
                        // from the app_language resource of the current configuration. For
                        // example, choosing Arabic while app_language is "ar" does nothing.
                        status=(!ctx.getResources().getString(R.string.app_language).toUpperCase().equals("AR"))? true:false;
                        break;
                    case 2:
                        Lang="en";
                        status=(!ctx.getResources().getString(R.string.app_language).toUpperCase().equals("EN"))? true:false;
                        break;
                    default:
                        status=false;
                        break;
                }
                if(status){
                    languageAlert(Lang);

                }
            }
        });

        Toolbar bar = (Toolbar)findViewById(R.id.toolbar_tab);
        ImageButton b =(ImageButton)bar.findViewById(R.id.br_btnhome);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    /**
     * Stores the code under Language in CommonPrefs using commit, which writes synchronously, so
     * the value is saved before languageAlert ends the process.
     */
    public void saveLocale(String lang){
        SharedPreferences pref = ctx.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Language", lang);
        editor.commit();
    }
    public void hideSoftKeyboard() {
    }

    private void ConfirmSmsAlert(String smsText) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        smsMessageText=smsText;
                        WebAPIAsync.CONTEXT =sys_LanguageActivity.this.ctx;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Toast.makeText(sys_LanguageActivity.this.ctx, sys_LanguageActivity.this.ctx.getResources().getString(R.string.lyt_cancel), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage(ctx.getResources().getString(R.string.act_change_pass_title)
                +"\r\n"+ctx.getResources().getString(R.string.act_change_pass_alert))
                .setPositiveButton(ctx.getResources().getString(R.string.act_yes), dialogClickListener)
                .setNegativeButton(ctx.getResources().getString(R.string.act_no), dialogClickListener).show();
    }

    @Override
    public void OnWebPostSent(String message) {

    }
    @Override
    public void OnWebPostFail() {
        Toast.makeText(ctx,ctx.getResources().getString(R.string.act_smssendfail),Toast.LENGTH_LONG).show();
    }

    @Override
    public void OnWebPostResult(String postName, String result) {
        progress.dismiss();
        String[] resultList = result.split(ctx.getResources().getString(R.string.smstext_parser));
        // Only a reply whose first field is not OK is shown, as the raw text; an OK reply shows
        // nothing.
        if(!resultList[0].toUpperCase().equals("OK")){
            WebAPIAsync.showAlertDialog(ctx,result,ctx.getResources().getString(R.string.act_fail));
        }
    }

    private void loadUserData(){
        String[] userData = new DBHelper(ctx).GetUserData("YCB");
        ENCKEY=userData[3];
    }

    private void languageAlert(final String lang){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx,Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        dialog.setTitle(ctx.getResources().getString(R.string.Warning));
        // Anything other than EN, compared case-insensitively, gets the Arabic alert.
        dialog.setMessage((lang.toUpperCase().equals("EN"))?
                ctx.getResources().getString(R.string.en_language_alert):
                ctx.getResources().getString(R.string.ar_language_alert));

        dialog.setPositiveButton(ctx.getResources().getString(R.string.act_yes),new  DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Locale locale = new Locale(lang);
                // The choice is persisted first so that it survives the process exit below.
                saveLocale(lang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                // Applies the locale to this context's resources as well as the default locale.
                ctx.getResources().updateConfiguration(config,
                        ctx.getResources().getDisplayMetrics());
                // restart the app so the new locale is applied everywhere
                Intent mStartActivity = Intent.makeRestartActivityTask(ctx.getPackageManager()
                        .getLaunchIntentForPackage(ctx.getPackageName()).getComponent());
                ctx.startActivity(mStartActivity);
                // Ends the process right after the restart intent is sent, so nothing after this
                // line in the handler runs.
                System.exit(0);

            }
        });
        // No only closes the dialog and leaves the language unchanged.
        dialog.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog alertDialog = dialog.create();

        // Not cancelable, so back cannot dismiss it and the user must choose Yes or No.
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

}
