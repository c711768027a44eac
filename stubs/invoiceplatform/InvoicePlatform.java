/*
 * Stand-in of the invoice platform's server (not the platform): a small working replacement of the
 * two endpoints that ReceiptModule calls, getQrCodeByItems.pt and getInvoiceItem.pt, on a loopback
 * port. The JVM reaches it as its HTTP proxy (http.proxyHost / https.proxyHost); for https it
 * accepts CONNECT and serves TLS with a self-signed certificate for the platform's host names,
 * kept in platform.p12, which the client takes as javax.net.ssl.trustStore.
 *
 * It makes its keys when it starts and writes the init params a page passes to ReceiptModule to
 * init.json. Each request's sign is verified with the client's public key and its content
 * decrypted with the 3DES key; the answer's content is computed from that request, encrypted
 * and signed with the platform's own private key.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=invoiceplatform.InvoicePlatform -Dexec.args="PORT DIR"
 */
package invoiceplatform;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class InvoicePlatform {

    public static final String STORE_PASSWORD = "changeit";
    private static final String HOSTS = "dns:fpkj.vpiaotong.com,dns:fpkj.vpiaotong.cn,dns:fpkj.testnw.vpiaotong.cn";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final String desKey;
    private final String platformCode;
    private final KeyPair client;
    private final KeyPair platform;
    private final ServerSocket server;
    private final SSLSocketFactory tls;
    /** The TLS key store, to be the client's trust store. */
    public final File keyStore;
    /** The params of ReceiptModule's init: password, platformCode, privateKey, decryptKey. */
    public final String initParams;

    public InvoicePlatform(int port, File dir) throws Exception {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            key.append(letters.charAt(random.nextInt(letters.length())));
        }
        desKey = key.toString();
        platformCode = "P" + (10000000 + random.nextInt(90000000));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        client = generator.generateKeyPair();
        platform = generator.generateKeyPair();

        JsonObject init = new JsonObject();
        init.addProperty("password", desKey);
        init.addProperty("platformCode", platformCode);
        init.addProperty("privateKey", encode(client.getPrivate().getEncoded()));
        init.addProperty("decryptKey", encode(platform.getPublic().getEncoded()));
        initParams = init.toString();
        dir.mkdirs();
        Files.write(new File(dir, "init.json").toPath(), initParams.getBytes(StandardCharsets.UTF_8));

        keyStore = new File(dir, "platform.p12");
        keyStore.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "platform", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=fpkj.vpiaotong.com",
                "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();

        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "invoice-platform");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            String[] head = readHead(s.getInputStream());
            if (head[0].startsWith("CONNECT ")) {
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket ssl = (SSLSocket) tls.createSocket(s, null, s.getPort(), false);
                ssl.setUseClientMode(false);
                serveRequest(ssl, "https", readHead(ssl.getInputStream()));
                ssl.close();
            } else {
                serveRequest(s, "http", head);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void serveRequest(Socket s, String scheme, String[] head) throws Exception {
        String host = "";
        int length = 0;
        for (String line : head) {
            int colon = line.indexOf(':');
            String name = colon < 0 ? "" : line.substring(0, colon).trim();
            if (name.equalsIgnoreCase("Host")) {
                host = line.substring(colon + 1).trim();
            } else if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        byte[] body = s.getInputStream().readNBytes(length);
        String path = head[0].split(" ")[1];
        String status = "200 OK";
        String answer;
        if (path.endsWith("/tp/openapi/getQrCodeByItems.pt") || path.endsWith("/tp/openapi/getInvoiceItem.pt")) {
            answer = answer(scheme + "://" + host, path.endsWith("getQrCodeByItems.pt"),
                    new String(body, StandardCharsets.UTF_8));
        } else {
            status = "404 Not Found";
            answer = "{}";
        }
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json;charset=UTF-8\r\nContent-Length: "
                + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    /** The platform's answer to one signed, encrypted request. */
    private String answer(String site, boolean qrCode, String request) throws Exception {
        Map<String, String> params = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(request).getAsJsonObject().entrySet()) {
            params.put(e.getKey(), e.getValue().getAsString());
        }
        String sign = params.remove("sign");
        Signature verifier = Signature.getInstance("SHA1WithRSA");
        verifier.initVerify(client.getPublic());
        verifier.update(signContent(params).getBytes(StandardCharsets.UTF_8));
        if (sign == null || !verifier.verify(Base64.getMimeDecoder().decode(sign))) {
            return failure("9001", "签名验证失败");
        }
        JsonObject content;
        try {
            content = JsonParser.parseString(new String(cipher(Cipher.DECRYPT_MODE)
                    .doFinal(Base64.getMimeDecoder().decode(params.get("content"))), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return failure("9002", "报文解密失败");
        }
        String serialNo = params.get("serialNo");
        JsonObject result = new JsonObject();
        if (qrCode) {
            StringBuilder url = new StringBuilder(site + "/tp/scan/" + serialNo + "?");
            for (Map.Entry<String, JsonElement> e : content.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    url.append(e.getKey()).append('=')
                            .append(URLEncoder.encode(e.getValue().getAsString(), "UTF-8")).append('&');
                }
            }
            url.setLength(url.length() - 1);
            result.addProperty("invoiceUrl", encode(url.toString().getBytes(StandardCharsets.UTF_8)));
        } else {
            result = content.deepCopy();
            result.addProperty("serialNo", serialNo);
        }
        Map<String, String> answer = new TreeMap<>();
        answer.put("code", "0");
        answer.put("msg", "成功");
        answer.put("serialNo", serialNo);
        answer.put("content", encode(cipher(Cipher.ENCRYPT_MODE).doFinal(result.toString().getBytes(StandardCharsets.UTF_8))));
        Signature signer = Signature.getInstance("SHA1WithRSA");
        signer.initSign(platform.getPrivate());
        signer.update(signContent(answer).getBytes(StandardCharsets.UTF_8));
        answer.put("sign", encode(signer.sign()));
        return gson.toJson(answer);
    }

    private String failure(String code, String msg) {
        Map<String, String> answer = new TreeMap<>();
        answer.put("code", code);
        answer.put("msg", msg);
        return gson.toJson(answer);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(mode, new SecretKeySpec(desKey.getBytes(StandardCharsets.UTF_8), "DESede"));
        return cipher;
    }

    /** The sorted key=value pairs joined by &amp;, as the client signs them. */
    private static String signContent(Map<String, String> sorted) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        return text.toString();
    }

    private static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        int last = 0;
        // The head ends at the first empty line, CR LF CR LF.
        while (last != 0x0D0A0D0A && (c = in.read()) >= 0) {
            head.write(c);
            last = (last << 8) | c;
        }
        return head.toString(StandardCharsets.ISO_8859_1).trim().split("\r\n");
    }

    public static void main(String[] args) throws Exception {
        InvoicePlatform platform = new InvoicePlatform(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "target/platform"));
        System.out.println("invoice platform on 127.0.0.1:" + platform.port() + ", trust store " + platform.keyStore);
        System.out.println("init " + platform.initParams);
        Thread.currentThread().join();
    }
}
