package se.galdavel.epas.utils.export;

public final class BufferTools {
    private BufferTools() {}

    /**
     * Two hex digits a byte, either case: "0aFF" gives { 0x0A, (byte) 0xFF }. An odd trailing digit
     * is ignored.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
