/*
 * Converts byte arrays to text, either one char per byte or as lowercase two-digit hex, and parses
 * integers without throwing.
 */
package app.util;

public class ByteUtils
{
    public static String defaultKey = "123321";

    public static String bytesToChars(byte[] value, int startIndex)
    {
        StringBuilder sb = new StringBuilder(10);
        for (int i = startIndex; i < value.length; i++)
        {
            // Masking with 0xFF keeps negative bytes as 128 to 255 instead of sign-extended
            // values.
            int b = value[i] & 0xFF;
            sb.append((char) b);
        }
        return sb.toString();
    }

    public static String toHex(byte[] bytes)
    {
        return toHexRange(bytes, 0, bytes.length);
    }

    public static String toHexRange(byte[] bytes, int startIndex, int length)
    {
        // Null or empty input returns null rather than an empty string; a range past the array end
        // throws.
        if (bytes == null || bytes.length <= 0)
            return null;

        StringBuilder sb = new StringBuilder("");
        for (int i = startIndex; i < (startIndex + length); i++)
        {
            int b = bytes[i] & 0xFF;
            String s = Integer.toHexString(b);
            // toHexString drops leading zeros, so 0x0A gives "a", which is padded to "0a".
            if (s.length() < 2)
            {
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static Integer parseIntOrNull(String s)
    {
        try
        {
            // Any parse failure, null input included, returns null.
            return Integer.parseInt(s);
        }
        catch (Exception err)
        {
            return null;
        }
    }
}
