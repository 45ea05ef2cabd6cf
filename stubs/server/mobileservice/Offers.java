// Part of the stand-in SOAP server: the offers operations. AddMTNOffer and AddSFOffer give an MTN (73)
// or Sabafon (71) subscriber an offer of the operator's list (the rows the MTNOFFERS and SABAFONOFFERS
// sync groups send), paid from the agent's balance.
package mobileservice;

final class Offers {
    static void register(MobileService s) {
        s.on("DoOperation/AddMTNOffer", c -> add(c, "006", "MTNOFFERS", 3, 4));
        s.on("DoOperation/AddSFOffer", c -> add(c, "027", "SABAFONOFFERS", 4, 5));
    }

    /**
     * OperationToken phone#mobileType#offerId#cost[#offerType]: the offer must be in the list for the
     * subscriber's line type (column typeCol of the group's rows) and, where sent, of the offer type
     * (Sabafon's column 1); the listed cost (column costCol) is paid. Replies OK#newBalance.
     */
    static String add(Call c, String service, String group, int typeCol, int costCol) throws Refused {
        String number = c.op[0];
        String[] subscriber = c.store.subscriber(service, null, number);
        if (subscriber == null)
            throw new Refused(11, "The number " + number + " is not a subscriber of this operator");
        String[] offer = null;
        for (String[] row : Sync.rows(c.store, group))
            if (row[0].equals(c.op[2]) && row[typeCol].equals(subscriber[3])
                    && (c.op.length < 5 || row[1].equals(c.op[4])))
                offer = row;
        if (offer == null)
            throw new Refused(12, "The offer " + c.op[2] + " is not offered to this line");
        double cost = Double.parseDouble(offer[costCol]);
        if (cost > c.account.balance)
            throw new Refused(13, "The account balance is insufficient.");
        c.account.balance -= cost;
        c.store.record(c.account, 2, number, cost, "1", c.user[2] + " " + offer[0]);
        return "OK" + MobileService.SEP + Store.money(c.account.balance);
    }
}
