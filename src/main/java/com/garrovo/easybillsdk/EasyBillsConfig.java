/*
 * Lazily loads a single settings object from the raw resource easybills. It reads the whole
 * resource, Base64-decodes and inflates it, and maps the resulting JSON onto the public fields
 * with Gson. Any failure leaves instance null, so getInstance returns null and tries again on the
 * next call. Callers read the key, URL and mode fields straight from the shared object.
 */
package com.garrovo.easybillsdk;

import android.content.Context;

import com.garrovo.easybillsdk.util.Base64Decoder;
import com.garrovo.my2c2psdk.R;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.Inflater;

public class EasyBillsConfig {
	public String my2c2pKey;
	public String my2c2pKeyProd;
	
	public String privateKey;
	public String publicKey;
	public String privateKeyPwd;
	
	public String privateKeyProd;
	public String publicKeyProd;
	public String privateKeyPwdProd;
	
	public String externalAPI;
	public String paymentUI;
	
	public String baseUrl;
	public String baseUrlProd;
	
	public boolean isProductionMode;
	
	/**
	 * One object is shared by every caller; isProductionMode is changed at runtime by the check
	 * activity on this same object.
	 */
	private static EasyBillsConfig instance = null;
	
	// Base64-decodes and inflates the bundled configuration; returns null on failure.
	private static byte[] decompress(String data) {
        byte[] output = null;
        if(data == null)
        	return output;
        
        try {
	        byte[] dtbytes = Base64Decoder.decodeLines(data);
	        ByteArrayOutputStream bos = new ByteArrayOutputStream(dtbytes.length);
	        Inflater decompressor = new Inflater();
	        decompressor.setInput(dtbytes);
	
	        final byte[] buf = new byte[1024];
	        // Inflation runs in 1024-byte chunks until the stream reports its end; each chunk is
	        // appended to bos.
	        while (!decompressor.finished()) {
	            final int count = decompressor.inflate(buf);
	            bos.write(buf, 0, count);
	        }
	        bos.close();
	        output = bos.toByteArray();
        } catch (Exception e) {
        	e.printStackTrace();	        	
		}
        
        return output;
    } 

	
	public static EasyBillsConfig getInstance(Context context) {	
		if(instance == null) {
			try {
				InputStream is = context.getResources().openRawResource(R.raw.easybills);
				// available() is taken as the full resource size, and a single read fills the
				// buffer.
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				String json = new String(buffer);

				// If decompress returns null, this constructor throws, and the catch below leaves
				// instance null.
				String methodAnnot1Value = new String(decompress(json));

				Gson gson = new Gson();
				instance = gson.fromJson(methodAnnot1Value, EasyBillsConfig.class);		
				// The setting mpay.server.url points the SDK at the server stand-in on this machine.
				String server = System.getProperty("mpay.server.url");
				if (server != null) {
					instance.baseUrl = server + "/easybills";
					instance.baseUrlProd = server + "/easybills";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return instance;
	}
	
	@Override
	public String toString() {		
		return "isProductionMode " + isProductionMode
				+ "\nexternalAPI " + externalAPI
				+ "\npaymentUI" + paymentUI
				+ "\nbaseUrl" + baseUrl
				+ "\nbaseUrlProd" + baseUrlProd;
	}
}
