/*
 * Tests for DesignerStart.register, which fills the static ObjectContainer with the designer's
 * implementations for a layer, solution and plugin. The first test resolves each interface in
 * REGISTERED and checks the class it gets back. The next two break a fresh TestModel.copy() by
 * deleting its data-area file, swapping the JDBC prefix or changing a session property, then check
 * the ERPException message and which container entries were replaced. The last test creates
 * prefixed tables with TestModel.sql. It then checks how Database.readTables filters tables,
 * columns and indexes as LayerChainContext switches the current layer chain.
 */
package dravedor.designer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.designer.TestModel;
import dravedor.designer.core.solution.SolutionGOTIdGenerator;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.database.Database;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

public class DesignerManagerTest {

    /**
     * Each entry is an interface name and an implementation name separated by one space, both
     * relative to dravedor.designer; the test prefixes that package to both halves before
     * Class.forName, so a missing class fails the test with an exception.
     */
    private static final String[] REGISTERED = {
        "got.GOTManager got.GOTManagerImpl", "got.EntityManager got.EntityManagerImpl",
        "core.GOTIdGenerator core.GOTLayeredIdGeneratorImpl", "core.GOTEntityLocator core.GOTEntityLocatorImpl",
        "core.GOTEntityManager core.GOTEntityManagerForSolutionsImpl",
        "core.GOTEntityAuthorizationManager core.GOTEntityAuthorizationManagerForSolutionsImpl",
        "core.LayerLevelManager core.LayerLevelManagerImpl", "core.LayeredEntityManager core.LayeredEntityManagerImpl",
        "core.LayerAuthorizationManager core.SourceBasedLayerAuthorizationManagerImpl",
        "core.LayerFactory core.LayerFactoryImpl", "services.LayerService services.impl.LayerServiceImpl",
        "core.LayerSerializer core.LayerSerializerImpl", "core.LayerSourcePacker core.LayerSourcePackerImpl",
        "services.ComponentDataTypeService services.impl.ComponentDataTypeServiceImpl",
        "services.CodeService services.impl.CodeServiceImpl", "services.DatabaseService services.impl.DatabaseServiceImpl",
        "services.ResolverService services.impl.ResolverServiceImpl", "services.SVNService services.impl.SVNServiceImpl",
        "services.GOTService services.impl.GOTServiceImpl", "services.ModuleService services.impl.ModuleServiceImpl",
        "services.KettleService services.impl.KettleServiceImpl",
        "core.solution.SolutionGOTIdGenerator core.solution.SolutionGOTIdGeneratorImpl",
        "core.solution.SolutionDefiner core.solution.SolutionDefinerV1Impl",
        "core.solution.SolutionFactory core.solution.SolutionFactoryImpl",
        "core.solution.SolutionAuthorizationManager core.solution.SourceBasedSolutionAuthorizationManagerImpl",
        "services.SolutionService services.impl.SolutionServiceImpl",
        "core.plugin.SolutionPluginGOTIdGenerator core.plugin.SolutionPluginGOTIdGeneratorImpl",
        "core.plugin.SolutionPluginDefiner core.plugin.SolutionPluginDefinerImpl",
        "core.plugin.SolutionPluginFactory core.plugin.SolutionPluginFactoryImpl",
        "core.plugin.SolutionPluginAuthorizationManager core.plugin.SourceBasedSolutionPluginAuthorizationManagerImpl",
        "core.extension.SolutionExtensionGOTIdGenerator core.extension.SolutionExtensionGOTIdGeneratorImpl",
        "core.extension.SolutionExtensionDefiner core.extension.SolutionExtensionDefinerV1Impl",
        "core.extension.SolutionExtensionSerializer core.extension.SolutionExtensionSerializerImpl",
        "core.extension.SolutionExtensionSourcePacker core.extension.SolutionExtensionSourcePackerImpl",
        "core.extension.SolutionExtensionFactory core.extension.SolutionExtensionFactoryImpl",
        "core.extension.SolutionExtensionAuthorizationManager core.extension.SourceBasedSolutionExtensionAuthorizationManagerImpl",
    };

    @Test
    public void registersEveryServiceWithTheClassItNames() throws Exception {
        // Registers at sys with no solution or plugin; the container is static, so every lookup
        // below sees what this call registered.
        DesignerStart.register(TestModel.copy(), "sys", null, null);
        for (String pair : REGISTERED) {
            String[] names = pair.split(" ");
            Object instance = ObjectContainer.getInstance(Class.forName("dravedor.designer." + names[0]));
            // The pair itself is the assertion message, so a failure names the entry that resolved
            // to the wrong class.
            assertEquals(pair, Class.forName("dravedor.designer." + names[1]), instance.getClass());
        }
        // Database and the Datadictionary interface are checked apart from the list because their
        // packages lie outside dravedor.designer.
        assertEquals(Database.class, ObjectContainer.getInstance(Database.class).getClass());
        assertEquals(DesignerDatadictionaryImpl.class,
                ObjectContainer.getInstance(info.dravedor.got.datadictionary.Datadictionary.class).getClass());
    }

    @Test
    public void aMissingDataAreaFileStopsTheRegistration() throws Exception {
        File dir = TestModel.copy();
        File dynamic = new File(dir, TestModel.DYNAMIC);
        dynamic.delete();
        // Instances fetched before the failing call, so the asserts below can tell which
        // registrations ran before the missing file stopped it.
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        Object idGenerator = ObjectContainer.getInstance(SolutionGOTIdGenerator.class);
        // The message ends with the absolute path of the deleted file.
        assertEquals("账号文件不存在：" + dynamic.getAbsolutePath(), registerError(dir));
        // GOTManager is replaced although registration fails, while SolutionGOTIdGenerator keeps
        // its earlier instance, so the file check falls between those two registrations.
        assertNotSame(gotManager, ObjectContainer.getInstance(GOTManager.class));
        assertSame(idGenerator, ObjectContainer.getInstance(SolutionGOTIdGenerator.class));
    }

    @Test
    public void driverAndConnectionFailuresAreNamed() throws Exception {
        File dir = TestModel.copy();
        // With the mysql prefix, registration tries to load the MySQL driver class, and the
        // message names that class when the load fails.
        TestModel.replace(dir, TestModel.DYNAMIC, "jdbc:postgresql:", "jdbc:mysql:");
        assertEquals("数据库驱动加载失败：com.mysql.cj.jdbc.Driver", registerError(dir));

        dir = TestModel.copy();
        // Replaces the 'dravedor' value of the property that closes the session block so the
        // connection fails; the message must carry the JDBC URL but never the new value.
        TestModel.replace(dir, TestModel.DYNAMIC, ">dravedor</property>\n        </session", ">secret-pw</property>\n        </session");
        String message = registerError(dir);
        assertTrue(message, message.startsWith("数据库连接异常") && message.contains("jdbc:postgresql://localhost:5432/dravedor"));
        assertFalse(message.contains("secret-pw"));
    }

    @Test
    public void theDatabaseReadsWhatTheLayerMaySee() throws Exception {
        File dir = TestModel.copy();
        // Names before '$' (acme_sales, acme_salesplus, other) are what readTables filters on;
        // unprefixed names such as plain, customer and t_k are kept in every chain tested here.
        TestModel.sql("CREATE TABLE plain (a int, acme_salesplus$a int);"
                + "CREATE TABLE acme_sales$t (a int, acme_salesplus$b int, other$c int);"
                + "CREATE INDEX acme_salesplus$i ON acme_sales$t (a); CREATE INDEX acme_sales$j ON acme_sales$t (a);"
                + "CREATE INDEX t_k ON acme_sales$t (a); CREATE TABLE acme_salesplus$t (a int); CREATE TABLE other$t (a int)");
        // At app with acme.sales, the tables acme_salesplus$t and other$t are hidden, yet
        // acme_sales$t keeps columns with both foreign prefixes.
        DesignerStart.register(dir, "app", "acme.sales", null);
        Database database = ObjectContainer.getInstance(Database.class);
        Map<String, Database.Table> tables = database.readTables();
        assertEquals(set("acme_sales$order", "acme_sales$t", "customer", "plain"), tables.keySet());
        assertEquals(set("a", "acme_salesplus$b", "other$c"), tables.get("acme_sales$t").getColumns());

        // In the plg chain acme.sales then acme.salesplus, the plugin's table appears, other$c is
        // dropped, index acme_sales$j is dropped while acme_salesplus$i stays, and plain shows its
        // acme_salesplus$a column.
        LayerChainContext.setCurrentLayerChain("plg", "acme.sales", "acme.salesplus");
        tables = database.readTables();
        assertEquals(set("acme_sales$order", "acme_sales$t", "acme_salesplus$t", "customer", "plain"), tables.keySet());
        assertEquals(set("a", "acme_salesplus$b"), tables.get("acme_sales$t").getColumns());
        assertEquals(set("acme_salesplus$i", "t_k"), tables.get("acme_sales$t").getIndexes());
        assertEquals(set("a", "acme_salesplus$a"), tables.get("plain").getColumns());

        // ext with only the solution shows the plugin's table and every column and index of
        // acme_sales$t, including other$c and acme_sales$j, while other$t stays hidden.
        LayerChainContext.setCurrentLayerChain("ext", "acme.sales", null);
        tables = database.readTables();
        assertEquals(set("acme_sales$order", "acme_sales$t", "acme_salesplus$t", "customer", "plain"), tables.keySet());
        assertEquals(set("a", "acme_salesplus$b", "other$c"), tables.get("acme_sales$t").getColumns());
        assertEquals(set("acme_sales$j", "acme_salesplus$i", "t_k"), tables.get("acme_sales$t").getIndexes());

        // cus with no solution sees every table, other$t included.
        LayerChainContext.setCurrentLayerChain("cus", null, null);
        assertEquals(set("acme_sales$order", "acme_sales$t", "acme_salesplus$t", "customer", "other$t", "plain"),
                database.readTables().keySet());
    }

    /**
     * Returns the ERPException message of a registration at sys that must fail; if registration
     * succeeds, fail throws, so the final return is never reached.
     */
    private static String registerError(File dir) {
        try {
            DesignerStart.register(dir, "sys", null, null);
        } catch (ERPException e) {
            return e.getMessage();
        }
        fail("registered");
        return null;
    }

    /**
     * Builds a sorted set so failure messages list names in order; assertEquals compares by
     * contents against any Set type.
     */
    private static TreeSet<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }
}
