package hk.teldato.ble;

/**
 * IEEE-11073 numbers as BLE health devices send them, little-endian: the 16-bit SFLOAT
 * (4-bit exponent, 12-bit mantissa) and the 32-bit FLOAT (8-bit exponent, 24-bit mantissa).
 * Both exponents and mantissas are signed; value = mantissa * 10^exponent.
 */
public final class IEEENumber {

    private static final int SFLOAT_NAN = 0x07FF;
    private static final int SFLOAT_NRES = 0x0800;
    private static final int SFLOAT_RESERVED = 0x0801;
    private static final int SFLOAT_POSITIVE_INFINITY = 0x07FE;
    private static final int SFLOAT_NEGATIVE_INFINITY = 0x0802;

    private static final int FLOAT_NAN = 0x007FFFFF;
    private static final int FLOAT_NRES = 0x00800000;
    private static final int FLOAT_RESERVED = 0x00800001;
    private static final int FLOAT_POSITIVE_INFINITY = 0x007FFFFE;
    private static final int FLOAT_NEGATIVE_INFINITY = 0x00800002;

    private IEEENumber() {
    }

    /**
     * The special values all have exponent 0.
     *
     * @param b the two bytes of an SFLOAT, low byte first
     * @return the value; NaN for NaN, NRes and the reserved value, +/- infinity for the infinities
     */
    public static double IEEESFloatToDouble(byte[] b) {
        // The & 0xFF stops a negative byte from sign-extending into the upper bits.
        int raw = (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
        switch (raw) {
            case SFLOAT_NAN:
            case SFLOAT_NRES:
            case SFLOAT_RESERVED:
                return Double.NaN;
            case SFLOAT_POSITIVE_INFINITY:
                return Double.POSITIVE_INFINITY;
            case SFLOAT_NEGATIVE_INFINITY:
                return Double.NEGATIVE_INFINITY;
        }
        int mantissa = raw & 0x0FFF;
        // 12-bit two's complement, so 0xFFF becomes -1 and 0x800 becomes -2048.
        if (mantissa >= 0x0800) {
            mantissa -= 0x1000;
        }
        // Example: the bytes 0x6D, 0xF1 give raw 0xF16D, which is mantissa 365 and exponent -1, so
        // 36.5.
        int exponent = (raw >> 12) & 0x0F;
        if (exponent >= 0x08) {
            exponent -= 0x10;
        }
        return scale(mantissa, exponent);
    }

    /**
     * The special values all have exponent 0.
     *
     * @param b the four bytes of a FLOAT, low byte first (the last byte is the exponent)
     * @return the value; NaN for NaN, NRes and the reserved value, +/- infinity for the infinities
     */
    public static double IEEEFloatToDouble(byte[] b) {
        int mantissa = (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16;
        // Read as a signed byte, so it is already the signed exponent.
        int exponent = b[3];
        // The exponent is part of raw, so only the exponent-0 bit patterns are taken as special
        // values. The & 0xFF stops a negative exponent from sign-extending over the mantissa.
        int raw = mantissa | (exponent & 0xFF) << 24;
        switch (raw) {
            case FLOAT_NAN:
            case FLOAT_NRES:
            case FLOAT_RESERVED:
                return Double.NaN;
            case FLOAT_POSITIVE_INFINITY:
                return Double.POSITIVE_INFINITY;
            case FLOAT_NEGATIVE_INFINITY:
                return Double.NEGATIVE_INFINITY;
        }
        // 24-bit two's complement, so 0xFFFFFF becomes -1.
        if (mantissa >= 0x00800000) {
            mantissa -= 0x01000000;
        }
        return scale(mantissa, exponent);
    }

    /** Divides for negative exponents, so that e.g. 2425 and -2 give exactly 24.25. */
    private static double scale(int mantissa, int exponent) {
        if (exponent < 0) {
            return mantissa / Math.pow(10, -exponent);
        }
        return mantissa * Math.pow(10, exponent);
    }
}
