/*
 * Requests a payment order from the server and passes the result to a listener, with a counter so
 * that only the latest request's result counts. Each request takes a new id, and
 * cancelPendingRequests bumps the counter without issuing one, so every outstanding request is
 * dropped. On failure a dialog is shown first, and the listener's onError runs from the dialog
 * callback only if the request is still current then. A separate helper reads an order's URL
 * fields and passes the URL to a UrlHandler when the order asks for it.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.network.HttpMethod;
import com.telnorel.publishsdk.internal.network.RequestFactory;
import com.telnorel.publishsdk.internal.network.ResponseCallback;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGPayOrder;

import java.util.Map;

public final class PayOrderManager {

    /**
     * Read and written only inside synchronized methods of this instance.
     */
    private int requestCounter;
    private final FailureDialogPresenter dialogPresenter;

    public PayOrderManager() {
        this(new PlatformNavigator());
    }

    PayOrderManager(PlatformNavigator navigator) {
        dialogPresenter = new FailureDialogPresenter(navigator);
    }

    private void onRequestError(final int code, final String message, final PayResultListener listener, final int requestId) {
        // Checked twice, here and in the dialog callback, because a newer request or a cancel can
        // arrive while the dialog is showing.
        if (!isCurrentRequest(requestId)) {
            return;
        }
        final YGError error = new YGError(code, message);
        dialogPresenter.showNetworkError(error, new Runnable() {
            public void run() {
                if (!isCurrentRequest(requestId)) {
                    return;
                }
                listener.onError(error);
            }
        });
    }

    // -1 is always accepted; otherwise only the latest request id is current.
    private synchronized boolean isCurrentRequest(int requestId) {
        // Example: request A gets id 1 and request B gets id 2; when A's late response arrives,
        // the counter is 2, so it is dropped.
        return requestId == -1 || requestId == requestCounter;
    }

    synchronized int nextRequestId() {
        requestCounter++;
        return requestCounter;
    }

    void onOrderResponse(String entityText, final PayResultListener listener, final int requestId) {
        if (!isCurrentRequest(requestId)) {
            return;
        }
        YGPayOrder order = new YGPayOrder(entityText);
        if (!order.isSuccess()) {
            final YGError error = new YGError(order.getCode(), order.getMessage());
            // As with network errors, the listener hears of the failure only after the dialog
            // callback, and only if the request is still current.
            dialogPresenter.showPayFailure(order, new Runnable() {
                public void run() {
                    if (!isCurrentRequest(requestId)) {
                        return;
                    }
                    listener.onError(error);
                }
            });
            return;
        }
        listener.onSuccess(order);
    }

    public interface UrlHandler {
        void handleUrl(String url);
    }

    public interface PayResultListener {
        void onSuccess(YGPayOrder order);
        void onError(YGError error);
    }

    public void requestPayOrder(Map<String, String> params, final PayResultListener listener) {
        final int requestId = nextRequestId();
        RequestFactory.request(HttpMethod.POST, "order", params, new ResponseCallback() {
            public void onFailure(int code, String message) {
                onRequestError(code, message, listener, requestId);
            }

            public void onSuccess(String response) {
                onOrderResponse(response, listener, requestId);
            }
        });
    }

    public boolean handleOrderUrl(YGPayOrder order, UrlHandler urlHandler) {
        if (order == null) {
            return false;
        }
        String url = order.getWpu();
        // Returns true whenever the order carries a non-empty URL, whether or not the handler was
        // called; the handler runs only when uow is "1" and a handler is given.
        if (url.length() > 0) {
            if ("1".equals(order.getUow()) && urlHandler != null) {
                urlHandler.handleUrl(url);
            }
            return true;
        }
        return false;
    }

    public synchronized void cancelPendingRequests() {
        // No issued id equals the new counter value, so results for every earlier request are
        // ignored.
        requestCounter++;
    }
}
