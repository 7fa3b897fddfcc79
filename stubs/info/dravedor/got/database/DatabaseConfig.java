/*
 * Stand-in for the maker's database library (no registry serves it): what a Database leaves out
 * when it reads the live structure.
 */
package info.dravedor.got.database;

public interface DatabaseConfig {

    boolean ignoreReader(String tableName);

    boolean ignoreReadColumn(String tableName, String columnName);

    boolean ignoreReadIndex(String tableName, String indexName);
}
