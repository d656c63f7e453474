/*
 * Abstract pair of an int and a long, whose of() factory builds it as an EventRecord.
 */
package unnamed;

public abstract class IntLongPair {
  public static IntLongPair of(int intValue, long longValue) {
    return new EventRecord(intValue, longValue);
  }
  
  public abstract int getIntValue();
  
  public abstract long getLongValue();
}
