package com.belsanex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.valvino.lib.WebAPIAsync;

import java.io.IOException;

/**
 * Launcher: applies the saved language (Arabic by default), puts both bundled databases in place
 * and opens registration while no verified account is stored, or else the login screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebAPIAsync.loadLocale(this);
        DBHelper db = new DBHelper(this);
        try {
            db.CopyAppDataBaseFromAsset(this);
            DBHelper.CopyAccDataBaseFromAsset(this);
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // isRegisted() is true once UserData holds a verified account.
        Intent next = new Intent(this, db.isRegisted() ? LogInActivity.class : RegisterActivity.class);
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(next);
        finish();
    }
}
