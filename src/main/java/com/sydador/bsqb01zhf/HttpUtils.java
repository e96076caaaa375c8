/*
 * Sends JSON or form-encoded POST requests on a new background thread and hands the response text,
 * or an error message, to an HttpListener. Each request method sets up its own connection, checks
 * the parameter map, builds the body, applies headers, writes the body, then reads a 200 response
 * line by line into one string. The signed JSON variant also sends an MD5 of the body plus a
 * millisecond timestamp, using getMD5. On an IOException the two JSON variants show a retry
 * dialog, and the form variant only reports failure. A separately set static map and URL are kept
 * for other callers.
 */
package com.sydador.bsqb01zhf;

import com.google.gson.Gson;
import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.dialogs.MessageDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class HttpUtils {

    private static final String TAG = "HttpUtils";

    /**
     * Shared static state with no synchronization. It is only reachable through setHashMap and
     * getHashMap.
     */
    private static HashMap<String, Object> hashMap;

    /**
     * Separate from the url parameter of the request methods, which shadows this field inside
     * them.
     */
    private static String url;

    /**
     * Both listener callbacks run on the worker thread, not the UI thread, so a listener that
     * touches views must switch threads itself.
     */
    public static void HttpPostRequest(String url, Map<String, Object> map, Map<String, Object> header, HttpListener listener) {
        new Thread(() -> {
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                httpURLConnection.setRequestMethod("POST");
                //打开输入输出流
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setConnectTimeout(3000);
                httpURLConnection.setReadTimeout(100000);
                // A null or empty map fails here, after the connection object exists but before
                // any header or body bytes are sent.
                if (map == null || map.isEmpty()) {
                    listener.onFail("map is null !!!");
                    return;
                }
                long timestamp = new Date().getTime();
                // The same string is both signed and sent, so the server can recompute the sign
                // from the raw body and the "time" header. Newlines are removed before either use.
                String body = new Gson().toJson(map).replace("\n", "");
                LogUtils.w(TAG, "http request body" + body + "==url==" + url);
                // The sign is MD5 over the body with the millisecond timestamp appended. For body
                // {"a":1} and time 12345, the hashed text is {"a":1}12345.
                String localSign = getMD5(body + timestamp);
                httpURLConnection.setRequestProperty("sign", localSign); // 设置Header
                httpURLConnection.setRequestProperty("time", Long.toString(timestamp));
                // Custom headers are set after sign and time, and setRequestProperty replaces any
                // earlier value. A header map containing "sign" or "time" therefore overrides the
                // computed ones.
                if (header != null) {
                    Set<Map.Entry<String, Object>> entrySet = header.entrySet();
                    for (Map.Entry<String, Object> entry : entrySet) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        httpURLConnection.setRequestProperty(key, value.toString());
                    }
                }

                LogUtils.w(TAG, "request" + httpURLConnection.getRequestProperties().toString());

                // Opening the output stream starts the request. All headers must be set before
                // this line.
                OutputStream outputStream = httpURLConnection.getOutputStream();
                byte[] bytes = body.getBytes();
                outputStream.write(bytes);
                outputStream.flush();
                outputStream.close();
                // Only 200 counts as success. Any other status, including other 2xx codes, goes to
                // onFail with the code.
                if (httpURLConnection.getResponseCode() == 200) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, UTF_8));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    // readLine strips line terminators and nothing is re-added, so a multi-line
                    // response arrives as one joined line.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    inputStream.close();
                    listener.onSuccess(stringBuilder.toString());
                } else {
                    LogUtils.w(TAG, "loginHttp POST request fail url==: " + url);
                    LogUtils.w(TAG, "http post request fail" + httpURLConnection.getResponseCode() + "=====" + httpURLConnection.getResponseMessage());
                    listener.onFail("http fail,errCode=" + httpURLConnection.getResponseCode());
                }
                httpURLConnection.disconnect();
            } catch (IOException e) {
                // The first setOkButton sets the button label and the second attaches the handler.
                // That handler re-runs the whole request with the same arguments on a fresh
                // thread.
                MessageDialog.build().setTheme(DialogX.THEME.LIGHT).setTitle("提示").setMessage("网络连接失败！")
                        .setOkButton("重新连接").setOkButton((dialog, v) -> {
                            HttpPostRequest(url, map, header, listener);
                            return false;
                        }).setCancelable(false).show();
                // onFail fires at once, regardless of the dialog. If the user then retries and it
                // succeeds, the same listener also receives onSuccess.
                listener.onFail("网络异常,msg:" + -1);
            }
        }).start();
    }

    // 不加签名的 JSON 请求
    public static void HttpPostRequestNew(String url, HashMap<String, Object> putHaders, HashMap<String, Object> map, HttpListener httpListener) {
        // Same flow as HttpPostRequest, but with no sign or time headers. The body keeps Gson's
        // output as is, and every header, including any Content-Type, must come from putHaders.
        new Thread(() -> {
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                httpURLConnection.setRequestMethod("POST");
                //打开输入输出流
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setConnectTimeout(3000);
                httpURLConnection.setReadTimeout(100000);
                if (map == null || map.isEmpty()) {
                    httpListener.onFail("map is null !!!");
                    return;
                }
                String body = new Gson().toJson(map);
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                /***************** 自定义的头 ******************/
                if (putHaders != null) {
                    Set<Map.Entry<String, Object>> entrySet = putHaders.entrySet();
                    for (Map.Entry<String, Object> entry : entrySet) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        httpURLConnection.setRequestProperty(key, value.toString());
                    }
                }
                /***************** 自定义的头end ******************/
                LogUtils.w(TAG, "request" + httpURLConnection.getRequestProperties().toString());
                OutputStream outputStream = httpURLConnection.getOutputStream();
                byte[] bytes = body.getBytes();
                outputStream.write(bytes);
                outputStream.flush();
                outputStream.close();
                if (httpURLConnection.getResponseCode() == 200) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, UTF_8));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    inputStream.close();
                    httpListener.onSuccess(stringBuilder.toString());
                } else {
                    LogUtils.w(TAG, "loginHttp POST request fail url==: " + url);
                    httpListener.onFail("http fail,errCode=" + httpURLConnection.getResponseCode());
                }
                httpURLConnection.disconnect();
            } catch (IOException e) {
                // Retrying calls this same method again with identical arguments, so each retry
                // can show another dialog if the network is still down.
                MessageDialog.build().setTheme(DialogX.THEME.LIGHT).setTitle("提示").setMessage("网络连接失败！")
                        .setOkButton("重新连接").setOkButton((dialog, v) -> {
                    HttpPostRequestNew(url, putHaders, map, httpListener);
                    return false;
                }).setCancelable(false).show();
                httpListener.onFail("网络异常,msg:" + -1);
            }
        }).start();
    }

    /**
     * Same thread, timeout and response handling as the JSON methods, but the body is
     * form-encoded. Every exception, not only IOException, ends in onFail, and no dialog is shown.
     */
    public static void HttpPostFormRequest(String url, Map<String, Object> map, Map<String, Object> header, HttpListener listener) {
        new Thread(() -> {
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                httpURLConnection.setRequestMethod("POST");
                //打开输入输出流
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setConnectTimeout(3000);
                httpURLConnection.setReadTimeout(100000);
                if (map == null || map.isEmpty()) {
                    listener.onFail("map is null !!!");
                    return;
                }
                // Pairs are joined with '&' in the map's iteration order, and URLEncoder turns
                // spaces into '+'. For example, {a="x y", b=1} becomes a=x+y&b=1, and a null value
                // is sent as the text "null".
                StringBuilder bodyBuilder = new StringBuilder();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    if (bodyBuilder.length() > 0) {
                        bodyBuilder.append("&");
                    }
                    bodyBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    bodyBuilder.append("=");
                    bodyBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                String body = bodyBuilder.toString();
                LogUtils.w(TAG, "http form request body=" + body + "==url==" + url);
                // Set before the custom headers, so a caller-supplied Content-Type replaces it.
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (header != null) {
                    Set<Map.Entry<String, Object>> entrySet = header.entrySet();
                    for (Map.Entry<String, Object> entry : entrySet) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        httpURLConnection.setRequestProperty(key, value.toString());
                    }
                }
                LogUtils.w(TAG, "form request headers=" + httpURLConnection.getRequestProperties().toString());
                OutputStream outputStream = httpURLConnection.getOutputStream();
                // Encoded as UTF-8, matching the UTF-8 used by URLEncoder above.
                byte[] bytes = body.getBytes(UTF_8);
                outputStream.write(bytes);
                outputStream.flush();
                outputStream.close();
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode == 200) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, UTF_8));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    inputStream.close();
                    listener.onSuccess(stringBuilder.toString());
                } else {
                    LogUtils.w(TAG, "http form request fail url=" + url);
                    LogUtils.w(TAG, "http form request fail code=" + responseCode + "=====" + httpURLConnection.getResponseMessage());
                    listener.onFail("http fail,errCode=" + responseCode);
                }
                httpURLConnection.disconnect();
            } catch (Exception e) {
                // Logs only the exception message, and the listener receives the fixed text with
                // -1.
                LogUtils.e(TAG, "http form request exception=" + e.getMessage());
                listener.onFail("网络异常,msg:" + -1);
            }
        }).start();
    }

    public static void setHashMap(HashMap<String, Object> hashMap) {
        HttpUtils.hashMap = hashMap;
    }

    /**
     * Returns a shallow copy, so callers can add or remove keys without changing the stored map.
     * setHashMap must have been called first, otherwise copying null throws.
     */
    public static HashMap<String, Object> getHashMap() {
        return new HashMap<>(hashMap);
    }

    public static void setUrl(String url) {
        HttpUtils.url = url;
    }

    public static String getUrl() {
        return url;
    }

    /**
     * Digests the UTF-8 bytes of val and prints the 16 bytes as a non-negative number in hex.
     */
    public static String getMD5(String val) {
        byte[] secretBytes = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            secretBytes = md5.digest(val.getBytes(UTF_8));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The signum 1 makes the value unsigned, and toString(16) adds no zero padding. A digest
        // whose first byte is below 0x10 therefore yields fewer than 32 hex characters.
        return new BigInteger(1, secretBytes).toString(16);
    }
}
