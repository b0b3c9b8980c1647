/*
 * Collects bits in a growable boolean array: appendBits stores the low length bits of value
 * highest first, doubling capacity when full.
 */
package unnamed;

import java.util.Arrays;

public final class BitBuffer {
    public boolean[] bits = new boolean[512];
    public int size;

    public final void appendBits(int value, int length) {
        for (int bit = length - 1; bit >= 0; --bit) {
            if (size == bits.length) {
                bits = Arrays.copyOf(bits, size * 2);
            }
            bits[size++] = ((value >>> bit) & 1) != 0;
        }
    }
}
