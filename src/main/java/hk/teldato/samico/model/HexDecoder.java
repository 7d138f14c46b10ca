package hk.teldato.samico.model;

/**
 * Turns a hex string (two digits per byte, upper or lower case) back into bytes.
 */
public class HexDecoder {

	/**
	 * @param hex an even number of hex digits, e.g. "0a1B"
	 * @return the bytes, e.g. {0x0a, 0x1b}
	 * @throws IllegalArgumentException if the length is odd or a character is not a hex digit
	 */
	public static byte[] decode(String hex) {
		// An empty string passes this check and gives an empty array.
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd number of hex digits: " + hex);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Character.digit gives -1 for anything that is not a hex digit.
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not a hex digit in: " + hex);
			}
			// High 0x1 and low 0xb give 0x1b. The cast keeps values above 0x7f as negative bytes,
			// so 0xff becomes -1.
			bytes[i] = (byte) (high << 4 | low);
		}
		return bytes;
	}
}
