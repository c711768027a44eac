/*
 * Exposes the receipt functions to script: init stores credentials, keys and the host choice in
 * static fields, and each request method starts a new thread running a task that reads those
 * fields. Because the fields are static, the latest init applies to every module instance and
 * every later request.
 */
package com.bririvo.Modules.receipt;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptModule extends UZModule {

	/**
	 * Passed to OpenApiClient as the seed for each request's serial number.
	 */
	static String appCode = "XODO";

	static String password;
	static String platformCode;
	static String privateKey;
	static String decryptKey;
	static String hostPrefix;

	public ReceiptModule(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_init(final UZModuleContext moduleContext) {
		password = moduleContext.optString("password");
		platformCode = moduleContext.optString("platformCode");
		privateKey = moduleContext.optString("privateKey");
		decryptKey = moduleContext.optString("decryptKey");

		boolean isTest = moduleContext.optBoolean("isTest", false);
		// The prefix is spliced into the service host names, and QrCodeTask also uses its
		// emptiness to choose HTTPS.
		if (isTest) {
			hostPrefix = "testnw.";
		} else {
			hostPrefix = "";
		}

		JSONObject ret = new JSONObject();
		try {
			ret.put("result", "ok");
		} catch (JSONException e) {
		}
		moduleContext.success(ret, true);
	}

	/**
	 * 生成该交易的二维码
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_getDefaultItemInvoiceQrcode(
			final UZModuleContext moduleContext) {
		try {
			// Request failures are reported by the task on its own thread; this catch covers only
			// creating and starting it.
			QrCodeTask task = new QrCodeTask(this, moduleContext);

			new Thread(task).start();
		} catch (Exception e) {

			JSONObject r = new JSONObject();
			try {
				r.put("msg", e.getMessage());
			} catch (JSONException e1) {
			}

			moduleContext.error(null, r, true);
		}

	}

	public void jsmethod_getInvoiceItem(final UZModuleContext moduleContext) {
		try {
			InvoiceItemTask task = new InvoiceItemTask(this, moduleContext);

			new Thread(task).start();
		} catch (Exception e) {

			JSONObject r = new JSONObject();
			try {
				r.put("msg", e.getMessage());
			} catch (JSONException e1) {
			}

			moduleContext.error(null, r, true);
		}
	}
}
