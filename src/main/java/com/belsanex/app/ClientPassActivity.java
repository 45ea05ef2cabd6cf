/*
 * Screen where a new password is typed twice. Save refuses an empty entry or two entries that
 * differ, shows an error alert and keeps the screen open. DoChangePassword must be called first,
 * to store the listener in a static field. Save, Cancel and Back each close the screen and then
 * pass the outcome to that listener.
 */
package com.belsanex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valvino.lib.WebAPIAsync;

/**
 * Collects a sub-user's new password twice. It closes itself and hands the result to the listener
 * registered through DoChangePassword.
 */
public class ClientPassActivity extends Activity {
    /**
     * Static, so it is shared by every instance and stays set until it is replaced.
     */
    private static ClientPassListener cListener;
    private EditText txtNewPin, txtConfPin;

    public static void DoChangePassword(ClientPassListener listener) {
        cListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientpass);
        WebAPIAsync.loadLocale(this);
        txtNewPin = (EditText) findViewById(R.id.txt_newpin);
        txtConfPin = (EditText) findViewById(R.id.txt_confpin);
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pwd = txtNewPin.getText().toString();
                // Either failure returns here, and the screen stays open.
                if (pwd.equals("") || !pwd.equals(txtConfPin.getText().toString())) {
                    WebAPIAsync.showAlertDialog(ClientPassActivity.this, getResources().getString(R.string.act_passworderror),
                            getResources().getString(R.string.act_error));
                    return;
                }
                Finish(true, pwd);
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Finish(false, "");
            }
        });
    }

    @Override
    public void onBackPressed() {
        Finish(false, "");
    }

    private void Finish(boolean isOk, String newPwd) {
        // finish() comes first, so the listener runs while the screen is closing. Cancel and Back
        // pass an empty password with isOk false.
        finish();
        if (cListener != null) cListener.DoChangePassword(isOk, newPwd);
    }
}
