// Part of the stand-in SOAP server: its state, seeded from the text files in the data folder
// (one row a line, fields split by '|', lines starting with "//" are comments) and kept in memory.
package mobileservice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path dir;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> params = new LinkedHashMap<>();
    final List<Transaction> transactions = new ArrayList<>();
    /** Subscriber rows of data/subscribers.txt: number|service|area|mobileType|name|amount. */
    final List<String[]> subscribers;
    private int lastId = 1000;

    Store(String dataDir) throws IOException {
        dir = Paths.get(dataDir);
        for (String[] row : table("accounts"))
            accounts.put(row[0], new Account(row));
        for (String[] row : table("params"))
            params.put(row[0], row[1]);
        subscribers = table("subscribers");
        for (String[] row : table("transactions"))
            transactions.add(new Transaction(Integer.parseInt(row[0]), row[1], LocalDateTime.parse(row[2], DATE),
                    Integer.parseInt(row[3]), row[4], Double.parseDouble(row[5]), row[6], Double.parseDouble(row[7]), row[8]));
    }

    /** The subscriber of a service (and area, for bills) by number, or null. */
    String[] subscriber(String service, String area, String number) {
        for (String[] row : subscribers)
            if (row[0].equals(number) && row[1].equals(service) && (area == null || row[2].equals(area)))
                return row;
        return null;
    }

    /** The rows of data/<name>.txt. */
    List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name + ".txt"), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("//"))
                rows.add(line.split("\\|", -1));
        return rows;
    }

    int nextId() {
        return ++lastId;
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    static String now() {
        return LocalDateTime.now().format(DATE);
    }

    /** Records a finished operation on the account's statement. */
    Transaction record(Account account, int type, String serviceNo, double amount, String status, String note) {
        Transaction t = new Transaction(nextId(), account.id, LocalDateTime.now(), type, serviceNo, amount, status,
                account.balance, note);
        transactions.add(t);
        return t;
    }

    /** Queues a notification for the account's next login and the background poller. */
    void notify(Account to, String sender, String title, String text) {
        to.notifications.add(new Account.Notification(nextId(), sender, title, text, now()));
    }

    static final class Transaction {
        final int id;
        final String accountId;
        final LocalDateTime date;
        /** A TransId of the TRANSACTIONS sync group. */
        final int type;
        final String serviceNo;
        final double amount;
        /** 1 success, 2 failed, 3 on hold. */
        final String status;
        final double balanceAfter;
        final String note;

        Transaction(int id, String accountId, LocalDateTime date, int type, String serviceNo, double amount,
                    String status, double balanceAfter, String note) {
            this.id = id;
            this.accountId = accountId;
            this.date = date;
            this.type = type;
            this.serviceNo = serviceNo;
            this.amount = amount;
            this.status = status;
            this.balanceAfter = balanceAfter;
            this.note = note;
        }
    }
}
