package android.nirvana.core.cache.core.db;

import java.util.ArrayList;

/**
 * Declares tables: each class is annotated with _DB_TABLE and lists its columns as String
 * constants.
 */
public interface ApiTableClazzDeclare {

    ArrayList<Class<?>> getTableClazzDeclare();
}
