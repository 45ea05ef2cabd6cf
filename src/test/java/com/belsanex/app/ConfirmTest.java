/*
 * Tests of the payment confirmation screen and of the Arabic amount speller SpelNumber. The screen
 * reads its inputs from static fields, so each test sets them before building it. Confirm and
 * Cancel report through the listener set by ConfirmSelected.
 */
package com.belsanex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvino.lib.WebAPIAsync;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfirmTest extends StandIn {

    @Test
    public void confirmReportsTheAmountOfTheTickedBoxesAndCancelReportsFalse() {
        List<String> results = new ArrayList<>();
        // The listener records each outcome, in order, as "confirmed amount pay offer".
        ConfirmActivity.ConfirmSelected((confirmed, amount, pay, offer) -> results.add(confirmed + " " + amount + " " + pay + " " + offer));
        WebAPIAsync.USERBAL = "5000.00";
        ConfirmActivity.REMAINAMOUNT = 300;
        ConfirmActivity.OFFERAMOUNT = 50;
        ConfirmActivity.isLoanEnabled = ConfirmActivity.isOfferEnabled = ConfirmActivity.isOfferChecked = true;
        ConfirmActivity.isLoanChecked = false;
        ConfirmActivity confirm = Robolectric.buildActivity(ConfirmActivity.class).setup().get();
        // With only the offer box ticked, the pay field shows the offer amount, 50.0.
        assertEquals("50.0", text(confirm, R.id.txt_payamount));
        // Ticking the loan box as well makes the confirmed amount 172.0, with the pay flag true.
        click(confirm, R.id.chk_pay_loan);
        click(confirm, R.id.btn_confirm);
        // A second screen is cancelled. It reports false with amount 50.0 and pay false.
        click(Robolectric.buildActivity(ConfirmActivity.class).setup().get(), R.id.btn_cancel);
        // Lets pending main-looper work run, so both results are recorded before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("[true 172.0 true 50.0, false 50.0 false 50.0]", results.toString());
    }

    @Test
    public void aPresetLoanTakesTheStoredLoanAmount() throws Exception {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.CopyAppDataBaseFromAsset(RuntimeEnvironment.getApplication());
        // With the stored loan amount set to 200 and the loan ticked, the expected 500.0 equals
        // REMAINAMOUNT 300 plus 200.
        db.InsertToSysParam(new String[][]{{"PrepaidLoanAmount", "200"}}, "SERVICEMINIMUMS");
        WebAPIAsync.USERBAL = "5000.00";
        ConfirmActivity.REMAINAMOUNT = 300;
        ConfirmActivity.isLoanEnabled = ConfirmActivity.isLoanChecked = true;
        ConfirmActivity.isOfferEnabled = ConfirmActivity.isOfferChecked = false;
        ConfirmActivity confirm = Robolectric.buildActivity(ConfirmActivity.class).setup().get();
        assertEquals("500.0", text(confirm, R.id.txt_payamount));
    }

    @Test
    public void amountsAreSpelledWithOneConjunctionAndTenTakesThePlural() {
        // 1000500 is spelled with a single conjunction between the million and the five hundred.
        assertEquals(" مليون و خمسمائة ريال", SpelNumber.NumToStr(1000500));
        assertEquals(" عشرة آلاف ريال", SpelNumber.NumToStr(10000));
        assertEquals(" عشرة ملايين ريال", SpelNumber.NumToStr(10000000));
        // A thousand million yields empty text.
        assertEquals("", SpelNumber.NumToStr(1000000000));
    }
}
