package com.brilavik.utils;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Encryption {
	
	public static void generateKeysIfTheyDoNotExist(Context cxt) {
		
		try {
			RSACipher.generateKeysIfTheyDoNotExist(cxt);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
	}
	
	public static JSONArray decrypt(Context cxt, String stack, String key, String signature) throws Exception {	
			
		//decrypyt key to get the key from server, and prepare it for decryption of the stack.
		byte[] decryptedKey = RSACipher.rsaDecrypt(RSACipher.toByteArr(key), cxt);
		
		//Initialize class instance, with server key
		AESCipher aesc = new AESCipher(new String(decryptedKey, StandardCharsets.UTF_8));

		//decrypt the message (stack)
		byte[] decrypted = aesc.decrypt(Base64.decode(RSACipher.toByteArr(stack), Base64.DEFAULT));
		
		//verify the server's signature of the compressed message, as the server verifies ours
		if (!RSACipher.validateSignature(cxt, decrypted, RSACipher.toByteArr(signature))) {
			throw new Exception("Invalid signature");
		}
		
		String decompressed = decompress(decrypted); // decompress the message (stack)
		
		
		JSONArray arr = new JSONArray();	// wrap the decompressed message (stack) in a json array
		arr.put(0, decompressed );
		
		return arr;

	}
	
	public static String decompress(byte[] input) throws IOException {
	    String output;
	    ByteArrayInputStream ip = new ByteArrayInputStream(input);
	    GZIPInputStream zin = new GZIPInputStream(ip, 32);

	    ByteArrayOutputStream builder = new ByteArrayOutputStream();

	    byte[] buf = new byte[32];
	    int read;
	    while (true) {
	        read = zin.read(buf);
	        if (read == -1) {
	            break;
	        }
	        builder.write(buf, 0, read);
	    }

	    output = builder.toString("UTF-8");
	    
	    zin.close();
	    ip.close();

	    return output;
	}


	public static JSONObject encrypt(Context cxt, String mtcDeviceId, String data) throws Exception {

		
		JSONObject headers 		= new JSONObject();
		
		// Generated first if they do not exist, and check by trying to get public/private keys back
		generateKeysIfTheyDoNotExist(cxt);
		
		PublicKey serverPublicKey 	= RSACipher.retrieveServerPublicKey(cxt);
		PrivateKey privateKey 		= RSACipher.retrievePrivateKey(cxt);
		

		Thread.currentThread().setContextClassLoader(cxt.getClassLoader());
		
		// Compress the request
		ByteArrayOutputStream compressedStream 	= new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(compressedStream);
		gzip.write(data.getBytes());
        gzip.close();
        
        // Generate one time symetric key
		String randomKey = AESCipher.generateKey(32);
		
		byte[] sendSymKey = RSACipher.rsaEncrypt(	Base64.encode(randomKey.getBytes(), Base64.DEFAULT), serverPublicKey); 
		byte[] compressed = compressedStream.toByteArray();
		byte[] sign = RSACipher.sign(compressed, privateKey);
		String signature = RSACipher.byteArrToString(sign);

		String encryptedData = RSACipher.byteArrToString(
				(new AESCipher(randomKey)).encrypt(compressed)
		);
		
		String key = RSACipher.byteArrToString(sendSymKey);

		// Create a header object:
		headers.put("mtcDeviceId"			, mtcDeviceId);
		headers.put("key"					, key);
		headers.put("signature" 			, signature);
		headers.put("Accept-Encryption"		, "tmencryption");
		headers.put("publicKey"	, URLEncoder.encode(getPublicKey(cxt), "UTF-8"));
		

		// Here is where we build the final object to be transmitted to the server
		JSONObject requestBuilder	= new JSONObject();
		requestBuilder.put("encryptedData", encryptedData);
		requestBuilder.put("headers"		, headers);
		
	
		return requestBuilder;


	}
	
	protected static String getPublicKey(Context cxt) throws Exception {
		return Base64.encodeToString(RSACipher.retrievePublicKey(cxt).getEncoded(), Base64.DEFAULT);
		
	}
	
	protected void print(InputStream input){
	}
	


}
