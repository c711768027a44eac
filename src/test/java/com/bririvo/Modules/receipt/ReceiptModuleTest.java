/*
 * Robolectric tests that drive ReceiptModule's init and invoice calls against an InvoicePlatform
 * server started in setUp, plus direct checks of OpenApiClient and RsaSignUtil. The JVM reaches
 * the server as its HTTP and HTTPS proxy, and the server's key store becomes the trust store, so
 * requests that honour these properties land on it whatever platform host they name. Each module
 * test calls init with the server's params, sometimes altered by isTest or by a foreign key, then
 * makes one call and checks its final reply.
 */
package com.bririvo.Modules.receipt;

import static com.bririvo.Modules.Replies.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.bririvo.Modules.Replies;
import com.bririvo.examples.ModuleHost;
import com.bririvo.openapi.OpenApiClient;
import com.bririvo.openapi.util.RsaSignUtil;

import invoiceplatform.InvoicePlatform;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiptModuleTest {

    /**
     * Static, so one server with its keys, port and key store serves the later tests; setUp starts
     * it only while this field is still null.
     */
    private static InvoicePlatform platform;
    /**
     * A key pair the server never issued, used to sign or to verify with the wrong key.
     */
    private static final KeyPair other = newKeyPair();
    private ReceiptModule module;
    private JSONObject keys;

    private static KeyPair newKeyPair() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        if (platform == null) {
            // Port 0 lets the server pick a free loopback port, which platform.port() reads back
            // for the proxy settings.
            platform = new InvoicePlatform(0, new File("target/platform-test"));
            for (String scheme : new String[] {"http", "https"}) {
                // Plain http is served by the server directly, while https arrives as a CONNECT
                // tunnel that it answers with TLS.
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(platform.port()));
            }
            System.setProperty("javax.net.ssl.trustStore", platform.keyStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", InvoicePlatform.STORE_PASSWORD);
        }
        module = ModuleHost.create(ReceiptModule.class);
        // Parsed anew for each test, because tests put changes into keys and those changes must
        // not carry over.
        keys = new JSONObject(platform.initParams);
    }

    /**
     * Requires init to answer ok, then sends tradeNo T1001 and amount 12.50 and requires the reply
     * from next() to end the call.
     */
    private Replies.Reply request(String method, JSONObject init) throws Exception {
        assertEquals("ok", call(module, "init", init.toString()).next().json().getString("result"));
        Replies.Reply reply = call(module, method, "{content: {tradeNo: 'T1001', amount: '12.50'}}").next();
        assertTrue(reply.end);
        return reply;
    }

    @Test
    public void qrCodeAnswersThePlainInvoiceUrl() throws Exception {
        Replies.Reply reply = request("getDefaultItemInvoiceQrcode", keys);
        assertTrue(reply.text, reply.success);
        String url = reply.json().getString("invoiceUrl");
        // The server builds site + /tp/scan/ + serialNo + ? + the content's pairs, then
        // Base64-encodes the whole URL. So the https host, the XODO serial and the trailing
        // tradeTime come from the module's request, and the plain form shows that the reply
        // carries the URL decoded.
        assertTrue(url, url.startsWith("https://fpkj.vpiaotong.com/tp/scan/XODO"));
        assertTrue(url, url.contains("tradeNo=T1001&amount=12.50&tradeTime="));
    }

    @Test
    public void qrCodeInTestModeComesFromTheTestHost() throws Exception {
        Replies.Reply reply = request("getDefaultItemInvoiceQrcode", keys.put("isTest", true));
        assertTrue(reply.text, reply.success);
        String url = reply.json().getString("invoiceUrl");
        assertTrue(url, url.startsWith("http://fpkj.testnw.vpiaotong.cn/tp/scan/XODO"));
    }

    @Test
    public void invoiceItemAnswersTheDecryptedContentFromTheTestHost() throws Exception {
        Replies.Reply reply = request("getInvoiceItem", keys.put("isTest", true));
        assertTrue(reply.text, reply.success);
        assertEquals("testnw.", ReceiptModule.hostPrefix);
        JSONObject item = reply.json();
        assertEquals("12.50", item.getString("amount"));
        // For getInvoiceItem the server answers the decrypted content itself plus serialNo, so
        // amount comes back unchanged.
        assertTrue(item.getString("serialNo").startsWith("XODO"));
    }

    @Test
    public void aRefusedRequestGivesThePlatformsMsgAndTheContent() throws Exception {
        // The server verifies with the client key it issued, so this signature fails and it
        // answers code 9001 with only code and msg. The content checked below must therefore be
        // the request's own.
        keys.put("privateKey", Base64.encodeToString(other.getPrivate().getEncoded(), Base64.DEFAULT));
        Replies.Reply reply = request("getInvoiceItem", keys);
        assertFalse(reply.success);
        assertEquals("签名验证失败", reply.json().getString("msg"));
        assertEquals("T1001", reply.json().getJSONObject("content").getString("tradeNo"));
    }

    @Test
    public void anAnswerWithAForeignSignatureIsAnError() throws Exception {
        // The server's genuine sign is now checked against an unrelated public key; the expected
        // msg is not one the server ever sends.
        keys.put("decryptKey", Base64.encodeToString(other.getPublic().getEncoded(), Base64.DEFAULT));
        Replies.Reply reply = request("getDefaultItemInvoiceQrcode", keys);
        assertFalse(reply.success);
        assertEquals("签名出错", reply.json().getString("msg"));
    }

    @Test
    public void clientVerifiesAndDecryptsTheAnswerAndRefusesATamperedOne() throws Exception {
        OpenApiClient client = new OpenApiClient(keys.getString("password"), keys.getString("platformCode"),
                "S1", keys.getString("privateKey"));
        String answer = OpenApiClient.post("http://fpkj.vpiaotong.cn/tp/openapi/getInvoiceItem.pt", 8000,
                client.buildRequest("{\"name\":\"咖啡\"}"));
        String decryptKey = keys.getString("decryptKey");
        assertEquals("咖啡", new JSONObject(client.parseResponse(answer, decryptKey)).getString("name"));
        // The server signs code, msg, serialNo and content together, so changing msg after signing
        // must make parseResponse throw.
        String tampered = new JSONObject(answer).put("msg", "失败").toString();
        assertThrows(IllegalStateException.class, () -> client.parseResponse(tampered, decryptKey));
    }

    @Test
    public void signContentSkipsNullValuesWithoutALeadingSeparator() {
        Map<String, String> params = new HashMap<>();
        params.put("a", null);
        params.put("b", "1");
        params.put("c", "2");
        // No pair is expected for the null a, and no & before b.
        assertEquals("b=1&c=2", RsaSignUtil.buildSignContent(params));
    }
}
