/*
 * Checks the plugin's encrypt and decrypt actions and RSACipher.validateSignature against the
 * exchange a server would perform. Requests are opened with the server private key read from
 * stubs/. Answers are built by AES-encrypting gzipped text, RSA-encrypting the AES key for the
 * device and signing the compressed bytes with SHA1withRSA. Byte arrays travel as comma-separated
 * decimal text, converted by text and bytes. Raw RSA runs through the SC provider, which is
 * present only once the plugin has been loaded.
 */
package com.brilavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.brilavik.utils.RSACipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Plays the server's part with the stand-in server key in stubs/. */
public class EncryptionTest extends PluginTest {

    @Test
    public void encryptSendsTheCompressedSignedDataForTheServer() throws Exception {
        // encrypt first stores a user, and the request header must carry that user's mtcDeviceId.
        JSONObject request = encrypt("{\"query\":\"flights\"}");
        JSONObject headers = request.getJSONObject("headers");
        assertEquals("device-1", headers.getString("mtcDeviceId"));

        // The key header is the server-encrypted Base64 text of the AES key, so it is
        // RSA-decrypted first and Base64-decoded second.
        byte[] aesKey = Base64.decode(rsa(Cipher.DECRYPT_MODE, serverKey(), bytes(headers.getString("key"))), Base64.DEFAULT);
        // encryptedData holds gzipped JSON, so the AES step yields compressed bytes and gunzip
        // restores the text.
        byte[] compressed = aes(Cipher.DECRYPT_MODE, aesKey, bytes(request.getString("encryptedData")));
        assertEquals("{\"query\":\"flights\"}", gunzip(compressed));

        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(devicePublicKey(headers));
        // The device signs the compressed bytes, not the JSON text, and the check uses the public
        // key sent in the same headers.
        signature.update(compressed);
        assertTrue(signature.verify(bytes(headers.getString("signature"))));
    }

    @Test
    public void decryptOpensAServerAnswerMadeForThisDeviceOnly() throws Exception {
        // The encrypt call stores a user, and its publicKey header gives the device key that the
        // answer is encrypted for.
        PublicKey device = devicePublicKey(encrypt("").getJSONObject("headers"));
        // Non-ASCII text repeated 30 times gives many multibyte UTF-8 characters, so a wrong
        // charset anywhere in decrypt would break the equality.
        String payload = "[\"Grüße: " + "äöü".repeat(30) + "\"]";
        // 32 characters give a 32-byte AES key.
        String aesKey = "0123456789abcdefghijklmnopqrstuv";
        // The encrypted stack goes as Base64 text, while key and signature go as comma-separated
        // bytes.
        String stack = text(Base64.encode(aes(Cipher.ENCRYPT_MODE, aesKey.getBytes(), gzip(payload)), Base64.DEFAULT));

        String key = text(rsa(Cipher.ENCRYPT_MODE, device, aesKey.getBytes()));
        String signature = serverSignature(gzip(payload));
        assertEquals(payload, message(exec("decrypt", new JSONArray().put(stack).put(key).put(signature).toString())).getJSONArray(0).getString(0));

        // A valid server signature over other data must be refused with Cordova's ERROR status 9
        // and the text Invalid signature.
        String forged = serverSignature(gzip("[]"));
        assertEquals("cordova.callbackFromNative('cb',false,9,[\"Invalid signature\"],false);",
                exec("decrypt", new JSONArray().put(stack).put(key).put(forged).toString()));
        // Encrypting the AES key for the server instead of the device leaves the device unable to
        // recover it; any error answer passes here.
        String foreignKey = text(rsa(Cipher.ENCRYPT_MODE, RSACipher.retrieveServerPublicKey(activity), aesKey.getBytes()));
        assertTrue(exec("decrypt", new JSONArray().put(stack).put(foreignKey).put(signature).toString()).startsWith("cordova.callbackFromNative('cb',false,"));
    }

    @Test
    public void validateSignatureAcceptsOnlyWhatTheServerSigned() throws Exception {
        pluginManager.getPlugin("NativeFunctions"); // installs the "SC" provider
        String signature = serverSignature("Antwort".getBytes());
        assertTrue(RSACipher.validateSignature(activity, text("Antwort".getBytes()), signature));
        // One changed character in the signed text makes validation fail.
        assertFalse(RSACipher.validateSignature(activity, text("Antwort!".getBytes()), signature));
    }

    private JSONObject encrypt(String data) throws Exception {
        NativeFunctions plugin = (NativeFunctions) pluginManager.getPlugin("NativeFunctions");
        plugin.storeUser("{\"mtcDeviceId\":\"device-1\"}");
        // The action takes one object whose data field is the text, and the first element of the
        // answer is the request object.
        return message(exec("encrypt", new JSONArray().put(new JSONObject().put("data", data)).toString())).getJSONObject(0);
    }

    private static String serverSignature(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        // Signs with the server private key, standing in for the server's answer signature.
        signer.initSign(serverKey());
        signer.update(data);
        return text(signer.sign());
    }

    private static PrivateKey serverKey() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("stubs/server-privatekey"))) {
            // RSAPrivateKeySpec takes the modulus first and the private exponent second, so the
            // file must hold the two serialized BigIntegers in that order.
            RSAPrivateKeySpec spec = new RSAPrivateKeySpec((BigInteger) in.readObject(), (BigInteger) in.readObject());
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        }
    }

    private static PublicKey devicePublicKey(JSONObject headers) throws Exception {
        // The publicKey header is URL-encoded Base64 of an X.509 SubjectPublicKeyInfo, hence
        // URL-decoding before Base64-decoding.
        byte[] encoded = Base64.decode(URLDecoder.decode(headers.getString("publicKey"), "UTF-8"), Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        // NoPadding is raw RSA, and the SC provider must already be installed, which loading the
        // plugin does.
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding", "SC");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIP stream writes its trailer, so the bytes are taken only after the try
        // block.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static String gunzip(byte[] data) throws Exception {
        return new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The comma-separated byte text of the app's exchange. */
    private static String text(byte[] data) {
        // Arrays.toString gives [1, -2, 3]; removing brackets and spaces leaves 1,-2,3.
        return Arrays.toString(data).replaceAll("[\\[\\] ]", "");
    }

    private static byte[] bytes(String text) {
        // Inverse of text; each part must be a signed byte from -128 to 127, and an empty string
        // yields one empty part that parseByte rejects.
        String[] parts = text.split(",");
        byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            data[i] = Byte.parseByte(parts[i]);
        }
        return data;
    }
}
