/*
 * Fragment that lets the user switch the app between Arabic and English and then restarts it. The
 * spinner records the chosen position; the save button compares it with the app_language string
 * and, only for a different language, asks for confirmation. Accepting saves the choice in the
 * CommonPrefs preferences, applies the locale, starts the launch activity in a new task and ends
 * the process. The static fields are filled by the caller before the view is made. As a
 * WebListener it toasts on a failed post and alerts on a reply that is not OK.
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
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class TabLanguage extends Fragment implements WebListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Spinner spinner;
    /**
     * Static, so values set by the caller are shared by every instance; TITLE is shown in the
     * title text.
     */
    public static String TITLE = "";
    public  static String USERID = "";
    public static  String ENCKEY  = "";
    public static String OLDPIN  = "";
    public  static String OLDPWD  = "";
    ProgressDialog progress;
    private String smsMessageText = "";
    /**
     * Spinner position: 0 is the prompt entry, 1 Arabic, 2 English.
     */
    private int selectedIndex = 0;
    Context ctx;
    public void hideSoftKeyboard() {}


    String [] aryList;
    String newPin;
    String oldPin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ctx is set here, so the other methods need the view to have been created first.
        ctx = getContext();
        View view = inflater.inflate(R.layout.language_tab, container, false);
        TextView title = (TextView) view.findViewById(R.id.title_text);
        title.setText(TITLE);

        Spinner spin = (Spinner) view.findViewById(R.id.spnr_language);

        // Entry 0 is a prompt, so the positions line up with the cases in the save handler.
        aryList = new String[3];
        aryList[0] = ctx.getResources().getString(R.string.lyt_language_title);
        aryList[1] = ctx.getResources().getString(R.string.ar_language_title);
        aryList[2] = ctx.getResources().getString(R.string.en_language_title);

        ArrayAdapter aa = new ArrayAdapter(ctx, android.R.layout.simple_spinner_item, aryList);
        aa.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spin.setAdapter(aa);
        spin.setEnabled(true);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex =  position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        Button btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String lang = "";
                boolean doChecking = false;
                // Example: with app_language ar, picking Arabic changes nothing and picking
                // English sets en and asks for confirmation; position 0 matches no case and does
                // nothing.
                switch(selectedIndex) {
                    case 1:
                        if(!ctx.getResources().getString(R.string.app_language).toUpperCase().equals("AR")){lang = "ar";doChecking = true; }
                        break;
                    case 2:
                        if(!ctx.getResources().getString(R.string.app_language).toUpperCase().equals("EN")){lang = "en";doChecking = true; }
                        break;
                }
                 if (doChecking){ languageAlert(lang);}
            }
        });

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_tab);
        ImageButton btnBack = (ImageButton) toolbar.findViewById(R.id.br_btnhome);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {  getActivity().finish(); }
        });
        return view;
    }



    /**
     * Stores the code under Language in CommonPrefs; commit writes synchronously, so the value is
     * saved before the process is ended right after.
     */
    public void saveLocale(String lang)
    {
        String langPref = "Language";
        SharedPreferences prefs = ctx.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(langPref, lang);
        editor.commit();
    }

    /**
     * On yes, keeps the text and points WebAPIAsync.CONTEXT at this fragment's context; on no,
     * only shows a cancel toast.
     */
    private void ConfirmSmsAlert(String smsText){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        smsMessageText = smsText;
                        WebAPIAsync.CONTEXT = ctx;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.lyt_cancel), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage(ctx.getResources().getString(R.string.act_change_pass_title) + "\r\n" + ctx.getResources().getString(R.string.act_change_pass_alert)).setPositiveButton(ctx.getResources().getString(R.string.act_yes), dialogClickListener)
                .setNegativeButton(ctx.getResources().getString(R.string.act_no), dialogClickListener).show();
    }

    @Override
    public void OnWebPostSent(String result) { }
    @Override
    public void OnWebPostFail() {
        Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
    }

    /**
     * Dismisses the progress dialog first, so it must have been created before the request went
     * out. The reply is split on the shared separator; an OK status, in any case, needs nothing
     * more, while anything else shows the whole raw reply as a failure.
     */
    @Override
    public void OnWebPostResult(String str, String result) {
        progress.dismiss();
        String[] SMSSplit = result.split(ctx.getResources().getString(R.string.smstext_parser));
        if (!SMSSplit[0].toUpperCase().equals("OK")) {
            WebAPIAsync.showAlertDialog(ctx, result, ctx.getResources().getString(R.string.act_fail));
        }
    }

    /**
     * Takes the key from element 3 of the row returned for YCB, so that row needs at least four
     * elements.
     */
    private void loadUserData() {
        String[] data1 = new DBHelper(ctx).GetUserData("YCB");
        ENCKEY = data1[3];
    }

    private void languageAlert(final  String lang){
        // The dialog theme is read from a string resource and parsed as an int, so that resource
        // must hold a number.
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style) ));
        alert.setTitle(ctx.getResources().getString(R.string.Warning));
        // Any code other than en gets the Arabic text.
        alert.setMessage((lang.toUpperCase().equals("EN")) ? ctx.getResources().getString(R.string.en_language_alert) : ctx.getResources().getString(R.string.ar_language_alert));
        alert.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The preference is saved before anything else so the choice outlives the exit
                // below.
                Locale locale = new Locale(lang);
                saveLocale(lang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
                // The restart intent clears the task and opens the launch activity; System.exit
                // then ends this process, taking the in-memory locale change with it.
                Intent mStartActivity = Intent.makeRestartActivityTask(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()).getComponent());
                ctx.startActivity(mStartActivity);
                System.exit(0);

            }});
        alert.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}});
        alert.create();
        // Not cancelable, so the dialog closes only through yes or no.
        alert.setCancelable(false);
        alert.show();
    }
}
