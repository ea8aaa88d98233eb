/*
 * Manages the device's RSA key pair and the server public key bundled with the app, performs RSA
 * encryption, decryption and SHA1withRSA signing, and converts byte arrays to and from
 * comma-separated decimal strings. The device key pair is generated once and written to the app's
 * files directory, each key as two serialized BigIntegers (modulus, then exponent). The keys are
 * read back into static fields that cache them for the life of the process. The server key is read
 * in the same format from the raw resource "publickey". Encryption uses these methods to sign and
 * encrypt outgoing requests and to decrypt and verify replies.
 */
package com.brilavik.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class RSACipher {
    /**
     * Provider name passed to the KeyFactory, Cipher and signing lookups that name one; those
     * lookups throw if no provider is registered under this name.
     */
    private static String provider = "SC";
    /**
     * Filled by the first successful read. After that, the retrieve methods return the cached key
     * without touching the file, so rewriting the key files in the same process does not refresh
     * it.
     */
    private static PrivateKey privateKey;
    private static PublicKey publicKey;

    public static PublicKey retrievePublicKey(Context context) throws Exception {
        if (publicKey != null)
            return publicKey;
        // The file must hold the modulus and then the exponent, in the order saveToFile writes
        // them. A missing file throws, which exist() treats as having no keys.
        FileInputStream fis = new FileInputStream(getPath(context) + "mypublic");
        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
        try {
            BigInteger modulus = (BigInteger) ois.readObject();
            BigInteger exponent = (BigInteger) ois.readObject();

            //Get Public Key
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory fact = KeyFactory.getInstance("RSA", provider);
            publicKey = fact.generatePublic(rsaPublicKeySpec);
            return publicKey;
        }
        catch (Exception e) {
            // The exception is rethrown unchanged; the try block only makes sure the finally
            // clause closes the stream.
            throw e;
        }
        finally {
            ois.close();
        }
    }

    public static PrivateKey retrievePrivateKey(Context context) throws Exception {
        if (privateKey != null)
            return privateKey;
        FileInputStream fis = new FileInputStream(getPath(context) + "myprivate");
        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
        try {
            BigInteger modulus = (BigInteger) ois.readObject();
            BigInteger exponent = (BigInteger) ois.readObject();
            //Get Private Key
            RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modulus, exponent);
            KeyFactory fact = KeyFactory.getInstance("RSA", provider);
            privateKey = fact.generatePrivate(rsaPrivateKeySpec);
            return privateKey;
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            ois.close();
        }
    }

    /**
     * Ends with a slash so that callers can append file names directly.
     */
    private static String getPath(Context context) {
        return context.getFilesDir().getPath() + "/";
    }

    /**
     * Generation is skipped when both keys load, and exist() fills the static cache as a side
     * effect of that check. Newly written keys are not cached here; a later retrieve call reads
     * them from disk while its cache field is still empty.
     */
    public static void generateKeysIfTheyDoNotExist(Context context) throws Exception {
        if (exist(context) == false) {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            KeyPair pair = keyGen.genKeyPair();


            // The key specs expose the raw modulus and exponents, so the files hold plain numbers
            // rather than encoded keys. This factory uses the default provider, while the readers
            // use the configured one.
            KeyFactory fact = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec pub = fact.getKeySpec(pair.getPublic(), RSAPublicKeySpec.class);
            saveToFile(new File(getPath(context) + "mypublic"), pub.getModulus(), pub.getPublicExponent());

            RSAPrivateKeySpec priv = fact.getKeySpec(pair.getPrivate(), RSAPrivateKeySpec.class);
            saveToFile(new File(getPath(context) + "myprivate"), priv.getModulus(), priv.getPrivateExponent());
        }
    }

    /**
     * Returns true only when both keys load. Any exception from either read, such as a missing or
     * unreadable file, is logged at debug level and yields false.
     */
    public static boolean exist(Context cxt) {
        boolean keyExists = false;
        try {
            if (retrievePrivateKey(cxt) != null && retrievePublicKey(cxt) != null)
                keyExists = true;
        }
        catch (Exception e) {
            Log.d("Security", "Got an exception while reading public / private key, maybe it does not exist!");
        }
        return keyExists;
    }

    /**
     * The modulus is written before the exponent, matching the read order in the retrieve methods.
     * Exceptions from opening or writing the file are logged and not rethrown, so the caller
     * continues as if the write succeeded.
     */
    private static void saveToFile(File file, BigInteger mod, BigInteger exp) throws Exception {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            oos.writeObject(mod);
            oos.writeObject(exp);
        }
        catch (Exception e) {
            Log.e("RSA CIPHER", e.getMessage(), e);
        }
        finally {
            if (oos != null)
                oos.close();
        }
    }

    /**
     * Both strings are parsed with toByteArr, so they must be comma-separated signed decimal
     * bytes.
     */
    public static boolean validateSignature(Context cxt, String content, String signature) throws Exception {
        return validateSignature(cxt, toByteArr(content), toByteArr(signature));
    }

    /**
     * Checks the signature against the bundled server key, not the device's own key. The key is
     * re-encoded as X.509 and rebuilt through the configured provider, while the Signature
     * instance comes from the default provider.
     */
    public static boolean validateSignature(Context cxt, byte[] dataArray, byte[] signArray) throws Exception {

        // retrieve key
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(retrieveServerPublicKey(cxt).getEncoded());
        KeyFactory keyFactory = KeyFactory.getInstance("RSA", provider);
        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);

        //Get Signature algorithm instance
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(publicKey);
        signature.update(dataArray);

        // Do verification
        return signature.verify(signArray);
    }

    /**
     * getIdentifier returns 0 when no resource matches the name. The value -1 is returned only
     * when the lookup itself throws.
     */
    public static int getResourceId(String pVariableName, String pResourcename, String pPackageName, Context cxt) {
        try {
            return cxt.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads the resource again on every call, with no caching. Every failure ends in the outer
     * catch and returns null; this includes a missing resource and the RuntimeException that wraps
     * deserialization errors.
     */
    public static PublicKey retrieveServerPublicKey(Context cxt) throws Exception {
        try {
            InputStream input = cxt.getResources().openRawResource(getResourceId("publickey", "raw", cxt.getPackageName(), cxt));
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(input));
            try {
                BigInteger modulus = (BigInteger) ois.readObject();
                BigInteger exponent = (BigInteger) ois.readObject();

                // retrieve public key
                KeyFactory keyFactory = KeyFactory.getInstance("RSA", provider);

                //Get Public Key
                RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
                PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
                Log.i("pkey", "Public key read out was succesful");
                return publicKey;
            }
            catch (Exception e) {
                throw new RuntimeException("Spurious serialisation error", e);
            }
            finally {
                ois.close();
            }
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Each token is trimmed and parsed as a signed byte in the range -128 to 127. A token that
     * fails, such as "200" or an empty string, is printed and skipped, so the output can hold
     * fewer bytes than there are tokens.
     */
    private static void convertToByte(List<Byte> out, String number) {
        // collapse spaces
        number = number.trim();
        // convert
        try {
            byte b = Byte.parseByte(number);
            out.add(b);
        }
        catch (Exception e) {
            System.out.println("unable to parse string " + number);
        }
    }

    /**
     * Reverses byteArrToString: "3,-1,127" becomes {3, -1, 127}. When no token parses, for example
     * with the input "", the result is null rather than an empty array.
     */
    public static byte[] toByteArr(String in) {
        List<Byte> l = new ArrayList<Byte>();
        byte[] result = null;
        String[] arr = in.split(",");
        if (arr.length >= 0) {
            for (String bytes: arr) {
                convertToByte(l, bytes);
            }
        }
        else {
            convertToByte(l, in);
        }

        if (l.size() > 0) {
            result = new byte[l.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = l.get(i).byteValue();
            }
        }
        return result;
    }

    /**
     * Appends each byte as a signed decimal number followed by a comma, then removes the final
     * comma, so {3, -1} becomes "3,-1". For an empty array, deleteCharAt(-1) throws
     * StringIndexOutOfBoundsException.
     */
    public static String byteArrToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b: bytes) {
            sb.append(b);
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * The block count uses integer division, so trailing bytes that do not fill a whole block are
     * not decrypted. For example, with a block size of 256, 520 bytes yield two blocks and the
     * last 8 bytes are dropped. The decrypted blocks are concatenated in their input order.
     */
    public static byte[] rsaDecrypt(byte[] data, PrivateKey pvK) throws Exception {
        long millis = System.currentTimeMillis();
        Cipher decryptCipher = Cipher.getInstance("RSA/ECB/NoPadding", provider);
        decryptCipher.init(Cipher.DECRYPT_MODE, pvK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = data.length / decryptCipher.getBlockSize();
        for (int i = 0; i < count; i++) {
            out.write(decryptCipher.doFinal(data, i * decryptCipher.getBlockSize(), decryptCipher.getBlockSize()));
        }
        out.close();
        long elapsed = System.currentTimeMillis() - millis;
        Log.i("DECRYPTION", "" + elapsed + " millis");
        return out.toByteArray();
    }

    /**
     * The public key is rebuilt through the configured provider. The input is then split into
     * blocks of the cipher's block size, with a shorter last block. For example, 300 bytes with a
     * block size of 256 give ceil(300/256) = 2 chunks of 256 and 44 bytes, and each chunk's
     * ciphertext is appended in order.
     */
    public static byte[] rsaEncrypt(byte[] data, PublicKey pbK) throws Exception {
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(pbK.getEncoded());
        KeyFactory keyFactory = KeyFactory.getInstance("RSA", provider);
        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
        Cipher encryptCipher = Cipher.getInstance("RSA/ECB/NoPadding", provider);
        encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = (int) Math.ceil((double) data.length / encryptCipher.getBlockSize());
        int maxBlockSize = encryptCipher.getBlockSize();
        for (int i = 0; i < count; i++) {
            out.write(encryptCipher.doFinal(data, i * maxBlockSize, Math.min(maxBlockSize, data.length - i * maxBlockSize)));

        }
        out.close();
        return out.toByteArray();
    }

    /**
     * Uses the same SHA1withRSA algorithm name that validateSignature verifies with, but takes it
     * from the configured provider.
     */
    public static byte[] sign(byte[] data, PrivateKey pvK) throws Exception {
        Signature rsa = Signature.getInstance("SHA1withRSA", provider);
        rsa.initSign(pvK);
        rsa.update(data);
        return rsa.sign();
    }

    /**
     * Convenience overloads that decrypt with the device's private key. The String form expects
     * comma-separated decimal bytes.
     */
    public static byte[] rsaDecrypt(String cryptedString, Context cxt) throws Exception {
        return rsaDecrypt(toByteArr(cryptedString), retrievePrivateKey(cxt));
    }

    public static byte[] rsaDecrypt(byte[] b, Context cxt) throws Exception {
        return rsaDecrypt(b, retrievePrivateKey(cxt));
    }
}
