/*
 * Runs each request on a pool of daemon threads and hands the result back on the main thread. The
 * worker checks cancellation and claims the request before any work. A crypto failure keeps its
 * own code. Any other runtime failure, including an HTTP error from the transport, becomes the
 * generic network error. Delivery checks cancellation again on the main thread, so a request
 * cancelled while in flight gets no callback. The transport is whatever RequestExecutor the caller
 * passes; HttpUrlTransport is the HttpURLConnection one.
 */
package com.telnorel.publishsdk.internal.network;

import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.core.MainThreadRunner;
import com.telnorel.publishsdk.model.YGPlatformError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends a Request off the main thread: its send params are encrypted with PayloadCrypto under the
 * server key, the encrypted fields go through the executor, and the reply is decrypted with the
 * request's own private key. The callback then runs on the main thread with the plain text, or
 * with PayloadCrypto's code or a network code.
 */
final class HttpDispatcher {

    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones. Daemon
     * threads don't keep the process alive on exit.
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "YGHttp");
            thread.setDaemon(true);
            return thread;
        }
    });

    private HttpDispatcher() {
    }

    static Request send(final Request request, final String serverPublicKey, final RequestExecutor executor) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The body runs only when the request isn't cancelled and tryClaim returns true;
                // otherwise nothing is sent and no callback runs.
                if (request.isCancelled() || !request.tryClaim()) {
                    return;
                }
                try {
                    PayloadCrypto.EncryptedPayload payload = PayloadCrypto.encrypt(request.getSendParams(), serverPublicKey);
                    // The transport sends only the encrypted fields; the private key from this
                    // same encryption is kept to open the reply.
                    String responseText = executor.execute(request.getMethod(), request.getUrl(), payload.getParams());
                    final String plainText = PayloadCrypto.decrypt(responseText, payload.getPrivateKey());
                    // The plain reply is stored on the request before delivery, even if the
                    // request is cancelled before the callback runs.
                    request.setResponseText(plainText);
                    YGLog.d("[YGSDK][Network] response url=" + request.getUrl() + " body=" + plainText);
                    deliver(request, new Runnable() {
                        @Override
                        public void run() {
                            request.getCallback().onSuccess(plainText);
                        }
                    });
                } catch (PayloadCrypto.CryptoException e) {
                    fail(request, e.getCode(), e.getMessage());
                } catch (RuntimeException e) {
                    // Any other RuntimeException, such as the UncheckedIOException from
                    // HttpUrlTransport, is reported with the network code and message rather than
                    // its own text.
                    fail(request, YGPlatformError.ERROR_CODE_NETWORK, YGPlatformError.networkFailure(null).getMessage());
                }
            }
        });
        return request;
    }

    private static void fail(final Request request, final int code, final String message) {
        YGLog.w("[YGSDK][Network] request failed url=" + request.getUrl() + " code=" + code + " message=" + message);
        deliver(request, new Runnable() {
            @Override
            public void run() {
                request.getCallback().onFailure(code, message);
            }
        });
    }

    private static void deliver(final Request request, final Runnable result) {
        // With no callback, the result is dropped without posting to the main thread.
        if (request.getCallback() == null) {
            return;
        }
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread because the request may have been cancelled
                // while the network call ran.
                if (!request.isCancelled()) {
                    result.run();
                }
            }
        });
    }

    /**
     * HttpURLConnection: GET puts the params in the query, POST sends them as a form body.
     */
    static final class HttpUrlTransport implements RequestExecutor {
        @Override
        public String execute(HttpMethod method, String fixedUrl, Map<String, String> params) {
            HttpURLConnection connection = null;
            try {
                boolean post = method == HttpMethod.POST;
                // For GET, the params go into the URL, and the body stays empty.
                String url = post ? fixedUrl : QueryEncoder.appendQuery(method, fixedUrl, params);
                connection = (HttpURLConnection) new URL(url).openConnection();
                // 10 s to connect and 15 s per read; a timeout throws an IOException and so
                // becomes a network failure.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod(post ? "POST" : "GET");
                if (post) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(QueryEncoder.toQueryString(params).getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // Any status outside 200–299 fails; for example, 204 passes (204/100 = 2) and 302
                // fails (302/100 = 3).
                if (status / 100 != 2) {
                    throw new IOException("HTTP " + status);
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                    return body.toString("UTF-8");
                }
            } catch (IOException e) {
                // Wrapped so the failure reaches the dispatcher's RuntimeException branch.
                throw new UncheckedIOException(e);
            } finally {
                if (connection != null) {
                    // Runs on success and on failure, so each call releases its connection.
                    connection.disconnect();
                }
            }
        }
    }
}
