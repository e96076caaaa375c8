/*
 * Encrypts request parameters and decrypts responses with a hybrid scheme. encrypt turns the
 * parameter map into JSON, encrypts it with a fresh random AES-256 key and IV in CBC mode, seals
 * "key&iv" with the server RSA public key using OAEP, and signs with HMAC-SHA256. It also creates
 * a new client RSA key pair whose public half is sent with the request. The private half returned
 * in EncryptedPayload is what decrypt needs for that request's response; decrypt checks the HMAC
 * before decrypting with AES. Failures come back as CryptoException with a negative code.
 */
package com.telnorel.publishsdk.internal.network;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求加解密 (RSA+AES+HMAC).
 *
 * <h3>请求加密流程</h3>
 * <ol>
 *   <li>生成客户端 RSA 密钥对</li>
 *   <li>生成随机 AES-256 Key(32 字节) + IV(16 字节)</li>
 *   <li>AES-CBC/PKCS5 加密业务 JSON</li>
 *   <li>RSA-OAEP 加密 (AESKeyBase64&amp;IVBase64)</li>
 *   <li>HMAC-SHA256 签名</li>
 * </ol>
 *
 * <h3>响应解密流程</h3>
 * <ol>
 *   <li>RSA-OAEP 解密 encrypted_key</li>
 *   <li>HMAC-SHA256 验签(防篡改)</li>
 *   <li>AES-CBC/PKCS5 解密 encrypted_data</li>
 * </ol>
 */
final class PayloadCrypto {

    /** 加密错误 */
    public static final class CryptoException extends Exception {
        /**
         * Negative code set in this file: -9 and -1101 for encryption input or failure, -1102,
         * -1103 and -1105 for keys and signature, -1201 to -1203 for response parsing.
         */
        private final int code;
        public CryptoException(int code, String msg) { super(msg); this.code = code; }
        public CryptoException(int code, String msg, Throwable cause) { super(msg, cause); this.code = code; }
        public int getCode() { return code; }
    }

    /** 加密语境 (一次加密产生,用于后续解密响应) */
    public static final class EncryptedPayload {
        /**
         * Six Base64 or text fields ready to send.
         */
        private final Map<String, String> params;
        /**
         * The client private key as Base64 PKCS#8, needed to decrypt the matching response.
         */
        private final String privateKey;

        private EncryptedPayload(Map<String, String> params, String privateKey) {
            this.params = params;
            this.privateKey = privateKey;
        }

        public String getPrivateKey() { return privateKey; }

        public Map<String, String> getParams() {
            // Returns a copy, so callers cannot change the stored map.
            return new LinkedHashMap<>(params);
        }
    }

    interface BeforeEncryptListener {
        void onBeforeEncrypt();
    }

    /**
     * Volatile, so a listener set on one thread is seen by encrypt on another.
     */
    private static volatile BeforeEncryptListener beforeEncryptListener;

    /**
     * 加密业务参数.
     *
     * @param businessParams 业务参数
     * @param serverPublicKeyBase64 服务端 RSA 公钥 Base64(X509EncodedKeySpec)
     * @return 加密结果(含 params 及 clientPrivkey)
     */
    @SuppressWarnings("WeakerAccess")
    public static EncryptedPayload encrypt(Map<String, String> businessParams, String serverPublicKeyBase64)
            throws CryptoException {
        if (businessParams == null) {
            // -1101 is also used below for any failure during encryption.
            throw new CryptoException(-1101, "参数不能为空");
        }
        if (serverPublicKeyBase64 == null || serverPublicKeyBase64.trim().isEmpty()) {
            // 没有服务端公钥,加密无法工作
            throw new CryptoException(-9, "serverPublicKey is empty");
        }

        // Reading the field once into a local means it cannot become null between the check and
        // the call.
        BeforeEncryptListener listener = beforeEncryptListener;
        if (listener != null) listener.onBeforeEncrypt();

        try {
            // 1) 客户端 RSA 密钥对
            KeyPair kp = generateRsaKeyPair();
            byte[] clientPubEncoded = kp.getPublic().getEncoded();  // X509EncodedKeySpec
            byte[] clientPrivEncoded = kp.getPrivate().getEncoded(); // PKCS8EncodedKeySpec
            String clientPubKeyBase64 = Base64Codec.encode(clientPubEncoded);
            String clientPrivkeyBase64 = Base64Codec.encode(clientPrivEncoded);

            // 2) AES Key(32) + IV(16)
            byte[] aesKey = randomBytes(32);
            byte[] iv = randomBytes(16);
            String aesKeyBase64 = Base64Codec.encode(aesKey);
            String ivBase64 = Base64Codec.encode(iv);

            // 3) 时间戳(秒)
            String encryptedTimestamp = String.valueOf(System.currentTimeMillis() / 1000);
            // 16 random bytes, which is 24 Base64 characters.
            String encryptedNonce = Base64Codec.encode(randomBytes(16));

            // 4) 业务 JSON
            String jsonStr = new JSONObject(businessParams).toString();
            byte[] encryptedData = aesEncrypt(jsonStr.getBytes(UTF8), aesKey, iv);

            // 5) RSA-OAEP 加密 (AESKeyBase64 & IVBase64)
            String keyMaterial = aesKeyBase64 + "&" + ivBase64;
            byte[] encryptedKey = rsaEncrypt(keyMaterial.getBytes(UTF8), serverPublicKeyBase64);

            // 6) HMAC-SHA256 签名
            String signature = computeSignature(encryptedData, aesKeyBase64, encryptedNonce, encryptedTimestamp);

            // 7) 组装 params
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("encrypted_data", Base64Codec.encode(encryptedData));
            params.put("encrypted_key", Base64Codec.encode(encryptedKey));
            params.put("client_pubkey", clientPubKeyBase64);
            params.put("signature", signature);
            params.put("encrypted_timestamp", encryptedTimestamp);
            params.put("encrypted_nonce", encryptedNonce);

            return new EncryptedPayload(params, clientPrivkeyBase64);
        } catch (Exception e) {
            // Any failure, such as a bad server key or missing Base64 support, becomes -1101 with
            // the cause attached.
            throw new CryptoException(-1101, "参数加密失败: " + e.getMessage(), e);
        }
    }

    /**
     * 解密业务响应.
     *
     * @param responseText 服务端 HTTP 响应体字符串
     * @param clientPrivateKeyBase64 加密请求时生成的 clientPrivkey
     * @return 解密后的明文字符串
     */
    public static String decrypt(String responseText, String clientPrivateKeyBase64) throws CryptoException {
        if (responseText == null || responseText.trim().isEmpty()) {
            throw new CryptoException(-1202, "响应数据为空");
        }
        if (clientPrivateKeyBase64 == null || clientPrivateKeyBase64.trim().isEmpty()) {
            throw new CryptoException(-1105, "私钥不能为空");
        }

        try {
            JSONObject root = new JSONObject(responseText);
            // The fields are accepted either at the top level or inside a "data" object.
            root = unwrapData(root);

            String encryptedKey = root.optString("encrypted_key", null);
            String encryptedData = root.optString("encrypted_data", null);
            String signature = root.optString("signature", null);
            String encryptedTimestamp = root.optString("encrypted_timestamp", null);
            String encryptedNonce = root.optString("encrypted_nonce", null);

            // All five fields are required; if any is absent or empty the result is -1203.
            if (isEmpty(encryptedKey) || isEmpty(encryptedData) || isEmpty(signature)
                    || isEmpty(encryptedTimestamp) || isEmpty(encryptedNonce)) {
                throw new CryptoException(-1203, "响应缺少必要的加密字段");
            }

            byte[] encryptedKeyBytes = Base64Codec.decode(encryptedKey);
            byte[] encryptedDataBytes = Base64Codec.decode(encryptedData);

            // 1) RSA 解密 encrypted_key → "AESKeyBase64&IVBase64"
            String decryptedKey = rsaDecrypt(encryptedKeyBytes, clientPrivateKeyBase64);
            // Base64 never contains '&', so a valid key string splits into exactly two parts; any
            // further parts are ignored.
            String[] keyParts = decryptedKey.split("&");
            if (keyParts.length < 2) {
                throw new CryptoException(-1102, "AES密钥格式错误");
            }
            String aesKeyBase64 = keyParts[0];
            byte[] aesKey = Base64Codec.decode(aesKeyBase64);
            byte[] iv = Base64Codec.decode(keyParts[1]);

            // 2) HMAC-SHA256 验签
            if (!verifySignature(encryptedDataBytes, aesKeyBase64, encryptedNonce, encryptedTimestamp, signature)) {
                throw new CryptoException(-1103, "HMAC签名验证失败");
            }

            // 3) AES 解密
            byte[] plain = aesDecrypt(encryptedDataBytes, aesKey, iv);
            String result = new String(plain, UTF8);
            return unwrapQuotedJsonString(result);
        } catch (CryptoException e) {
            // Rethrown as it is so the specific codes above are not replaced by the generic -1102
            // below.
            throw e;
        } catch (JSONException e) {
            throw new CryptoException(-1201, "JSON解析失败: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new CryptoException(-1102, "响应解密失败: " + e.getMessage(), e);
        }
    }

    /** JSON 带字符串壳时解开一层；壳外无引号或转义异常则原样返回 */
    private static String unwrapQuotedJsonString(String result) {
        if (result == null) return result;
        // Example: if the plaintext is the JSON string literal "abc" with its quotes, wrapping it
        // as ["abc"] lets JSONArray strip the quotes and unescape it to abc; a lone quote
        // character fails to parse and is returned unchanged.
        if (result.startsWith("\"") && result.endsWith("\"")) {
            try {
                JSONArray a = new JSONArray("[" + result + "]");
                return a.getString(0);
            } catch (JSONException ignored) {
                return result;
            }
        }
        return result;
    }

    // ===================== 内部工具 =====================

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static boolean isEmpty(String s) { return s == null || s.length() == 0; }

    /** 取 data 字段中的对象, 没有则返回原对象 */
    private static JSONObject unwrapData(JSONObject outer) {
        // Only an object value is unwrapped; a string or array under "data" leaves the outer
        // object in use.
        Object data = outer.opt("data");
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        return outer;
    }

    private static KeyPair generateRsaKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        return keyGen.generateKeyPair();
    }

    private static byte[] rsaEncrypt(byte[] data, String publicKeyBase64) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        PublicKey publicKey = publicKeyFrom(publicKeyBase64);
        // Both directions use this same OAEP transformation, SHA-1 with MGF1, so the other side
        // has to use it too.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    private static String rsaDecrypt(byte[] data, String privateKeyBase64) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        PrivateKey privateKey = privateKeyFrom(privateKeyBase64);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(data), UTF8);
    }

    private static byte[] aesEncrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // PKCS5 padding rounds up to whole 16-byte blocks, e.g. 20 bytes of JSON become 32 bytes
        // of ciphertext.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] aesDecrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * The HMAC key is the UTF-8 bytes of the Base64 key text, 44 bytes, not the 32 raw key bytes.
     */
    private static String computeSignature(byte[] encryptedDataRaw, String aesKeyRaw,
                                           String encryptedNonce, String encryptedTimestamp)
            throws InvalidKeyException, NoSuchAlgorithmException {
        String dataBase64 = Base64Codec.encode(encryptedDataRaw);
        String signString = dataBase64 + aesKeyRaw + encryptedNonce + encryptedTimestamp;
        SecretKeySpec keySpec = new SecretKeySpec(aesKeyRaw.getBytes(UTF8), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keySpec);
        byte[] hash = mac.doFinal(signString.getBytes(UTF8));
        return Base64Codec.encode(hash);
    }

    /** 常量时间比较计算出的签名与收到的签名 */
    private static boolean verifySignature(byte[] encryptedDataRaw, String aesKeyRaw,
                                           String encryptedNonce, String encryptedTimestamp,
                                           String receivedSignature)
            throws InvalidKeyException, NoSuchAlgorithmException {
        String computed = computeSignature(encryptedDataRaw, aesKeyRaw, encryptedNonce, encryptedTimestamp);
        // 先比较长度
        if (computed.length() != receivedSignature.length()) return false;
        int diff = 0;
        for (int i = 0; i < computed.length(); i++) {
            // OR-ing the XOR of every pair makes the loop run the full length wherever the first
            // difference is.
            diff |= computed.charAt(i) ^ receivedSignature.charAt(i);
        }
        return diff == 0;
    }

    private static byte[] randomBytes(int len) {
        byte[] out = new byte[len];
        // Each call makes its own SecureRandom.
        new SecureRandom().nextBytes(out);
        return out;
    }

    /**
     * Removing the header and footer and every whitespace character, newlines inside a PEM body
     * included, leaves plain Base64 for decoding.
     */
    private static PublicKey publicKeyFrom(String base64) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // 兼容 PEM 或裸 Base64 两种格式
        String cleaned = base64
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        byte[] decoded = Base64Codec.decode(cleaned);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(new X509EncodedKeySpec(decoded));
    }

    private static PrivateKey privateKeyFrom(String base64) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // No PEM stripping is done here; the key is expected as bare Base64, as encrypt produces
        // it.
        byte[] decoded = Base64Codec.decode(base64);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePrivate(new PKCS8EncodedKeySpec(decoded));
    }
}
