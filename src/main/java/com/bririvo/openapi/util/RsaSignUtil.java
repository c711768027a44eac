/*
 * RSA signing with SHA1withRSA over UTF-8 text, using Base64 keys and signatures. buildSignContent
 * produces the string both sides sign: keys sorted, null values skipped, pairs joined as key=value
 * with "&". sign throws on any failure, while verify reports any failure as false.
 */
package com.bririvo.openapi.util;

import com.bririvo.openapi.OpenApiClient;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class RsaSignUtil {

	private static Charset charset = Charset.forName("UTF-8");

	/**
	 * RSA签名
	 * 
	 * @param text
	 * @param privateKey 私钥
	 * @return
	 */
	public static String sign(String text, String privateKey) {
		try {
			// The private key string must be Base64 of a PKCS#8 encoding.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(
					Base64Util.decodeBytes(privateKey));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey key = keyFactory.generatePrivate(keySpec);
			Signature signet = Signature.getInstance("SHA1WithRSA");
			signet.initSign(key);
			signet.update(text.getBytes(charset));
			byte[] bytes = signet.sign();
			return Base64Util.encode(bytes);
		} catch (Exception ex) {
			OpenApiClient.rethrow(ex);
			return null;
		}
	}

	/**
	 * 创建签名字符串
	 * 
	 * @param src
	 * @return
	 */
	public static String buildSignContent(Map<String, String> src) {
		if (src == null) {
			return null;
		} else {
			StringBuffer buffer = new StringBuffer();
			List<String> keyList = new ArrayList<>(src.keySet());
			// Sorting makes the string independent of HashMap order; for example {format=JSON,
			// content=x} becomes "content=x&format=JSON".
			Collections.sort(keyList);

			for (int i = 0; i < keyList.size(); ++i) {
				String key = keyList.get(i);
				// A null value drops its key entirely, and the separator is added only between
				// kept pairs.
				if (src.get(key) != null) {
					String val = String.valueOf(src.get(key));
					buffer.append((buffer.length() == 0 ? "" : "&") + key + "=" + val);
				}
			}

			return buffer.toString();
		}
	}

	/**
	 * RSA验签
	 * 
	 * @param text
	 * @param signature
	 * @param publicKey
	 * @return
	 */
	public static boolean verify(String text, String signature, String publicKey) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] encodedKey = Base64Util.decodeBytes(publicKey);
			PublicKey key = keyFactory
					.generatePublic(new X509EncodedKeySpec(encodedKey));
			Signature signet = Signature.getInstance("SHA1WithRSA");
			signet.initVerify(key);
			signet.update(text.getBytes(charset));
			return signet.verify(Base64Util.decodeBytes(signature));
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
