/*
 * Tests GOTManager.initialize at each layer through TestModel.load. It checks which entities and
 * which TableFields of the solution table acme.sales.3040001 appear, and how a plugin in source
 * mode is merged and written back. It also checks which faults throw and which switch the manager
 * to safe mode with entries in getErrors(). Those entries sit under the keys ref, db, duplicateId
 * and misMatchSchema. The helpers build broken entity XML, load at sys expecting safe mode, or
 * register and initialize directly to catch the thrown exception.
 */
package dravedor.designer.got;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.designer.TestModel;
import dravedor.designer.core.DesignerStart;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * getErrors returns Map<String, Object> whose value type differs per key, so the tests cast each
 * value.
 */
@SuppressWarnings("unchecked")
public class GOTManagerLoadTest {

    private static final String SYS = "Project/Model/sys/got/";

    /**
     * Id of the solution's order table; fields() lists its TableFields to show which layers were
     * merged, e.g. acme_salesplus$priority appears only when the plugin is loaded.
     */
    private static final String ORDER = "acme.sales.3040001";

    @Test
    public void belowAppLoadsTheChainAndEverySolutionReady() throws Exception {
        // At cus the whole chain loads with every solution and plugin; a clean load leaves each
        // error collection present but empty.
        GOTManager gotManager = TestModel.load(TestModel.copy(), "cus", null, null);
        assertFalse(gotManager.hasSafeMode());
        Map<String, Object> errors = gotManager.getErrors();
        assertEquals(Collections.emptyList(), errors.get("ref"));
        assertEquals(Collections.emptyList(), errors.get("db"));
        assertEquals(Collections.emptyMap(), errors.get("duplicateId"));
        assertEquals(Collections.emptyMap(), errors.get("misMatchSchema"));
        assertNotNull(gotManager.getEntityNode("1020001"));
        assertNotNull(gotManager.getEntityNode("acme.salesplus.1050001"));
        assertNotNull(gotManager.getEntityNode("acme.sales.1060001"));
        assertEquals("code,customer,acme_salesplus$priority", fields(gotManager));

        // After destroy the manager is Stopped, and even hasSafeMode throws with that state in the
        // message.
        gotManager.destroy();
        try {
            gotManager.hasSafeMode();
            fail();
        } catch (ERPException e) {
            assertEquals("GOT模型状态错误：Stopped", e.getMessage());
        }
    }

    @Test
    public void appLoadsTheChainAndItsSolution() throws Exception {
        // At app with acme.sales, entities with the acme.salesplus and acme.sales id prefixes are
        // absent and the table lacks the plugin's field.
        GOTManager gotManager = TestModel.load(TestModel.copy(), "app", "acme.sales", null);
        assertEquals("code,customer", fields(gotManager));
        assertNotNull(gotManager.getEntityNode("1020001"));
        assertNull(gotManager.getEntityNode("acme.salesplus.1050001"));
        assertNull(gotManager.getEntityNode("acme.sales.1060001"));
    }

    @Test
    public void plgMergesThePluginsCopyAndWritesItBackInSourceMode() throws Exception {
        File dir = TestModel.copy();
        // Switching the plugin from Package to Source makes a plg load write the merged table back
        // into the plugin's folder.
        TestModel.replace(dir, "Project/Plugin/acme.salesplus/plugin.xml", "Package", "Source");
        GOTManager gotManager = TestModel.load(dir, "plg", "acme.sales", "acme.salesplus");
        assertFalse(gotManager.hasSafeMode());
        assertEquals("code,customer,acme_salesplus$priority", fields(gotManager));
        // The merged table is marked as modified at plg.
        assertEquals("plg", gotManager.getEntityNode(ORDER).getModifiedLayer());
        assertNotNull(gotManager.getEntityNode("acme.salesplus.1050001"));
        assertNull(gotManager.getEntityNode("acme.sales.1060001"));
        // The file written back must contain the customer field and version 2.
        String written = new String(Files.readAllBytes(new File(dir,
                "Project/Plugin/acme.salesplus/got/Table/acme_sales$Order.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("name=\"customer\"") && written.contains("version=\"2\""));
    }

    @Test
    public void extLoadsTheSolutionItsPluginsAndItsExtension() throws Exception {
        // ext with only a solution still loads the plugin's enum and acme.sales.1060001.
        GOTManager gotManager = TestModel.load(TestModel.copy(), "ext", "acme.sales", null);
        assertFalse(gotManager.hasSafeMode());
        assertEquals("code,customer,acme_salesplus$priority", fields(gotManager));
        assertNotNull(gotManager.getEntityNode("acme.salesplus.1050001"));
        assertNotNull(gotManager.getEntityNode("acme.sales.1060001"));
    }

    @Test(timeout = 60000)
    public void noLayerADuplicateNameOrAThrowingCheckFailTheLoad() throws Exception {
        File dir = TestModel.copy();
        // With no layer, initialize throws and the unset-layer message sits on the cause.
        assertEquals("未设置当前层信息", loadError(dir, null).getCause().getMessage());

        // A second DataType named Code fails the load, with the message somewhere down the cause
        // chain.
        TestModel.write(dir, SYS + "DataType/Code2.xml", "<DataType id=\"2000009\" name=\"Code\" type=\"String\"/>");
        assertTrue(messages(loadError(dir, "sys")).contains("DataType存在相同name【Code】实体节点"));

        // A fresh copy, since the previous one still holds the duplicate DataType.
        dir = TestModel.copy();
        // A single-typed Ids.xml fails the cus load, since cus takes its level from that file.
        TestModel.replace(dir, "Project/Model/cus/got/Ids.xml", "<Ids>", "<Ids type=\"single\">");
        assertTrue(messages(loadError(dir, "cus")).contains("Ids.xml文件的格式不正确"));
    }

    @Test
    public void referenceFaultsAreReported() throws Exception {
        File dir = TestModel.copy();
        // Field 1 is String but its EnumType points at enum 1000001, and field 2 is Long but
        // extends DataType Code; each gives a type-mismatch ref error.
        TestModel.write(dir, SYS + "Table/Broken.xml", "<Table id=\"3000009\" name=\"Broken\" createdLayer=\"sys\" "
                + "modifiedLayer=\"sys\"><TableFields>"
                + field("1", "wrongEnum", "String", "1000001\"><Name>EnumType</Name><Value>CustomerStatus")
                + field("2", "wrongType", "Long", "2000001\"><Name>Extends</Name><Value>Code")
                + "</TableFields></Table>");
        // Each FormItem breaks one reference rule, and the expected messages are compared as a
        // set, so their order in the error list does not matter.
        TestModel.write(dir, SYS + "Form/BrokenForm.xml", "<Form id=\"4000009\" name=\"BrokenForm\" createdLayer=\"sys\" "
                + "modifiedLayer=\"sys\"><Properties>"
                + "<Property refentityid=\"3000099\"><Name>Missing</Name><Value>x</Value></Property>"
                + "<Property refentityid=\"3000099\" refinnerid=\"1\"><Name>MissingInner</Name><Value>x</Value></Property>"
                + "</Properties><FormDataSources><FormDataSource id=\"1\" name=\"ds\"><FormDataSourceFields>"
                + item("FormDataSourceField", "2", "code", "Long", "3000001\" refinnerid=\"1", "code")
                + "</FormDataSourceFields></FormDataSource></FormDataSources><FormDesign>"
                + item("FormItem", "3", "noInner", "Label", "3000001\" refinnerid=\"99", "x")
                + item("FormItem", "4", "wrongName", "Label", "2000001", "Wrong")
                + item("FormItem", "5", "noItem", "Label", "2000002", "Amount.Gross")
                + item("FormItem", "6", "noFieldItem", "Label", "3000001\" refinnerid=\"3", "total.Gross")
                + item("FormItem", "7", "wrongInnerName", "Label", "3000001\" refinnerid=\"1", "cod")
                + item("FormItem", "8", "notEnumEditor", "StringEditor", "1000001", "CustomerStatus")
                + item("FormItem", "9", "wrongEditor", "LongEditor", "2000001", "Code")
                + item("FormItem", "10", "wrongFieldEditor", "DateEditor", "3000001\" refinnerid=\"1", "code")
                + "</FormDesign></Form>");
        // Reference faults do not abort the load; they land in the ref list as RefErrorItemVO
        // while the manager stays in safe mode.
        List<RefErrorItemVO> errors = (List<RefErrorItemVO>) safeModeErrors(dir).get("ref");
        assertEquals(new HashSet<>(Arrays.asList(
                "TableField【Broken wrongEnum】属性【EnumType】类型不匹配【String  Enum】",
                "TableField【Broken wrongType】属性【Extends】类型不匹配【Long  DataType】",
                "实体节点属性【Missing】关联节点【3000099】不存在",
                "实体节点属性【MissingInner】关联节点不存在",
                "画面【4000009】数据源字段【2】数据类型与关联表字段类型不匹配【Long  String】",
                "内部节点FormItem【3 noInner】属性【Extends】关联节点不存在",
                "实体节点【Extends】属性值不匹配【Code  Wrong】",
                "实体节点属性【Extends】关联维度项【Amount.Gross】不存在",
                "实体属性【Extends】关联维度项【total.Gross】不存在",
                "内部节点FormItem【7 wrongInnerName】属性【Extends】值不匹配【code  cod】",
                "画面EnumEditor【BrokenForm notEnumEditor】属性【Extends】类型不匹配【StringEditor  Enum】",
                "画面【4000009】LongEditor【9】数据类型与关联表字段类型不匹配【LongEditor  String】",
                "画面【4000009】DateEditor【10】数据类型与关联表字段类型不匹配【DateEditor  String】")),
                errors.stream().map(RefErrorItemVO::getMessage).collect(Collectors.toSet()));
    }

    @Test
    public void databaseIdAndSchemaFaultsAreReported() throws Exception {
        File dir = TestModel.copy();
        // Dropping a column the Customer entity declares gives a db error naming the table and the
        // field.
        TestModel.sql("ALTER TABLE customer DROP COLUMN total");
        List<Map<String, String>> db = (List<Map<String, String>>) safeModeErrors(dir).get("db");
        assertEquals("数据库表【Customer】中不存在字段【total】", db.get(0).get("description"));

        dir = TestModel.copy();
        // Two EnumItems with inner id 1 are reported under the entity id, then the inner id, with
        // both nodes listed.
        TestModel.write(dir, SYS + "Enum/Twice.xml", "<Enum id=\"1000009\" name=\"Twice\" createdLayer=\"sys\" "
                + "modifiedLayer=\"sys\"><EnumItem id=\"1\" name=\"a\"/><EnumItem id=\"1\" name=\"b\"/></Enum>");
        Map<String, Map<String, String>> duplicateId = (Map<String, Map<String, String>>) safeModeErrors(dir).get("duplicateId");
        assertEquals("EnumItem【@name=a】, EnumItem【@name=b】", duplicateId.get("1000009").get("1"));

        dir = TestModel.copy();
        // Odd's id does not fit the Enum type, Low and Short have ids that do not fit the sys
        // layer, and Nameless has an EnumItem without the name attribute, reported with the schema
        // validator's message.
        TestModel.write(dir, SYS + "Enum/Odd.xml", "<Enum id=\"2000009\" name=\"Odd\" createdLayer=\"sys\" modifiedLayer=\"sys\"/>");
        TestModel.write(dir, SYS + "Enum/Low.xml", "<Enum id=\"1010009\" name=\"Low\" createdLayer=\"sys\" modifiedLayer=\"sys\"/>");
        TestModel.write(dir, SYS + "Enum/Short.xml", "<Enum id=\"10\" name=\"Short\" createdLayer=\"sys\" modifiedLayer=\"sys\"/>");
        TestModel.write(dir, SYS + "Enum/Nameless.xml", "<Enum id=\"1000008\" name=\"Nameless\" createdLayer=\"sys\" "
                + "modifiedLayer=\"sys\"><EnumItems><EnumItem id=\"1\"/></EnumItems></Enum>");
        Map<EntityType, List<Map<String, String>>> misMatch =
                (Map<EntityType, List<Map<String, String>>>) safeModeErrors(dir).get("misMatchSchema");
        assertEquals(new HashSet<>(Arrays.asList("实体编号【2000009】与实体类型【Enum】不匹配", "实体编号【1010009】与创建层【sys】层次不匹配",
                "实体编号【10】与创建层【sys】层次不匹配",
                "cvc-complex-type.4: Attribute 'name' must appear on element 'EnumItem'.")),
                misMatch.get(EntityType.Enum).stream().map(error -> error.get("message")).collect(Collectors.toSet()));
    }

    /**
     * The property argument closes the refentityid attribute itself and supplies the Name and the
     * start of the Value, e.g. 1000001"><Name>EnumType</Name><Value>CustomerStatus, which the
     * format completes with </Value>.
     */
    private static String field(String id, String name, String type, String property) {
        return String.format("<TableField id=\"%s\" name=\"%s\" type=\"%s\"><Properties><Property refentityid=\"%s</Value>"
                + "</Property></Properties></TableField>", id, name, type, property);
    }

    /**
     * Builds an inner node with one Extends property; ref may close its attribute and add
     * refinnerid, as in 3000001" refinnerid="1.
     */
    private static String item(String node, String id, String name, String type, String ref, String value) {
        return String.format("<%s id=\"%s\" name=\"%s\" type=\"%s\"><Properties><Property refentityid=\"%s\"><Name>Extends"
                + "</Name><Value>%s</Value></Property></Properties></%s>", node, id, name, type, ref, value, node);
    }

    /**
     * Loads at sys and requires safe mode, so faults are read from getErrors instead of a thrown
     * exception.
     */
    private static Map<String, Object> safeModeErrors(File dir) {
        GOTManager gotManager = TestModel.load(dir, "sys", null, null);
        assertTrue(gotManager.hasSafeMode());
        return gotManager.getErrors();
    }

    /**
     * Registers and initializes directly instead of through TestModel.load, so the
     * RuntimeException can be returned; the manager must be in safe mode afterwards.
     */
    private static RuntimeException loadError(File dir, String layer) {
        DesignerStart.register(dir, layer, null, null);
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        try {
            gotManager.initialize();
            fail();
        } catch (RuntimeException e) {
            assertTrue(gotManager.hasSafeMode());
            return e;
        }
        // fail throws, so this return is never reached.
        return null;
    }

    private static String messages(Throwable e) {
        // Joins the messages down the cause chain, one per line; a null message shows as null.
        return e == null ? "" : e.getMessage() + "\n" + messages(e.getCause());
    }

    /**
     * Names of the order table's TableFields in document order, joined with commas.
     */
    private static String fields(GOTManager gotManager) {
        return gotManager.getEntityNode(ORDER).selectNodes("./TableFields/TableField").stream()
                .map(GOTNode::getName).collect(Collectors.joining(","));
    }
}
