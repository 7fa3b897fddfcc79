/*
 * Stand-in for the maker's database library (no registry serves it): the model's tables, as
 * MergeDatabaseFactory compares them with a Database.
 */
package info.dravedor.got.datadictionary;

import java.util.Collection;

public interface Datadictionary {

    Collection<String> getTableIds();

    String getTableName(String tableId);

    Collection<String> getFieldNames(String tableId);

    Collection<String> getIndexNames(String tableId);
}
