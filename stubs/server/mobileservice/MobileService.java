// Stand-in for the app's SOAP server (MobileService.svc), which can't be had: a small HTTP server on
// loopback that reads the app's SOAP 1.1 requests, decrypts their DES tokens as the app's Crypto
// does, computes each reply from its own state (Store) and sends it back encrypted.
// Start: java -cp <classes> mobileservice.MobileService [port] [data dir]
package mobileservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class MobileService {
    public static final String SEP = "#";

    /** One operation: returns the plain OK text, or throws Refused. */
    interface Handler {
        String handle(Call call) throws Refused;
    }

    final Store store;
    private final HttpServer http;
    private final Map<String, Handler> handlers = new HashMap<>();

    private MobileService(int port, String dataDir) throws Exception {
        store = new Store(dataDir);
        Accounts.register(this);
        Sync.register(this);
        Payments.register(this);
        Offers.register(this);
        Manager.register(this);
        Reports.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public static MobileService start(int port, String dataDir) throws Exception {
        return new MobileService(port, dataDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers an operation: a SOAP method name, or "DoOperation/" + the operation in the UserToken. */
    void on(String operation, Handler handler) {
        handlers.put(operation.toUpperCase(), handler);
    }

    private void exchange(HttpExchange ex) throws java.io.IOException {
        String method = "Unknown", reply;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element body = child(f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement(), "Body");
            Element request = child(body, null);
            method = request.getLocalName();
            Map<String, String> params = new LinkedHashMap<>();
            for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    params.put(n.getLocalName(), n.getTextContent());
            synchronized (store) {
                reply = answer(method, params);
            }
        } catch (Exception e) {
            reply = "Error" + SEP + "500" + SEP + "Bad request";
        }
        String xml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><" + method
                + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + escape(reply) + "</" + method
                + "Result></" + method + "Response></s:Body></s:Envelope>";
        byte[] out = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Decrypts the tokens with the account's key, checks the pin and runs the operation. */
    String answer(String method, Map<String, String> params) throws Exception {
        String userId = params.getOrDefault("UserID", "").trim();
        boolean signUp = method.equalsIgnoreCase("SignUp");
        Account account = store.accounts.get(userId);
        if (account == null && !signUp)
            return refusal(new Refused(3, "Unknown user - access DENIED"));
        String key = signUp ? "" : account.key;
        String[] user, op = null;
        try {
            user = Des.decrypt(params.get("UserToken"), key).split(SEP, -1);
            if (params.containsKey("OperationToken"))
                op = Des.decrypt(params.get("OperationToken"), key).split(SEP, -1);
        } catch (Exception e) {
            return refusal(new Refused(4, "Invalid token - access DENIED"));
        }
        String name = method.equalsIgnoreCase("DoOperation") ? method + "/" + user[2] : method;
        Handler handler = handlers.get(name.toUpperCase());
        if (handler == null)
            return refusal(new Refused(5, "Unknown operation " + name.replace(SEP, " ")));
        try {
            if (!signUp && !account.pin.equals(user[0]))
                throw new Refused(1, "Wrong pin - access DENIED");
            String ok = handler.handle(new Call(this, userId, account, user, op));
            return Des.encrypt(ok, signUp ? "" : store.accounts.get(userId).key);
        } catch (Refused r) {
            return refusal(r);
        }
    }

    private static String refusal(Refused r) {
        return "Error" + SEP + r.code + SEP + r.getMessage();
    }

    private static Element child(Node parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        throw new IllegalArgumentException("no " + localName);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        MobileService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088,
                args.length > 1 ? args[1] : "stubs/server/data");
        System.out.println("MobileService stand-in listening on 127.0.0.1:" + s.port());
    }
}
