/*
 * Adapts a SQLCipher database to greenDAO's Database interface, so greenDAO code can run on an
 * encrypted store. Each method delegates directly to the wrapped SQLiteDatabase. compileStatement
 * alone adds a step: it wraps the compiled statement in SqlCipherStatement. Transactions follow
 * the underlying order of begin, mark successful, then end, and end commits only if the
 * transaction was marked successful.
 */
package unnamed;

import android.database.Cursor;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

public class SqlCipherDatabaseWrapper implements Database {

    /**
     * Set once in the constructor. getDatabase and getRawDatabase both return this same instance,
     * the latter typed as Object.
     */
    public final SQLiteDatabase database;

    public SqlCipherDatabaseWrapper(SQLiteDatabase db) {
        this.database = db;
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    @Override
    public boolean isDbLockedByCurrentThread() {
        return this.database.isDbLockedByCurrentThread();
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // The selectionArgs bind to the ? placeholders in sql in order.
        return this.database.rawQuery(sql, selectionArgs);
    }

    @Override
    public void beginTransaction() {
        this.database.beginTransaction();
    }

    @Override
    public void close() {
        // Closes the wrapped database. The wrapper holds no other resource of its own.
        this.database.close();
    }

    @Override
    public DatabaseStatement compileStatement(String sql) {
        net.sqlcipher.database.SQLiteStatement sqLiteStatement = this.database.compileStatement(sql);
        // The SQLCipher statement is wrapped so greenDAO can bind and run it through its own
        // DatabaseStatement type.
        return new SqlCipherStatement(sqLiteStatement);
    }

    @Override
    public void endTransaction() {
        this.database.endTransaction();
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        this.database.execSQL(sql);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        this.database.execSQL(sql, bindArgs);
    }

    @Override
    public Object getRawDatabase() {
        return this.database;
    }

    @Override
    public boolean inTransaction() {
        return this.database.inTransaction();
    }

    @Override
    public boolean isOpen() {
        return this.database.isOpen();
    }

    @Override
    public void setTransactionSuccessful() {
        this.database.setTransactionSuccessful();
    }
}
