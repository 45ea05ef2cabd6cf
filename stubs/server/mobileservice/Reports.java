// Part of the stand-in SOAP server: the reports operations.
package mobileservice;

final class Reports {
    static void register(MobileService s) {
    }
}
