package com.belsanex.app;

import android.os.Bundle;
import android.os.Handler;
import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists the notifications gathered in iLIST (rows of id, sender, title, text, date, flag), each id
 * once: the poller and the bell both add to it. Closing it empties the list and tells the listener,
 * which clears the badge.
 */
public class NotificationActivityAction extends Activity {
    public static ArrayList<String[]> iLIST;
    /**
     * Set while the screen is open; null while it is closed.
     */
    public static Handler customHandler;
    private static NotificationActionistener nListener;

    public static void OnClosed(NotificationActionistener listener) {
        nListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        WebAPIAsync.loadLocale(this);
        customHandler = new Handler();
        ((TextView) findViewById(R.id.lbl_title)).setText(getResources().getString(R.string.lyt_notifications_title));
        LinearLayout layoutItems = (LinearLayout) findViewById(R.id.layout_items);
        if (iLIST != null) {
            HashSet<String> shown = new HashSet<>();
            for (String[] item : iLIST) {
                if (!shown.add(item[0])) continue;
                TextView txt = new TextView(this);
                txt.setText(item[2] + "\n" + item[3] + "\n" + item[4]);
                layoutItems.addView(txt);
            }
        }
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        customHandler = null;
        if (iLIST != null) iLIST.clear();
        if (nListener != null) nListener.OnClosed();
    }
}
