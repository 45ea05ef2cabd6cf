/*
 * Tests of the login flow. An account flagged for a pin change must pass through PasswordActivity
 * and then log in with the new pin. Mismatched, short or wrong pins must each show their own
 * warning. A login screen with nothing stored must save Arabic as its language. Notifications
 * ticked for hiding must not be shown again at the next login.
 */
package com.belsanex.app;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends StandIn {

    /** Logs in the account flagged for a pin change; ends at PasswordActivity with the old pin typed and left. */
    private PasswordActivity passwordScreen() throws Exception {
        logIn("700000041", "1234");
        PasswordActivity password = openNext(PasswordActivity.class);
        type(password, R.id.txt_oldpin, "1234");
        password.findViewById(R.id.txt_newpin).requestFocus();
        return password;
    }

    private static void save(PasswordActivity password, String newPin, String confirm) {
        type(password, R.id.txt_newpin, newPin);
        type(password, R.id.txt_confpin, confirm);
        click(password, R.id.btn_save);
    }

    @Test
    public void flaggedAccountChangesItsPinAndLogsInWithTheNewOne() throws Exception {
        PasswordActivity password = passwordScreen();
        save(password, "12345678", "12345678");
        // Accepts the dialog that follows a successful save.
        answer(DialogInterface.BUTTON_POSITIVE);
        restartsAndLogsInWith("12345678");
    }

    @Test
    public void mismatchedOrWrongPinsShowTheirWarnings() throws Exception {
        PasswordActivity password = passwordScreen();
        save(password, "12345678", "87654321");
        // A mismatch is reported by toast, not by alert.
        assertEquals(password.getString(R.string.act_passworderror), ShadowToast.getTextOfLatestToast());
        save(password, "1234567", "1234567");
        // Seven matching digits are refused as too short. The next case's eight digits get past
        // this check.
        assertEquals(password.getString(R.string.act_small_password), latestAlert());
        type(password, R.id.txt_oldpin, "4321");
        save(password, "12345678", "12345678");
        // With a valid new pin, the old pin "4321" is refused as incorrect.
        assertEquals(password.getString(R.string.act_incorrectpin), latestAlert());
    }

    @Test
    public void aLoginScreenWithNoLanguageNorAccountStoredTakesArabicAndSendsThePin() throws Exception {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        // With no language saved, the screen stores "ar" under "Language" in the "CommonPrefs"
        // preferences.
        assertEquals("ar", login.getSharedPreferences("CommonPrefs", 0).getString("Language", ""));
        type(login, R.id.txt_userid, "700000001");
        type(login, R.id.txt_password, "1234");
        click(login, R.id.btn_login);
        // Waits only for some alert to appear after sending the pin; its text is not checked.
        waitUntil(() -> latestAlert() != null);
    }

    @Test
    public void hiddenNotificationsDoNotComeBack() throws Exception {
        LogInActivity login = logIn("700000042", "1234");
        NotificationActivity notifications = openNext(NotificationActivity.class);
        LinearLayout items = notifications.findViewById(R.id.layout_items);
        // This account brings two notifications. The second is ticked for hiding and the first is
        // kept.
        assertEquals(2, items.getChildCount());
        CharSequence kept = ((CheckBox) items.getChildAt(0)).getText();
        ((CheckBox) items.getChildAt(1)).setChecked(true);
        click(notifications, R.id.btn_close);
        // Closing the notification screen moves on to the main menu.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Logs in again on the same login screen. Only the unticked notification must come back.
        type(login, R.id.txt_password, "1234");
        click(login, R.id.btn_login);
        items = openNext(NotificationActivity.class).findViewById(R.id.layout_items);
        assertEquals(1, items.getChildCount());
        assertEquals(kept, ((CheckBox) items.getChildAt(0)).getText());
    }
}
