package com.belsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandIn {

    @Test
    public void firstStartLeadsToRegistration() throws Exception {
        // With no stored account, the launcher's next started activity must be the registration
        // screen; openNext checks its class.
        Robolectric.buildActivity(SplashActivity.class).setup();
        openNext(RegisterActivity.class);
    }

    @Test
    public void registeringStoresTheVerifiedAccountAndRestartsToLogin() throws Exception {
        LogInActivity login = register("700000001", "1234");
        DBHelper db = new DBHelper(login);
        assertTrue(db.isRegisted());
        // The helper's private database handle is read by reflection, since no method exposes it.
        Field handle = DBHelper.class.getDeclaredField("dbSrh");
        handle.setAccessible(true);
        // The handle is taken before GetUserData, so the later check covers the one the helper
        // held at that moment.
        SQLiteDatabase first = (SQLiteDatabase) handle.get(db);
        String[] user = db.GetUserData("");
        // The earlier handle must be closed once GetUserData has returned.
        assertFalse(first.isOpen());
        assertEquals("700000001", user[0]);
        // Only the length of this field is checked, at least 8 characters, not its value.
        assertTrue(user[3].length() >= 8);
        // The login screen opens with the registered user id already filled in.
        assertEquals("700000001", ((EditText) login.findViewById(R.id.txt_userid)).getText().toString());
    }

    @Test
    public void logInWithTheRightPinOpensTheMainMenu() throws Exception {
        TableLayout table = mainMenu().findViewById(R.id.tableView1);
        // The seeded agent's menu fills exactly one table row, holding the nine buttons read
        // below.
        assertEquals(1, table.getChildCount());
        List<String> titles = new ArrayList<>();
        for (int id : new int[]{R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4,
                R.id.imageButton5, R.id.imageButton6, R.id.imageButton7, R.id.imageButton8, R.id.imageButton9})
            titles.add(((Button) table.getChildAt(0).findViewById(id)).getText().toString());
        // Button titles are compared in layout order as one joined list, so a missing, extra or
        // reordered entry fails.
        assertEquals("[سداد الهاتف النقال, الباقات والعروض, سداد الإنترنت ADSL, سداد الهاتف الثابت, فواتير المياه,"
                + " فواتير الكهرباء, التقارير, إدارة المستخدمين, النظام]", titles.toString());
        // After the login reply, the balance is kept in a static field of the web class as a
        // string with two decimals.
        assertEquals("50000.00", com.valvino.lib.WebAPIAsync.USERBAL);
    }

    @Test
    public void emptyOrWrongPinShowsItsWarning() throws Exception {
        LogInActivity login = register("700000001", "1234");
        // No pin was typed, so this click hits the local check, and its alert is already there
        // after one looper pass.
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.act_incorrectlogin), latestAlert());
        type(login, R.id.txt_password, "9999");
        click(login, R.id.btn_login);
        // A wrong pin goes to the server, so the denial alert arrives only after the background
        // reply, hence waitUntil.
        waitUntil(() -> login.getString(R.string.act_accessdenied_alert).equals(latestAlert()));
    }

    @Test
    public void sideScreensOpenWithTheirText() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        RegisterActivity register = openNext(RegisterActivity.class);
        click(register, R.id.btn_forget_pass);
        ForgetPwdActivity forget = openNext(ForgetPwdActivity.class);
        assertEquals(((Button) register.findViewById(R.id.btn_forget_pass)).getText().toString(),
                ((TextView) forget.findViewById(R.id.title_text)).getText().toString());
        click(forget, R.id.btn_vendor_call);
        // The first call button has no CALL_PHONE permission yet, so it starts the permission
        // prompt instead of a call.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        // Once the permission is granted, the second button starts ACTION_CALL directly, with the
        // number as a tel: URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(forget, R.id.btn_agent_call);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:700000002", call.getDataString());
        // The registration screen is still live under Robolectric, so its other buttons can be
        // clicked after the side screens opened.
        click(register, R.id.btn_subscriber);
        SubscribeActivity subscribe = openNext(SubscribeActivity.class);
        assertTrue(((TextView) subscribe.findViewById(R.id.txt_desc1)).getText().toString().startsWith("للاشتراك في الخدمة:\n"));
        click(register, R.id.btn_for_contact);
        ContactActivity contact = openNext(ContactActivity.class);
        assertTrue(((TextView) contact.findViewById(R.id.txt_desc1)).getText().toString().startsWith("للتواصل معنا:\n"));
    }
}
