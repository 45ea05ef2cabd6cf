package com.belsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import host.ContactsProvider;
import host.Start;
import mobileservice.MobileService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: runs the stand-in server on loopback and points the app at it,
 * registers the contacts stand-in, traps System.exit, and drives the app's screens.
 */
public abstract class StandIn {
    protected MobileService server;
    /** The status of the last System.exit the app called, or null. */
    protected static Integer exitStatus;

    @Before
    public void startStandIns() throws Exception {
        server = Start.startServer();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        exitStatus = null;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ") trapped");
            }
        });
    }

    @After
    public void stopStandIns() {
        System.setSecurityManager(null);
        server.stop();
    }

    /** Runs the main looper until the condition holds, so that replies of background requests arrive. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The next activity the app started, waiting for it; null fails. */
    protected static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the screen the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the next screen the app started, checking its class. */
    protected static <T extends Activity> T openNext(Class<T> expected) throws Exception {
        Intent intent = nextStarted();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers the account through the launcher and the registration screen; ends at the login screen. */
    protected LogInActivity register(String userId, String pin) throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        RegisterActivity register = openNext(RegisterActivity.class);
        // its permission prompt: taken off here, or a later openNext (latest started first) may get it
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        type(register, R.id.txt_userid, userId);
        type(register, R.id.txt_pincode, pin);
        type(register, R.id.txt_confpin, pin);
        click(register, R.id.btn_save);
        waitUntil(() -> exitStatus != null);
        assertEquals(Integer.valueOf(0), exitStatus);
        exitStatus = null;
        openNext(SplashActivity.class);
        return openNext(LogInActivity.class);
    }

    /** Registers, then logs in with the pin; ends at the screen the login reply leads to. */
    protected LogInActivity logIn(String userId, String pin) throws Exception {
        LogInActivity login = register(userId, pin);
        type(login, R.id.txt_password, pin);
        click(login, R.id.btn_login);
        return login;
    }

    /** After a pin change: the device keeps the new pin, the app restarts, and the new pin logs in. */
    protected static void restartsAndLogsInWith(String pin) throws Exception {
        waitUntil(() -> exitStatus != null);
        assertEquals(pin, new DBHelper(RuntimeEnvironment.getApplication()).GetUserData("")[1]);
        openNext(SplashActivity.class);
        LogInActivity login = openNext(LogInActivity.class);
        type(login, R.id.txt_password, pin);
        click(login, R.id.btn_login);
        openNext(MainActivity.class);
    }

    /** Logs in as the seeded agent and waits for the main menu's buttons. */
    protected MainActivity mainMenu() throws Exception {
        logIn("700000001", "1234");
        MainActivity main = openNext(MainActivity.class);
        TableLayout table = main.findViewById(R.id.tableView1);
        waitUntil(() -> table.getChildCount() > 0);
        return main;
    }

    /** The main menu's button of the action code. */
    protected static View menuButton(MainActivity main, int code) {
        TableLayout table = main.findViewById(R.id.tableView1);
        for (int r = 0; r < table.getChildCount(); r++)
            for (View b : table.getChildAt(r).getTouchables())
                if (b.getTag() instanceof String[] && ((String[]) b.getTag())[9].equals(String.valueOf(code)))
                    return b;
        throw new AssertionError("no menu entry " + code);
    }

    /** Clicks the main menu's entry of the action code and opens the screen it starts. */
    protected static <T extends Activity> T menuEntry(MainActivity main, int code) throws Exception {
        menuButton(main, code).performClick();
        return open(nextStarted());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert, once the main looper has run. */
    protected static String latestAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Presses a button of the alert on screen. */
    protected static void answer(int button) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses Cancel on the latest progress dialog shown and checks that it closed. */
    protected static void cancelProgress() {
        ProgressDialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog)
                progress = (ProgressDialog) dialog;
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }
}
