package cn.dalbenor.da.store;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.device.AppTest;

import org.junit.Test;

public class DatabaseHelperTest extends AppTest {
    @Test
    public void aCallOnOneThreadLeavesTheDatabaseOpenForACallOnAnother() {
        DeviceDao.insert(new DeviceInfo("AA:BB:CC:DD:EE:01", "Keys", "JW1300", true, false, 1));
        // the list's redraw is reading settings on the main thread ...
        SQLiteDatabase inUse = DatabaseHelper.getInstance().getReadableDatabase();
        // ... when the alert manager's timer looks up the name of the tag it updates
        assertEquals("Keys", DeviceDao.getDeviceName("AA:BB:CC:DD:EE:01"));
        // The handle in use must still be open after the name lookup ends.
        assertTrue(inUse.isOpen());
        inUse.close();
    }
}
