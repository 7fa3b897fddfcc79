/*
 * Tests ReferenceListHelp.referenceList, which returns XML rooted at the traced node, with the
 * nodes that refer to it as child elements. Those children are nested further when expandChildNode
 * is true, and only direct referrers appear otherwise. The model is loaded once for the class at
 * sys, so every test shares it and none may change it. tree() flattens that XML into a one-line
 * string with children sorted, so the expected strings do not depend on the order referenceList
 * emits them.
 */
package dravedor.designer.got.tracing;

import static org.junit.Assert.assertEquals;

import dravedor.designer.TestModel;

import java.util.stream.Collectors;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReferenceListHelpTest {

    /**
     * Runs once before all tests; referenceList is reached through the singleton and works on this
     * loaded model.
     */
    @BeforeClass
    public static void load() throws Exception {
        TestModel.load(TestModel.copy(), "sys", null, null);
    }

    @Test
    public void tracesTheWholeTreeOrTheDirectReferrers() throws Exception {
        // Expanded, the MenuItem's own referrers nest under it; unexpanded, only the direct
        // referrer remains.
        assertEquals("Form CustomerForm/ [MenuItem CustomerList/CustomerList [MenuRefMenuItem Customers/list "
                + "Table Customer/Customer [FormDataSource CustomerForm/customer]]]", trace("Form", "4000001", null, true));
        assertEquals("Form CustomerForm/ [MenuItem CustomerList/CustomerList]", trace("Form", "4000001", null, false));
    }

    @Test
    public void eachNodeTypeFollowsItsOwnReferrers() throws Exception {
        // Each row is node type, entity id, inner id (null for a whole entity) and expected tree;
        // rows without brackets, such as customer_status, have no referrers.
        String[][] cases = {
            {"Enum", "1000001", null, "Enum CustomerStatus/ [DataType StatusType/StatusType FormItem CustomerForm/statusEdit "
                + "ReportField CustomerReport/status [FormItem CustomerForm/reportStatus] TableField Customer/status]"},
            {"DataType", "2000001", null, "DataType Code/ [TableField Customer/code [FormItem CustomerForm/codeEdit] "
                + "TableField acme_sales$Order/code]"},
            {"DataTypeArrayItem", "2000002", "2", "DataTypeArrayItem Amount/Tax [TableField Customer/total "
                + "[FormItem CustomerForm/taxEdit]]"},
            {"TableField", "3000001", "1", "TableField Customer/code [FormItem CustomerForm/codeEdit]"},
            {"ReportField", "7300001", "1", "ReportField CustomerReport/status [FormItem CustomerForm/reportStatus]"},
            {"Table", "3000001", null, "Table Customer/ [FormDataSource CustomerForm/customer]"},
            {"FormDataSourceField", "4000001", "2", "FormDataSourceField CustomerForm/code [FormItem CustomerForm/codeEdit]"},
            {"TableIndex", "3000001", "5", "TableIndex Customer/customer_code [FormDataSource CustomerForm/customer]"},
            {"TableIndex", "3000001", "7", "TableIndex Customer/customer_status"},
            {"TableFieldGroup", "3000001", "4", "TableFieldGroup Customer/main [FormItem CustomerForm/mainGroup]"},
            {"TableFieldGroup", "3000001", "6", "TableFieldGroup Customer/detail"},
            {"MenuItem", "5000001", null, "MenuItem CustomerList/ [MenuRefMenuItem Customers/list "
                + "Table Customer/Customer [FormDataSource CustomerForm/customer]]"},
            {"Report", "7300001", null, "Report CustomerReport/ [MenuItem CustomerReport/CustomerReport "
                + "[MenuRefMenuItem Customers/report]]"},
            {"Menu", "6000001", null, "Menu Customers/ [MenuRefMenu Main/customers]"}};
        for (String[] c : cases) {
            assertEquals(c[3], trace(c[0], c[1], c[2], true));
        }
    }

    private static String trace(String nodeType, String entityId, String innerId, boolean expandChildNode) throws Exception {
        String xml = ReferenceListHelp.getInstance().referenceList(nodeType, entityId, innerId, expandChildNode);
        return tree(DocumentHelper.parseText(xml).getRootElement());
    }

    /**
     * type entityName/name [referrers, sorted].
     */
    private static String tree(Element node) {
        // Children are rendered recursively and sorted as strings; a missing name attribute
        // renders empty, giving forms like Form CustomerForm/.
        String children = node.elements().stream().map(ReferenceListHelpTest::tree).sorted().collect(Collectors.joining(" "));
        // trim drops the trailing space left when a node has no children.
        return String.format("%s %s/%s %s", node.attributeValue("type"), node.attributeValue("entityName"),
                node.attributeValue("name", ""), children.isEmpty() ? "" : "[" + children + "]").trim();
    }
}
