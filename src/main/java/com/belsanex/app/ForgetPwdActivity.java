/*
 * Shows a help screen with two call buttons whose phone numbers come from DBHelper.GetHelp("3"),
 * read once in onCreate into Nums. The first button dials Nums[0] and the second Nums[1], both
 * through call, which dials directly when CALL_PHONE is granted and otherwise asks for it. The
 * toolbar title comes from the static TITLE, which the launching screen sets before starting this
 * one. Within this class, isActive is only ever set to false.
 */
package com.belsanex.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

public class ForgetPwdActivity extends MPermissionsActivity {
    private    Toolbar toolbar;
    /**
     * Static, so it points at the most recently created instance; call uses it for the permission
     * check.
     */
    public static Context ctx;//Context
    /**
     * LogInActivity copies the tapped button's label here before startActivity. It is read once in
     * onCreate, so a later change does not retitle a screen that is already open.
     */
    public static String TITLE;// AppTitle
    private TextView txtTitle;//Toolbar Title
    private DBHelper DB;
    public static boolean isActive = false;
    /**
     * Filled from DBHelper.GetHelp in onCreate. Each call button checks both the array and its own
     * slot for null before dialing.
     */
    private String[] Nums=null;

    @Override
    public void onStop(){
        super.onStop();

        isActive = false;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        ctx = this;
        // Applies the stored app language to ctx's resources before the title and texts are set.
        WebAPIAsync.loadLocale(ctx);
        DB=new DBHelper(ctx);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An intent with EXIT=true closes this screen. finish() does not end onCreate, so the rest
        // of it still runs and must not depend on the screen staying open.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
        txtTitle=(TextView) toolbar.findViewById(R.id.title_text);
        // When no caller has set TITLE it is null, and the title shows empty text.
        txtTitle.setText(TITLE);
        /********** Toolbar - Refresh Button **********/
        toolbar.findViewById(R.id.action_bar_refresh).setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        /***** Reading Contact Numbers *****/
        Nums=DB.GetHelp("3");
        /********** Toolbar - Home Button **********/
        toolbar.findViewById(R.id.action_bar_home).setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        //************* Vendor
        findViewById(R.id.btn_vendor_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap does nothing when no numbers were read or the vendor slot is null.
                if(Nums != null){
                    if (Nums[0]!= null) {
                        call(Nums[0].toString());
                    }
                }
            }
        });
        //***************** Agent
        findViewById(R.id.btn_agent_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Nums != null) {
                    if (Nums[1] != null) {
                        call(Nums[1].toString());
                    }
                }
            }
        });
        //***************** Fonts
        WebAPIAsync.setFont(ctx,(TextView) this.findViewById(R.id.txt_desc1),"ge_medium.ttf"
                ,17f);
        WebAPIAsync.setFont(ctx,(TextView) this.findViewById(R.id.txt_desc2),"ge_medium.ttf"
                ,17f);
        WebAPIAsync.setFont(ctx,(TextView) this.findViewById(R.id.txt_desc3),"ge_medium.ttf"
                ,17f);
        WebAPIAsync.setFont(ctx,(TextView) this.findViewById(R.id.txt_desc4),"ge_medium.ttf"
                ,17f);
        WebAPIAsync.setFont(ctx,(TextView) this.findViewById(R.id.txt_desc5),"ge_medium.ttf"
                ,17f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * ACTION_CALL dials at once instead of opening the dialer, so it needs the CALL_PHONE
     * permission. Without it, the permission is asked for and the tap dials nothing.
     */
    private void call(String number) {
        // Request code 1 goes to MPermissionsActivity.requestPermission. The number is not kept,
        // so after granting the permission the user has to tap again to dial.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
        else
            requestPermission(new String[] {Manifest.permission.CALL_PHONE}, 1);
    }
}
