/*
 * 3DES helpers: encrypt turns UTF-8 text into Base64 ciphertext and decrypt reverses it, each
 * building a fresh cipher from the key string per call. Failures are rethrown as unchecked
 * exceptions, so the null returns are never reached.
 */
package com.bririvo.openapi.util;

import com.bririvo.openapi.OpenApiClient;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class DesUtil {

	private static Charset charset = Charset.forName("UTF-8");

	/**
	 * 根据密钥对待加密字符串进行加密
	 * 
	 * @param key 密钥
	 * @param src 待加密字符串
	 * @return 返回经过Base64编码的报文密文
	 */
	public static String encrypt(String key, String src) {
		try {
			return Base64Util.encode(createCipher(key, Cipher.ENCRYPT_MODE)
					.doFinal(src.getBytes(charset)));
		} catch (Exception e) {
			OpenApiClient.rethrow(e);
			return null;
		}
	}

	private static Cipher createCipher(String key, int mode)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		// The raw bytes of the key string form the key, so its encoded length must be one DESede
		// accepts or init throws.
		SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(),
				"DESede");
		// The transformation names only the algorithm, so the provider's default mode and padding
		// apply.
		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(mode, secretKey);
		return cipher;
	}

	/**
	 * 根据密钥对Base64格式密文进行解密
	 * 
	 * @param key 密钥
	 * @param src 经过Base64编码的密文
	 * @return
	 */
	public static String decrypt(String key, String src) {
		try {
			Cipher cipher = createCipher(key, Cipher.DECRYPT_MODE);
			byte[] bytes = cipher.doFinal(Base64Util.decodeBytes(src));
			return new String(bytes, charset);
		} catch (Exception e) {
			OpenApiClient.rethrow(e);
			return null;
		}
	}
}
