/*
 * Robolectric tests cover the offer screens for the two mobile lines. They open them from the
 * offers menu, query a number, list its postpaid and prepaid offers and add one through its row's
 * action sheet. They also check that wrong numbers are refused and pick numbers from contacts.
 * openOffers first waits until the main menu's sync has stored both offer lists in the local
 * parameters. addOffer runs the shared flow through query, offers, pick and add, each of which
 * waits on the screen's own views or its latest alert.
 */
package com.belsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OffersTest extends StandIn {

    @Test
    public void offersMenuLeadsToBothOfferScreens() throws Exception {
        OfferActivity offers = openOffers();
        // The menu title is checked as literal text, each offer screen's title against its string
        // resource, and the first screen's balance label against the starting 50000.00.
        assertEquals("الباقات والعروض", text(offers, R.id.title_text));
        click(offers, R.id.btn_mtnoffer);
        OffersMTNActivity mtn = openNext(OffersMTNActivity.class);
        assertEquals(offers.getString(R.string.lyt_mtn_offers), text(mtn, R.id.title_text));
        assertTrue(text(mtn, R.id.lbl_balance).endsWith("(50000.00)"));
        click(offers, R.id.btn_sbfoffer);
        OffersSBFActivity sbf = openNext(OffersSBFActivity.class);
        assertEquals(offers.getString(R.string.lyt_sbf_offers), text(sbf, R.id.title_text));
    }

    @Test
    public void mtnOfferIsPickedConfirmedAndPaid() throws Exception {
        // This number has two postpaid offers, and adding the second prepaid offer costs 500.00
        // (50000.00 to 49500.00). A contact saved with +967 comes back as the nine-digit number.
        AppCompatActivity mtn = addOffer(R.id.btn_mtnoffer, "731234567", "باقة الفوترة الأساسية", "باقة الفوترة الممتازة");
        assertTrue(text(mtn, R.id.lbl_balance).endsWith("(49500.00)"));
        assertEquals("732345678", fromContacts(mtn, SearchMTNActivity.class, "+967732345678"));
    }

    @Test
    public void sabafonOfferIsPickedConfirmedAndPaidWithItsType() throws Exception {
        // This number has one postpaid offer, and the added offer costs 700.00 (50000.00 to
        // 49300.00). A nine-digit contact comes back unchanged.
        AppCompatActivity sbf = addOffer(R.id.btn_sbfoffer, "711234567", "باقة الفوترة الشهرية");
        assertTrue(text(sbf, R.id.lbl_balance).endsWith("(49300.00)"));
        assertEquals("712345678", fromContacts(sbf, SearchSBFActivity.class, "712345678"));
    }

    @Test
    public void wrongNumbersAndOffersOfAnotherLineAreRefused() throws Exception {
        click(openOffers(), R.id.btn_mtnoffer);
        OffersMTNActivity mtn = openNext(OffersMTNActivity.class);
        // A number that fails the local check gives the wrong-phone alert. The other two pass the
        // query, but their first prepaid offer is refused, leaving the number field editable and
        // the balance at 50000.00.
        type(mtn, R.id.txt_phoneno, "733333333");
        waitUntil(() -> mtn.getString(R.string.act_wrong_phone).equals(latestAlert()));
        for (String number : new String[]{"739999999", "732345678"}) {
            click(mtn, R.id.btn_reset);
            query(mtn, number);
            offers(mtn, R.id.rdo_prepid, 4);
            add(mtn, 0, R.string.fail_proc);
            assertTrue(mtn.findViewById(R.id.txt_phoneno).isEnabled());
        }
        assertEquals("50000.00", WebAPIAsync.USERBAL);
    }

    @Test
    public void theContactsLoadCanBeCancelledAndTheSabafonType3ListHoldsItsNumbers() throws Exception {
        click(openOffers(), R.id.btn_mtnoffer);
        OffersMTNActivity mtn = openNext(OffersMTNActivity.class);
        // The search screen with TYPE 3 is built directly, not through a button, and lists the
        // single contact just written.
        WebAPIAsync.WritePhoneContact(mtn, "711234567", "Contact");
        SearchSBFActivity.TYPE = 3;
        ListView list = Robolectric.buildActivity(SearchSBFActivity.class).setup().get().findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getCount());
        SearchMTNActivity.ISDONE = false;
        click(mtn, R.id.btn_load_contacts);
        cancelProgress();
        SearchMTNActivity.ISDONE = true;
    }

    /** Logs in, waits until the main menu's sync has stored both offer lists, and opens the offers menu. */
    private OfferActivity openOffers() throws Exception {
        MainActivity main = mainMenu();
        // A new DBHelper cursor is read on each poll, so rows the sync writes after login are
        // seen.
        waitUntil(() -> synced(new DBHelper(main).GetSysParam()) == 2);
        return menuEntry(main, 1);
    }

    private static int synced(Cursor params) {
        // Counts the rows whose first column ends with OFFERS and whose second column is "2". The
        // cursor is closed here, so each call needs a new one.
        int lists = 0;
        while (params.moveToNext())
            if (params.getString(0).endsWith("OFFERS") && params.getString(1).equals("2"))
                lists++;
        params.close();
        return lists;
    }

    /**
     * Opens the offer screen behind the menu button, queries the number, lists the postpaid offers (these
     * names) and the four prepaid ones, is refused the dearest before sending, adds the second and resets.
     */
    private AppCompatActivity addOffer(int button, String number, String... postpaid) throws Exception {
        click(openOffers(), button);
        // The screen's class depends on the button, so the next started activity is opened without
        // naming it.
        AppCompatActivity screen = open(nextStarted());
        query(screen, number);
        assertEquals(Arrays.asList(postpaid), offers(screen, R.id.rdo_pstpid, postpaid.length));
        offers(screen, R.id.rdo_prepid, 4);
        // Row 3, the dearest prepaid offer, is refused with the wrong-balance alert before
        // anything is sent; row 1 then succeeds.
        pick(screen, 3);
        assertEquals(screen.getString(R.string.act_wrong_balance), latestAlert());
        add(screen, 1, R.string.success_proc);
        click(screen, R.id.btn_reset);
        return screen;
    }

    /** Types the number; its ninth digit starts the local query, which shows the line types. */
    private static void query(AppCompatActivity screen, String number) {
        type(screen, R.id.txt_phoneno, number);
        // The line-type radio group appears only after the query has run, which marks the number
        // as accepted.
        waitUntil(() -> screen.findViewById(R.id.radio_Group).getVisibility() == View.VISIBLE);
    }

    /** Picks a line type and returns the names of the offers the screen lists for it. */
    private static List<String> offers(AppCompatActivity screen, int lineType, int count) {
        click(screen, lineType);
        TableLayout table = screen.findViewById(R.id.tableOffers);
        // Rows are filled asynchronously, so the table must reach exactly count rows before their
        // names are read in order.
        waitUntil(() -> table.getChildCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++)
            names.add(((TextView) table.getChildAt(i).findViewById(R.id.txtOfferName)).getText().toString());
        return names;
    }

    /** Taps the offer's row, then the action sheet's add button. */
    private static void pick(AppCompatActivity screen, int row) {
        ((TableLayout) screen.findViewById(R.id.tableOffers)).getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In the sheet's dialog content, the first child of the first child is the add button.
        ActionSheet sheet = (ActionSheet) screen.getSupportFragmentManager().findFragmentByTag("actionSheet");
        ViewGroup content = sheet.getDialog().findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        // Idling again runs what the add button posted, such as the confirmation dialog answered
        // next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the offer, confirms it and waits for the alert the server's reply leads to. */
    private static void add(AppCompatActivity screen, int row, int alert) {
        pick(screen, row);
        answer(AlertDialog.BUTTON_POSITIVE);
        // alert is a string resource id, so the same helper checks both the success and the
        // failure endings.
        waitUntil(() -> screen.getString(alert).equals(latestAlert()));
    }

    /** Puts a contact in the phone book, picks it through the screen's contact search, returns the number field. */
    private static String fromContacts(AppCompatActivity screen, Class<? extends AppCompatActivity> search, String phone)
            throws Exception {
        WebAPIAsync.WritePhoneContact(screen, phone, "Contact");
        click(screen, R.id.btn_load_contacts);
        ListView list = openNext(search).findViewById(R.id.listView);
        // Exactly one entry is expected, the contact just written; clicking it fills the name and
        // number fields on the calling screen.
        waitUntil(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        assertEquals("Contact", text(screen, R.id.txt_contact_name));
        return text(screen, R.id.txt_phoneno);
    }
}
