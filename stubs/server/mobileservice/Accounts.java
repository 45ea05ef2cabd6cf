// Part of the stand-in SOAP server: registration, login, the password and the account's notifications.
package mobileservice;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    /** Also queues the notifications of data/notifications.txt: account|sender|title|text. */
    static void register(MobileService s) throws IOException {
        s.on("SignUp", Accounts::signUp);
        s.on("DoOperation/LogIn", Accounts::logIn);
        s.on("ChangePassword", Accounts::changePassword);
        s.on("HideNotification", Accounts::hideNotification);
        s.on("DoOperation/GetNotifications", Accounts::getNotifications);
        for (String[] row : s.store.table("notifications"))
            s.store.notify(s.store.accounts.get(row[0]), row[1], row[2], row[3]);
    }

    /** pin#seq#version#ESN: a known account must give its pin, an unknown id is opened with it. */
    static String signUp(Call c) throws Refused {
        if (c.userId.isEmpty() || c.user[0].isEmpty())
            throw new Refused(2, "User id and pin are required");
        Account a = c.account;
        if (a == null) {
            a = new Account(new String[]{c.userId, c.user[0], c.userId, "", c.store.params.get("signup.balance"),
                    c.store.params.get("signup.perms"), "0", "", "1"});
            c.store.accounts.put(a.id, a);
        } else if (!a.pin.equals(c.user[0])) {
            throw new Refused(1, "Wrong pin - access DENIED");
        }
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 12; i++)
            key.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        a.key = key.toString();
        return "OK" + MobileService.SEP + a.key;
    }

    /** OK#seq#perms#balance, then #1 when the pin must be changed, or else #0#notifications when any are pending. */
    static String logIn(Call c) throws Refused {
        Account a = c.account;
        if (!a.status.equals("1"))
            throw new Refused(8, "The account is inactive - access DENIED");
        a.seq += 10;
        String ok = String.join(MobileService.SEP, "OK", String.valueOf(a.seq), a.perms, Store.money(a.balance));
        if (a.mustChangePin)
            return ok + MobileService.SEP + "1";
        String pending = notifications(a, false);
        return pending.isEmpty() ? ok : String.join(MobileService.SEP, ok, "0", pending);
    }

    /** oldPin#seq#newPin#ESN: the old pin was checked with the request; the new one replaces it. */
    static String changePassword(Call c) throws Refused {
        if (c.user[2].isEmpty())
            throw new Refused(2, "The new password is empty");
        c.account.pin = c.user[2];
        c.account.mustChangePin = false;
        return "OK" + MobileService.SEP + "ChangePassword";
    }

    /**
     * pwd#seq#id,id,...#ESN: those notifications are never sent again. The reply is neither OK nor Error: the login
     * screen's listener shows nothing for it.
     */
    static String hideNotification(Call c) {
        List<String> ids = Arrays.asList(c.user[2].split(","));
        for (Account.Notification n : c.account.notifications)
            if (ids.contains(String.valueOf(n.id)))
                n.hidden = true;
        return "Hidden" + MobileService.SEP + c.user[2];
    }

    /** OK#notifications: the pending ones the poller has not had yet. */
    static String getNotifications(Call c) {
        return "OK" + MobileService.SEP + notifications(c.account, true);
    }

    /** Notifications not hidden (for the poller: nor polled; now polled) as id$$sender$$title$$text$$date$$0 rows. */
    private static String notifications(Account a, boolean poll) {
        List<String> rows = new ArrayList<>();
        for (Account.Notification n : a.notifications)
            if (!n.hidden && !(poll && n.polled)) {
                n.polled |= poll;
                rows.add(String.join("$$", String.valueOf(n.id), n.sender, n.title, n.text, n.date, "0"));
            }
        return String.join(",,", rows);
    }
}
