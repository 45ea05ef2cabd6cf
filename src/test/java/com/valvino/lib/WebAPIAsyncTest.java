package com.valvino.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belsanex.app.StandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import host.Start;
import mobileservice.MobileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WebAPIAsyncTest {
    private MobileService server;
    /**
     * Each entry is the method name and the result text one listener call was given.
     */
    private final List<String[]> replies = new ArrayList<>();
    private final WebListener listener = new WebListener() {
        public void OnWebPostResult(String method, String results) {
            replies.add(new String[]{method, results});
        }
        public void OnWebPostSent(String method) {
        }
        public void OnWebPostFail() {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = Start.startServer();
        // Both web classes read these static contexts, so they are set before any request runs.
        WebAPIAsync.CONTEXT = RuntimeEnvironment.getApplication();
        WebNotification.CONTEXT = RuntimeEnvironment.getApplication();
    }

    /** Keeps "method|results" of each reply, or "fail", for either web class. */
    private static class Replies extends ArrayList<String> implements WebListener, WebNotifiListener {
        public void OnWebPostResult(String method, String results) {
            add(method + "|" + results);
        }
        public void OnWebPostSent(String method) {
        }
        public void OnWebPostFail() {
            add("fail");
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String[] post(String... request) {
        // Cleared first, so index 0 is always the reply to this request and not an earlier one.
        replies.clear();
        new WebAPIAsync(listener).execute(request);
        StandIn.waitUntil(() -> !replies.isEmpty());
        return replies.get(0);
    }

    private String signUp(String id, String pin) throws Exception {
        // No key is set before sign-up, and the token is encrypted with an empty key.
        WebAPIAsync.ENCKEY = null;
        String[] reply = post("SignUp", "UserID;" + id, "UserToken;" + Crypto.Encrypt(pin + "#1#3.3.75#ESN", ""));
        assertEquals("SignUpResponse", reply[0]);
        String[] fields = reply[1].split("#");
        assertEquals("OK", fields[0]);
        // The second field of an OK sign-up reply is returned as the key for later requests; it
        // must be at least 8 characters.
        assertTrue(fields[1].length() >= 8);
        return fields[1];
    }

    private String[] logIn(String id, String pin, String key) throws Exception {
        // The key is stored statically so that the class decodes this reply with it; the test
        // reads the result already decrypted.
        WebAPIAsync.ENCKEY = key;
        return post("DoOperation", "UserID;" + id, "UserToken;" + Crypto.Encrypt(pin + "#1#LogIn#ESN", key),
                "OperationToken;" + Crypto.Encrypt("1#3.3.75", key));
    }

    @Test
    public void signUpThenLogInReachTheListenerDecrypted() throws Exception {
        String key = signUp("700000009", "4321");
        String[] reply = logIn("700000009", "4321", key);
        assertEquals("DoOperationResponse", reply[0]);
        String[] fields = reply[1].split("#");
        assertEquals("OK", fields[0]);
        // Parsing throws if the second field is not a whole number, which fails the test.
        Long.parseLong(fields[1]);
        assertEquals("11", fields[2]);
        assertEquals("10000.00", fields[3]);
    }

    @Test
    public void wrongPinReachesTheListenerAsDenied() throws Exception {
        String key = signUp("700000001", "1234");
        String[] fields = logIn("700000001", "9999", key)[1].split("#");
        assertEquals("Error", fields[0]);
        assertTrue(fields[2].toUpperCase().contains("DENIED"));
        // A second sign-up of the same id with a wrong pin is refused with a denial too.
        assertTrue(post("SignUp", "UserID;700000001", "UserToken;" + Crypto.Encrypt("9999#1#3.3.75#ESN", ""))[1]
                .toUpperCase().contains("DENIED"));
    }

    @Test
    public void serverDownGivesError0x001() throws Exception {
        // With the server stopped before the request, the listener still gets a result under the
        // response name, carrying error 0x001.
        server.stop();
        String[] reply = post("SignUp", "UserID;700000009", "UserToken;" + Crypto.Encrypt("4321#1#3.3.75#ESN", ""));
        assertEquals("SignUpResponse", reply[0]);
        assertTrue(reply[1].startsWith("Error#0x001#"));
    }

    @Test
    public void eachReplyReachesTheListenerOfItsRequest() throws Exception {
        // Four requests run at once through both classes, each with its own listener; every count
        // must be exactly one.
        Replies signUp = new Replies(), hide = new Replies(), pollSignUp = new Replies(), pollHide = new Replies();
        String token = "UserToken;" + Crypto.Encrypt("4321#1#3.3.75#ESN", "");
        WebAPIAsync.ENCKEY = null;
        WebNotification.ENCKEY = null;
        new WebAPIAsync(signUp).execute("SignUp", "UserID;700000009", token);
        new WebAPIAsync(hide).execute("HideNotification", "UserID;799999999", token);
        new WebNotification(pollSignUp).execute("SignUp", "UserID;700000008", token);
        new WebNotification(pollHide).execute("HideNotification", "UserID;799999999", token);
        // Waiting on the sum, not on each list, lets the replies arrive in any order.
        StandIn.waitUntil(() -> signUp.size() + hide.size() + pollSignUp.size() + pollHide.size() == 4);
        assertEquals(1, signUp.size());
        assertTrue(signUp.get(0).startsWith("SignUpResponse|OK#"));
        // The unknown id 799999999 gives an error reply with code 3, which must still reach this
        // request's own listener.
        assertTrue(hide.get(0).startsWith("HideNotificationResponse|Error#3#"));
        assertEquals(1, pollSignUp.size());
        assertTrue(pollSignUp.get(0).startsWith("SignUpResponse|OK#"));
        assertTrue(pollHide.get(0).startsWith("HideNotificationResponse|Error#3#"));
    }

    @Test
    public void replyWithoutAResultReachesTheListenerAsError0x002() throws Exception {
        // Port 0 takes a free loopback port; each request is answered with a SOAP envelope whose
        // response element is empty.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            byte[] out = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<SignUpResponse xmlns=\"http://tempuri.org/\"/></s:Body></s:Envelope>").getBytes();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        empty.start();
        // Only the port is changed; the IP set by startServer still points at loopback.
        System.setProperty("soap.port", String.valueOf(empty.getAddress().getPort()));
        Replies api = new Replies(), poll = new Replies();
        new WebAPIAsync(api).execute("SignUp", "UserID;700000009");
        new WebNotification(poll).execute("SignUp", "UserID;700000009");
        StandIn.waitUntil(() -> api.size() + poll.size() == 2);
        empty.stop(0);
        // Both classes turn a response with no result into error 0x002; the text is compared
        // exactly as they produce it.
        assertEquals("SignUpResponse|Error#0x002#Unkown Error", api.get(0));
        assertEquals("SignUpResponse|Error#0x002#Unkown Error", poll.get(0));
    }

    @Test
    public void wifiOnlyDeviceIsConnected() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connec = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile network and a connected Wi-Fi network, both classes must still report a
        // connection.
        shadowOf(connec).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connec).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(WebAPIAsync.isConnected(app));
        assertTrue(WebNotification.isConnected(app));
    }

    @Test
    public void laterNotificationWithMoreFieldsIsParsedWhole() {
        // Notifications are separated by ",," and fields by "$$". The first notification has 6
        // fields and the second has 7 ("2", sender, title, two text parts, date, "0").
        String text = "1$$الإدارة$$تحديث$$نص$$2024-01-01$$0,,2$$الإدارة$$تحديث$$نص$$فيه$$2024-01-02$$0";
        // Index [1][6] is the second notification's seventh field, so both parsers must keep the
        // extra field.
        assertEquals("0", WebAPIAsync.NotificationParser(text)[1][6]);
        assertEquals("0", WebNotification.NotificationParser(text)[1][6]);
    }
}
