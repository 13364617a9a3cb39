package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRP-6a computations (x, u, k, S, K, M1), hex digests, and the encryption of the stored key
 * record under a key derived from the PIN.
 */
final class CryptoHelper {

    /**
     * @return The session key K for the given handshake values, or null on failure.
     */
    static BigInteger deriveSessionKey(String username, String password, String aHex, String AHex, String saltHex,
                                       String NHex, String gHex, String BHex, String hashAlgo) {
        try {
            MessageDigest md = MessageDigest.getInstance(hashAlgo);
            BigInteger x = new BigInteger(1, computeX(stripSignByte(new BigInteger(saltHex, 16).toByteArray()), username, password));
            return computeSessionKey(md, aHex, BHex, NHex, gHex, computeScrambler(AHex, BHex, md), x);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * x = H(salt | H(username ":" password)), with SHA-1.
     */
    static byte[] computeX(byte[] saltBytes, String username, String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] inner = md.digest((username + ":" + password).getBytes("UTF-8"));
        md.update(saltBytes);
        md.update(inner);
        return md.digest();
    }

    /**
     * Drops the zero sign byte that BigInteger.toByteArray adds in front of a value whose top bit is set.
     */
    static byte[] stripSignByte(byte[] b) {
        if (b.length > 1 && b[0] == 0) return Arrays.copyOfRange(b, 1, b.length);
        return b;
    }

    private static byte[] bytes(String hex) {
        return stripSignByte(new BigInteger(hex, 16).toByteArray());
    }

    /**
     * The scrambling parameter u = H(A | B).
     */
    static BigInteger computeScrambler(String AHex, String BHex, MessageDigest md) {
        md.reset();
        md.update(bytes(AHex));
        md.update(bytes(BHex));
        return new BigInteger(1, md.digest());
    }

    /**
     * K = H(S) with S = (B - k * g^x) ^ (a + u * x) mod N and k = H(N | g).
     */
    static BigInteger computeSessionKey(MessageDigest md, String aHex, String BHex, String NHex, String gHex, BigInteger u, BigInteger x) {
        BigInteger n = new BigInteger(NHex, 16);
        BigInteger g = new BigInteger(gHex, 16);
        md.reset();
        md.update(bytes(NHex));
        md.update(bytes(gHex));
        BigInteger k = new BigInteger(1, md.digest());
        BigInteger base = new BigInteger(BHex, 16).subtract(k.multiply(g.modPow(x, n))).mod(n);
        BigInteger s = base.modPow(new BigInteger(aHex, 16).add(u.multiply(x)), n);
        md.reset();
        return new BigInteger(1, md.digest(stripSignByte(s.toByteArray())));
    }

    /**
     * M1 = H((H(N) xor H(g)) | H(username) | salt | A | B | K).
     */
    static BigInteger computeM1(String username, String AHex, String BHex, String NHex, String gHex, BigInteger salt,
                                BigInteger K, String hashAlgo) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance(hashAlgo);
        byte[] hn = md.digest(bytes(NHex));
        byte[] hg = md.digest(bytes(gHex));
        for (int i = 0; i < hn.length; i++) hn[i] ^= hg[i];
        byte[] hu = md.digest(username.getBytes("UTF-8"));
        md.update(hn);
        md.update(hu);
        md.update(stripSignByte(salt.toByteArray()));
        md.update(bytes(AHex));
        md.update(bytes(BHex));
        md.update(stripSignByte(K.toByteArray()));
        return new BigInteger(1, md.digest());
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) sb.append(String.format("%02x", v & 0xff));
        return sb.toString();
    }

    private static byte[] hexTo32(String hex) {
        StringBuilder sb = new StringBuilder(hex);
        while (sb.length() < 64) sb.insert(0, '0');
        return CryptoUtil.fromHex(sb.toString());
    }

    /**
     * @return Lower-case hex of SHA-1 over the UTF-8 challenge.
     */
    static String hashHex(String challenge) throws NoSuchAlgorithmException {
        return hashStrings("SHA-1", new String[]{challenge});
    }

    /**
     * @return Lower-case hex of the digest over the UTF-8 bytes of each part in order.
     */
    static String hashStrings(String algo, String[] parts) throws NoSuchAlgorithmException {
        byte[][] bytes = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) bytes[i] = parts[i].getBytes(StandardCharsets.UTF_8);
        return hashBytes(algo, bytes);
    }

    /**
     * @return Lower-case hex of the digest over the arrays in order.
     */
    static String hashBytes(String algo, byte[][] parts) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algo);
        for (byte[] part : parts) md.update(part);
        return hex(md.digest());
    }

    /**
     * PBKDF2-HMAC-SHA256 of the PIN over the salt text, 10000 rounds, 32 bytes.
     */
    static BigInteger deriveKey(boolean logging, String pin, String saltHex, Platform p) throws GeneralSecurityException, UnsupportedEncodingException {
        if (logging) p.log("IBKey CryptoHelper", 1, "deriveKey() start");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(pin.getBytes("UTF-8"), "HmacSHA256"));
        byte[] dk = new byte[32];
        Pbkdf2.deriveKey(mac, saltHex.getBytes("UTF-8"), 10000, dk, 32);
        return new BigInteger(1, dk);
    }

    private static Cipher aes(int mode, String hexKey, String saltHex) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hexTo32(hexKey), "AES"), new IvParameterSpec(Arrays.copyOf(hexTo32(saltHex), 16)));
        return cipher;
    }

    /**
     * AES-256-CBC under the key, with the first 16 salt bytes as IV; the result is one line of the
     * platform's text encoding.
     */
    static String encrypt(String hexKey, String plaintext, String saltHex, Platform p) throws GeneralSecurityException, UnsupportedEncodingException {
        return p.encodeBase64(aes(Cipher.ENCRYPT_MODE, hexKey, saltHex).doFinal(plaintext.getBytes("UTF-8")));
    }

    static String decrypt(String hexKey, String saltHex, String content, Platform p) throws GeneralSecurityException, UnsupportedEncodingException {
        return new String(aes(Cipher.DECRYPT_MODE, hexKey, saltHex).doFinal(p.decodeBase64(content)), "UTF-8");
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
