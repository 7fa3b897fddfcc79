/*
 * Tests GOTManager lookups and its addEntity, updateEntity and removeEntity edits on a model
 * loaded at sys by TestModel.load. Edits take entity XML strings. Each edit must also keep the
 * reference index current; getRefEntity(id) exposes it as the properties of other entities that
 * point at id. A refused edit throws a RuntimeException and leaves the model unchanged, which the
 * last asserts of the refusal test check.
 */
package dravedor.designer.got;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.designer.TestModel;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Test;

public class GOTManagerEditTest {

    /**
     * MenuItem with fixed id 5000003: the first placeholder is its name, the second the
     * refentityid of its Open property (a caller may close it and append a refinnerid attribute),
     * the third the property value.
     */
    private static final String MENU_ITEM = "<MenuItem id=\"5000003\" name=\"%s\" createdLayer=\"sys\" modifiedLayer=\"sys\">"
            + "<Properties><Property refentityid=\"%s\"><Name>Open</Name><Value>%s</Value></Property></Properties></MenuItem>";

    @Test
    public void readsEntitiesByIdNameAndType() throws Exception {
        File dir = TestModel.copy();
        // An id that does not fit its type is only found by getEntitys, which parses it apart.
        TestModel.write(dir, "Project/Model/sys/got/Enum/Odd.xml", "<Enum id=\"2000009\" name=\"Odd\"/>");
        GOTManager gotManager = TestModel.load(dir, "sys", null, null);
        assertEquals("Customer", gotManager.getEntityNode("3000001").getName());
        assertEquals("Customer", gotManager.getEntity("3000001").attributeValue("name"));
        // Unknown ids and names give null instead of throwing.
        assertNull(gotManager.getEntityNode("3000099"));
        assertNull(gotManager.getEntity("3000099"));
        assertEquals("3000001", gotManager.getEntityNodeByName(EntityType.Table, "Customer").getId());
        assertEquals("3000001", gotManager.getEntityByName(EntityType.Table, "Customer").attributeValue("id"));
        assertNull(gotManager.getEntityNodeByName(EntityType.Table, "Nobody"));
        assertNull(gotManager.getEntityByName(EntityType.Table, "Nobody"));
        assertEquals(5, gotManager.getEntityNodes(EntityType.Enum).size());
        // Solution and plugin entities carry their solution or plugin name as an id prefix, as in
        // acme.sales.1060001.
        assertEquals(set("1000001", "1020001", "2000009", "acme.salesplus.1050001", "acme.sales.1060001"),
                gotManager.getEntitys(EntityType.Enum).keySet());
        // The copied model holds 16 entities (the edit test returns to 16), plus the Odd enum
        // written above.
        assertEquals(17, gotManager.getEntitys().size());
    }

    @Test
    public void addUpdateAndRemoveKeepTheReferenceIndex() throws Exception {
        GOTManager gotManager = TestModel.load(TestModel.copy(), "sys", null, null);
        String added = String.format(MENU_ITEM, "OpenForm", "4000001", "CustomerForm");
        // Adding the item indexes its Open reference, so 4000001 now has the existing 5000001 and
        // the new 5000003 as referrers.
        gotManager.addEntity(added);
        assertEquals(set("5000001", "5000003"), referrers(gotManager, "4000001"));

        // updateEntity takes the new XML first and the current XML second; renaming and
        // retargeting to 7300001 must move the reference from 4000001 to 7300001.
        gotManager.updateEntity(String.format(MENU_ITEM, "OpenReport", "7300001", "CustomerReport"), added);
        assertNull(gotManager.getEntityNodeByName(EntityType.MenuItem, "OpenForm"));
        assertEquals("5000003", gotManager.getEntityNodeByName(EntityType.MenuItem, "OpenReport").getId());
        assertEquals(set("5000001"), referrers(gotManager, "4000001"));
        assertEquals(set("5000002", "5000003"), referrers(gotManager, "7300001"));

        gotManager.removeEntity("5000003");
        // Removing an id absent from the model is expected to pass without error.
        gotManager.removeEntity("5000099");
        assertNull(gotManager.getEntityNode("5000003"));
        assertEquals(set("5000002"), referrers(gotManager, "7300001"));
        assertEquals(16, gotManager.getEntitys().size());
    }

    @Test
    public void editsThatBreakTheModelAreRefused() throws Exception {
        GOTManager gotManager = TestModel.load(TestModel.copy(), "sys", null, null);
        // Each row is entity XML and the message addEntity must throw: duplicate id, duplicate
        // name within the type, duplicate inner id, reference to a missing entity, and reference
        // to a missing inner node of an existing entity.
        String[][] cases = {
            {"<Enum id=\"1000001\" name=\"Other\"/>", "Enum存在相同Id【1000001】实体节点"},
            {"<Enum id=\"1000009\" name=\"CustomerStatus\"/>", "Enum存在相同name【CustomerStatus】实体节点"},
            {"<Enum id=\"1000009\" name=\"Twice\"><EnumItem id=\"1\" name=\"a\"/><EnumItem id=\"1\" name=\"b\"/></Enum>",
                "内部节点编号【1】重复：【type=EnumItem, name=a】, 【type=EnumItem, name=b】"},
            {String.format(MENU_ITEM, "Lost", "4000099", "x"), "属性Open关联实体节点4000099不存在"},
            {String.format(MENU_ITEM.replace("5000003", "5000004"), "LostInner", "4000001\" refinnerid=\"99", "x"),
                "属性Open关联实体内部节点不存在：entityId=4000001, innerId=99"}};
        for (String[] c : cases) {
            try {
                gotManager.addEntity(c[0]);
                fail(c[0]);
            } catch (RuntimeException e) {
                // These messages are compared after trim, unlike the update messages below, which
                // must match exactly.
                assertEquals(c[1], e.getMessage().trim());
            }
        }
        String customerList = gotManager.getEntityNode("5000001").asXML();
        // Each row is new XML, current XML and expected message: current XML that differs from the
        // stored node with that id, an id absent from the model, and a rename onto a name another
        // MenuItem uses.
        String[][] updates = {{customerList, gotManager.getEntityNode("5000002").asXML(),
            "当前节点【5000001】与原始节点【5000002】不一致，无法更新"},
            {customerList.replace("5000001", "5000099"), customerList.replace("5000001", "5000099"),
                "GOT模型中不存在节点【5000099】,无法更新"},
            {customerList.replace("CustomerList", "CustomerReport"), customerList, "MenuItem存在相同name【CustomerReport】实体节点"}};
        for (String[] c : updates) {
            try {
                gotManager.updateEntity(c[0], c[1]);
                fail(c[2]);
            } catch (RuntimeException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
        // The refused updates leave both menu items as they were.
        assertEquals("5000002", gotManager.getEntityNodeByName(EntityType.MenuItem, "CustomerReport").getId());
        assertEquals("CustomerList", gotManager.getEntityNode("5000001").getName());
    }

    @Test
    public void theReferenceIndexTellsWhatRefersToAnEntity() throws Exception {
        GOTManager gotManager = TestModel.load(TestModel.copy(), "sys", null, null);
        // getRefEntities holds the same object that getRefEntity returns for an id.
        assertTrue(gotManager.getRefEntities().contains(gotManager.getRefEntity("1000001")));
        assertTrue(gotManager.ifRefExists("7300001"));
        // Left with the form item's reference to the report's field, which does not count.
        gotManager.removeEntity("5000002");
        assertFalse(gotManager.ifRefExists("7300001"));
        // The report's entry and its inner field 1 stay in the index even though ifRefExists is
        // now false.
        assertNotNull(gotManager.getRefEntity("7300001").getRefInner("1"));

        Element customer = gotManager.getEntity("3000001");
        // The group is detached from the live Element; removeNotExistInner then drops index
        // entries for inner ids no longer in the entity, here 4, and keeps the rest, such as 5.
        customer.selectSingleNode(".//TableFieldGroup[@id='4']").detach();
        gotManager.removeNotExistInner(customer);
        assertNull(gotManager.getRefEntity("3000001").getRefInner("4"));
        assertNotNull(gotManager.getRefEntity("3000001").getRefInner("5"));

        // printRefEntitys renders the index as XML; the property under 4000001's refElement has
        // three attribute values, joined here in document order.
        Document printed = gotManager.printRefEntitys();
        assertEquals("5000001 5000001 Form", ((Element) printed.selectSingleNode(
                "//refEntity[@entityId='4000001']/refElement/property")).attributes().stream()
                .map(attribute -> attribute.getValue()).collect(Collectors.joining(" ")));
    }

    /**
     * Ids of the entities owning the properties that refer to entityId, so several properties of
     * one entity count once.
     */
    private static Set<String> referrers(GOTManager gotManager, String entityId) {
        return gotManager.getRefEntity(entityId).getRefEntityPropertyList().stream()
                .map(property -> property.getGOTNode().getEntity().getId()).collect(Collectors.toSet());
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
