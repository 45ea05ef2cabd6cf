/*
 * Callbacks WebAPIAsync uses to report a sent request, its reply and a cancellation.
 */
package com.valvino.lib;

public interface  WebListener {

    void OnWebPostResult(String method, String Results);
    void OnWebPostSent(String method);
    void OnWebPostFail();
}
