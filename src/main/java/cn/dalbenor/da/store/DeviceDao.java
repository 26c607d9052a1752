/*
 * Reads and writes the dbt_tags table of tracked devices, keyed by MAC text. Each query and write
 * call takes a database from DatabaseHelper, runs one statement and closes it, catching errors so
 * that failures become an empty list, zero, null, false or a silent no-op. Lookups go through
 * queryByMac and readList, and findByMac, existsByMac and getDeviceName build on them.
 */
package cn.dalbenor.da.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dalbenor.da.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceDao {
    static void createTable(SQLiteDatabase db) {
        // The auto_upload_alert column is part of a fresh table, so new installs already have what
        // the version 1 upgrade adds.
        db.execSQL(String.format(Locale.US, "create table %s (uid Integer primary key autoincrement, %s varchar(50), %s varchar(50), %s varchar(50), %s varchar(50), %s int, %s varchar(50) )", "dbt_tags", "device_mac", "device_model", "device_need_alert", "device_name", "publish_id", "auto_upload_alert"));
    }

    public static int deleteByMac(String mac) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        String sql = String.format(Locale.US, "delete from %s where %s = ?", "dbt_tags", "device_mac");
        // Stays 0 when compiling or running the delete fails.
        int count = 0;
        try {
            // The count is of the rows deleted.
            SQLiteStatement statement = db.compileStatement(sql);
            statement.bindString(1, mac);
            count = statement.executeUpdateDelete();
            statement.close();
        } catch (Exception e) {
            // ignored
        }
        // Each DAO call closes the reference it took from the helper; the database stays open for
        // calls on other threads.
        db.close();
        return count;
    }

    public static boolean existsByMac(String mac) {
        return findByMac(mac) != null;
    }

    public static List<DeviceInfo> queryByMac(String mac) {
        List<DeviceInfo> list = new ArrayList<>();
        String sql = String.format(Locale.US, "select * from %s where %s = ?", "dbt_tags", "device_mac");
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{mac});
            list = readList(cursor);
            cursor.close();
        } catch (Exception e) {
            // ignored
        }
        db.close();
        return list;
    }

    public static List<DeviceInfo> queryAll() {
        List<DeviceInfo> list = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(" select * from dbt_tags", null);
            list = readList(cursor);
            cursor.close();
        } catch (Exception e) {
            // ignored
        }
        db.close();
        return list;
    }

    public static DeviceInfo findByMac(String mac) {
        List<DeviceInfo> list = queryByMac(mac);
        // Several rows can share a MAC; only the first one returned is used, and null means no row
        // or a failed query.
        return (list.size() > 0) ? list.get(0) : null;
    }

    public static String getDeviceName(String mac) {
        DeviceInfo device = findByMac(mac);
        // Without a stored row, the name falls back to SDA.
        return (device != null) ? device.name : "SDA";
    }

    public static void insert(DeviceInfo device) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("device_mac", device.mac);
        values.put("device_name", device.name);
        values.put("device_model", device.model);
        // The alert flag is stored as the text true or false and read back with
        // Boolean.parseBoolean, so any other text reads as false.
        values.put("device_need_alert", String.valueOf(device.needAlert));
        values.put("publish_id", device.publishId);
        try {
            db.insert("dbt_tags", null, values);
        } catch (Exception e) {
            // ignored
        }
        db.close();
    }

    public static void upgradeFrom(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each pass applies the change for one stored version, then recurses with the next; from 1
        // to 2 only the case 1 column is added, and the recursion stops because 2 < 2 is false.
        switch (oldVersion) {
            case 1:
                DatabaseHelper.addColumnIfMissing(db, "dbt_tags", "auto_upload_alert", "varchar(50)", "false");
                break;
        }

        if (oldVersion + 1 < newVersion) {
            upgradeFrom(db, oldVersion + 1, newVersion);
        }
    }

    static List<DeviceInfo> readList(Cursor c) {
        List<DeviceInfo> list = new ArrayList<>();
        DeviceInfo device;
        // Reads by column name from the cursor's current position to its end; the caller closes
        // the cursor.
        while (c.moveToNext()) {
            device = new DeviceInfo();
            device.mac = c.getString(c.getColumnIndex("device_mac"));
            device.name = c.getString(c.getColumnIndex("device_name"));
            device.model = c.getString(c.getColumnIndex("device_model"));
            device.needAlert = Boolean.parseBoolean(c.getString(c.getColumnIndex("device_need_alert")));
            device.publishId = c.getInt(c.getColumnIndex("publish_id"));
            list.add(device);
        }
        return list;
    }

    public static boolean update(DeviceInfo device) {
        boolean isSucceed = true;
        String sql = String.format(Locale.US, "update %s set %s = ?, %s = ?, %s = ?, %s = ? where %s = ?", "dbt_tags", "device_name", "device_model", "device_need_alert", "publish_id", "device_mac");
        // values are bound as text, as the quoted literals were
        Object[] args = {device.name, device.model, String.valueOf(device.needAlert), String.valueOf(device.publishId), device.mac};
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            // publish_id has integer affinity, so SQLite stores numeric text such as 5 as the
            // integer 5.
            db.execSQL(sql, args);
        } catch (SQLException e) {
            isSucceed = false;
            // ignored
        }
        db.close();
        // True whenever no SQLException occurs, including when no row has the given MAC.
        return isSucceed;
    }
}
