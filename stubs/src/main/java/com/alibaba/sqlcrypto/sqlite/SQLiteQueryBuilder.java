// Stand-in for the encrypted SQLite SDK's query builder: the platform builder underneath.
package com.alibaba.sqlcrypto.sqlite;

import android.database.Cursor;

public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        return builder.query(db.database, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }
}
