/*
 * Robolectric tests drive the agent's manager screens end to end: a transfer to a sub-user, the
 * sub-user list with its filter, row actions and action sheet, and adding a sub-user. Each test
 * opens the manager menu through manager(), then clicks and types on each screen opened in turn.
 * It waits on alerts, labels, table rows or the shared WebAPIAsync.USERBAL balance before
 * asserting. Balances are traced from the 50000.00 the agent starts with. confirmThenCancel holds
 * a request back so its wait can be cancelled, and close lets a closing screen's delayed result
 * arrive.
 */
package com.belsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.valvino.lib.WebAPIAsync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest extends StandIn {

    @Test
    public void transferToASubUserMovesTheBalanceBetweenThem() throws Exception {
        click(manager(), R.id.btn_transfer);
        mgr_TransferActivity screen = openNext(mgr_TransferActivity.class);
        // The first id belongs to no sub-user, so the server's error alert appears, the id field
        // stays editable and the transfer button stays disabled.
        type(screen, R.id.txt_user_id, "720000001");
        click(screen, R.id.btn_query);
        waitUntil(() -> "(11): No user of yours has this id".equals(latestAlert()));
        assertTrue(screen.findViewById(R.id.txt_user_id).isEnabled());
        assertFalse(screen.findViewById(R.id.btn_transfer).isEnabled());
        // Reset clears the failed query before the known sub-user's id is tried.
        click(screen, R.id.btn_reset);
        type(screen, R.id.txt_user_id, "710000001");
        click(screen, R.id.btn_query);
        waitUntil(() -> text(screen, R.id.lbl_username).equals("Saleh Mohammed Ali"));
        // 2500.00 is the sub-user's balance before the transfer; it becomes 4000.00 once 1500 is
        // added.
        assertEquals("2500.00", text(screen, R.id.lbl_userbal));
        // 999 is refused on the screen itself, with no server call: the alert is the string
        // resource with its XXXX placeholder filled with 1000, the smallest amount allowed.
        type(screen, R.id.txt_amount, "999");
        click(screen, R.id.btn_transfer);
        assertEquals(screen.getString(R.string.act_transfer_alert).replace("XXXX", "1000"), latestAlert());
        type(screen, R.id.txt_amount, "1500");
        type(screen, R.id.txt_notes, "rent");
        // A valid amount goes through a confirmation dialog, and only the positive answer sends
        // the transfer.
        click(screen, R.id.btn_transfer);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The agent's shared balance drops by the amount sent: 50000.00 − 1500 = 48500.00.
        waitUntil(() -> "48500.00".equals(WebAPIAsync.USERBAL));
        // Querying the sub-user again reads the server's new figure: 2500.00 + 1500 = 4000.00.
        click(screen, R.id.btn_reset);
        type(screen, R.id.txt_user_id, "710000001");
        click(screen, R.id.btn_query);
        waitUntil(() -> text(screen, R.id.lbl_userbal).equals("4000.00"));
    }

    @Test
    public void usersListFindsRefreshesTransfersAndChangesStatusAndPassword() throws Exception {
        click(manager(), R.id.btn_users);
        mgr_UsersActivity screen = openNext(mgr_UsersActivity.class);
        TableLayout table = screen.findViewById(R.id.tableUsers);
        // The unfiltered query lists three sub-users; the row at index 1 is the inactive one,
        // checked against the status label and the inactive word joined by a space.
        click(screen, R.id.btn_startquery);
        waitUntil(() -> table.getChildCount() == 3);
        String inactive = screen.getString(R.string.act_status) + " " + screen.getString(R.string.act_inactive_status);
        assertEquals(inactive, text(table.getChildAt(1), R.id.txt_user_status));

        click(screen, R.id.btn_startfind);
        FilterActivity filter = openNext(FilterActivity.class);
        // The filter takes the name fragment "sal", the operation at spinner position 2 and the
        // amount 5000. After close() lets its result through, only one row is left, with mobile
        // 771234567.
        type(filter, R.id.txt_fusername, "sal");
        ((Spinner) filter.findViewById(R.id.spnr_operation)).setSelection(2);
        type(filter, R.id.txt_fuserbal, "5000");
        close(filter, R.id.btn_dotransfer);
        waitUntil(() -> table.getChildCount() == 1 && text(table.getChildAt(0), R.id.txt_user_mobile).equals("771234567"));
        // The same row view is reused for every later action, so each check reads that row's
        // labels directly.
        View row = table.getChildAt(0);
        String balance = screen.getString(R.string.lyt_balance) + " ";

        // Refreshing the row asks the server for its balance, which is shown after the balance
        // label prefix and followed by the rial suffix.
        row.findViewById(R.id.btn_dorefresh).performClick();
        waitUntil(() -> text(row, R.id.txt_user_bal).equals(balance + "2500.00 " + screen.getString(R.string.act_rial)));
        row.findViewById(R.id.btn_dotransfer).performClick();
        TransferActivity transfer = openNext(TransferActivity.class);
        // A 1000 transfer from the row lowers the agent to 49000.00, and the row then reads 3500.0
        // (2500 + 1000) with no rial suffix, so the expected text is the prefix plus that figure.
        type(transfer, R.id.txt_amount, "1000");
        close(transfer, R.id.btn_dotransfer);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "49000.00".equals(WebAPIAsync.USERBAL));
        assertEquals(balance + "3500.0", text(row, R.id.txt_user_bal));
        // A second transfer is confirmed, but its request is held back and the wait cancelled, so
        // the balances are left as they were.
        row.findViewById(R.id.btn_dotransfer).performClick();
        TransferActivity cancelled = openNext(TransferActivity.class);
        type(cancelled, R.id.txt_amount, "1000");
        close(cancelled, R.id.btn_dotransfer);
        confirmThenCancel();

        // The status button, once confirmed, turns the row inactive; the action sheet's first
        // button, once confirmed, turns it back.
        row.findViewById(R.id.btn_dostatus).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> text(row, R.id.txt_user_status).equals(inactive));
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is found by its fragment tag; in its dialog content, the first child of the
        // first child is the button tapped next.
        ActionSheet sheet = (ActionSheet) screen.getSupportFragmentManager().findFragmentByTag("actionSheet");
        ((ViewGroup) ((ViewGroup) sheet.getDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> !text(row, R.id.txt_user_status).equals(inactive));

        // The new password is typed twice; saving and confirming ends on the success string alert.
        row.findViewById(R.id.btn_dopassword).performClick();
        ClientPassActivity pass = openNext(ClientPassActivity.class);
        type(pass, R.id.txt_newpin, "saleh2024");
        type(pass, R.id.txt_confpin, "saleh2024");
        click(pass, R.id.btn_save);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> screen.getString(R.string.success_proc).equals(latestAlert()));
    }

    @Test
    public void addingASubUserWarnsOfMissingFieldsThenListsIt() throws Exception {
        ManagerActivity manager = manager();
        click(manager, R.id.btn_user);
        mgr_UserActivity screen = openNext(mgr_UserActivity.class);
        // Posting with empty fields reports the first missing one, the user id, and then the name
        // once the id is set.
        click(screen, R.id.btn_post);
        assertEquals(screen.getString(R.string.act_incorrect_userid), latestAlert());
        type(screen, R.id.txt_userId, "710000009");
        click(screen, R.id.btn_post);
        assertEquals(screen.getString(R.string.act_incorrect_name), latestAlert());
        type(screen, R.id.txt_userName, "Huda Omar Saleh");
        // A six-character password is refused as too short, while the eight-character one typed
        // next passes.
        type(screen, R.id.txt_userPassword, "huda24");
        click(screen, R.id.btn_post);
        assertEquals(screen.getString(R.string.act_small_password), latestAlert());
        type(screen, R.id.txt_userPassword, "huda2024");
        type(screen, R.id.txt_confirmPWD, "huda2024");
        type(screen, R.id.txt_userMobile, "771112223");
        type(screen, R.id.txt_openBalance, "2000");
        // The first complete post is confirmed and then cancelled, and the id field and post
        // button must be enabled again for a retry.
        click(screen, R.id.btn_post);
        confirmThenCancel();
        assertTrue(screen.findViewById(R.id.txt_userId).isEnabled());
        assertTrue(screen.findViewById(R.id.btn_post).isEnabled());
        // A fees field holding only "." is turned into 0 by the post, before the confirmation is
        // answered.
        type(screen, R.id.txt_userpostFees, ".");
        click(screen, R.id.btn_post);
        assertEquals("0", text(screen, R.id.txt_userpostFees));
        answer(AlertDialog.BUTTON_POSITIVE);
        // The opening balance is taken from the agent: 50000.00 − 2000 = 48000.00.
        waitUntil(() -> "48000.00".equals(WebAPIAsync.USERBAL));

        click(manager, R.id.btn_users);
        mgr_UsersActivity users = openNext(mgr_UsersActivity.class);
        TableLayout table = users.findViewById(R.id.tableUsers);
        // The list now has four rows, with the new sub-user last at index 3, showing its opening
        // 2000.00 and the rial suffix.
        click(users, R.id.btn_startquery);
        waitUntil(() -> table.getChildCount() == 4);
        assertEquals("771112223", text(table.getChildAt(3), R.id.txt_user_mobile));
        assertEquals("2000.00 " + users.getString(R.string.act_rial), text(table.getChildAt(3), R.id.txt_user_bal));
    }

    /** Logs in as the agent and opens the manager menu from the main menu's item 8. */
    private ManagerActivity manager() throws Exception {
        // The wait ends once tableView1 has a row, so callers use the menu's buttons only on a
        // loaded screen.
        ManagerActivity manager = menuEntry(mainMenu(), 8);
        waitUntil(() -> ((TableLayout) manager.findViewById(R.id.tableView1)).getChildCount() > 0);
        return manager;
    }

    /** Confirms the alert on screen and presses Cancel on the wait it opens, the request held back meanwhile. */
    private static void confirmThenCancel() {
        // Each AsyncTask started while the override is set is added to held and never run, so the
        // confirmed request stays pending with its progress wait open for cancelProgress.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            answer(AlertDialog.BUTTON_POSITIVE);
            cancelProgress();
        } finally {
            // Passing null restores the executor, and the finally block does so even when the
            // answer or the cancel fails, so later steps and tests run their tasks.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /** Clicks the button that closes a screen and lets the 10 ms its result is delayed by pass. */
    private static void close(Activity activity, int id) {
        click(activity, id);
        // idleFor moves the main looper's clock on by 10 ms and runs what the closing screen
        // posted for that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
