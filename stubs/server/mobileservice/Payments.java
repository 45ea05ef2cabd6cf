// Part of the stand-in SOAP server: the payments operations. QueryBalance answers from the subscriber's
// record (data/subscribers.txt); DoPayment (mobile), DoPaymentYTC (ADSL, landline) and DoPaymentEW
// (water, electricity) debit the agent, credit a prepaid line or settle what a postpaid line or a bill
// owes, and record the payment.
package mobileservice;

final class Payments {
    private static final String SEP = MobileService.SEP;

    static void register(MobileService s) {
        s.on("QueryBalance", Payments::query);
        s.on("DoPayment", c -> pay(c, mobileService(c.user[2]), null, 1));
        s.on("DoPaymentYTC", c -> pay(c, c.user[4], null, c.user[4].equals("025") ? 3 : 4));
        s.on("DoPaymentEW", c -> pay(c, c.user[5], c.user[4], c.user[5].equals("004") ? 5 : 6));
    }

    /** pin#seq#number#service#0 or area#ESN: the reply in the layout of the screen that asks. */
    static String query(Call c) throws Refused {
        String service = c.user[3];
        boolean bill = service.equals("004") || service.equals("003");
        String[] s = subscriber(c, service, bill ? c.user[4] : null, c.user[2]);
        switch (service) {
            case "025": // ADSL: balance#line type
                return String.join(SEP, "OK", s[5], s[3]);
            case "001": // landline: amount due#name
                return String.join(SEP, "OK", s[5], s[4]);
            default: // mobile and bills: balance or amount due#line type#name
                return String.join(SEP, "OK", s[5], s[3], s[4]);
        }
    }

    /** Checks the amount against the service minimum and the agent's balance, then pays. */
    static String pay(Call c, String service, String area, int type) throws Refused {
        String[] s = subscriber(c, service, area, c.user[2]);
        double amount = Double.parseDouble(c.user[3]), minimum = Sync.minimum(c.store, "MinimumPaymentAmount");
        if (amount < minimum)
            throw new Refused(11, "The amount is below the service minimum of " + Store.money(minimum));
        if (amount > c.account.balance)
            throw new Refused(12, "The agent balance is not enough");
        c.account.balance -= amount;
        s[5] = Store.money(Double.parseDouble(s[5]) + (s[3].equals("2") ? amount : -amount));
        c.store.record(c.account, type, c.user[2], amount, "1", s[4]);
        return "OK" + SEP + Store.money(c.account.balance);
    }

    private static String[] subscriber(Call c, String service, String area, String number) throws Refused {
        String[] s = c.store.subscriber(service, area, number);
        if (s == null)
            throw new Refused(10, "Unknown subscriber number " + number);
        return s;
    }

    /** The operator of a mobile number by its prefix. */
    private static String mobileService(String number) {
        return number.startsWith("77") ? "005" : number.startsWith("73") ? "006" : number.startsWith("71") ? "027" : "";
    }
}
