package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * SRP proof computation and RSA encryption helpers.
 */
final class SrpCrypto {

    /**
     * Compares the M2 value of the server response with the locally computed one.
     * @param response Server response holding the "M2" value
     * @param AHex The client's A as hex, passed on to {@link #computeM2}
     * @param hashAlgo The hash algorithm name
     * @param logger Instance of the Platform interface
     * @return Successfully compared the two values or not
     */
    static boolean verifyServerProof(String response, String AHex, BigInteger K, BigInteger M1, String hashAlgo, Platform logger) {
        // ServerApi.extractValue may give null here; the check below then fails the comparison.
        String strReplyM2 = ServerApi.extractValue(response, "M2", logger);
        BigInteger goodM2 = computeM2(AHex, K, M1, hashAlgo, logger);
        // the local value is left-padded with zeros to 40 hex digits before comparing
        if (strReplyM2 != null && goodM2 != null && strReplyM2.equals(leftPadTo40(goodM2.toString(16))))
            return true;
        return false;
    }

    /**
     * Precondition: at most 40 hex digits, the length of a 160-bit digest. For "abc" the result is
     * 37 zeros followed by "abc"; a longer input makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static String leftPadTo40(String goodM2) {
        return "0000000000000000000000000000000000000000".substring(goodM2.length())+goodM2;
    }

    /**
     * @param exponent Exponent
     * @param baseHex Base as a hex string
     * @param modulusHex Modulus as a hex string
     * @return baseHex^exponent mod modulusHex as a hex string
     */
    static String modPowHex(BigInteger exponent, String baseHex, String modulusHex) {
        // Leading zeros are not kept. With base 2, exponent 10 and modulus 3e9 (1001) the result
        // is 1024 mod 1001 = 23, returned as "17". Non-hex input throws NumberFormatException.
        return new BigInteger(baseHex, 16).modPow(exponent, new BigInteger(modulusHex, 16)).toString(16);
    }

    /**
     * @param saltHex Hex string used together with the user ID and password to compute x
     * @param hashAlgo The hash algorithm name
     * @param logger Instance of the Platform interface
     * @return The M1 value, or null on failure
     */
    static BigInteger computeM1(String username, String password, String aHex, String AHex, String saltHex, String NHex, String gHex, String BHex, String hashAlgo, Platform logger) {
        BigInteger bigSalt = new BigInteger(saltHex, 16);
        byte[] x;
        try {
            // The salt goes through stripSignByte after toByteArray, which for a value with the
            // top bit set adds a leading zero sign byte.
            x = CryptoHelper.computeX(CryptoHelper.stripSignByte(bigSalt.toByteArray()), username, password);
        } catch (Exception ee) {
            logger.logError("IBKey CryptoUtils", "computeX generateM1", ee);
            // With x null, new BigInteger(1, x) below throws inside the second try, so a failed
            // computeX ends in a null return.
            x = null;
        }

        try {
            // The same digest instance is passed both to computeScrambler and to
            // computeSessionKey.
            MessageDigest md = MessageDigest.getInstance(hashAlgo);

            BigInteger bigX = new BigInteger(1, x);
            return CryptoHelper.computeM1(username, AHex, BHex, NHex, gHex, bigSalt,
                    CryptoHelper.computeSessionKey(md, aHex, BHex, NHex, gHex,
                            CryptoHelper.computeScrambler(AHex, BHex, md), bigX),
                    hashAlgo);

        } catch (Exception e) {
            logger.logError("IBKey CryptoUtils", "generateM1 exception", e);
            return null;
        }
    }

    /**
     * Hashes A, then M1, then K.
     *
     * @param hashAlgo The hash algorithm name
     * @param logger Instance of the Platform interface
     * @return The M2 value, or null on failure
     */
    static BigInteger computeM2(String AHex, BigInteger K, BigInteger M1, String hashAlgo, Platform logger) {
        try {
            MessageDigest md = MessageDigest.getInstance(hashAlgo);

            // The order of the three updates is part of the value; reordering them gives a
            // different M2.
            md.update(CryptoHelper.stripSignByte(new BigInteger(AHex, 16).toByteArray()));
            md.update(CryptoHelper.stripSignByte(M1.toByteArray()));
            md.update(CryptoHelper.stripSignByte(K.toByteArray()));

            // Signum 1 keeps the digest positive even when its first byte has the top bit set.
            return new BigInteger(1, md.digest());

        } catch (Exception e) {
            logger.logError("IBKey CryptoUtils", "generateM2 exception", e);
        }
        return null;
    }

    /**
     * Encrypts the US-ASCII bytes of a string with RSA/ECB/PKCS1Padding.
     * @param encryptThis String to be encrypted
     * @param rsaModulusHex
     * @param rsaExponentHex
     * @return The encrypted bytes as a hex string
     */
    static String rsaEncrypt(String encryptThis, BigInteger rsaModulusHex, BigInteger rsaExponentHex) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey pubKey = CryptoUtil.rsaPublicKey(rsaModulusHex, rsaExponentHex);

        // ECB over a single RSA block; PKCS#1 padding makes the ciphertext differ on each call for
        // the same input.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        // getBytes with US-ASCII replaces characters outside ASCII with '?' rather than throwing.
        byte[] rsaEncryptedHex = cipher.doFinal(CryptoUtil.padTo16(CryptoUtil.stripLeadingZero(encryptThis.getBytes("US-ASCII"))));

        // The hex result drops leading zeros, so it can be shorter than twice the ciphertext
        // length; a ciphertext starting with byte 0x0a gives hex starting with "a".
        encryptThis = new BigInteger(+1, rsaEncryptedHex).toString(16);
        return encryptThis;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
