package unnamed;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.InternalQueryDaoAccess;

public abstract class AbstractQueryBuilder<T> {

    public final String[] parameters;
    public final String tableName;
    public final InternalQueryDaoAccess<T> tableStatements;
    public final Thread ownerThread;
    public final AbstractDao<T, ?> dao;

    public AbstractQueryBuilder(AbstractDao<T, ?> dao, String tablename, String[] parameters) {
        this.dao = dao;
        tableStatements = new InternalQueryDaoAccess<>(dao);
        tableName = tablename;
        this.parameters = parameters;
        // The constructing thread becomes the owner; setParameter throws DaoException when called
        // from any other thread.
        ownerThread = Thread.currentThread();
    }

    /**
     * Output has the input's length; null elements stay null, others become their toString()
     * value.
     */
    public static String[] toStringArray(Object[] objects) {
        int length = objects.length;
        String[] stringArray = new String[length];
        for (int i = 0; i < length; i++) {
            Object obj = objects[i];
            if (obj != null) {
                stringArray[i] = obj.toString();
            } else {
                stringArray[i] = null;
            }
        }
        return stringArray;
    }

    public void checkOwnerThread() {
        if (Thread.currentThread() != ownerThread) {
            throw new DaoException("Method may be called only in owner thread, use forCurrentThread to get an instance for this thread");
        }
    }

    public AbstractQueryBuilder<T> setBooleanParameter(int index, Boolean value) {
        // true is stored as "1", false as "0", and null stays null.
        return setParameter(index, value != null ? value ? 1 : 0 : null);
    }

    /**
     * Writes into the shared parameters array in place; an index outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    public AbstractQueryBuilder<T> setParameter(int index, Object parameter) {
        checkOwnerThread();
        if (parameter != null) {
            parameters[index] = parameter.toString();
        } else {
            parameters[index] = null;
        }
        return this;
    }

    /**
     * For the given index, the given date is converted to its long value and then set as parameter.
     *
     * @param index index of the parameter.
     * @param date  The date to be converted to a long and set at the value for the parameter.
     * @return This builder.
     */
    public AbstractQueryBuilder<T> setDateParameter(int index, Date date) {
        // For example, a Date 1500 ms after the epoch is stored as "1500".
        return setParameter(index, date != null ? date.getTime() : null);
    }
}
