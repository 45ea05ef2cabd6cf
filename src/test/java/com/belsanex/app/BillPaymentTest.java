/*
 * Robolectric tests of the bill payment screens, reached from the main menu through StandIn
 * helpers. Landline and ADSL accounts are queried and paid, and the balance is checked after each
 * payment. A cleared permission flag must end in the permission alert. A service marked
 * unavailable in SysParams must not open. Water and electricity queries must refuse to run until
 * an area is chosen.
 */
package com.belsanex.app;

import static com.belsanex.app.MobilePaymentTest.payAndConfirm;
import static com.belsanex.app.MobilePaymentTest.payAndRequery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import com.valvino.lib.WebAPIAsync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillPaymentTest extends StandIn {

    @Test
    public void landlineAndAdslAccountsAreQueriedAndPaid() throws Exception {
        MainActivity main = mainMenu();
        TelePaymentActivity landline = menuEntry(main, 4);
        type(landline, R.id.txt_phoneno, "01345678");
        // Typing the number alone starts the landline query. The third field filling in means the
        // reply has been shown.
        waitUntil(() -> text(landline, R.id.lbl_data3).equals("3200.00"));
        assertEquals("Khaled Said", text(landline, R.id.lbl_data1));
        assertEquals(landline.getString(R.string.lyt_username), text(landline, R.id.lbl_title1));
        // Paying 1000 and querying again lowers the amount due from 3200.00 to 2200.00 and the
        // balance to 49000.00.
        payAndRequery(landline, "1000", R.id.lbl_data3, "2200.00");
        assertEquals("49000.00", WebAPIAsync.USERBAL);
        TelePaymentActivity adsl = menuEntry(main, 3);
        type(adsl, R.id.txt_phoneno, "01234567");
        // For ADSL the third field shows the prepaid text, and the first field holds the amount,
        // 0.00 before payment.
        waitUntil(() -> text(adsl, R.id.lbl_data3).equals(adsl.getString(R.string.act_serv_prepid)));
        assertEquals("0.00", text(adsl, R.id.lbl_data1));
        assertEquals(adsl.getString(R.string.lyt_query_title2), text(adsl, R.id.lbl_title1));
        payAndRequery(adsl, "3000", R.id.lbl_data1, "3000.00");
        // Paying 3000 more leaves 49000.00 - 3000 = 46000.00.
        assertEquals("46000.00", WebAPIAsync.USERBAL);
    }

    @Test
    public void aQueryRefusedForWantOfTheRightCanBeCancelled() throws Exception {
        TelePaymentActivity landline = menuEntry(mainMenu(), 4);
        // Replacing only the first character of the permission string with "0" is enough for the
        // landline query to be refused.
        WebAPIAsync.USERPERM = "0" + WebAPIAsync.USERPERM.substring(1);
        type(landline, R.id.txt_phoneno, "01345678");
        waitUntil(() -> landline.getString(R.string.act_permission_alert).equals(latestAlert()));
        // After the refusal, the test cancels the progress shown for the query.
        cancelProgress();
    }

    @Test
    public void aServiceMarkedUnavailableIsRefusedAtTheMenu() throws Exception {
        MainActivity main = mainMenu();
        // The ADSL availability flag is written as "0" before menu entry 3 is tapped.
        new DBHelper(main).InsertToSysParam(new String[][]{{"ADSLCollectServiceAvailable", "0"}}, "SERVICEAVAILABILITY");
        menuButton(main, 3).performClick();
        assertEquals(main.getString(R.string.act_Service_not_Available), latestAlert());
        // Besides the alert, no screen may be started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void waterAndElectricityAccountsArePaidInTheChosenArea() throws Exception {
        MainActivity main = mainMenu();
        SrvPaymentActivity water = menuEntry(main, 5);
        type(water, R.id.txt_phoneno, "123456");
        click(water, R.id.btn_query);
        // With the area spinner still at its first position, the query is refused with the
        // wrong-area alert.
        waitUntil(() -> water.getString(R.string.act_wrong_aria).equals(latestAlert()));
        area(water, 1);
        click(water, R.id.btn_query);
        waitUntil(() -> text(water, R.id.lbl_data2).equals("2500.00"));
        type(water, R.id.txt_amount, "500");
        payAndConfirm(water);
        // Paying 500 leaves 49500.00. The later 4100 for electricity gives 49500.00 - 4100 =
        // 45400.00.
        assertEquals("49500.00", WebAPIAsync.USERBAL);
        SrvPaymentActivity power = menuEntry(main, 6);
        type(power, R.id.txt_phoneno, "654321");
        area(power, 2);
        click(power, R.id.btn_query);
        waitUntil(() -> text(power, R.id.lbl_data2).equals("4100.00"));
        assertEquals(power.getString(R.string.lyt_serv_value2), text(power, R.id.lbl_data3));
        type(power, R.id.txt_amount, "4100");
        payAndConfirm(power);
        assertEquals("45400.00", WebAPIAsync.USERBAL);
    }

    private static void area(SrvPaymentActivity screen, int position) {
        ((Spinner) screen.findViewById(R.id.spnr_aria)).setSelection(position);
        // Runs pending main-looper tasks, so the spinner's selection takes effect before the next
        // step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
