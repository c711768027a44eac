/*
 * Requests a QR code for a set of items: it stamps the "content" object with the current time,
 * sends it encrypted and signed through OpenApiClient, then verifies and decrypts the reply and
 * Base64-decodes its "invoiceUrl" before reporting success. It runs on its own thread and depends
 * on the static settings from ReceiptModule.jsmethod_init.
 */
package com.bririvo.Modules.receipt;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.bririvo.openapi.OpenApiClient;
import com.bririvo.openapi.util.Base64Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

final class QrCodeTask implements Runnable {

	private UZModuleContext context;

	QrCodeTask(ReceiptModule module, UZModuleContext context) {
		this.context = context;
	}

	@Override
	public final void run() {
		try {

			JSONObject jsonContent = context.optJSONObject("content");
			// The stamp is added before serialising, so it is inside the encrypted, signed
			// payload; the same object is echoed back on error, so it carries the stamp too.
			jsonContent.put("tradeTime",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

			String content = jsonContent.toString();

			OpenApiClient client = new OpenApiClient(ReceiptModule.password,
					ReceiptModule.platformCode, ReceiptModule.appCode,
					ReceiptModule.privateKey);

			String request = client.buildRequest(content);

			// An empty prefix (isTest false) selects the HTTPS production host; otherwise the
			// prefixed HTTP test host is used.
			String url = ReceiptModule.hostPrefix.isEmpty()
					? "https://fpkj.vpiaotong.com/tp/openapi/getQrCodeByItems.pt"
					: "http://fpkj." + ReceiptModule.hostPrefix
							+ "vpiaotong.cn/tp/openapi/getQrCodeByItems.pt";

			String responseString = OpenApiClient.post(url, 8000, request);

			JSONObject r = new JSONObject(responseString);

			int code = Integer.parseInt(r.optString("code"));
			if (code == 0) {

				client = new OpenApiClient(ReceiptModule.password,
						ReceiptModule.platformCode, ReceiptModule.appCode,
						ReceiptModule.decryptKey);

				responseString = client.parseResponse(responseString,
						ReceiptModule.decryptKey);

				JSONObject responseContent = new JSONObject(responseString);
				// If decoding fails, the exception is swallowed and invoiceUrl keeps the value as
				// received.
				try {
					responseContent.put("invoiceUrl", Base64Util.decodeString(responseContent.optString("invoiceUrl")));
				} catch (Exception e) {
				}

				context.success(responseContent, true);
			} else {
				JSONObject ret = new JSONObject();
				try {
					ret.put("msg", r.optString("msg"));
					ret.put("content", jsonContent);
				} catch (JSONException e) {
				}

				context.error(null, ret, true);
			}

		} catch (Exception e) {

			JSONObject r = new JSONObject();
			try {
				r.put("msg", e.getMessage());
			} catch (JSONException e1) {
			}

			context.error(null, r, true);
		}
	}
}
