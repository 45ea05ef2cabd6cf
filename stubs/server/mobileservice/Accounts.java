// Part of the stand-in SOAP server: registration and login.
package mobileservice;

import java.security.SecureRandom;

final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    static void register(MobileService s) {
        s.on("SignUp", Accounts::signUp);
        s.on("DoOperation/LogIn", Accounts::logIn);
        s.on("ChangePassword", Accounts::changePassword);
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

    /** OK#seq#perms#balance */
    static String logIn(Call c) throws Refused {
        Account a = c.account;
        if (!a.status.equals("1"))
            throw new Refused(8, "The account is inactive - access DENIED");
        a.seq += 10;
        return String.join(MobileService.SEP, "OK", String.valueOf(a.seq), a.perms, Store.money(a.balance));
    }

    /** oldPin#seq#newPin#ESN: the old pin was checked with the request; the new one replaces it. */
    static String changePassword(Call c) throws Refused {
        if (c.user[2].isEmpty())
            throw new Refused(2, "The new password is empty");
        c.account.pin = c.user[2];
        c.account.mustChangePin = false;
        return "OK" + MobileService.SEP + "ChangePassword";
    }
}
