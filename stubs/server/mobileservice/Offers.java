// Part of the stand-in SOAP server: the offers operations.
package mobileservice;

final class Offers {
    static void register(MobileService s) {
    }
}
