/*
 * Stand-in for the maker's database library (no registry serves it): compares the model's tables
 * with the live database, names ignoring case.
 */
package info.dravedor.got.merge;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MergeDatabaseFactory {

    private static final MergeDatabaseFactory instance = new MergeDatabaseFactory();

    public static MergeDatabaseFactory getInstance() {
        return instance;
    }

    /**
     * Reports each table of the dictionary that the database lacks, each field without a column,
     * each column (as read) without a field and each index that the database lacks.
     */
    public void validateGotDatabase(Datadictionary datadictionary, Database database, ProgressMonitorAdapter monitor) {
        try {
            Map<String, Database.Table> tables = new HashMap<>();
            database.readTables().forEach((name, table) -> tables.put(name.toLowerCase(), table));
            for (String tableId : datadictionary.getTableIds()) {
                String tableName = datadictionary.getTableName(tableId);
                Database.Table table = tables.get(tableName.toLowerCase());
                if (table == null) {
                    monitor.onWorked(tableId, tableName, String.format("数据库中不存在表【%s】", tableName));
                    continue;
                }
                Collection<String> fields = datadictionary.getFieldNames(tableId);
                Set<String> columns = lowerCase(table.getColumns());
                fields.stream().filter(field -> !columns.contains(field.toLowerCase()))
                        .forEach(field -> monitor.onWorked(tableId, tableName,
                                String.format("数据库表【%s】中不存在字段【%s】", tableName, field)));
                Set<String> fieldNames = lowerCase(fields);
                table.getColumns().stream().filter(column -> !fieldNames.contains(column.toLowerCase()))
                        .forEach(column -> monitor.onWorked(tableId, tableName,
                                String.format("模型表【%s】中不存在字段【%s】", tableName, column)));
                Set<String> indexes = lowerCase(table.getIndexes());
                datadictionary.getIndexNames(tableId).stream().filter(index -> !indexes.contains(index.toLowerCase()))
                        .forEach(index -> monitor.onWorked(tableId, tableName,
                                String.format("数据库表【%s】中不存在索引【%s】", tableName, index)));
            }
        } catch (RuntimeException e) {
            monitor.onException(e);
        }
        monitor.onComplete();
    }

    private static Set<String> lowerCase(Collection<String> names) {
        return names.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }
}
