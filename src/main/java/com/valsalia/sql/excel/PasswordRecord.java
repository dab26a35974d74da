/*
 * Holds record 0x13 with a 16-bit password hash. Parsing keeps the record's bytes through
 * RecordBase, while building encodes the password with the given encoding and hashes it.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.StringCodec;

class PasswordRecord extends RecordBase {
    protected PasswordRecord(int recordType, ByteArrayBuffer r) {
        super(recordType, r);
    }

    protected PasswordRecord(String password, String encoding) {
        super(0x13, computePasswordHash(password, encoding));
    }

    /**
     * Each byte is rotated left within 15 bits by its 1-based position and XORed in, then the byte
     * count and 0xCE4B are XORed in. A null password gives 0. For example, the single byte 0x41
     * rotates to 0x82, XOR 1 gives 0x83, and XOR 0xCE4B gives 0xCEC8.
     */
    private static short computePasswordHash(String password, String encoding) {
        short wPassword = 0;
        if (password != null) {
            byte[] chari = StringCodec.encode(password, encoding);
            for (int i = 0; i < chari.length; i++) {
                wPassword ^= rotateLeft15(chari[i] & 0xFF, i + 1);
            }
            wPassword ^= chari.length;
            wPassword ^= 0xCE4B;
        }
        return wPassword;
    }

    /**
     * Bit 14 wraps around to bit 0, so 0x4000 rotated once becomes 0x0001.
     */
    private static int rotateLeft15(int originWord, int i) {
        int w = originWord & 0x7FFF;
        for (; i > 0; i--) {
            if ((w & 0x4000) != 0) {
                w = (((w << 1) & 0x7FFF) + 0x1);
            } else {
                w = ((w << 1) & 0x7FFF);
            }
        }
        return w;
    }
}
