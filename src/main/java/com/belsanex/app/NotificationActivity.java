package com.belsanex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

/**
 * Shows the notifications that came with the login reply, one tick box each. On closing, the
 * listener gets the ids of the ticked ones, each followed by a comma, to hide them.
 */
public class NotificationActivity extends Activity {
    /**
     * Rows of id, sender, title, text, date and flag.
     */
    public static String[][] MESSAGES;
    private static Notificationistener nListener;
    private LinearLayout layoutItems;

    public static void HideSelected(Notificationistener listener) {
        nListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        WebAPIAsync.loadLocale(this);
        ((TextView) findViewById(R.id.lbl_title)).setText(getResources().getString(R.string.lyt_notifications_title));
        layoutItems = (LinearLayout) findViewById(R.id.layout_items);
        for (String[] message : MESSAGES) {
            CheckBox chk = new CheckBox(this);
            chk.setText(message[2] + "\n" + message[3] + "\n" + message[4]);
            chk.setTag(message[0]);
            layoutItems.addView(chk);
        }
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        String ids = "";
        for (int i = 0; i < layoutItems.getChildCount(); i++) {
            CheckBox chk = (CheckBox) layoutItems.getChildAt(i);
            if (chk.isChecked()) ids += chk.getTag() + ",";
        }
        finish();
        if (nListener != null) nListener.HideSelected(ids);
    }
}
