/*
 * Builds SELECT queries from a DAO and an SQL string. The static factories wrap their arguments in
 * a Builder and obtain a query from it, and copy asks the same Builder for another query tied to
 * this one. The parameter setters return this type so calls can be chained.
 */
package unnamed;

import android.database.Cursor;

import java.util.Date;

/**
 * Query for SELECT.
 * <p>
 *
 * @param <T> The entity class.
 */
public class SelectQuery<T> extends LimitedQuery<T> {
    public final Builder<T> builder;

    public static <T2> SelectQuery<T2> createWithLimit(EntityDao<T2, ?> dao, String sql, Object[] initialValues,
                                                     int limit, int offset) {
        // initialValues are converted to strings before the Builder keeps them as defaults.
        Builder<T2> result = new Builder<>(dao, sql, BaseQueryBuilder.toStringArray(initialValues),
                limit, offset);
        SelectQuery<T2> query = (SelectQuery<T2>) result.obtain();
        return query;
    }

    public static <T2> SelectQuery<T2> create(EntityDao<T2, ?> dao, String sql, Object[] initialValues) {
        return createWithLimit(dao, sql, initialValues, -1, -1);
    }

    public SelectQuery copy() {
        return builder.obtainFor(this);
    }

    public Cursor query() {
        // checkThread is called before the raw query runs. The caller owns the returned Cursor and
        // must close it.
        checkThread();
        return dao.getDatabase().rawQuery(sql, parameters);
    }

    /** Sets the given parameter. */
    @Override
    public SelectQuery<T> setParameter(int index, Object parameter) {
        return (SelectQuery<T>) super.setParameter(index, parameter);
    }

    /** Convenience method to set a Boolean parameter. */
    @Override
    public SelectQuery<T> setBooleanParameter(int index, Boolean parameter) {
        return (SelectQuery<T>) super.setBooleanParameter(index, parameter);
    }

    /** Convenience method to set a Date parameter. */
    @Override
    public SelectQuery<T> setDateParameter(int index, Date parameter) {
        return (SelectQuery<T>) super.setDateParameter(index, parameter);
    }

    public static final class Builder<T2> extends QueryFactory<T2, SelectQuery<T2>> {
        public final int limit;
        public final int offset;

        public Builder(EntityDao dao, String sql, String[] initialValues, int limit, int offset) {
            super(dao, sql, initialValues);
            this.limit = limit;
            this.offset = offset;
        }

        @Override
        public SelectQuery<T2> create() {
            // The defaults are cloned for each new query, so setting a parameter on one query does
            // not alter the Builder or any other query.
            return new SelectQuery<>(this, owner, name, defaultValues.clone(), limit, offset);
        }
    }

    public SelectQuery(Builder<T> builder, EntityDao<T, ?> dao, String sql, String[] initialValues,
                        int limit, int offset) {
        super(dao, sql, initialValues, limit, offset);
        this.builder = builder;
    }
}
