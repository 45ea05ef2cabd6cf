// Part of the stand-in SOAP server: a refused operation, sent as Error#code#message.
package mobileservice;

final class Refused extends Exception {
    final int code;

    Refused(int code, String message) {
        super(message);
        this.code = code;
    }
}
