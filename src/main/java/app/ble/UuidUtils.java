/*
 * Compares UUID strings after stripping dashes, spaces, dots and commas and lowercasing. Any input
 * that is null, empty, or not 32 characters afterwards never compares equal.
 */
package app.ble;

public class UuidUtils {
    public static boolean uuidEquals(String uuida, String uuidb){
        if(uuida == null || uuidb == null)
            return false;

        uuida = normalizeUuid(uuida);
        uuidb = normalizeUuid(uuidb);
        if(uuida == null || uuidb == null)
            return false;
        uuida = uuida.toLowerCase();
        uuidb = uuidb.toLowerCase();

        return uuida.equals(uuidb);
    }

    public static String normalizeUuid(String uuid) {
        if(uuid == null || uuid.isEmpty() == true)
            return null;

        uuid = uuid.replace("-", "");
        uuid = uuid.replace(" ", "");
        uuid = uuid.replace(".", "");
        uuid = uuid.replace(",", "");
        uuid = uuid.toLowerCase();

        // Only the length is checked: "AB-CD" becomes "abcd" and is rejected.
        if(uuid.length() != 32)
            return null;

        return uuid;
    }
}
