package com.elbefen.medicalcenter.helper;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Triple-DES text encoding of the QR card fields: UTF-8 text, DESede in CBC mode with PKCS5
 * padding under the app's key, written as Base64 without line breaks. The app's own cards and the
 * hospital's codes it scans use the same key.
 */
public class DES3 {

	private final static String SECRET_KEY = "elbefen.medicalcenter.qr";
	private final static String IV = "mcqrcard";
	private final static String ENCODING = "UTF-8";

	public static String encode(String plainText) throws Exception {
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE);
		byte[] encryptData = cipher.doFinal(plainText.getBytes(ENCODING));
		return Base64.encodeToString(encryptData, Base64.NO_WRAP);
	}

	public static String decode(String encryptText) throws Exception {
		Cipher cipher = cipher(Cipher.DECRYPT_MODE);
		byte[] decryptData = cipher.doFinal(Base64.decode(encryptText, Base64.DEFAULT));
		return new String(decryptData, ENCODING);
	}

	private static Cipher cipher(int mode) throws Exception {
		DESedeKeySpec spec = new DESedeKeySpec(SECRET_KEY.getBytes(ENCODING));
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		cipher.init(mode, keyfactory.generateSecret(spec), new IvParameterSpec(IV.getBytes(ENCODING)));
		return cipher;
	}
}
