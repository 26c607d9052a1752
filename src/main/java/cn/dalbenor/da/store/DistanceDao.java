/*
 * Keeps each device's alert distance in the dbt_device_sttings table, keyed by MAC, using the same
 * take, run and close pattern as DeviceDao. The distance is stored as text and turned back into an
 * int on read, and a row whose text does not parse ends that read. insertDefault seeds a new
 * device with distance 2, and findByMac returns the first matching row or null.
 */
package cn.dalbenor.da.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dalbenor.da.model.DeviceSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DistanceDao {
    public static void insertDefault(String mac) {
        DeviceSettings s = new DeviceSettings();
        s.deviceMac = mac;
        s.alertDistance = 2;
        insert(s);
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("create table dbt_device_sttings(uid Integer primary key autoincrement,device_mac varchar(50),alert_distance varchar(50))");
    }

    public static int deleteByMac(String mac) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        String sql = "delete from dbt_device_sttings where device_mac = ?";
        int count = 0;
        try {
            SQLiteStatement statement = db.compileStatement(sql);
            statement.bindString(1, mac);
            count = statement.executeUpdateDelete();
            statement.close();
        } catch (Exception e) {
            // ignored
        }
        db.close();
        // Returns the number of rows removed, or 0 if the statement fails.
        return count;
    }

    public static boolean existsByMac(String mac) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        String sql = " select * from dbt_device_sttings where device_mac = ?";
        boolean exists = false;
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{mac});
            // True as soon as one row matches; a failed query reports false.
            exists = cursor.moveToNext();
            cursor.close();
        } catch (Exception e) {
            // ignored
        }
        db.close();
        return exists;
    }

    private static List<DeviceSettings> queryByMac(String mac) {
        List<DeviceSettings> list = new ArrayList<>();
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s=?", "dbt_device_sttings", "device_mac");
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // The query sits outside the try, so a failure here reaches the caller instead of becoming
        // an empty list.
        Cursor cursor = db.rawQuery(sql, new String[]{mac});
        try {
            while (cursor.moveToNext()) {
                DeviceSettings s = new DeviceSettings();
                s.deviceMac = cursor.getString(cursor.getColumnIndex("device_mac"));
                // A value that does not parse throws out of the loop into the catch, which keeps
                // only the rows read before it; if the second row holds x, only the first is
                // returned.
                s.alertDistance = Integer.parseInt(cursor.getString(cursor.getColumnIndex("alert_distance")));
                list.add(s);
            }
        } catch (Exception e) {
            // ignored
        }
        cursor.close();
        db.close();
        return list;
    }

    public static DeviceSettings findByMac(String mac) {
        List<DeviceSettings> list = queryByMac(mac);
        return (list.size() > 0) ? list.get(0) : null;
    }

    public static void insert(DeviceSettings s) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("device_mac", s.deviceMac);
        // Stored as text, so 2 becomes "2".
        values.put("alert_distance", String.valueOf(s.alertDistance));
        try {
            db.insert("dbt_device_sttings", null, values);
        } catch (Exception e) {
            // ignored
        }
        db.close();
    }

    public static void upgradeFrom(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No version step changes this table; the recursion only walks from oldVersion up to
        // newVersion.
        if (oldVersion + 1 < newVersion) {
            upgradeFrom(db, oldVersion + 1, newVersion);
        }
    }

    public static boolean update(DeviceSettings s) {
        String sql = "update dbt_device_sttings set alert_distance = ? where device_mac= ?";
        String[] param = {String.valueOf(s.alertDistance), s.deviceMac};
        boolean isSuccessful = true;
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            // execSQL does not report affected rows, so an unknown MAC still returns true; only an
            // SQLException gives false.
            db.execSQL(sql, param);

        } catch (SQLException e) {
            isSuccessful = false;
            // ignored
        }
        db.close();
        return isSuccessful;
    }

}
