package com.evsanor.pressreader.android.core.hotzone.bloomfilter;

import java.io.InvalidObjectException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A bloom filter received from get-bloom-filter (the hex body of its "bf" element).
 * <p>
 * Serialized form, big-endian: int32 hash count k, int32 bit count m, then the m bits in
 * ceil(m / 8) bytes, bit i being {@code byte[i / 8] & (1 << (i % 8))}.
 * An item (a string, as UTF-8) sets the bits {@code (h1 % m + j * (h2 % m)) % m} for j = 0..k-1,
 * where h1 and h2 are the first and last 8 bytes of the item's MD5 digest read as unsigned
 * big-endian 64-bit numbers.
 */
public class BloomFilter {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final int mHashCount;
    private final int mBitCount;
    private final byte[] mBits;

    private BloomFilter(int hashCount, int bitCount, byte[] bits) {
        mHashCount = hashCount;
        mBitCount = bitCount;
        mBits = bits;
    }

    /**
     * @throws InvalidObjectException when the data is not a filter in the form described above
     */
    public static BloomFilter load(byte[] data) throws InvalidObjectException {
        if (data == null || data.length < 8) {
            throw new InvalidObjectException("Bloom filter header missing");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int hashCount = buffer.getInt();
        int bitCount = buffer.getInt();
        if (hashCount <= 0 || bitCount <= 0) {
            throw new InvalidObjectException("Bad bloom filter header: k=" + hashCount + ", m=" + bitCount);
        }
        int byteCount = (int) ((bitCount + 7L) / 8);
        if (buffer.remaining() != byteCount) {
            throw new InvalidObjectException("Bloom filter of " + bitCount + " bits needs " + byteCount
                    + " bytes, got " + buffer.remaining());
        }
        byte[] bits = new byte[byteCount];
        buffer.get(bits);
        return new BloomFilter(hashCount, bitCount, bits);
    }

    /**
     * False means the item was never added; true means it probably was.
     */
    public boolean contains(String item) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(item.getBytes(UTF8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        ByteBuffer buffer = ByteBuffer.wrap(digest);
        long h1 = unsignedRemainder(buffer.getLong(), mBitCount);
        long h2 = unsignedRemainder(buffer.getLong(), mBitCount);
        for (int j = 0; j < mHashCount; j++) {
            int bit = (int) ((h1 + j * h2) % mBitCount);
            if ((mBits[bit / 8] & (1 << (bit % 8))) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * value read as an unsigned 64-bit number, modulo m.
     */
    private static long unsignedRemainder(long value, int m) {
        // value = 2 * (value >>> 1) + lowest bit, and both parts fit a signed long
        return (((value >>> 1) % m) * 2 + (value & 1)) % m;
    }
}
