// Part of the stand-in SOAP server: the manager operations on the sub-users of the logged-in account
// (the accounts whose parent is its id): query, balance transfer, add, list and find, status, password.
package mobileservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Manager {
    static void register(MobileService s) {
        s.on("DoOperation/QueryUser", Manager::queryUser);
        s.on("DoOperation/TransBal", Manager::transBal);
        s.on("DoOperation/AddUser", Manager::addUser);
        s.on("DoOperation/Search", Manager::search);
        s.on("DoOperation/ChgClientStatus", Manager::chgClientStatus);
        s.on("DoOperation/ChgClienPass", Manager::chgClienPass);
    }

    /** id: OK#QueryUser#name#balance */
    static String queryUser(Call c) throws Refused {
        Account u = subUser(c, c.op[0]);
        return reply("QueryUser", u.name, Store.money(u.balance));
    }

    /** id#amount#notes (the notes may hold the separator): OK#TransBal#the caller's new balance */
    static String transBal(Call c) throws Refused {
        Account u = subUser(c, c.op[0]);
        String notes = String.join(MobileService.SEP, Arrays.copyOfRange(c.op, 2, c.op.length));
        transfer(c, u, amount(c, c.op[1], "MinimumBalanceTransferAmount"), notes);
        return reply("TransBal", Store.money(c.account.balance));
    }

    /** id#name#password#mobile#postFee#preFee#openingBalance: OK#AddUser#the caller's new balance */
    static String addUser(Call c) throws Refused {
        String[] f = c.op;
        if (f.length < 7 || f[0].isEmpty() || f[2].isEmpty())
            throw new Refused(12, "The user id and password are required");
        if (c.store.accounts.containsKey(f[0]))
            throw new Refused(13, "This user id is already taken");
        double opening = amount(c, f[6], "MinimumNewUserStartingBalance");
        Account u = new Account(new String[]{f[0], f[2], f[1], f[3], "0", c.account.perms, "0", c.account.id, "1"});
        c.store.accounts.put(u.id, u);
        transfer(c, u, opening, "Opening balance");
        return reply("AddUser", Store.money(c.account.balance));
    }

    /** USERID, or USERID#name#mobile#balance filter (E, L or G and an amount; empty fields match all). */
    static String search(Call c) throws Refused {
        List<String> rows = new ArrayList<>();
        for (Account u : c.store.accounts.values())
            if (u.parent.equals(c.account.id) && (c.op.length < 4 || matches(u, c.op)))
                rows.add(String.join("!!", u.id, u.name, u.mobile, Store.money(u.balance), u.status));
        if (rows.isEmpty())
            throw new Refused(14, "No users found");
        return reply("Search", String.join("::", rows));
    }

    /** id#status: 1 active, 2 inactive (an inactive user can't log in). */
    static String chgClientStatus(Call c) throws Refused {
        Account u = subUser(c, c.op[0]);
        if (!c.op[1].equals("1") && !c.op[1].equals("2"))
            throw new Refused(15, "Unknown user status");
        u.status = c.op[1];
        return reply("ChgClientStatus");
    }

    /** id#new password */
    static String chgClienPass(Call c) throws Refused {
        Account u = subUser(c, c.op[0]);
        if (c.op[1].isEmpty())
            throw new Refused(2, "The new password is empty");
        u.pin = c.op[1];
        return reply("ChgClienPass");
    }

    private static Account subUser(Call c, String id) throws Refused {
        Account u = c.store.accounts.get(id);
        if (u == null || !u.parent.equals(c.account.id))
            throw new Refused(11, "No user of yours has this id");
        return u;
    }

    private static boolean matches(Account u, String[] f) throws Refused {
        if (!u.name.toLowerCase().contains(f[1].toLowerCase()) || !u.mobile.contains(f[2]))
            return false;
        if (f[3].length() < 2)
            return true;
        int order = Double.compare(u.balance, number(f[3].substring(1)));
        return f[3].charAt(0) == 'E' ? order == 0 : f[3].charAt(0) == 'L' ? order < 0 : order > 0;
    }

    /** The amount the caller gives, checked against the SERVICEMINIMUMS row and the caller's balance. */
    private static double amount(Call c, String text, String minimum) throws Refused {
        double amount = number(text), least = Sync.minimum(c.store, minimum);
        if (amount < least)
            throw new Refused(16, "The amount is below the minimum of " + Store.money(least));
        if (amount > c.account.balance)
            throw new Refused(17, "The account balance is insufficient");
        return amount;
    }

    /** Moves the amount from the caller to its sub-user, records it and tells the receiver. */
    private static void transfer(Call c, Account to, double amount, String notes) {
        c.account.balance -= amount;
        to.balance += amount;
        c.store.record(c.account, 7, to.id, amount, "1", notes);
        c.store.notify(to, c.account.name, "تحويل رصيد",
                "لقد تم إضافة مبلغ " + Store.money(amount) + " ريال إلى رصيدكم من " + c.account.name);
    }

    private static double number(String text) throws Refused {
        try {
            return Double.parseDouble(text.replace(",", ""));
        } catch (NumberFormatException e) {
            throw new Refused(10, "Not an amount");
        }
    }

    private static String reply(String... fields) {
        return "OK" + MobileService.SEP + String.join(MobileService.SEP, fields);
    }
}
