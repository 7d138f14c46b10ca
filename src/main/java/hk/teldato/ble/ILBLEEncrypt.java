/*
 * Scrambles and unscrambles 20-byte blocks: encrypt treats the block as a big-endian number, adds
 * kAdditionKey and then XORs kXorKey, and decrypt undoes those steps in reverse order. ILLargeInt
 * does the byte arithmetic in place on its own 20-byte array.
 */
package hk.teldato.ble;

import java.nio.ByteBuffer;

public class ILBLEEncrypt {
    static byte []kAdditionKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte []kXorKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static ByteBuffer encrypt(byte [] data){
        ILLargeInt command =  new ILLargeInt(data);
        command.add(kAdditionKey);
        command.xor(kXorKey);
        return command.wrapBuffer();
    }

    public static ByteBuffer decrypt(byte [] data){
        ILLargeInt command =  new ILLargeInt(data);
        command.xor(kXorKey);
        command.subtract(kAdditionKey);
        return command.wrapBuffer();
    }


    public static class ILLargeInt {
        /**
         * Fixed at 20 bytes: shorter input is zero-padded at the end, longer input is cut, and
         * every key passed in must hold at least 20 bytes.
         */
        private byte[] bytes = new byte[20];

        public ILLargeInt(byte[] data) {
            int length = Math.min(data.length, bytes.length);
            for (int i = 0; i < length; i++) {
                bytes[i] = data[i];
            }
        }

        public void xor(byte[] key) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (bytes[i] ^ key[i]);
            }
        }

        public void add(byte[] key) {

            int addition = 0;
            int tempV;
            // Index 19 is least significant; a carry out of the top byte is dropped, so the sum
            // wraps modulo 2^160. Example: 0xFF + 0x02 gives 257, stored as 0x01 with carry 1.
            for (int i = bytes.length - 1; i >= 0; i--) {
                tempV = (bytes[i] & 0xFF) + (key[i] & 0xFF) + addition;
                if (tempV >= 256) {
                    addition = tempV >> 8;
                    tempV = tempV - 256;
                } else {
                    addition = 0;
                }
                bytes[i] = (byte) tempV;
            }
        }

        public void subtract(byte[] key) {

            int addition = 0;
            byte[] originalB = bytes.clone();
            byte[] newB = key.clone(); //新的byte array

            if (originalB[0] < newB[0]) {
                addition = 256;
            }
            int i;
            for (i = 0; i < originalB.length - 1; i++) {
                int nextAddition = 0;
                // byte i lends to the bytes after it when they, taken together, are less than the
                // key's, so a borrow runs on across bytes equal to the key's (such as zeros)
                int j = i + 1;
                while (j < originalB.length - 1 && originalB[j] == newB[j]) j++;
                // Example for the last two bytes 0x01 0x00 minus 0x00 0x05: 0x00 < 0x05, so byte
                // 18 drops to 0x00 and byte 19 becomes 256 + 0 - 5 = 0xFB, giving 0x00FB.
                if ((originalB[j] & 0xFF) < (newB[j] & 0xFF)) {
                    originalB[i] -= 1;
                    nextAddition = 256;
                }
                bytes[i] = (byte) ((originalB[i] & 0xFF) + addition - (newB[i] & 0xFF));
                addition = nextAddition;
            }
            bytes[i] = (byte) ((originalB[i] & 0xFF) + addition - (newB[i] & 0xFF));
        }

        public ByteBuffer wrapBuffer() {
            // The buffer shares this object's array, so later changes to the array show in the
            // buffer.
            return ByteBuffer.wrap(bytes);
        }

    }
}
