// Part of the stand-in SOAP server: the payments operations.
package mobileservice;

final class Payments {
    static void register(MobileService s) {
    }
}
