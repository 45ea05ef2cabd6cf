package com.belsanex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import mobileservice.MobileService;

/** Test helper: runs the stand-in server on loopback and points the app at it. */
public final class StandIn {
    private StandIn() {
    }

    public static MobileService start() throws Exception {
        MobileService server = MobileService.start(0, "stubs/server/data");
        System.setProperty("soap.ip", "127.0.0.1");
        System.setProperty("soap.port", String.valueOf(server.port()));
        return server;
    }

    /** Runs the main looper until the condition holds, so that replies of background requests arrive. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
