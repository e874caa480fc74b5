// Stand-in for the portal server's biometric.php (https://demo.example/online/biometric.php),
// which can't be had here: device challenge, enroll and revoke, over HTTPS on 127.0.0.1:443. Plain
// JDK, run as a single-file program in its own JVM; org.json comes from the android-all jar on its
// class path. Argument: the PKCS12 keystore (password changeit) with demo.example's certificate.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer {
    /** The one outstanding nonce of each device id. */
    private static final Map<String, String> NONCES = new ConcurrentHashMap<>();
    /** Enrolled device ids and their names. */
    private static final Map<String, String> DEVICES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[0]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/online/biometric.php", PortalServer::handle);
        server.start();
        System.out.println("Portal stand-in listening on https://demo.example/online/biometric.php");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (body.optString("action")) {
                case "challenge": reply = challenge(body); break;
                case "enroll": reply = enroll(body); break;
                case "revoke":
                    DEVICES.remove(body.optString("device_id"));
                    reply = new JSONObject().put("ok", true);
                    break;
                default: reply = null;
            }
        } catch (JSONException e) {
            reply = null;
        }
        byte[] out = (reply == null ? "{\"error\":\"bad request\"}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 400 : 200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static JSONObject challenge(JSONObject body) throws JSONException {
        String deviceId = body.optString("device_id");
        if (deviceId.isBlank()) return new JSONObject().put("error", "device_id is missing");
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        NONCES.put(deviceId, nonce);
        return new JSONObject().put("nonce", nonce);
    }

    private static JSONObject enroll(JSONObject body) throws JSONException {
        String deviceId = body.optString("device_id");
        String nonce = body.optString("nonce");
        // A nonce is good once, and only for the device it was issued to.
        if (nonce.isEmpty() || !NONCES.remove(deviceId, nonce)) return result(false, "Unknown or used challenge");
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(body.optString("public_key"))));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(nonce.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(body.optString("signature")))) {
                return result(false, "Signature does not match the public key");
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return result(false, "Bad public key or signature");
        }
        String name = body.optString("device_name");
        DEVICES.put(deviceId, name);
        return result(true, "Enrolled " + name);
    }

    private static JSONObject result(boolean ok, String message) throws JSONException {
        return new JSONObject().put("ok", ok).put("message", message);
    }
}
