/*
 * Scans raw advertising bytes as length-type-data records, where the length counts the type byte
 * plus the data. It returns a copy of the data of the first record whose type matches, or null.
 */
package app.ble;

import android.util.Log;

public class AdvDataParser {

    // 在广播数据中查找指定AD type的字段，返回该字段的数据部分
    public final static byte[] findAdData( short targetAdType,  byte[] scanRecord)
    {
        if ( null == scanRecord )
        {
            return null;
        }

        int pos = 0;

        int length = scanRecord.length;
        while (pos < length)
        {
            int fieldLen;
            byte adType;
            try
            {
                fieldLen = scanRecord[pos++];
                adType = scanRecord[pos++];
            }
            catch (Exception e)
            {
                Log.d("ParseLeAdvData", "There is a exception here.");
                return null;
            }

            // The length is a signed byte, so 0 and values from 0x80 up end the search, as does a
            // record that runs past the array. For example, {02 01 06 03 FF 12 34} with target
            // 0xFF returns {12 34}.
            if ( fieldLen < 1 || fieldLen - 1 > length - pos )
            {
                return null;
            }

            if ( adType == (byte)targetAdType )
            {
                byte[] data = new byte[fieldLen - 1];
                for( byte i = 0 ; i < data.length; i++)
                {
                    data[ i ] = scanRecord[pos + i];
                }
                return data;
            }
            else
            {
                pos += (fieldLen - 1);
                if ( pos >= scanRecord.length )
                {
                    return null;
                }
            }
        }

        return null;
    }
}
