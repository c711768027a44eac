/*
 * Builds and reads the signed, encrypted envelope of the invoice API. buildRequest 3DES-encrypts
 * the content with desKey, adds platform, format, version, timestamp and serial number, signs the
 * sorted key=value string with the RSA private key and returns the map as JSON; post sends that
 * body over HTTP; parseResponse reverses it by checking the signature and decrypting "content"
 * with the same desKey. Each instance holds only final settings.
 */
package com.bririvo.openapi;

import com.bririvo.openapi.util.DesUtil;
import com.bririvo.openapi.util.JsonUtil;
import com.bririvo.openapi.util.RsaSignUtil;
import com.bririvo.invoice.openapi.util.SerialNoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class OpenApiClient {

	/**
	 * Never returns normally; the helper classes still write a return after calling it.
	 */
	public static void rethrow(Throwable e) {

		throw new RuntimeException(e);
	}

	// 平台编码
	private final String platformCode;
	// 3DES密钥
	private final String desKey;
	// 用于生成请求流水号
	private final String serialSeed;
	// 请求签名用的私钥
	private final String privateKey;

	public OpenApiClient(String desKey, String platformCode, String appCode,
			String privateKey) {
		this.desKey = desKey;

		this.platformCode = platformCode;
		this.serialSeed = appCode;
		this.privateKey = privateKey;
	}

	/**
	 * 读取response的内容
	 * 
	 * @param inputStream
	 * @return
	 */
	public static String readStream(InputStream inputStream) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			while ((len = inputStream.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}
		} catch (IOException e) {
			rethrow(e);
		}
		byte[] data = bout.toByteArray();
		// Bytes are turned into text with the platform default charset.
		return new String(data);
	}

	/**
	 * 通过http请求调用API
	 * 
	 * @param url
	 * @param timeout
	 * @param body
	 * @return
	 * @throws IOException
	 */
	public static String post(String url, int timeout, String body)
			throws IOException {
		byte[] data = body.getBytes();
		URL realurl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) realurl.openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Content-Length", data.length + "");
		OutputStream outStream = conn.getOutputStream();
		outStream.write(data);
		outStream.close();
		// Any status other than 200 disconnects and returns null without reading an error body.
		if (conn.getResponseCode() == 200) {
			InputStream responseInputStream = conn.getInputStream();
			String responseData = readStream(responseInputStream);
			responseInputStream.close();
			return responseData;
		}
		conn.disconnect();
		return null;
	}

	/**
	 * 构建请求报文
	 * 
	 * @param content
	 * @return
	 */
	public final String buildRequest(String content) {
		Map<String, String> params = new HashMap<String, String>();
		String contentStr = DesUtil.encrypt(desKey, content);

		String signType = "RSA";
		String format = "JSON";
		String timestamp = DateTime.now().toString("yyyy-MM-dd HH:mm:ss");
		String version = "1.0";
		// The serial number is generated from the seed the module supplies as appCode.
		String serialNo = SerialNoUtil.generate(serialSeed);

		params.put("platformCode", platformCode);
		params.put("signType", signType);
		params.put("format", format);
		params.put("version", version);
		params.put("content", contentStr);
		params.put("timestamp", timestamp);
		params.put("serialNo", serialNo);
		// The signature covers every other field, including the encrypted content, but not "sign",
		// which is added only afterwards.
		String signContent = RsaSignUtil.buildSignContent(params);
		String signStr = RsaSignUtil.sign(signContent, privateKey);

		params.put("sign", signStr);
		return JsonUtil.toJson(params);
	}

	/**
	 * 解析、校验并返回相应报文
	 * 
	 * @param response
	 * @param publicKey 验签用的公钥
	 * @return
	 */
	public final String parseResponse(String response, String publicKey) {
		Map<String, String> params = JsonUtil.toMap(response);
		// The signature is removed before rebuilding the sorted string, mirroring buildRequest; a
		// failed check throws IllegalStateException instead of returning.
		String signVal = params.remove("sign");
		String signContent = RsaSignUtil.buildSignContent(params);
		if (RsaSignUtil.verify(signContent, signVal, publicKey))
			return DesUtil.decrypt(desKey, params.get("content"));

		throw new IllegalStateException("签名出错");
	}
}
