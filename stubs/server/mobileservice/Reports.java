// Part of the stand-in SOAP server: the reports. QueryStatment: the account's balance and the
// transactions that moved it; QueryDetailedReport: its transactions of one day, filtered by service
// number, type and status. Both are the HTML page the app's ReportActivity cuts and shows.
package mobileservice;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Reports {
    /** The report's logo: the app cuts from "<img " to 22 characters past the slashes and "AAAA\" alt=". */
    private static final String LOGO = "<img src=\"data:image/png;base64,iVBORw0KGgo" + "/".repeat(44)
            + "AAAA\" alt=\"report logo image 01\" alt=\"logo\"/>";

    static void register(MobileService s) {
        s.on("QueryStatment", Reports::statement);
        s.on("QueryDetailedReport", Reports::detailed);
    }

    /** pwd#seq#ESN: the balance and every transaction of the account but the failed ones. */
    static String statement(Call c) throws Refused {
        List<Store.Transaction> rows = new ArrayList<>();
        for (Store.Transaction t : c.store.transactions)
            if (t.accountId.equals(c.userId) && !t.status.equals("2"))
                rows.add(t);
        return page(c, "كشف حساب / Statement", "الرصيد / Balance: " + Store.money(c.account.balance), rows);
    }

    /**
     * pwd#seq#year#month#day#serviceNo#type#status#ESN: an empty service number or type takes every
     * value; an empty status is the picker's success (its first choice, also sent when none is ticked).
     */
    static String detailed(Call c) throws Refused {
        LocalDate day = LocalDate.of(Integer.parseInt(c.user[2]), Integer.parseInt(c.user[3]), Integer.parseInt(c.user[4]));
        String status = c.user[7].isEmpty() ? "1" : c.user[7];
        List<Store.Transaction> rows = new ArrayList<>();
        for (Store.Transaction t : c.store.transactions)
            if (t.accountId.equals(c.userId) && t.date.toLocalDate().equals(day) && matches(c.user[5], t.serviceNo)
                    && matches(c.user[6], String.valueOf(t.type)) && t.status.equals(status))
                rows.add(t);
        return page(c, "تقرير تفصيلي / Detailed report", "التاريخ / Date: " + day, rows);
    }

    private static boolean matches(String filter, String value) {
        return filter.isEmpty() || filter.equals(value);
    }

    private static String page(Call c, String title, String line, List<Store.Transaction> rows) throws Refused {
        Map<String, String> types = names(c.store, "TRANSACTIONS"), states = names(c.store, "TRANSACTIONSTATUS");
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"/></head><body dir=\"rtl\"><h3>")
                .append(title).append("</h3>").append(LOGO).append("<p>").append(c.account.name).append(" - ")
                .append(c.userId).append("<br/>").append(line).append("</p><table>");
        row(html, "th", "التاريخ / Date", "العملية / Operation", "رقم الخدمة / Service no", "المبلغ / Amount",
                "الحالة / Status", "الرصيد / Balance");
        for (Store.Transaction t : rows)
            row(html, "td", t.date.format(Store.DATE), types.get(String.valueOf(t.type)), t.serviceNo,
                    Store.money(t.amount), states.get(t.status), Store.money(t.balanceAfter));
        return "OK" + MobileService.SEP + html.append("</table></body></html>");
    }

    private static void row(StringBuilder html, String cell, String... values) {
        html.append("<tr>");
        for (String v : values)
            html.append('<').append(cell).append(" style=\"border: 1px solid black; \">").append(v).append("</")
                    .append(cell).append('>');
        html.append("</tr>");
    }

    /** code -> "Arabic name / English name" of a sync group's list (data/<name>.txt). */
    private static Map<String, String> names(Store store, String group) throws Refused {
        Map<String, String> names = new HashMap<>();
        for (String[] row : Sync.rows(store, group))
            names.put(row[0], row[1] + " / " + row[2]);
        return names;
    }
}
