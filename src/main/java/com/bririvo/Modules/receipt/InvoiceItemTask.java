/*
 * Runs one item-lookup request off the caller's thread: it takes the "content" object from the
 * module context, has OpenApiClient encrypt and sign it, posts it with an 8000 ms timeout, and
 * reports the outcome through the same context. It reads the static settings stored by
 * ReceiptModule.jsmethod_init, so init must run first.
 */
package com.bririvo.Modules.receipt;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.bririvo.openapi.OpenApiClient;

import org.json.JSONException;
import org.json.JSONObject;

final class InvoiceItemTask implements Runnable {

	private UZModuleContext context;

	InvoiceItemTask(ReceiptModule module, UZModuleContext context) {
		this.context = context;
	}

	@Override
	public final void run() {
		try {

			String url = "http://fpkj." + ReceiptModule.hostPrefix
					+ "vpiaotong.cn/tp/openapi/getInvoiceItem.pt";

			JSONObject jsonContent = context.optJSONObject("content");

			String content = jsonContent.toString();

			OpenApiClient client = new OpenApiClient(ReceiptModule.password,
					ReceiptModule.platformCode, ReceiptModule.appCode,
					ReceiptModule.privateKey);

			String request = client.buildRequest(content);

			String responseString = OpenApiClient.post(url, 8000, request);

			JSONObject r = new JSONObject(responseString);

			// A missing "code" yields an empty string, so parseInt throws and the outer catch
			// reports that exception's message instead.
			int code = Integer.parseInt(r.optString("code"));
			if (code == 0) {

				client = new OpenApiClient(ReceiptModule.password,
						ReceiptModule.platformCode, ReceiptModule.appCode,
						ReceiptModule.decryptKey);

				// parseResponse verifies the signature with decryptKey and decrypts the content
				// with password, which is the 3DES key passed as the first constructor argument.
				responseString = client.parseResponse(responseString,
						ReceiptModule.decryptKey);

				context.success(responseString, true, true);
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
