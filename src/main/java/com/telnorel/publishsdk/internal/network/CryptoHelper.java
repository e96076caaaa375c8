/*
 * Encrypts a map of request parameters into string fields for sending, and decrypts the matching
 * encrypted response. encryptRequest turns the params into JSON and encrypts it with a fresh
 * random AES key and IV. It wraps that key material for the server, signs the ciphertext, and
 * returns the fields together with the Base64 private half of a new client RSA key pair. The
 * caller keeps that private key and later passes it to decryptResponse, which unwraps the key
 * material, checks the HMAC before decrypting, and returns the plaintext. Both public methods
 * throw CryptoException with a numeric code, although their signatures declare no checked
 * exceptions.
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
 * Every member is static; apart from the optional hook, no state is kept between calls.
 */
final class CryptoHelper {
    private static final Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * encryptRequest reads this once into a local, so a concurrent change of the hook between the
     * null check and the call cannot lead to calling null.
     */
    private static volatile PreEncryptHook beforeEncryptHook;

    interface PreEncryptHook {
        void onBeforeEncrypt();
    }

    /**
     * Result of encryptRequest: the form fields to send, plus the Base64 client private key that
     * decryptResponse needs to read the reply.
     */
    public static final class EncryptedPayload {
        private final Map<String, String> fields;
        private final String privateKey;

        private EncryptedPayload(Map<String, String> fields, String privateKey) {
            this.fields = fields;
            this.privateKey = privateKey;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public Map<String, String> getFields() {
            // Returns a new map on every call, so callers cannot alter the stored fields; the
            // insertion order of the six fields is kept.
            return new LinkedHashMap<String, String>(fields);
        }
    }

    /**
     * Codes used in this class: -1101 for null params or any encryption failure, -9 for an empty
     * server key, -1202 for an empty response, -1105 for an empty private key, -1203 for a missing
     * field, -1103 for a signature mismatch, -1201 for bad JSON, and -1102 for a bad key format or
     * any other decryption failure.
     */
    public static final class CryptoException extends Exception {
        private final int errorCode;

        public CryptoException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public CryptoException(int errorCode, String message, Throwable cause) {
            super(message, cause);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    // Hybrid scheme: params are AES-CBC encrypted, the AES key and IV are RSA-OAEP encrypted
    // with the server key, and the ciphertext is signed with HMAC-SHA256.
    public static EncryptedPayload encryptRequest(Map<String, String> params, String serverPublicKey) {
        try {
            if (params == null) {
                throw new CryptoException(-1101, "参数不能为空");
            }
            if (serverPublicKey == null || serverPublicKey.trim().length() == 0) {
                throw new CryptoException(-9, "serverPublicKey is empty");
            }

            PreEncryptHook hook = beforeEncryptHook;
            if (hook != null) {
                hook.onBeforeEncrypt();
            }

            // Any failure below becomes a -1101 CryptoException with the cause kept, including a
            // malformed server key or a JSON error; exceptions thrown by the hook above are not
            // wrapped.
            try {
                // A new 2048-bit client key pair is made on each call; only its public half is
                // sent, and the private half goes back to the caller.
                KeyPair keyPair = generateRsaKeyPair();
                String clientPublicKey = Base64Util.encode(keyPair.getPublic().getEncoded());
                String clientPrivateKey = Base64Util.encode(keyPair.getPrivate().getEncoded());

                // 32 bytes gives an AES-256 key, and 16 bytes matches the AES block size that the
                // CBC IV requires.
                byte[] aesKey = randomBytes(32);
                byte[] iv = randomBytes(16);
                String aesKeyHex = Base64Util.encode(aesKey);
                String ivHex = Base64Util.encode(iv);
                // The timestamp is in whole seconds since the epoch; it and the nonce both go into
                // the HMAC input, so they are bound to the signature.
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
                String nonce = Base64Util.encode(randomBytes(16));

                String plaintextJson = new JSONObject(params).toString();
                byte[] encryptedData = aesEncrypt(plaintextJson.getBytes(utf8Charset), aesKey, iv);
                // The RSA input is the Base64 key and Base64 IV joined by '&', and decryptResponse
                // splits on that character. With padded standard Base64 this is 44 + 1 + 24 = 69
                // bytes, well under the 214-byte OAEP SHA-1 limit of a 2048-bit key.
                byte[] encryptedKey = rsaEncrypt((aesKeyHex + "&" + ivHex).getBytes(utf8Charset), serverPublicKey);
                // The HMAC covers the ciphertext rather than the plaintext, so decryptResponse can
                // verify it before decrypting anything.
                String signature = computeHmac(encryptedData, aesKeyHex, nonce, timestamp);

                Map<String, String> fields = new LinkedHashMap<String, String>();
                // Apart from client_pubkey, decryptResponse reads the same field names back from a
                // response.
                fields.put("encrypted_data", Base64Util.encode(encryptedData));
                fields.put("encrypted_key", Base64Util.encode(encryptedKey));
                fields.put("client_pubkey", clientPublicKey);
                fields.put("signature", signature);
                fields.put("encrypted_timestamp", timestamp);
                fields.put("encrypted_nonce", nonce);
                return new EncryptedPayload(fields, clientPrivateKey);
            } catch (Exception e) {
                throw new CryptoException(-1101, "参数加密失败: " + e.getMessage(), e);
            }
        } catch (Throwable t) {
            // sneakyThrow rethrows the CryptoException or any error unchanged, so callers receive
            // it even though the method declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * Expects the encrypted fields either at the top level or inside a "data" object, and the
     * private key string that EncryptedPayload returned.
     */
    public static String decryptResponse(String responseJson, String privateKey) {
        try {
            if (responseJson == null || responseJson.trim().length() == 0) {
                throw new CryptoException(-1202, "响应数据为空");
            }
            if (privateKey == null || privateKey.trim().length() == 0) {
                throw new CryptoException(-1105, "私钥不能为空");
            }

            try {
                JSONObject root = new JSONObject(responseJson);
                // A "data" member that is missing or is not an object, such as a string or an
                // array, makes the root itself the source of the fields.
                JSONObject data = unwrapData(root);
                // optString with a null default yields null for absent keys, which isEmpty then
                // rejects.
                String encryptedKey = data.optString("encrypted_key", null);
                String encryptedData = data.optString("encrypted_data", null);
                String signature = data.optString("signature", null);
                String timestamp = data.optString("encrypted_timestamp", null);
                String nonce = data.optString("encrypted_nonce", null);

                if (isEmpty(encryptedKey)
                        || isEmpty(encryptedData)
                        || isEmpty(signature)
                        || isEmpty(timestamp)
                        || isEmpty(nonce)) {
                    throw new CryptoException(-1203, "响应缺少必要的加密字段");
                }

                byte[] encryptedKeyBytes = Base64Util.decode(encryptedKey);
                byte[] encryptedDataBytes = Base64Util.decode(encryptedData);
                String keyJson = rsaDecrypt(encryptedKeyBytes, privateKey);
                // Only the first two parts are used; anything after a second '&' is ignored.
                String[] keyParts = keyJson.split("&");
                if (keyParts.length < 2) {
                    throw new CryptoException(-1102, "AES密钥格式错误");
                }

                String aesKeyHex = keyParts[0];
                byte[] aesKey = Base64Util.decode(aesKeyHex);
                byte[] iv = Base64Util.decode(keyParts[1]);

                // The signature is checked before AES decryption, so altered ciphertext is
                // rejected with -1103 before it reaches the padding check.
                if (!verifySignature(encryptedDataBytes, aesKeyHex, nonce, timestamp, signature)) {
                    throw new CryptoException(-1103, "HMAC签名验证失败");
                }

                byte[] plaintext = aesDecrypt(encryptedDataBytes, aesKey, iv);
                String decrypted = new String(plaintext, utf8Charset);
                // A decrypted body that is itself a JSON string literal is unescaped; any other
                // text is returned as decrypted.
                return unwrapQuotedString(decrypted);
            } catch (CryptoException e) {
                throw e;
            } catch (JSONException e) {
                throw new CryptoException(-1201, "JSON解析失败: " + e.getMessage(), e);
            } catch (Exception e) {
                throw new CryptoException(-1102, "响应解密失败: " + e.getMessage(), e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static byte[] aesEncrypt(byte[] data, byte[] key, byte[] iv)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] aesDecrypt(byte[] data, byte[] key, byte[] iv)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] rsaEncrypt(byte[] data, String publicKeyPem)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
        PublicKey publicKey = loadPublicKey(publicKeyPem);
        // rsaDecrypt uses the same OAEP SHA-1 transformation, so the key material in responses
        // must be wrapped the same way.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    private static String rsaDecrypt(byte[] data, String privateKeyPem)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
        PrivateKey privateKey = loadPrivateKey(privateKeyPem);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(data), utf8Charset);
    }

    private static PrivateKey loadPrivateKey(String privateKeyBase64)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // Expects bare Base64 of PKCS#8 bytes with no PEM header stripping, which matches the
        // string encryptRequest returns.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64Util.decode(privateKeyBase64));
        return keyFactory.generatePrivate(keySpec);
    }

    private static PublicKey loadPublicKey(String pem)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Accepts either a PEM block or bare Base64: the header, the footer and all whitespace,
        // including line breaks, are removed before the X.509 key bytes are decoded.
        String content = pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64Util.decode(content));
        return keyFactory.generatePublic(keySpec);
    }

    private static KeyPair generateRsaKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        return keyPairGenerator.generateKeyPair();
    }

    private static String computeHmac(byte[] ciphertext, String key, String nonce, String timestamp)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // The parts are joined with no separators. The HMAC key is the UTF-8 bytes of the Base64
        // AES key string, which also appears in the input; the result is the Base64 text of the
        // 32-byte SHA-256 MAC.
        String input = Base64Util.encode(ciphertext) + key + nonce + timestamp;
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(utf8Charset), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(secretKeySpec);
        return Base64Util.encode(mac.doFinal(input.getBytes(utf8Charset)));
    }

    // Compares in constant time to avoid leaking the signature through timing.
    private static boolean verifySignature(
            byte[] ciphertext,
            String key,
            String nonce,
            String timestamp,
            String providedSignature)
            throws InvalidKeyException, NoSuchAlgorithmException {
        String computed = computeHmac(ciphertext, key, nonce, timestamp);
        // Strings of different lengths cannot match, so the method returns before the loop.
        if (computed.length() != providedSignature.length()) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < computed.length(); i++) {
            // Each differing character sets bits in diff, which stays zero only if every character
            // is equal; the loop never stops early.
            diff |= computed.charAt(i) ^ providedSignature.charAt(i);
        }
        return diff == 0;
    }

    private static byte[] randomBytes(int length) {
        byte[] result = new byte[length];
        // A new SecureRandom is used per call; its output supplies the AES key, the IV and the
        // nonce.
        new SecureRandom().nextBytes(result);
        return result;
    }

    private static JSONObject unwrapData(JSONObject root) {
        Object data = root.opt("data");
        return data instanceof JSONObject ? (JSONObject) data : root;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static String unwrapQuotedString(String value) {
        // Only text that both starts and ends with a double quote is parsed: "hi" with its quotes
        // becomes hi, while {"a":1} comes back unchanged.
        if (value == null || !value.startsWith("\"") || !value.endsWith("\"")) {
            return value;
        }

        try {
            // Wrapping the text in brackets lets JSONArray parse it as a string literal and
            // resolve escapes such as \n or \"; a malformed literal falls back to the raw text.
            JSONArray wrapped = new JSONArray("[" + value + "]");
            return wrapped.getString(0);
        } catch (JSONException ignored) {
            return value;
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates; the return
        // type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
