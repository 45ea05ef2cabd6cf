package com.valvino.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsanex.app.StandIn;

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

@RunWith(RobolectricTestRunner.class)
public class WebAPIAsyncTest {
    private MobileService server;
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
        WebAPIAsync.CONTEXT = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String[] post(String... request) {
        replies.clear();
        new WebAPIAsync(listener).execute(request);
        StandIn.waitUntil(() -> !replies.isEmpty());
        return replies.get(0);
    }

    private String signUp(String id, String pin) throws Exception {
        WebAPIAsync.ENCKEY = null;
        String[] reply = post("SignUp", "UserID;" + id, "UserToken;" + Crypto.Encrypt(pin + "#1#3.3.75#ESN", ""));
        assertEquals("SignUpResponse", reply[0]);
        String[] fields = reply[1].split("#");
        assertEquals("OK", fields[0]);
        assertTrue(fields[1].length() >= 8);
        return fields[1];
    }

    private String[] logIn(String id, String pin, String key) throws Exception {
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
        assertTrue(post("SignUp", "UserID;700000001", "UserToken;" + Crypto.Encrypt("9999#1#3.3.75#ESN", ""))[1]
                .toUpperCase().contains("DENIED"));
    }

    @Test
    public void serverDownGivesError0x001() throws Exception {
        server.stop();
        String[] reply = post("SignUp", "UserID;700000009", "UserToken;" + Crypto.Encrypt("4321#1#3.3.75#ESN", ""));
        assertEquals("SignUpResponse", reply[0]);
        assertTrue(reply[1].startsWith("Error#0x001#"));
    }
}
