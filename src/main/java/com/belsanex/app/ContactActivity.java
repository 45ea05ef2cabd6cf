/*
 * Contact screen. It sets the toolbar title from the static TITLE and closes on the home button.
 * It fills one text view from the help entry with key "1", turning carriage returns into line
 * breaks.
 */
package com.belsanex.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

/**
 * Shows the contact text from DBHelper.GetHelp("1") under TITLE, which must be set before the
 * screen starts.
 */
public class ContactActivity extends AppCompatActivity {
    public static String TITLE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        WebAPIAsync.loadLocale(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.title_text)).setText(TITLE);
        toolbar.findViewById(R.id.action_bar_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // When GetHelp returns null, the text view keeps its layout default. Only the first
        // element of the result is shown.
        String[] help = new DBHelper(this).GetHelp("1");
        if (help != null) {
            ((TextView) findViewById(R.id.txt_desc1)).setText(help[0].replace("\r", "\n"));
        }
    }
}
