/*
 * Builds a QR module grid for one version. Drawing goes through setModule, which also marks the
 * module as function pattern, and applyMask inverts only unmarked modules, so patterns must be
 * drawn before masking.
 */
package unnamed;

public final class QrMatrix {
    /**
     * Indexed by version 1 to 10; slot 0 holds -1.
     */
    public static final int[] errorCorrectionBlocks = {-1, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5};
    public static final int[] eccCodewordsPerBlock =
            {-1, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26};
    public final int size;
    public final boolean[][] modules;
    public final boolean[][] functionPattern;

    public QrMatrix(int version) {
        // Version 1 gives 21, version 10 gives 57.
        size = version * 4 + 17;
        modules = new boolean[size][size];
        functionPattern = new boolean[size][size];
    }

    // Product of the two values in GF(256), reduced by the polynomial 0x11D.
    public static int multiply(int x, int y) {
        // Both inputs must be below 256 to keep every step within a byte. Bits of y are taken
        // highest first.
        int value = 0;
        for (int iteration = 7; iteration >= 0; --iteration) {
            // Doubles value, XORs in 285 when bit 7 overflowed, then adds x if this bit of y is
            // set; x 128, y 2 gives 256 ^ 285 = 29.
            value = (value >>> 7) * 285 ^ value << 1 ^ (y >>> iteration & 1) * x;
        }
        return value;
    }

    public static boolean getBit(long bits, int index) {
        return ((bits >>> index) & 1) != 0;
    }

    public final void applyMask(int mask) {
        for (int y = 0; y < size; ++y) {
            for (int x = 0; x < size; ++x) {
                boolean invert;
                switch (mask) {
                    case 0: invert = (x + y) % 2 == 0; break;
                    case 1: invert = y % 2 == 0; break;
                    case 2: invert = x % 3 == 0; break;
                    case 3: invert = (x + y) % 3 == 0; break;
                    case 4: invert = (x / 3 + y / 2) % 2 == 0; break;
                    case 5: invert = x * y % 2 + x * y % 3 == 0; break;
                    case 6: invert = (x * y % 2 + x * y % 3) % 2 == 0; break;
                    default: invert = ((x + y) % 2 + x * y % 3) % 2 == 0; break;
                }
                // Because this is an XOR, applying the same mask twice restores the grid.
                modules[y][x] ^= invert & !functionPattern[y][x];
            }
        }
    }

    public final void drawFormatInfo(int formatBits) {
        int remainder = formatBits;
        for (int iteration = 0; iteration < 10; ++iteration) {
            // Polynomial remainder of formatBits shifted up 10 bits, divided by 1335 over GF(2);
            // the top bit of 1335 clears each overflow, keeping it below 1024.
            remainder = (remainder >>> 9) * 1335 ^ remainder << 1;
        }
        int codeword = (formatBits << 10 | remainder) ^ 0x5412;
        // The first copy runs down column 8 then left along row 8, skipping index 6; the second is
        // split between row 8's right end and column 8's bottom.
        for (int index = 0; index <= 5; ++index) {
            setModule(8, index, getBit(codeword, index));
        }
        setModule(8, 7, getBit(codeword, 6));
        setModule(8, 8, getBit(codeword, 7));
        setModule(7, 8, getBit(codeword, 8));
        for (int index = 9; index < 15; ++index) {
            setModule(14 - index, 8, getBit(codeword, index));
        }
        for (int index = 0; index < 8; ++index) {
            setModule(size - 1 - index, 8, getBit(codeword, index));
        }
        for (int index = 8; index < 15; ++index) {
            setModule(8, size - 15 + index, getBit(codeword, index));
        }
        setModule(8, size - 8, true);
    }

    public final void drawFinderPattern(int x, int y) {
        // Rings at distance 0, 1 and 3 are set, 2 and 4 cleared; off-grid parts are skipped, so a
        // centre at (3, 3) loses its top and left outer ring.
        for (int deltaY = -4; deltaY <= 4; ++deltaY) {
            for (int deltaX = -4; deltaX <= 4; ++deltaX) {
                int ringDistance = Math.max(Math.abs(deltaX), Math.abs(deltaY));
                int moduleX = x + deltaX;
                int moduleY = y + deltaY;
                if (moduleX >= 0 && moduleX < size && moduleY >= 0 && moduleY < size) {
                    setModule(moduleX, moduleY, ringDistance != 2 && ringDistance != 4);
                }
            }
        }
    }

    public final void setModule(int x, int y, boolean value) {
        modules[y][x] = value;
        functionPattern[y][x] = true;
    }
}
