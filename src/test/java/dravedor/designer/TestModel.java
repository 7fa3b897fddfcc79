/*
 * A test calls copy to get a fresh temporary copy of example/ and a reset designertest schema. It
 * may then edit files with write or replace and the database with sql. Finally it calls load,
 * which registers the designer on the copy and initializes the model.
 */
package dravedor.designer;

import dravedor.designer.core.DesignerStart;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;

/**
 * A copy of example/ whose data area reads the schema designertest, made anew with the example's
 * tables, so that a test may change both.
 */
public class TestModel {

    /**
     * A path relative to the copied directory. copy rewrites the JDBC URL in this file.
     */
    public static final String DYNAMIC = "Project/Server/DravedorERP/WEB-INF/config/dataArea/dataArea.dynamic.xml";

    /**
     * The same database as the example, with currentSchema set so the test's connections use
     * designertest.
     */
    private static final String URL = "jdbc:postgresql://localhost:5432/dravedor?currentSchema=designertest";

    public static File copy() throws Exception {
        File dir = Files.createTempDirectory("dravedor").toFile();
        FileUtils.copyDirectory(new File("example"), dir);
        // A plain text replace: every "/dravedor<" becomes
        // "/dravedor?currentSchema=designertest<", that is, the database name just before a
        // closing tag gains the schema parameter.
        replace(dir, DYNAMIC, "/dravedor<", "/dravedor?currentSchema=designertest<");
        // All of it runs in one execute. The schema is dropped and made again, and SET search_path
        // makes example/tables.sql create its tables inside designertest.
        sql("DROP SCHEMA IF EXISTS designertest CASCADE; CREATE SCHEMA designertest; SET search_path TO designertest; "
                + FileUtils.readFileToString(new File("example/tables.sql"), StandardCharsets.UTF_8));
        return dir;
    }

    public static void replace(File dir, String path, String text, String replacement) throws Exception {
        File file = new File(dir, path);
        String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        // String.replace changes every occurrence, and text that is not found leaves the file
        // unchanged.
        FileUtils.writeStringToFile(file, content.replace(text, replacement), StandardCharsets.UTF_8);
    }

    public static void write(File dir, String path, String xml) throws Exception {
        // Overwrites the file or creates it.
        FileUtils.writeStringToFile(new File(dir, path), xml, StandardCharsets.UTF_8);
    }

    public static void sql(String sql) throws Exception {
        // Try-with-resources closes the statement and the connection even when execute throws.
        try (Connection connection = DriverManager.getConnection(URL, "dravedor", "dravedor");
                Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Starts the designer on the directory as the start does, and loads the model.
     */
    public static GOTManager load(File dir, String layer, String solution, String plugin) {
        // register runs first, and the manager is looked up only after it.
        DesignerStart.register(dir, layer, solution, plugin);
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        // The model is initialized before the manager is returned to the test.
        gotManager.initialize();
        return gotManager;
    }
}
