/*
 * Stores saved locks in SQLite through one helper shared by the whole process. Reads go through
 * query, which turns each locks row into a LockBean with its passwords; writes replace a whole row
 * by address, change single columns, or delete by address. The address is the primary key of both
 * tables, so each lock has at most one row in each.
 */
package com.vallanex.bledemo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 保存锁的数据库，每个进程一个实例：表 locks 存已保存的锁，表 untrusted_locks 存密码错误五次的锁地址。
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "bledemo.db";
    private static final String TABLE_LOCKS = "locks";
    private static final String TABLE_UNTRUSTED = "untrusted_locks";

    /**
     * Built from the application context on first use, so it does not hold on to an activity.
     */
    private static DatabaseHelper sInstance;

    private DatabaseHelper(Context context) {
        // Schema version 1; onCreate runs only when the database file does not exist yet.
        super(context, DB_NAME, null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // role and isDefault hold enum ordinals; both passwords are stored as text.
        db.execSQL("CREATE TABLE " + TABLE_LOCKS + " (address TEXT PRIMARY KEY, name TEXT, role INTEGER,"
                + " isDefault INTEGER, password TEXT, password_customer TEXT, realName TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_UNTRUSTED + " (address TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public LockBean queryLockBean(String address) {
        ArrayList<LockBean> locks = query("address=?", new String[]{address});
        // address is the primary key, so at most one row matches; null when no row has that
        // address.
        return locks.isEmpty() ? null : locks.get(0);
    }

    public LockBean getDefaultLockBean() {
        // DEFAULT has ordinal 0, so this selects isDefault = '0'; if several rows match, the first
        // the cursor returns is used.
        ArrayList<LockBean> locks = query("isDefault=?",
                new String[]{String.valueOf(LockBean.LOCK_DEFAULT.DEFAULT.ordinal())});
        return locks.isEmpty() ? null : locks.get(0);
    }

    public ArrayList<LockBean> getAllLocks() {
        return query(null, null);
    }

    public void insertLock(LockBean lock) {
        ContentValues values = new ContentValues();
        values.put("address", lock.getAddress());
        values.put("name", lock.getName());
        values.put("role", lock.getRole());
        values.put("isDefault", lock.isDefault());
        values.put("password", lock.getPassword());
        values.put("password_customer", lock.getCustomerPassword());
        values.put("realName", lock.getRealName());
        // CONFLICT_REPLACE: saving a lock whose address is already stored overwrites all its
        // columns instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE_LOCKS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateLock(ContentValues values, String whereClause, String[] whereArgs) {
        getWritableDatabase().update(TABLE_LOCKS, values, whereClause, whereArgs);
    }

    public void updatePassword(String password, boolean owner, String address) {
        ContentValues values = new ContentValues();
        // owner true writes the owner password column, false the customer one; an unknown address
        // changes no row.
        values.put(owner ? "password" : "password_customer", password);
        updateLock(values, "address=?", new String[]{address});
    }

    public void updateName(String address, String newName) {
        ContentValues values = new ContentValues();
        values.put("name", newName);
        updateLock(values, "address=?", new String[]{address});
    }

    public void deleteLock(String address) {
        getWritableDatabase().delete(TABLE_LOCKS, "address=?", new String[]{address});
    }

    public void insertIntoUntrusttedLocks(String address) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        // CONFLICT_IGNORE: adding an address already listed does nothing and raises no error.
        getWritableDatabase().insertWithOnConflict(TABLE_UNTRUSTED, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private ArrayList<LockBean> query(String selection, String[] selectionArgs) {
        ArrayList<LockBean> locks = new ArrayList<LockBean>();
        // A null selection returns every row.
        Cursor cursor = getReadableDatabase().query(TABLE_LOCKS, null, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Passwords are set after construction because the LockBean constructor does not
                // take them; getColumnIndexOrThrow fails fast if a column is missing.
                LockBean lock = new LockBean(cursor.getString(cursor.getColumnIndexOrThrow("address")),
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("role")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("isDefault")),
                        cursor.getString(cursor.getColumnIndexOrThrow("realName")));
                lock.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
                lock.setCustomerPassword(cursor.getString(cursor.getColumnIndexOrThrow("password_customer")));
                locks.add(lock);
            }
        } finally {
            // Closed in finally, so a failure while reading still releases the cursor.
            cursor.close();
        }
        return locks;
    }
}
