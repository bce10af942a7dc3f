/*
 * Serves one app database that ships prebuilt as an asset. If the file is not yet in the app's
 * databases directory, it is copied there byte for byte and then opened through SQLiteOpenHelper.
 * A static instance and a static Context are shared: getInstance builds the helper without opening
 * anything, while initialise opens the writable database and hands it to the shared instance. Each
 * data method runs one statement inside its own transaction while holding the object's monitor and
 * one side of a read-write lock. Each does nothing, or returns null, until an open database has
 * been set.
 */
package com.evridex.sopharmahealth.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "zdravi.sqlite";
    private static final String TAG = "DatabaseHelper";
    private static DatabaseHelper mInstance = null;
    /**
     * Overwritten by every constructor and getInstance call. Path building and the asset copy both
     * read it, so it must be set before either runs.
     */
    private static Context mContext = null;

    private static String DB_PATH_SUFFIX = "/databases/";
    /**
     * The open handle used by every data method; it stays null until initialise or setDB supplies
     * one.
     */
    private SQLiteDatabase mSqliteDb;
    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private final Lock mReadLock = mReadWriteLock.readLock();
    private final Lock mWriteLock = mReadWriteLock.writeLock();

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Tables and rows come from the copied asset, so nothing is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate()");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void setDB(SQLiteDatabase db) {
        mSqliteDb = db;
    }

    /**
     * Copies the asset only when no shared instance exists yet, then always replaces the shared
     * instance. It closes any database this object held and opens a fresh writable one, stored on
     * both this object and the new instance.
     */
    public void initialise() {
        if (mInstance == null) {
            if (!checkDatabase()) {
                copyDataBase();
            }
        }
        mInstance = new DatabaseHelper(mContext);
        if (mSqliteDb != null && mSqliteDb.isOpen()) {
            mSqliteDb.close();
        }
        mSqliteDb = mInstance.getWritableDatabase();
        mInstance.setDB(mSqliteDb);
        Log.d(TAG, "database initialised");
    }

    /**
     * The first call copies the asset if needed and builds the helper; later calls return the same
     * object but still swap in the given Context. The returned helper has no open database until
     * initialise runs.
     */
    public static DatabaseHelper getInstance(Context context) {
        mContext = context;
        if (mInstance == null) {
            if (!checkDatabase()) {
                copyDataBase();
            }
            mInstance = new DatabaseHelper(mContext);
            Log.d(TAG, "database initialised");
        }
        return mInstance;
    }

    private static boolean checkDatabase() {
        // Only existence is checked: a failed copy removes its partial file.
        File dbFile = new File(getDatabasePath());
        return dbFile.exists();
    }

    /**
     * Failures are only printed. They leave the target file missing, so the next start copies again.
     */
    private static void copyDataBase() {
        InputStream myInput = null;
        try {
            myInput = mContext.getAssets().open(DATABASE_NAME);
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        if (myInput != null) {
            String outFileName = getDatabasePath();
            if (outFileName != null) {
                // mkdir creates only this one databases folder level under the data directory.
                File f = new File(mContext.getApplicationInfo().dataDir + DB_PATH_SUFFIX);
                if (!f.exists()) f.mkdir();
                // Open the target database file as the output stream
                OutputStream myOutput = null;
                try {
                    myOutput = new FileOutputStream(outFileName);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    try {
                        myInput.close();
                    } catch (IOException e) {
                    }
                }
                if (myOutput != null) {
                    // transfer bytes from the inputfile to the outputfile
                    byte[] buffer = new byte[1024];
                    int length;
                    try {
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // asset.
                        while ((length = myInput.read(buffer)) > 0) {
                            myOutput.write(buffer, 0, length);
                        }
                        myOutput.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        new File(outFileName).delete();
                    } finally {
                        // Close the streams
                        try {
                            myOutput.close();
                            myInput.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives <dataDir>/databases/zdravi.sqlite for the running app, and throws NullPointerException
     * if no Context has been stored yet.
     */
    public static String getDatabasePath() {
        return mContext.getApplicationInfo().dataDir + DB_PATH_SUFFIX
                + DatabaseHelper.DATABASE_NAME;
    }

    /**
     * If insert throws, setTransactionSuccessful is skipped and endTransaction rolls back, and the
     * finally block frees the write lock either way. The row id from insert is not passed back.
     */
    public void insertData(String table, ContentValues values) {
        synchronized (this) {
            if (mSqliteDb == null || !mSqliteDb.isOpen()) {
                return;
            } else {
                mWriteLock.lock();
                mSqliteDb.beginTransaction();
                try {
                    mSqliteDb.insert(table, null, values);
                    mSqliteDb.setTransactionSuccessful();
                } finally {
                    mSqliteDb.endTransaction();
                    mWriteLock.unlock();
                }
            }
        }
    }


    /**
     * replace runs INSERT OR REPLACE, so a row clashing on a unique or primary key is removed and
     * the new one written. nullColumnHack names a column to set to NULL when values is empty, so
     * the statement stays valid.
     */
    public void replaceData(String table, String nullColumnHack, ContentValues values) {
        synchronized (this) {
            if (mSqliteDb == null || !mSqliteDb.isOpen()) {
                return;
            } else {
                mWriteLock.lock();
                mSqliteDb.beginTransaction();
                try {
                    mSqliteDb.replace(table, nullColumnHack, values);
                    mSqliteDb.setTransactionSuccessful();
                } finally {
                    mSqliteDb.endTransaction();
                    mWriteLock.unlock();
                }
            }
        }
    }

    /**
     * whereArgs fill the ? marks in whereClause in order. For example, "id = ?" with {"5"} changes
     * the row whose id is 5, and a null whereClause updates every row.
     */
    public void updateData(String table, ContentValues values, String whereClause,
            String[] whereArgs) {
        synchronized (this) {
            if (mSqliteDb == null || !mSqliteDb.isOpen()) {
                return;
            } else {
                mWriteLock.lock();
                mSqliteDb.beginTransaction();
                try {
                    mSqliteDb.update(table, values, whereClause, whereArgs);
                    mSqliteDb.setTransactionSuccessful();
                } finally {
                    mSqliteDb.endTransaction();
                    mWriteLock.unlock();
                }
            }
        }
    }

    /**
     * Binds arguments the same way as updateData; a null whereClause deletes every row of the
     * table.
     */
    public void deleteData(String table, String whereClause, String[] whereArgs) {
        synchronized (this) {
            if (mSqliteDb == null || !mSqliteDb.isOpen()) {
                return;
            } else {
                mWriteLock.lock();
                mSqliteDb.beginTransaction();
                try {
                    mSqliteDb.delete(table, whereClause, whereArgs);
                    mSqliteDb.setTransactionSuccessful();
                } finally {
                    mSqliteDb.endTransaction();
                    mWriteLock.unlock();
                }
            }
        }
    }
    
    /**
     * Returns null when no database is open, so callers must check for it. The cursor outlives the
     * locks and the transaction here, and the caller reads and closes it.
     */
    public Cursor executeSQLQuery(String sql, String[] sqlArguments) {
    	synchronized (this) {
    		Cursor cursor = null;
    		if (mSqliteDb == null || !mSqliteDb.isOpen()) {
    			return cursor;
    		} else {
    			mReadLock.lock();
    			mSqliteDb.beginTransaction();
    			try{
    				cursor = mSqliteDb.rawQuery(sql,sqlArguments);
    			} finally {
    				mSqliteDb.setTransactionSuccessful();
    				mSqliteDb.endTransaction();
    				mReadLock.unlock();
    			}
    		}
    		return cursor;
    	}
    }


    /**
     * For statements that return no rows. The transaction is marked successful and committed
     * whether or not execSQL threw, so the caller gets no signal that the statement failed.
     */
    public void runSQLQuery(String sql) {
        synchronized (this) {
            if (mSqliteDb == null || !mSqliteDb.isOpen()) {
                return;
            } else {
                mReadLock.lock();
                mSqliteDb.beginTransaction();
                try {
                    mSqliteDb.execSQL(sql);
                } catch (Throwable e) {
                    // errors are ignored
                } finally {
                    mSqliteDb.setTransactionSuccessful();
                    mSqliteDb.endTransaction();
                    mReadLock.unlock();
                }
            }
        }
    }
}
