// Stand-in for the IB Key authenticator server (the sign-in service behind .../sso/AuthenticatorMgr
// and its SRP auth URLs), which can't be reached from here. A small HTTP server on 127.0.0.1 that
// answers the library's form POSTs (one ACTION each) from its own state: SRP-6a logins against the
// users it was given, second factors, phone numbers, activation codes, OCRA key set-up and checks
// (suite OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1) for the devices it activated, PIN change, the push test,
// recovery, customer verification, seamless authentication, the report and data delivery.
// State is kept per JSESSIONID cookie. It names its own URLs as MGMT_URL, AUTH_URL and
// RECOVERY_AUTH_URL, and can be told to answer the next request of an ACTION with given JSON.
package AlvoVik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AuthenticatorServer {
    private static final BigInteger N = new BigInteger("EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    public static final String SUITE = "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1";
    private static final int MAX_FAILED_LOGINS = 3;

    /** A user who can sign in. */
    private static final class User {
        byte[] salt;
        BigInteger verifier;
        int failedLogins;
        JSONArray phones = new JSONArray();
    }

    /** An activated device: the OCRA key handed out, the next expected counter and the PIN. */
    public static final class Device {
        String key;
        long counter;
        String pin;
        String uuid;
        public final List<String> users = new ArrayList<>();
    }

    /** State of one client session. */
    private static final class Session {
        String user;
        BigInteger a, b, bigB, k;
        boolean signedIn, secondFactorDone;
        String sfType, sfChallenge, ocraChallenge, recoverSerial;
        String[] delivery;
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair rsa;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, String> toldAnswers = new HashMap<>();
    private final List<String> pushesSent = new ArrayList<>();
    private final Map<String, String[]> seamlessRequests = new HashMap<>();
    private final Map<String, String> verifications = new HashMap<>();
    private final Map<String, String[]> deliveries = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    /** The account and feature data a report is answered with. */
    public final JSONObject accounts = new JSONObject();
    private String lastSms;

    /** Settings of the service. */
    public volatile String activationCode = "123456";
    /** What the user's security device or card shows for a challenge. */
    public volatile String tokenAnswer = "TOKEN42";
    public final List<String> secondFactorTypes = new ArrayList<>();
    public volatile boolean dynamicAuthenticator;
    public volatile String userAllowed = "0";
    public volatile String minVersion = "1.0";
    public volatile String redirectTo;

    public AuthenticatorServer(String user, String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsa = generator.generateKeyPair();
        addUser(user, password);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/sso/", this::handle);
        http.start();
    }

    public synchronized void addUser(String name, String password) throws Exception {
        User u = new User();
        u.salt = new byte[16];
        random.nextBytes(u.salt);
        u.salt[0] |= 0x40;
        BigInteger x = new BigInteger(1, sha1(u.salt, sha1((name + ":" + password).getBytes(StandardCharsets.UTF_8))));
        u.verifier = G.modPow(x, N);
        users.put(name, u);
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/sso/";
    }

    public String url() {
        return base() + "AuthenticatorMgr";
    }

    public void stop() {
        http.stop(0);
    }

    /** The next request with this ACTION is answered with the given JSON text. */
    public synchronized void answerNext(String action, String json) {
        toldAnswers.put(action, json);
    }

    public synchronized String lastSms() {
        return lastSms;
    }

    public synchronized List<String> pushesSent() {
        return new ArrayList<>(pushesSent);
    }

    public synchronized Set<String> serials() {
        return devices.keySet();
    }

    public synchronized Device device(String serial) {
        return devices.get(serial);
    }

    /**
     * Checks a response typed at sign-in against the device's key and counter (a look-ahead of 10).
     */
    public synchronized boolean acceptResponse(String serial, String challenge, String response) throws Exception {
        Device d = devices.get(serial);
        return d != null && checkOcra(d, challenge, d.pin, response);
    }

    /** Starts a seamless authentication for the device; returns the AUTH_URL its push carries. */
    public synchronized String requestSeamless(String serial) {
        String id = digits(10);
        seamlessRequests.put(id, new String[]{serial, digits(6)});
        return "ibtwsdsa://127.0.0.1:" + http.getAddress().getPort() + "/sso/Authenticator/" + id;
    }

    /** Starts a customer verification for the device; returns the code its push carries. */
    public synchronized String requestCustomerVerification(String serial) {
        String code = digits(6);
        verifications.put(serial, code);
        return code;
    }

    /** Leaves data for the device's user behind a challenge; returns the session id of the link. */
    public synchronized String deliverData(String serial, String data) {
        String id = new BigInteger(64, random).toString(16);
        deliveries.put(id, new String[]{serial, digits(6), data});
        return id;
    }

    public synchronized String pushToken(String serial) {
        return pushTokens.get(serial);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        String body;
        synchronized (this) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String id = cookie != null && cookie.startsWith("JSESSIONID=") ? cookie.substring(11) : null;
            Session s = id == null ? null : sessions.get(id);
            if (s == null) {
                id = new BigInteger(64, random).toString(16);
                sessions.put(id, s = new Session());
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
            }
            String action = form.get("ACTION");
            body = toldAnswers.remove(action);
            try {
                if (body == null) body = answer(action, form, s);
            } catch (Exception e) {
                body = error("WEB_SERVER_ERROR");
            }
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private String answer(String action, Map<String, String> f, Session s) throws Exception {
        JSONObject r = new JSONObject();
        switch (String.valueOf(action)) {
            case "INIT":
                r.put("VALID_VERSION", versionAtLeast(f.get("VERSION"), minVersion));
                r.put("MGMT_URL", redirectTo != null ? redirectTo : url());
                r.put("AUTH_URL", base() + "Authenticator");
                r.put("RECOVERY_AUTH_URL", base() + "RecoveryAuthenticator");
                r.put("CLIENT_IP", "127.0.0.1");
                return r.toString();
            case "SRP_INIT": {
                User u = users.get(f.get("USER"));
                if (u == null) return error("UNKNOWN_USER");
                s.user = f.get("USER");
                s.signedIn = s.secondFactorDone = false;
                s.a = new BigInteger(f.get("A"), 16);
                s.b = new BigInteger(256, random);
                s.bigB = hashInt(N, G).multiply(u.verifier).add(G.modPow(s.b, N)).mod(N);
                return r.put("hash", "SHA-1").put("N", N.toString(16).toUpperCase()).put("g", G.toString(16))
                        .put("proto", "SRP-6a").put("lp", "true").put("B", s.bigB.toString(16))
                        .put("s", new BigInteger(1, u.salt).toString(16)).toString();
            }
            case "COMPLETEAUTH": {
                User u = users.get(s.user);
                if (u == null || s.bigB == null) return error("NO_EXISTING_SESSION");
                BigInteger uu = hashInt(s.a, s.bigB);
                BigInteger key = new BigInteger(1, sha1(bytes(s.a.multiply(u.verifier.modPow(uu, N)).modPow(s.b, N))));
                byte[] hn = sha1(bytes(N)), hg = sha1(bytes(G));
                for (int i = 0; i < hn.length; i++) hn[i] ^= hg[i];
                BigInteger m1 = new BigInteger(1, sha1(hn, sha1(s.user.getBytes(StandardCharsets.UTF_8)), u.salt,
                        bytes(s.a), bytes(s.bigB), bytes(key)));
                s.bigB = null;
                if (!m1.equals(new BigInteger(f.get("M1"), 16))) {
                    u.failedLogins++;
                    return r.put("reached_max_login", u.failedLogins >= MAX_FAILED_LOGINS).put("M2", "null").toString();
                }
                u.failedLogins = 0;
                s.k = key;
                s.signedIn = true;
                String m2 = new BigInteger(1, sha1(bytes(s.a), bytes(m1), bytes(key))).toString(16);
                while (m2.length() < 40) m2 = "0" + m2;
                return r.put("reached_max_login", false).put("M2", m2).put("sftypes", new JSONArray(secondFactorTypes)).toString();
            }
            case "COMPLETEAUTH2":
                if (!s.signedIn) return error("NO_EXISTING_SESSION");
                s.sfType = f.get("SFTYPE");
                s.sfChallenge = "";
                if (s.sfType.equals("3")) s.sfChallenge = "Bingo?card=" + digits(4);
                else if (s.sfType.equals("4.2")) lastSms = digits(6);
                else if (!s.sfType.equals("4.1")) s.sfChallenge = digits(4) + " " + digits(4);
                return r.put("challenge", s.sfChallenge).toString();
            case "COMPLETETWOFACT": {
                if (!s.signedIn || s.sfType == null) return error("NO_EXISTING_SESSION");
                String expected = s.sfType.equals("4.2") ? lastSms : tokenAnswer.toUpperCase();
                if (s.sfType.equals("6"))
                    expected = hex(sha1((s.sfChallenge.replace(" ", "") + expected).getBytes(StandardCharsets.UTF_8))).toUpperCase();
                s.secondFactorDone = expected != null && expected.equals(f.get("RESPONSE"));
                return r.put("auth_res", String.valueOf(s.secondFactorDone)).toString();
            }
            case "SF_CONFIG":
                return r.put("HAS_DYNAMIC_AUTHENTICATOR", String.valueOf(dynamicAuthenticator)).toString();
            case "USER_ENABLED":
                if (!authenticated(s)) return error("INVALID_TOKEN_FOR_USER");
                return r.put("USER_ALLOWED", userAllowed).toString();
            case "GET_PHONE_DATA":
                if (!authenticated(s)) return error("INVALID_TOKEN_FOR_USER");
                return users.get(s.user).phones.toString();
            case "SET_PHONE_DATA": {
                if (!authenticated(s)) return error("INVALID_TOKEN_FOR_USER");
                String number = f.get("PHONE_NUM").replaceAll("[^0-9]", "");
                boolean valid = number.length() >= 6 && number.length() <= 15;
                if (valid) users.get(s.user).phones.put(new JSONObject().put("PHONE_NUM", number)
                        .put("PHONE_TYPE", f.get("PHONE_TYPE")).put("COUNTRY_CD", f.get("COUNTRY_CD")));
                return r.put("SET_PHONE_DATA", "true").put("IS_VALID_PHONE", valid)
                        .put("FORMATTED_NUMBER", f.get("COUNTRY_CD") + " " + number).toString();
            }
            case "VALIDATE_AC":
                return r.put("RESULT", String.valueOf(activationCode.equals(f.get("CODE")))).toString();
            case "GET_PARAMS": {
                if (!authenticated(s)) return error("INVALID_TOKEN_FOR_USER");
                RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
                String challenge = digits(3) + " " + digits(3);
                s.ocraChallenge = challenge.replace(" ", "");
                return r.put("ALGO", SUITE).put("EXPONENT", pub.getPublicExponent().toString(16))
                        .put("MODULUS", pub.getModulus().toString(16)).put("HASH_ALGO", "SHA-1")
                        .put("CHALLENGE", challenge).toString();
            }
            case "COMPLETE_SETUP": {
                if (!authenticated(s) || s.ocraChallenge == null) return error("INVALID_TOKEN_FOR_USER");
                Device d = new Device();
                d.pin = rsaDecrypt(f.get("ENC_PIN"));
                d.uuid = rsaDecrypt(f.get("ENC_UUID"));
                String k1 = hex(sha1(s.k.toByteArray()));
                d.key = hex(sha1(k1.getBytes(StandardCharsets.UTF_8), d.uuid.getBytes(StandardCharsets.UTF_8)));
                d.counter = 1;
                boolean ok = checkOcra(d, s.ocraChallenge, d.pin, f.get("RESPONSE"));
                r.put("RESULT", ok).put("ACTIVATION_RESULT", ok);
                if (ok) {
                    // a recovery gives the recovered device its new key
                    String serial = s.recoverSerial != null ? s.recoverSerial : "IBK" + (1000 + devices.size());
                    d.users.addAll(s.recoverSerial != null ? devices.get(serial).users : Arrays.asList(s.user));
                    devices.put(serial, d);
                    r.put("SERIAL_NO", serial);
                }
                return r.toString();
            }
            case "COMPLETE_SETUP_ADD": {
                Device d = devices.get(f.get("SERIAL_NO"));
                if (!authenticated(s) || s.ocraChallenge == null || d == null) return error("INVALID_TOKEN_FOR_USER");
                boolean ok = checkOcra(d, s.ocraChallenge, d.pin, f.get("RESPONSE"));
                if (ok) d.users.add(s.user);
                return r.put("RESULT", ok).put("ACTIVATION_RESULT", ok).toString();
            }
            case "PIN_CHANGE": {
                Device d = devices.get(f.get("SERIAL_NO"));
                if (!authenticated(s) || s.ocraChallenge == null || d == null) return error("INVALID_TOKEN_FOR_USER");
                String newPin = rsaDecrypt(f.get("ENC_PIN"));
                boolean ok = checkOcra(d, s.ocraChallenge, newPin, f.get("RESPONSE"));
                if (ok) d.pin = newPin;
                return r.put("RESULT", String.valueOf(ok)).toString();
            }
            case "PUSH_TEST": {
                Device d = devices.get(f.get("SERIAL_NO"));
                if (!sameUuid(d, f.get("HASHED_UUID"))) return error("APP_NOT_CURRENTLY_ACTIVE");
                pushesSent.add(f.get("SERIAL_NO"));
                return r.put("RESULT", true).toString();
            }
            case "RECOVERY_ELIGIBILITY":
                return r.put("ELIGIBLE", serialOf(f.get("HASHED_UUID"), null) != null).toString();
            case "INIT_RECOVER":
            case "INIT_UUID_RECOVER":
                if (!authenticated(s)) return error("INVALID_TOKEN_FOR_USER");
                // after data loss the device is found by its UUID, after a UUID change by the user
                s.recoverSerial = serialOf(action.equals("INIT_RECOVER") ? f.get("HASHED_UUID") : null, s.user);
                return r.put(action.equals("INIT_RECOVER") ? "INIT_RECOVER_AUTH_DATA_LOSS" : "RESULT", s.recoverSerial != null).toString();
            case "CUST_VERIFY": {
                Device d = devices.get(f.get("SERIAL_NO"));
                if (!sameUuid(d, f.get("HASHED_UUID"))) return r.put("ERROR_CD", "101").toString();
                String code = verifications.remove(f.get("SERIAL_NO"));
                if (code == null) return error("NO_EXISTING_SESSION");
                if (!checkOcra(d, code, d.pin, f.get("RESPONSE"))) return r.put("ERROR_CD", "103").toString();
                return r.put("RESULT", true).toString();
            }
            case "SEAMLESS_CHALLENGE": {
                String[] request = seamlessRequests.get(f.get("AUTH_ID"));
                if (request == null || !sameUuid(devices.get(request[0]), f.get("HASHED_UUID"))) return error("INVALID_REQUEST_ID");
                return r.put("CHALLENGE", request[1]).toString();
            }
            case "SEAMLESS_RESPONSE": {
                String[] request = seamlessRequests.remove(f.get("AUTH_ID"));
                if (request == null || !request[0].equals(f.get("SERIAL_NO"))) return error("INVALID_REQUEST_ID");
                Device d = devices.get(request[0]);
                return r.put("RESULT", String.valueOf(checkOcra(d, request[1], d.pin, f.get("RESPONSE")))).toString();
            }
            case "REPORT": {
                Device d = devices.get(f.get("SERIAL_NO"));
                if (!sameUuid(d, f.get("HASHED_UUID"))) return r.put("ERROR_CD", "101").toString();
                pushTokens.put(f.get("SERIAL_NO"), f.get("PUSH_TOKEN"));
                return accounts.toString();
            }
            case "DATA_DELIVERY_INIT":
                s.delivery = deliveries.get(f.get("SESSION_ID"));
                return s.delivery == null ? "{}" : r.put("MESSAGE", s.delivery[1]).toString();
            case "DATA_DELIVERY_COMPLETE": {
                String[] delivery = s.delivery;
                if (delivery == null) return error("NO_EXISTING_SESSION");
                Device d = devices.get(delivery[0]);
                if (!checkOcra(d, delivery[1], d.pin, f.get("RESPONSE"))) return error("INVALID_RESPONSE");
                deliveries.values().remove(delivery);
                s.delivery = null;
                return r.put("ACCOUNT", d.users.get(0)).put("DATA", delivery[2]).toString();
            }
            default:
                return error("UNKNOWN_ACTION");
        }
    }

    private static boolean sameUuid(Device d, String hashedUuid) throws Exception {
        return d != null && hashedUuid != null
                && new BigInteger(1, sha1(d.uuid.getBytes(StandardCharsets.UTF_8))).equals(new BigInteger(hashedUuid, 16));
    }

    private String serialOf(String hashedUuid, String user) throws Exception {
        for (Map.Entry<String, Device> e : devices.entrySet()) {
            if ((hashedUuid == null || sameUuid(e.getValue(), hashedUuid)) && (user == null || e.getValue().users.contains(user)))
                return e.getKey();
        }
        return null;
    }

    private boolean authenticated(Session s) {
        return s.signedIn && (secondFactorTypes.isEmpty() || s.secondFactorDone);
    }

    private static String error(String code) {
        return "{\"ERROR\":\"" + code + "\"}";
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private static boolean versionAtLeast(String version, String min) {
        String[] have = String.valueOf(version).replaceAll("^[^0-9]*", "").split("\\."), need = min.split("\\.");
        for (int i = 0; i < need.length; i++) {
            int h = i < have.length && have[i].matches("[0-9]+") ? Integer.parseInt(have[i]) : 0;
            int n = Integer.parseInt(need[i]);
            if (h != n) return h > n;
        }
        return true;
    }

    /** OCRA for the fixed suite: question = SHA-1 of the challenge, P = SHA-1 of the PIN. */
    private static boolean checkOcra(Device d, String challenge, String pin, String response) throws Exception {
        byte[] suite = SUITE.getBytes(StandardCharsets.UTF_8);
        byte[] msg = new byte[suite.length + 1 + 8 + 128 + 20];
        System.arraycopy(suite, 0, msg, 0, suite.length);
        byte[] q = sha1(challenge.getBytes(StandardCharsets.UTF_8));
        System.arraycopy(q, 0, msg, suite.length + 9, q.length);
        System.arraycopy(sha1(pin.getBytes(StandardCharsets.UTF_8)), 0, msg, suite.length + 9 + 128, 20);
        Mac mac = Mac.getInstance("HmacSHA1");
        byte[] key = new byte[d.key.length() / 2];
        for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(d.key.substring(2 * i, 2 * i + 2), 16);
        mac.init(new SecretKeySpec(key, "RAW"));
        for (long c = d.counter; c < d.counter + 10; c++) {
            for (int i = 0; i < 8; i++) msg[suite.length + 1 + i] = (byte) (c >>> (56 - 8 * i));
            byte[] h = mac.doFinal(msg);
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            if (String.format("%08d", bin % 100000000).equals(response)) {
                d.counter = c + 1;
                return true;
            }
        }
        return false;
    }

    private String rsaDecrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        // the hex text drops leading zeros; the block is as long as the modulus
        byte[] block = new byte[(((RSAPublicKey) rsa.getPublic()).getModulus().bitLength() + 7) / 8];
        byte[] value = bytes(new BigInteger(hex, 16));
        System.arraycopy(value, 0, block, block.length - value.length, value.length);
        byte[] plain = cipher.doFinal(block);
        int i = 0;
        while (i < plain.length && plain[i] == 0) i++;
        return new String(plain, i, plain.length - i, StandardCharsets.US_ASCII);
    }

    private static byte[] bytes(BigInteger v) {
        byte[] b = v.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static BigInteger hashInt(BigInteger x, BigInteger y) throws Exception {
        return new BigInteger(1, sha1(bytes(x), bytes(y)));
    }

    private static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte v : b) sb.append(String.format("%02x", v & 0xff));
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
