// Part of the stand-in SOAP server: the manager operations.
package mobileservice;

final class Manager {
    static void register(MobileService s) {
    }
}
