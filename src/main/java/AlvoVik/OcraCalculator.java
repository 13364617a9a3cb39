package AlvoVik;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA challenge/response values (RFC 6287).
 */
final class OcraCalculator {

    private static byte[] hexField(String hex, int bytes, boolean padLeft) {
        StringBuilder sb = new StringBuilder(hex == null ? "" : hex);
        while (sb.length() < bytes * 2) {
            if (padLeft) sb.insert(0, '0');
            else sb.append('0');
        }
        return CryptoUtil.fromHex(sb.toString());
    }

    /**
     * @param ocraSuite          e.g. "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1"
     * @param keyHex             the key, hex
     * @param counterHex         the counter C, hex
     * @param questionHex        the question Q, hex
     * @param passwordHex        the password hash P, hex
     * @param sessionInformation the session information S, hex
     * @param timeStamp          the time step T, hex
     * @return The response, a decimal string of the suite's length
     */
    static String calculate(String ocraSuite, String keyHex, String counterHex, String questionHex, String passwordHex,
                            String sessionInformation, String timeStamp) throws NoSuchAlgorithmException {
        String[] parts = ocraSuite.split(":");
        String function = parts[1].toUpperCase();
        String macAlgo = function.contains("SHA512") ? "HmacSHA512" : function.contains("SHA256") ? "HmacSHA256" : "HmacSHA1";
        int digits = Integer.parseInt(function.substring(function.lastIndexOf('-') + 1));

        // DataInput = suite | 00 | C | Q | P | S | T, each present only when the suite names it
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        byte[] suite = ocraSuite.getBytes(StandardCharsets.UTF_8);
        msg.write(suite, 0, suite.length);
        msg.write(0);
        for (String input : parts[2].toUpperCase().split("-")) {
            byte[] field;
            if (input.equals("C")) field = hexField(counterHex, 8, true);
            else if (input.startsWith("Q")) field = hexField(questionHex, 128, false);
            else if (input.startsWith("P")) field = hexField(passwordHex, input.endsWith("512") ? 64 : input.endsWith("256") ? 32 : 20, true);
            else if (input.startsWith("S")) field = hexField(sessionInformation, input.length() > 1 ? Integer.parseInt(input.substring(1)) : 64, true);
            else if (input.startsWith("T")) field = hexField(timeStamp, 8, true);
            else continue;
            msg.write(field, 0, field.length);
        }

        byte[] hash;
        try {
            Mac mac = Mac.getInstance(macAlgo);
            mac.init(new SecretKeySpec(CryptoUtil.fromHex(keyHex), "RAW"));
            hash = mac.doFinal(msg.toByteArray());
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid OCRA key", e);
        }
        // dynamic truncation
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        StringBuilder result = new StringBuilder(Integer.toString(binary % (int) Math.pow(10, digits)));
        while (result.length() < digits) result.insert(0, '0');
        return result.toString();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
