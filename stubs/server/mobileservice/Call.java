// Part of the stand-in SOAP server: one decrypted request.
package mobileservice;

final class Call {
    final MobileService service;
    final Store store;
    final String userId;
    final Account account;
    /** UserToken fields: pin, seq, ... (empty fields kept). */
    final String[] user;
    /** OperationToken fields, or null when the request has none. */
    final String[] op;

    Call(MobileService service, String userId, Account account, String[] user, String[] op) {
        this.service = service;
        this.store = service.store;
        this.userId = userId;
        this.account = account;
        this.user = user;
        this.op = op;
    }
}
