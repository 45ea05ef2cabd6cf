// Part of the stand-in SOAP server: an agent or sub-user account and its pending notifications.
package mobileservice;

import java.util.ArrayList;
import java.util.List;

final class Account {
    final String id;
    String pin;
    String key = "";
    String name;
    String mobile;
    double balance;
    String perms;
    boolean mustChangePin;
    /** The account that manages this one, or "" for an agent. */
    String parent;
    /** 1 active, 2 inactive. */
    String status;
    long seq = 100;
    final List<Notification> notifications = new ArrayList<>();

    Account(String[] row) {
        id = row[0];
        pin = row[1];
        name = row[2];
        mobile = row[3];
        balance = Double.parseDouble(row[4]);
        perms = row[5];
        mustChangePin = row[6].equals("1");
        parent = row[7];
        status = row[8];
    }

    static final class Notification {
        final int id;
        final String sender, title, text, date;
        /** Hidden by the user at login: never sent again. */
        boolean hidden;
        /** Already handed to the background poller. */
        boolean polled;

        Notification(int id, String sender, String title, String text, String date) {
            this.id = id;
            this.sender = sender;
            this.title = title;
            this.text = text;
            this.date = date;
        }
    }
}
