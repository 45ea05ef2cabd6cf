/*
 * Shows a help screen titled with the static TITLE. The description comes from
 * DBHelper.GetHelp("2"), with carriage returns turned into line breaks. The toolbar's home button
 * closes the screen.
 */
package com.belsanex.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

public class SubscribeActivity extends AppCompatActivity  {
    public static Context ctx;
    public static boolean isActive = false;
    private TextView txtTitle;
    private Toolbar toolbar;
    private DBHelper DB;

    public static String TITLE;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onResume()  {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        ctx=this;
        WebAPIAsync.loadLocale(ctx);
        DB=new DBHelper(ctx);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An EXIT=true extra requests finish, but onCreate still goes on to build the rest of the
        // views.
        if(getIntent().getBooleanExtra("EXIT", false))
            finish();
        txtTitle = (TextView)toolbar.findViewById(R.id.title_text);
        txtTitle.setText(TITLE);

        // The refresh button is given a listener that does nothing.
        ImageButton actionBarButton = (ImageButton)toolbar.findViewById(R.id.action_bar_refresh);
        actionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        actionBarButton = (ImageButton)toolbar.findViewById(R.id.action_bar_home);
        actionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView txtDesc1  =   (TextView) findViewById(R.id.txt_desc1);
        String[] aboalimobilyhelp=DB.GetHelp("2");
        // Only the first element is shown. A null result leaves the description view with its
        // layout text.
        if(aboalimobilyhelp!=null)txtDesc1.setText(aboalimobilyhelp[0].replace("\r","\n"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
