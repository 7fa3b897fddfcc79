/*
 * Stand-in for the maker's database library (no registry serves it): reads the live structure of
 * the connection's own schema over JDBC metadata, through a DatabaseConfig.
 */
package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Database {

    private final String url;
    private final String username;
    private final String password;
    private final DatabaseConfig config;

    public Database(String url, String username, String password, DatabaseConfig config) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.config = config;
    }

    /**
     * The tables that the config does not ignore, by name, each with the columns and indexes that
     * it does not ignore.
     */
    public Map<String, Table> readTables() {
        try (Connection connection = DriverManager.getConnection(url, username, password)) {
            DatabaseMetaData metaData = connection.getMetaData();
            String schema = connection.getSchema();
            Map<String, Table> tables = new TreeMap<>();
            try (ResultSet rs = metaData.getTables(null, schema, "%", new String[] {"TABLE"})) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    if (!config.ignoreReader(tableName)) {
                        tables.put(tableName, new Table());
                    }
                }
            }
            try (ResultSet rs = metaData.getColumns(null, schema, "%", "%")) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    String columnName = rs.getString("COLUMN_NAME");
                    if (tables.containsKey(tableName) && !config.ignoreReadColumn(tableName, columnName)) {
                        tables.get(tableName).columns.add(columnName);
                    }
                }
            }
            for (Map.Entry<String, Table> table : tables.entrySet()) {
                try (ResultSet rs = metaData.getIndexInfo(null, schema, table.getKey(), false, false)) {
                    while (rs.next()) {
                        String indexName = rs.getString("INDEX_NAME");
                        if (indexName != null && !config.ignoreReadIndex(table.getKey(), indexName)) {
                            table.getValue().indexes.add(indexName);
                        }
                    }
                }
            }
            return tables;
        } catch (SQLException e) {
            throw new ERPException(String.format("读取数据库结构错误：%s", url), e);
        }
    }

    public static class Table {
        private final Set<String> columns = new TreeSet<>();
        private final Set<String> indexes = new TreeSet<>();

        public Set<String> getColumns() {
            return columns;
        }

        public Set<String> getIndexes() {
            return indexes;
        }
    }
}
