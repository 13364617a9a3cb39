/*
 * Derives key bytes from a keyed Mac with PBKDF2. Each output block is the XOR of count chained
 * MAC values, seeded by the salt followed by the block index as four big-endian bytes. The blocks
 * are copied into dk in order, and only part of the last block is copied when dkLen is not a
 * multiple of the MAC length.
 */
package AlvoVik;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

final class Pbkdf2 {

    /**
     * Derived key
     * @param mac a Mac instance keyed with the password
     * @param salt the salt
     * @param count the iteration count
     * @param dk a buffer to store the derived key
     * @param dkLen the wanted length of the derived key
     */
    static void deriveKey(Mac mac, byte[] salt, int count, byte[] dk,
            int dkLen) throws GeneralSecurityException {

        int macLen = mac.getMacLength();
        // Step 1
        if (dkLen > (Math.pow(2, 32) - 1) * macLen) {
            throw new GeneralSecurityException("Requested key length too long");
        }

        // Step 2
        byte[] U = new byte[macLen];
        byte[] T = new byte[macLen];

        byte[] block = new byte[salt.length + 4];

        // The number of blocks l is rounded up, and r is how much of the last block is kept. For
        // example, dkLen 40 with a 32-byte MAC gives l = 2 and r = 8.
        int l = (int) Math.ceil((double) dkLen / (double) macLen);
        int r = dkLen - (l - 1) * macLen;
        // Step 3
        System.arraycopy(salt, 0, block, 0, salt.length);

        // Step 4
        for (int i = 1; i <= l; i++) {
            block[salt.length + 0] = (byte) ((i >> 24) & 0xff);
            block[salt.length + 1] = (byte) ((i >> 16) & 0xff);
            block[salt.length + 2] = (byte) ((i >> 8) & 0xff);
            block[salt.length + 3] = (byte) ((i >> 0) & 0xff);

            mac.update(block);
            mac.doFinal(U, 0);
            System.arraycopy(U, 0, T, 0, macLen);

            // With count 1 this loop is skipped and the block is just the first MAC. Each doFinal
            // also resets the Mac, so the next update starts a fresh MAC under the same key.
            for (int j = 1; j < count; j++) {
                mac.update(U);
                mac.doFinal(U, 0);

                for (int k = 0; k < macLen; k++) {
                    T[k] ^= U[k];
                }
            }

            // dk must hold at least dkLen bytes. The last block copies only r bytes so that
            // nothing is written past dkLen.
            System.arraycopy(T, 0, dk, (i - 1) * macLen, i == l ? r : macLen);
        }
    }
    @Override
    public final Object       clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
