/*
 * Opens the shared devices database as a process-wide singleton and lets each DAO create and
 * migrate its own table. init must run before any DAO call, because getInstance returns whatever
 * init last stored and is null before that. Every database handed out gets an extra reference,
 * which the DAO's own close then releases. A schema version change reaches onUpgrade, which passes
 * the old and new numbers to each DAO in turn.
 */
package cn.dalbenor.da.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {
    @SuppressLint("StaticFieldLeak")
    private static DatabaseHelper instance;
    private static String databaseName = "devices.db";
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    private DatabaseHelper(Context context) {
        // 参数1，上下文context
        // 参数2，数据库的名称
        // 参数3，游标工厂，现在基本不用
        // 参数4，数据库的版本号，升级数据库的时候，可以根据版本号来进行升级
        super(context, databaseName, null, 2);
    }

    private static void addColumn(SQLiteDatabase db, String table, String column, String columnType) {
        db.execSQL(String.format(Locale.US, "ALTER TABLE %s ADD %s %s", table, column, columnType));
    }

    public static void addColumnWithDefault(SQLiteDatabase db, String table, String column, String columnType, String defaultValue) {
        addColumn(db, table, column, columnType);
        // The new column starts empty in existing rows, so this fills every row with the default;
        // for example, adding auto_upload_alert with false sets false on each tag already stored.
        setColumnValue(db, table, column, defaultValue);
    }

    public static void addColumnIfMissing(SQLiteDatabase db, String table, String column, String columnType, String defaultValue) {
        boolean hasColumn = hasColumn(db, table, column);
        if (!hasColumn) {
            addColumnWithDefault(db, table, column, columnType, defaultValue);
        }
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        boolean ret = false;
        Cursor cursor = null;
        try {
            // A match anywhere in the table's stored CREATE statement counts, so for
            // auto_upload_alert the pattern is %auto_upload_alert%; a failed query reports the
            // column as missing.
            cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{table, "%" + column + "%"});
            if (null != cursor && cursor.moveToFirst()) {
                ret = true;
            }
        } catch (Exception e) {
            return ret;
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    static DatabaseHelper getInstance() {
        return instance;
    }

    public static void init(Context context) {
        DatabaseHelper.context = context;
        // 创建数据库帮助类对象
        instance = new DatabaseHelper(context);
    }

    public static void setColumnValue(SQLiteDatabase db, String table, String column, String defaultValue) {
        // There is no WHERE clause, so every row of the table gets the value, which is bound as a
        // parameter.
        db.execSQL(String.format(Locale.US, "UPDATE %s SET %s=?", table, column), new Object[]{defaultValue});
    }

    /**
     * Each DAO call closes the database it took; the reference taken here for that call keeps the
     * database open for a call running on another thread, such as the alert manager's timer.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建数据库后，对数据库的操作
        DeviceDao.createTable(db);
        DistanceDao.createTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // 每次成功打开数据库后，首先被执行
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DeviceDao.upgradeFrom(db, oldVersion,newVersion);
        DistanceDao.upgradeFrom(db, oldVersion,newVersion);
    }
}
