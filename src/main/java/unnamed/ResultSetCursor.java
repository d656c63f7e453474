/*
 * Adapts an AliResultSet to the ResultCursor interface by forwarding each call to the resultSet
 * field. While that field is null, every method returns a fixed fallback instead of throwing.
 * Counts, indexes, types and numbers give -1, strings, bytes and names give null, next gives
 * false, and close does nothing.
 */
package unnamed;

import com.taobao.android.alivfsdb.AliResultSet;

public class ResultSetCursor extends ResultCursor {
  /**
   * Public and never assigned by this class, so it must be set before the cursor yields any data.
   */
  public AliResultSet resultSet;

  @Override
  public void close() {
    if (resultSet == null) {
      return;
    }
    // close leaves the field set, so later calls still forward to the closed result set.
    resultSet.close();
  }

  @Override
  public byte[] getBytes(int columnIndex) {
    if (resultSet == null) {
      return null;
    }
    return resultSet.getBytes(columnIndex);
  }

  @Override
  public byte[] getBytes(String columnName) {
    if (resultSet == null) {
      return null;
    }
    return resultSet.getBytes(columnName);
  }

  @Override
  public int getColumnCount() {
    if (resultSet == null) {
      return -1;
    }
    return resultSet.getColumnCount();
  }

  @Override
  public int getColumnIndex(String columnName) {
    if (resultSet == null) {
      return -1;
    }
    return resultSet.getColumnIndex(columnName);
  }

  @Override
  public String getColumnName(int columnIndex) {
    if (resultSet == null) {
      return null;
    }
    return resultSet.getColumnName(columnIndex);
  }

  @Override
  public double getDouble(int columnIndex) {
    if (resultSet == null) {
      return -1;
    }
    return resultSet.getDouble(columnIndex);
  }

  @Override
  public double getDouble(String columnName) {
    if (resultSet == null) {
      return -1;
    }
    return resultSet.getDouble(columnName);
  }

  @Override
  public int getInt(int columnIndex) {
    if (resultSet == null) {
      // A stored value of -1 and a missing result set both return -1, so callers cannot tell them
      // apart by the value alone.
      return -1;
    }
    return resultSet.getInt(columnIndex);
  }

  @Override
  public int getInt(String columnName) {
    if (resultSet == null) {
      return -1;
    }
    return resultSet.getInt(columnName);
  }

  @Override
  public long getLong(int columnIndex) {
    if (resultSet == null) {
      return -1;
    }
    return resultSet.getLong(columnIndex);
  }

  @Override
  public long getLong(String columnName) {
    if (resultSet == null) {
      return -1;
    }
    return resultSet.getLong(columnName);
  }

  @Override
  public String getString(int columnIndex) {
    if (resultSet == null) {
      return null;
    }
    return resultSet.getString(columnIndex);
  }

  @Override
  public String getString(String columnName) {
    if (resultSet == null) {
      return null;
    }
    return resultSet.getString(columnName);
  }

  @Override
  public int getType(int columnIndex) {
    if (resultSet == null) {
      return -1;
    }
    return resultSet.getType(columnIndex);
  }

  @Override
  public int getType(String columnName) {
    if (resultSet == null) {
      return -1;
    }
    return resultSet.getType(columnName);
  }


  @Override
  public boolean next() {
    if (resultSet == null) {
      // Returning false ends a while(next()) loop at once when no result set is attached.
      return false;
    }
    return resultSet.next();
  }
}
