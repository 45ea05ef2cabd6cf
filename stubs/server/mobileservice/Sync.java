// Part of the stand-in SOAP server: the sync operations.
package mobileservice;

final class Sync {
    static void register(MobileService s) {
    }
}
