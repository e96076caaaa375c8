/*
 * Callback pair receiving a request's reply text on success or failure.
 */
package com.sydador.bsqb01zhf;

public interface HttpListener {
    void onSuccess(String data);

    void onFail(String data);
}
