/*
 * The same callbacks as WebListener, through which WebNotification reports its requests.
 */
package com.valvino.lib;

public interface  WebNotifiListener {
    void OnWebPostResult(String method, String Results);
    void OnWebPostSent(String method);
    void OnWebPostFail();
}
