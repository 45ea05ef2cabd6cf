// Part of the stand-in SOAP server: the parameter sync. Each group's version is in data/sync.txt
// and its rows in data/<OID>.txt, fields in the order the app's DBHelper.Insert* methods read them.
package mobileservice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Sync {
    static void register(MobileService s) {
        s.on("DoOperation/Synch", Sync::synch);
    }

    /** OperationToken SynchParam#version lists the groups as OID!!version::...; OID#version fetches one group. */
    static String synch(Call c) throws Refused {
        List<String> out = new ArrayList<>();
        if (c.op[0].equalsIgnoreCase("SynchParam")) {
            for (String[] group : rows(c.store, "sync"))
                out.add(group[0] + "!!" + group[1]);
            return String.join(MobileService.SEP, "OK", "SynchParam", c.op[1], String.join("::", out));
        }
        String oid = c.op[0].toUpperCase();
        for (String[] row : rows(c.store, oid))
            out.add(String.join("!!", row));
        return String.join(MobileService.SEP, "OK", "Synch", oid, String.join("::", out));
    }

    /** The rows of a sync group (or of the version list, "sync"), e.g. the offers AddMTNOffer checks against. */
    static List<String[]> rows(Store store, String oid) throws Refused {
        try {
            if (oid.matches("[A-Z]+|sync"))
                return store.table(oid);
        } catch (IOException e) {
            // an unknown group: refused below
        }
        throw new Refused(9, "Unknown parameter group " + oid);
    }

    /** A SERVICEMINIMUMS value, or 0 where the group has none. */
    static double minimum(Store store, String oid) throws Refused {
        for (String[] row : rows(store, "SERVICEMINIMUMS"))
            if (row[0].equals(oid))
                return Double.parseDouble(row[1]);
        return 0;
    }
}
