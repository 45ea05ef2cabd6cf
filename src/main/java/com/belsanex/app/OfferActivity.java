/*
 * Menu screen that leads to the two operator offer screens. Callers set TITLE, USERID, USERPWD and
 * ENCKEY before starting it. Each button copies its own text as the target's title, along with the
 * user id, the password and the current WebAPIAsync.USERBAL, into that screen's static fields,
 * then starts it. Whenever the screen resumes with no balance held, control goes to
 * LogInMonitor.Action.
 */
package com.belsanex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

/**
 * Menu of the operator offer screens; the stored credentials are passed on through the target's
 * static fields, as ManagerActivity does.
 */
public class OfferActivity extends AppCompatActivity {

    /**
     * Set in onCreate and kept statically, so onResume and the click handlers use the most
     * recently created screen.
     */
    public static Context ctx;
    public static String TITLE;
    public static String USERID;
    public static String USERPWD;
    /**
     * Not read in this class.
     */
    public static String ENCKEY;

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so ctx is already set when LogInMonitor.Action receives it.
        if (WebAPIAsync.USERBAL == null) LogInMonitor.Action(ctx);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        ctx = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.title_text)).setText(TITLE);
        toolbar.findViewById(R.id.action_bar_home).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The menu row is inflated separately and added to the table only after both click
        // handlers are set.
        View view = View.inflate(ctx, R.layout.item_offer_menu, null);
        final Button btnMTN = (Button) view.findViewById(R.id.btn_mtnoffer);
        btnMTN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OffersMTNActivity.TITLE = btnMTN.getText().toString();
                OffersMTNActivity.USERID = USERID;
                OffersMTNActivity.USERPWD = USERPWD;
                // The balance is read when the button is tapped, not when the menu opened.
                OffersMTNActivity.BALANCE = WebAPIAsync.USERBAL;
                ctx.startActivity(new Intent(ctx, OffersMTNActivity.class));
            }
        });
        final Button btnSBF = (Button) view.findViewById(R.id.btn_sbfoffer);
        btnSBF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OffersSBFActivity.TITLE = btnSBF.getText().toString();
                OffersSBFActivity.USERID = USERID;
                OffersSBFActivity.USERPWD = USERPWD;
                OffersSBFActivity.BALANCE = WebAPIAsync.USERBAL;
                ctx.startActivity(new Intent(ctx, OffersSBFActivity.class));
            }
        });
        ((TableLayout) findViewById(R.id.tableView1)).addView(view);
    }
}
