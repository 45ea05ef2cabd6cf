/*
 * Robolectric tests cover mobile top-up from main-menu entry 2. They query a number by typing it
 * and pay a typed amount or one chosen from the amount field's pay list. They also pick a number
 * from contacts, check error alerts, cancel a payment, and open a contacts search that loads
 * nothing. The static helpers pick, payAndConfirm and payAndRequery chain the click, the
 * confirmation and the waits. Each payment is checked through the shared WebAPIAsync.USERBAL,
 * which starts at 50000.00.
 */
package com.belsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.valvino.lib.WebAPIAsync;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MobilePaymentTest extends StandIn {

    @Test
    public void a77NumberIsQueriedAndToppedUpWithATypedAmount() throws Exception {
        MobilePaymentActivity pay = menuEntry(mainMenu(), 2);
        type(pay, R.id.txt_phoneno, "771234567");
        // Typing the nine-digit number starts the query with no button press; 350.00 is the
        // subscriber's figure before payment.
        waitUntil(() -> text(pay, R.id.lbl_data2).equals("350.00"));
        // Paying 500 raises that figure to 850.00 (350 + 500) and lowers the agent to 49500.00.
        payAndRequery(pay, "500", R.id.lbl_data2, "850.00");
        assertEquals("رصيدك: (49500.00)", text(pay, R.id.lbl_balance));
    }

    @Test
    public void aContactsNumberAnd73And71NumbersArePaidFromThePayList() throws Exception {
        MobilePaymentActivity pay = menuEntry(mainMenu(), 2);
        // The contact is stored with a country code and separators; picking it fills the field
        // with the bare 731234567 and the name field with the contact's name.
        WebAPIAsync.WritePhoneContact(pay, "+967 73-123-4567", "Omar");
        click(pay, R.id.btn_load_contacts);
        SearchActivity search = openNext(SearchActivity.class);
        ListView list = search.findViewById(R.id.listView);
        // The list is filled asynchronously, so the wait covers both the adapter being set and its
        // two entries.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(0);
        waitUntil(() -> text(pay, R.id.lbl_data2).equals("120.00"));
        assertEquals("731234567", text(pay, R.id.txt_phoneno));
        assertEquals("Omar", text(pay, R.id.txt_subscriber_name));
        // Pay-list entry 2 for this number costs 500.00 (50000.00 to 49500.00), and entry 1 for
        // the 71 number then costs 300.00 (down to 49200.00).
        pick(pay, 2);
        payAndConfirm(pay);
        assertEquals("49500.00", WebAPIAsync.USERBAL);
        click(pay, R.id.btn_reset);
        type(pay, R.id.txt_phoneno, "711234567");
        waitUntil(() -> text(pay, R.id.lbl_data2).equals("80.00"));
        pick(pay, 1);
        payAndConfirm(pay);
        assertEquals("49200.00", WebAPIAsync.USERBAL);
    }

    @Test
    public void aWrongNumberOrTooSmallAnAmountShowsItsMessage() throws Exception {
        MobilePaymentActivity pay = menuEntry(mainMenu(), 2);
        // An unknown number gives the server's error alert from the query alone.
        type(pay, R.id.txt_phoneno, "779999999");
        waitUntil(() -> "(10): Unknown subscriber number 779999999".equals(latestAlert()));
        click(pay, R.id.btn_reset);
        type(pay, R.id.txt_phoneno, "772345678");
        waitUntil(() -> text(pay, R.id.lbl_data2).equals("1200.00"));
        // 5 is refused on the screen before any confirmation. 20 passes that check, but the server
        // refuses it against its 50.00 minimum, so the balance stays 50000.00.
        type(pay, R.id.txt_amount, "5");
        click(pay, R.id.btn_payment);
        assertEquals(pay.getString(R.string.act_wrong_amount), latestAlert());
        type(pay, R.id.txt_amount, "20");
        click(pay, R.id.btn_payment);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "(11): The amount is below the service minimum of 50.00".equals(latestAlert()));
        assertEquals("50000.00", WebAPIAsync.USERBAL);
    }

    @Test
    public void aCancelledPaymentGivesTheControlsBack() throws Exception {
        MobilePaymentActivity pay = menuEntry(mainMenu(), 2);
        type(pay, R.id.txt_phoneno, "771234567");
        waitUntil(() -> text(pay, R.id.lbl_data2).equals("350.00"));
        type(pay, R.id.txt_amount, "500");
        // The replaced executor drops every AsyncTask, so the confirmed payment never runs. Its
        // progress wait stays up until cancelProgress closes it, after which the query button and
        // number field must be enabled again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        click(pay, R.id.btn_payment);
        answer(DialogInterface.BUTTON_POSITIVE);
        cancelProgress();
        assertTrue(pay.findViewById(R.id.btn_query).isEnabled());
        assertTrue(pay.findViewById(R.id.txt_phoneno).isEnabled());
        assertEquals("50000.00", WebAPIAsync.USERBAL);
    }

    @Test
    public void aContactsSearchWhoseQueryFailsOpensEmpty() throws Exception {
        // The content resolver's shadow state is reset and each search screen's TYPE is set, so
        // each screen's contact query comes back without a list.
        ShadowContentResolver.reset();
        SearchActivity.TYPE = 2;
        SearchMTNActivity.TYPE = SearchSBFActivity.TYPE = 1;
        for (Class<? extends Activity> search : List.of(SearchActivity.class, SearchMTNActivity.class, SearchSBFActivity.class)) {
            // No list loaded by an earlier test
            for (Field adapter : search.getDeclaredFields())
                if (Modifier.isStatic(adapter.getModifiers()) && adapter.getType().getSimpleName().equals("MyAppAdapter")) {
                    // The field is private and static, so it is opened and set to null; otherwise
                    // an adapter left by an earlier test would still be attached.
                    adapter.setAccessible(true);
                    adapter.set(null, null);
                }
            ListView list = Robolectric.buildActivity(search).setup().get().findViewById(R.id.listView);
            // Idling the main looper runs whatever the screen posted on creation before the
            // adapter is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(list.getAdapter());
        }
    }

    /** Chooses an amount from the pay list of the amount field. */
    static void pick(MobilePaymentActivity pay, int index) {
        // Clicking the field opens its list; the selection is then set and completed as if that
        // entry were tapped.
        EditSpinner amount = pay.findViewById(R.id.txt_amount);
        click(pay, R.id.txt_amount);
        amount.setListSelection(index);
        amount.performCompletion();
    }

    /** Pays, says yes to the confirmation and waits for the success alert. */
    static void payAndConfirm(Activity pay) {
        String before = WebAPIAsync.USERBAL;
        click(pay, R.id.btn_payment);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waiting on any change of USERBAL means the price need not be known. The alert is then
        // checked against the success string, a newline, the balance label, the new balance and
        // the rial suffix, for example 49500.00 after a 500 payment.
        waitUntil(() -> !before.equals(WebAPIAsync.USERBAL));
        assertEquals(pay.getString(R.string.success_proc) + "\n" + pay.getString(R.string.act_balace) + " "
                + WebAPIAsync.USERBAL + " " + pay.getString(R.string.act_rial), latestAlert());
    }

    /** Types the amount, pays and, after the success alert, waits for the re-query to show the value. */
    static void payAndRequery(Activity pay, String amount, int id, String value) {
        type(pay, R.id.txt_amount, amount);
        payAndConfirm(pay);
        // Dismissing the success alert leads to a new query, whose result is awaited on the given
        // label.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> text(pay, id).equals(value));
    }
}
