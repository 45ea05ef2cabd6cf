/*
 * Tests the System menu's language, pin and profile screens, each reached by logging in as the
 * seeded agent and opening the System entry. Each test either confirms an alert, after which the
 * app may call System.exit, or saves a form and reads the result back. The trapped exit status,
 * the shared preferences and the app's DBHelper record are where the saved results are checked.
 */
package com.belsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemTest extends StandIn {

    /** Logs in and opens the System menu, once it has built its buttons. */
    private SystemActivity openSystem() throws Exception {
        // Action code 17 is expected to open the System screen; a different screen fails the cast
        // on assignment.
        SystemActivity system = menuEntry(mainMenu(), 17);
        // The System screen builds its buttons after opening, so the test waits until the profile
        // button exists.
        waitUntil(() -> system.findViewById(R.id.btn_profile) != null);
        return system;
    }

    /** Answers the latest alert with its Yes button; System.exit, which the app may call there, is trapped. */
    private static void confirm() {
        try {
            // Pressing Yes may call System.exit; StandIn's security manager records the status and
            // throws SecurityException, which is swallowed here.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // An always-true condition makes waitUntil idle the main looper once, so work posted
            // by the click runs inside this try.
            waitUntil(() -> true);
        } catch (SecurityException exit) {
        }
    }

    @Test
    public void switchingToEnglishRestartsInEnglish() throws Exception {
        SystemActivity system = openSystem();
        click(system, R.id.btn_language);
        sys_LanguageActivity language = openNext(sys_LanguageActivity.class);
        ((Spinner) language.findViewById(R.id.spnr_language)).setSelection(2);
        click(language, R.id.btn_save);
        confirm();
        assertEquals(Integer.valueOf(0), exitStatus);
        // The choice must be written to the CommonPrefs preferences before the exit.
        assertEquals("en", language.getSharedPreferences("CommonPrefs", 0).getString("Language", ""));
        // The qualifiers are set to Arabic, so the English login text can only come from the
        // stored preference.
        RuntimeEnvironment.setQualifiers("ar"); // the restarted process starts in the phone's language
        openNext(SplashActivity.class);
        LogInActivity login = openNext(LogInActivity.class);
        assertEquals("Log in", ((Button) login.findViewById(R.id.btn_login)).getText().toString());
    }

    @Test
    public void changingThePinChecksItThenTheServerAndTheDeviceTakeIt() throws Exception {
        SystemActivity system = openSystem();
        click(system, R.id.btn_password);
        sys_PasswordActivity password = openNext(sys_PasswordActivity.class);
        type(password, R.id.txt_oldpin, "1234");
        // Focus moves on with only the old pin filled; save must be enabled at that point.
        password.findViewById(R.id.txt_newpin).requestFocus();
        assertTrue(password.findViewById(R.id.btn_save).isEnabled());
        type(password, R.id.txt_newpin, "12345678");
        // The new pin is already typed, so a wrong old pin is rejected first, by an alert, before
        // the confirmation is compared.
        type(password, R.id.txt_oldpin, "9999");
        click(password, R.id.btn_save);
        assertEquals(password.getString(R.string.act_incorrectpin), latestAlert());
        type(password, R.id.txt_oldpin, "1234");
        // With the right old pin, a confirmation that differs by one digit is rejected by a toast
        // instead of an alert.
        type(password, R.id.txt_confpin, "12345679");
        click(password, R.id.btn_save);
        assertEquals(password.getString(R.string.act_passworderror), ShadowToast.getTextOfLatestToast());
        type(password, R.id.txt_confpin, "12345678");
        click(password, R.id.btn_save);
        // The final save asks for confirmation; restartsAndLogsInWith then waits for the exit and
        // logs in with the new pin.
        confirm();
        restartsAndLogsInWith("12345678");
    }

    @Test
    public void theProfileIsSavedAndReadBackOnReopening() throws Exception {
        SystemActivity system = openSystem();
        click(system, R.id.btn_profile);
        sys_ProfileActivity profile = openNext(sys_ProfileActivity.class);
        int[] fields = {R.id.txt_name, R.id.txt_mobile, R.id.txt_telephone, R.id.txt_faxnum, R.id.txt_job,
                R.id.txt_email, R.id.txt_telegram};
        String[] values = {"Agent One", "770000001", "01234567", "01234568", "Shop", "agent@example.com", "agent1"};
        // The loop starts at 1, so the name is left empty and the first save must fail on it
        // alone.
        for (int i = 1; i < fields.length; i++)
            type(profile, fields[i], values[i]);
        ((Spinner) profile.findViewById(R.id.spnr_serviec)).setSelection(2);
        click(profile, R.id.btn_save);
        assertEquals(profile.getString(R.string.act_incorrect_name), ShadowToast.getTextOfLatestToast());
        type(profile, R.id.txt_name, values[0]);
        click(profile, R.id.btn_save);
        assertEquals(profile.getString(R.string.act_savesuccess), ShadowToast.getTextOfLatestToast());
        // Reopening from the still-live System screen reads back all seven fields, name included,
        // from what was saved.
        click(system, R.id.btn_profile);
        sys_ProfileActivity reopened = openNext(sys_ProfileActivity.class);
        for (int i = 0; i < fields.length; i++)
            assertEquals(values[i], ((EditText) reopened.findViewById(fields[i])).getText().toString());
        // A second save with another name is done from the reopened screen.
        type(reopened, R.id.txt_name, "Agent Two");
        click(reopened, R.id.btn_save);
        // The stored record, looked up by user id, keeps the value "2" at index 7, matching
        // spinner position 2.
        assertEquals("2", new DBHelper(reopened).GetUserData("700000001")[7]);
    }
}
