/*
 * Robolectric tests of the main menu after login. They cover the sync of changed parameter groups,
 * a short sub-menu built from iMenu rows, the notification poller with its badge and bell list,
 * the SMS history bar, the Home key exit countdown, and logout. A main screen registers a
 * close-system-dialogs receiver once its sync has finished. Counting those receivers therefore
 * serves as a wait for the sync.
 */
package com.belsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StandIn {

    /** How many main screens have finished their sync: each then watches the Home key. */
    private static long homeWatchers() {
        // HomeWatcher.startWatch registers one receiver with this action on each call, so the
        // count rises by one for each watching screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).count();
    }

    /** Logs in and enters the main menu, waiting until its sync has finished. */
    private ActivityController<MainActivity> enterMain(String userId) throws Exception {
        logIn(userId, "1234");
        // The main screen is built from the intent that the login started.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
        // One watcher means this screen's sync is done.
        waitUntil(() -> homeWatchers() == 1);
        return main;
    }

    private static String query(String db, String sql) {
        // Flags 0 open the file read-write. The result is the first column of the first row.
        return DatabaseUtils.stringForQuery(SQLiteDatabase.openDatabase(db, null, 0), sql, null);
    }

    @Test
    public void enteringTheMainMenuFetchesTheChangedGroupsOnce() throws Exception {
        enterMain("700000001");
        // Only groups whose SYNCVERSION moved off 1 are listed; three groups reached version 2.
        assertEquals("MTNOFFERS=2,WATERREGIONS=2,SABAFONOFFERS=2", query(DBHelper.appDbPath,
                "SELECT group_concat(OID || '=' || ParameterValue) FROM SysParams"
                + " WHERE parameterType='SYNCVERSION' AND ParameterValue<>'1'"));
        // Each changed group brought its new rows: offer 204 in iOffer_MTN, offer 304 in
        // iOffer_SF, and water area 5 in ListAria.
        assertEquals("Giant internet bundle,Giant internet bundle,Dhamar", query(DBHelper.appDbPath,
                "SELECT group_concat(n) FROM (SELECT OfferNameEn n FROM iOffer_MTN WHERE OfferId=204"
                + " UNION ALL SELECT OfferNameEn FROM iOffer_SF WHERE OfferId=304"
                + " UNION ALL SELECT ItemName_En FROM ListAria WHERE ItemType='W' AND ItemNo=5)"));
        // For id 204 the filter keeps rows whose MainOfferId is '0' or '204'.
        assertEquals("AND (MainOfferId='0' OR MainOfferId='204')",
                new DBHelper(RuntimeEnvironment.getApplication()).GetMainOfferId(new String[][]{{"204"}}));
        // Dialog count before a second main screen enters. It must not grow, so the groups are
        // fetched only once.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Two watchers mean the second screen's sync has finished too.
        waitUntil(() -> homeWatchers() == 2);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aShortSubMenuShowsEachOfItsEntriesOnly() throws Exception {
        MainActivity main = mainMenu();
        SQLiteDatabase menu = SQLiteDatabase.openDatabase(DBHelper.appDbPath, null, 0);
        for (int n = 1; n <= 3; n++)
            menu.execSQL("INSERT INTO iMenu VALUES (20, " + (20 + n) + ", " + n + ", 'entry " + n + "', NULL, NULL, NULL, NULL, 0, 7)");
        TableLayout table = main.findViewById(R.id.tableView1);
        main.StartLoadData("20");
        // The table's tag takes the loaded menu id once StartLoadData has filled the table.
        waitUntil(() -> "20".equals(table.getTag()));
        List<String> titles = new ArrayList<>();
        // Only buttons in the first row are collected, so the assert proves three entries give
        // exactly three buttons, with no repeats or blanks.
        for (View b : table.getChildAt(0).getTouchables())
            if (b instanceof Button)
                titles.add(((Button) b).getText().toString());
        assertEquals("[entry 1, entry 2, entry 3]", titles.toString());
    }

    @Test
    public void polledNotificationRaisesTheBadgeAndTheBellListsIt() throws Exception {
        // Resets statics, so the login starts the poller and the bell list starts empty.
        MyIntentService.isRunning = false;
        NotificationActivityAction.iLIST = null;
        logIn("700000042", "1234");
        assertEquals(MyIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        click(openNext(NotificationActivity.class), R.id.btn_close);
        MainActivity main = openNext(MainActivity.class);
        click(main, R.id.btn_notify);
        // Before any poll, the bell finds nothing and shows the no-new-notifications toast.
        waitUntil(() -> "لا توجد اي اشعارات جديدة".equals(ShadowToast.getTextOfLatestToast()));
        // Creating the service starts polling. The reply raises the badge to 2 and updates the
        // balance.
        ServiceController<MyIntentService> poller = Robolectric.buildService(MyIntentService.class).create();
        // The badge is the second child of the bell button's parent.
        View badge = ((ViewGroup) main.findViewById(R.id.btn_notify).getParent()).getChildAt(1);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) badge).getText().toString());
        assertEquals("31250.5", WebAPIAsync.USERBAL);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel of the first posted notification must exist in the manager.
        assertNotNull(manager.getNotificationChannel(shadowOf(manager).getNotification(0).getChannelId()));
        // Both polled notifications are stored in iNotification.
        assertEquals("2", query(DBHelper.accDbPath, "SELECT count(*) FROM iNotification"));
        click(main, R.id.btn_notify);
        ActivityController<NotificationActivityAction> list =
                Robolectric.buildActivity(NotificationActivityAction.class, nextStarted()).setup();
        LinearLayout items = list.get().findViewById(R.id.layout_items);
        assertEquals(2, items.getChildCount());
        assertTrue(((TextView) items.getChildAt(0)).getText().toString().startsWith("تحديث الخدمة\n"));
        click(list.get(), R.id.btn_close);
        // Destroying the list empties iLIST and tells the listener, which hides the badge.
        list.destroy();
        assertEquals(View.GONE, badge.getVisibility());
        // once the poller is gone, the next login starts it again and it sets itself up
        poller.destroy();
        Robolectric.buildActivity(LogInActivity.class).setup();
        assertEquals(MyIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // A fresh service created after the new login posts a foreground notification.
        assertNotNull(shadowOf(Robolectric.buildService(MyIntentService.class).create().get()).getLastForegroundNotification());
    }

    @Test
    public void smsHistoryBarPagesBackAndForth() throws Exception {
        MainActivity main = enterMain("700000001").get();
        // The bar opens on the electricity payment message. Next shows the 1000-riyal top-up
        // message, and back returns to the electricity one.
        click(main, R.id.fab_sms);
        TextView text = main.findViewById(R.id.txt_snackbar_title);
        assertTrue(text.getText().toString().startsWith("تم سداد فاتورة الكهرباء للمشترك 123456 بمبلغ 2500 ريال.\n"));
        click(main, R.id.btn_next);
        assertTrue(text.getText().toString().startsWith("تم سداد مبلغ 1000 ريال للرقم 730000001 بنجاح.\n"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_back).getVisibility());
        click(main, R.id.btn_back);
        assertTrue(text.getText().toString().startsWith("تم سداد فاتورة الكهرباء"));
        click(main, R.id.btn_back);
        // At the first message, back is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_back).getVisibility());
    }

    @Test
    public void homeKeyCountsDownToExitUntilTheScreenIsBackAndLogOutReturnsToLogin() throws Exception {
        ActivityController<MainActivity> main = enterMain("700000001");
        // Reads the private timerCounter by reflection. ticks converts it into seconds run.
        Field counter = MainActivity.class.getDeclaredField("timerCounter");
        counter.setAccessible(true);
        // The screen is paused and stopped, as leaving the app would do, before the Home broadcast
        // is sent.
        main.pause().stop();
        // The same broadcast the system sends when Home is pressed, which HomeWatcher reports as a
        // Home press.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        waitUntil(() -> ticks(counter, main.get()) > 0);
        main.restart().resume();
        // Once the screen is back, the countdown must stay at this value.
        int left = ticks(counter, main.get());
        // Sleeps 1.5 s, longer than one tick, then runs pending tasks. The count must still be
        // unchanged.
        Thread.sleep(1500);
        waitUntil(() -> true);
        assertEquals(left, ticks(counter, main.get()));
        click(main.get(), R.id.btn_logout);
        assertEquals(LogInActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Logout opens the login screen and finishes the main screen.
        assertTrue(main.get().isFinishing());
    }

    /** Seconds the exit countdown has run. */
    private static int ticks(Field counter, MainActivity main) {
        try {
            // The countdown is taken to start at 150, so a counter at 148 means 2 ticks have run.
            return 150 - counter.getInt(main);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
