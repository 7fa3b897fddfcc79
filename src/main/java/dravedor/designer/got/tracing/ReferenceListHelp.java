/*
 * Builds an XML tree of everything that refers to a designer node, given the node's type, entity
 * id and inner id, by walking backwards through the reference index that GOTManager keeps.
 * referenceList creates a throwaway "root" element, lets findReferenceNode recurse from it, and
 * returns the first "node" child as XML text. On each visit findReferenceNode adds one "node"
 * element and fills it through findSingleNode. It then picks, by node type, which kinds of
 * referring elements to follow, and recurses with each referrer's element name, entity root id and
 * own id. The expandChildNode flag decides whether the tree stops after one level of referrers.
 */
package dravedor.designer.got.tracing;

import com.ximpleware.NavException;

import dravedor.designer.got.GOTManager;
import dravedor.designer.got.RefEntity;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.got.vtd.NodeProperty;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ReferenceListHelp extends AbstractHelp {
    /**
     * Eagerly created shared instance; the constructor is private, so getInstance is the only way
     * to obtain one.
     */
    private static ReferenceListHelp help = new ReferenceListHelp();

    private ReferenceListHelp() {
    }

    public static ReferenceListHelp getInstance() {
        return help;
    }

    /**
     * @param expandChildNode true：展开所有子节点，false：只展开第二层节点。
     */
    public String referenceList(String nodeType, String entityId, String innerId, boolean expandChildNode) {
        // A NullPointerException anywhere in the walk discards the whole tree and yields null
        // rather than a partial result, for example when a referrer has no entity root element.
        try {
            Element root = DocumentHelper.createElement("root");
            findReferenceNode(root, nodeType, entityId, innerId, expandChildNode);
            // The first "node" child is the start node itself, so the wrapper "root" never appears
            // in the output.
            return root.element("node").asXML();
        } catch (NullPointerException np) {
            np.printStackTrace();
            return null;
        }
    }


    private void findReferenceNode(Element parent, String nodeType, String entityId, String innerId, boolean expandChildNode) {
        // The cut works on the element the new node would go under. Suppose expandChildNode is
        // false. The first call passes because root has no parent. Direct referrers pass because
        // their parent, the start node, sits under "root". Their own referrers would go under an
        // element whose parent is named "node", so they return here. The result is the start node
        // plus one level. When the flag is true, depth is bounded only by the reference data.
        if(!expandChildNode && parent.getParent() != null && !"root".equals(parent.getParent().getName())){
            return ;
        }
        // The node is appended before its referrers are searched, so even a branch that returns
        // early or finds nothing leaves this node in the tree.
        Element node = parent.addElement("node");
        //当前节点信息
        findSingleNode(node, nodeType, entityId, innerId);
        // Enums and data types are referenced at entity level, so every property that references
        // the entity is examined.
        if (nodeType.equals("Enum") || nodeType.equals("DataType") || nodeType.equals("DataTypeArrayItem")) {
            RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
            if (refEntity != null) {
                List<Element> refElements = refEntity.getRefEntityPropertys();
                if (refElements != null) {
                    for (Element element : refElements) {
                        // Each reference entry is a Property element under a Properties container,
                        // so its grandparent is the element that holds the reference.
                        Element _ref = element.getParent().getParent();
                        String _type = _ref.getName();
                        if (_type.equals("DataType") || _type.equals("DataTypeArrayItem") ||
                                _type.equals("TableField") || _type.equals("ReportField") ||
                                _type.equals("FormItem")) {
                            // The referrer's element name becomes the next node type, the id of
                            // its enclosing entity root becomes the entity id, and its own id
                            // becomes the inner id.
                            findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"),
                                    _ref.attributeValue("id"), expandChildNode);
                        }
                    }
                }
            }
        } else if (nodeType.equals("TableField") || nodeType.equals("ReportField")) {
            // Fields are referenced individually, so the inner-level references registered under
            // innerId are used instead of the entity-level ones.
            RefEntity entity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
            if (entity != null && entity.getRefInner(innerId) != null) {
                List<Element> refElements = entity.getRefInner(innerId).getRefInnerPropertys();
                for (Element element : refElements) {
                    //form:FormItem tbf:tableField,rptF:ReportField be:DataTypeRelationItem
                    Element _ref = element.getParent().getParent();
                    String _type = _ref.getName();
                    Element entityRootElement = GOTHelper.getEntityElement(_ref);
                    // Neither FormItem nor FormDataSourceRelationItem has a branch of its own, so
                    // these children get a node filled by findSingleNode and nothing further
                    // beneath them.
                    if (_type.equals("FormItem") || "FormDataSourceRelationItem".equals(_type)) {
                        findReferenceNode(node, _type, entityRootElement.attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
                    }
                }
            }
        } else if (nodeType.equals("Table")) {
            RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
            if (refEntity != null) {
                List<Element> refElements = refEntity.getRefEntityPropertys();
                if (refElements != null) {
                    for (Element element : refElements) {
                        //be:DataTypeRelation rp: ReportDataSource ,qt:QueryTable,fm:FormDataSource,tf:TableRelation
                        Element _ref = element.getParent().getParent();
                        String _type = _ref.getName();
                        if (_type.equals("DataTypeRelation") || _type.equals("TableRelation") ||
                                _type.equals("FormDataSource") || _type.equals("QueryTable") ||
                                _type.equals("Map") || _type.equals("MapRelation")) {
                            findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"),
                                    _ref.attributeValue("id"), expandChildNode);
                        }
                    }
                }
            }
        } else if(nodeType.equals("FormDataSourceField")){
            // Form data source fields are resolved inside the same form entity by XPath rather
            // than through the reference index.
            EntityNode formEntity = ObjectContainer.getInstance(GOTManager.class).getEntityNode(entityId);
            if(formEntity == null) return ;
            // Returning here keeps the node already added, holding only its own information.
            GOTNode dataSourceField = formEntity.getChildNode(innerId);
            if(dataSourceField == null) return ;
            // The field's "Field" property supplies the referenced entity and inner ids that the
            // matching form items must also extend.
            NodeProperty nodeProperty = dataSourceField.getProperty("Field");
            try {
                // Selects form items anywhere under FormDesign on two conditions. Their DataSource
                // property must carry the field's grandparent id as innerid. Their Extends
                // property must point at the same refentityid and refinnerid as the field. For
                // example, a field whose grandparent id is ds1 and whose Field points to T1/f2
                // matches a FormItem with DataSource innerid 'ds1' and Extends refentityid 'T1',
                // refinnerid 'f2'.
                List<GOTNode> nodeList = formEntity.selectNodes(String.format("./FormDesign//FormItem[ Properties/Property[@innerid='%s' and Name/text()='DataSource']" +
                        " and Properties/Property[@refentityid='%s' and @refinnerid='%s' and Name/text()='Extends']]",
                        dataSourceField.getParent().getParent().getId(), nodeProperty.getAttributeValue("refentityid"),
                        nodeProperty.getAttributeValue("refinnerid")));
                for(GOTNode formItem : nodeList){
                    // The matched items live in the same form, so the entity id is passed on
                    // unchanged.
                    findReferenceNode(node, formItem.getNodeType(), entityId, formItem.getId(), expandChildNode);
                }
            } catch (NavException e) {
            }
        } else if (nodeType.equals("TableIndex")) {
            // For a table index only form data sources that reference it are followed.
            RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
            if (refEntity != null && refEntity.getRefInner(innerId) != null) {
                List<Element> refElements = refEntity.getRefInner(innerId).getRefInnerPropertys();
                for (Element element : refElements) {
                    //be:DataTypeRelation rda:ReportDataSource ,qt:QueryTable,fm:FormDataSource,tf:TableRelation
                    Element _ref = element.getParent().getParent();
                    String _type = _ref.getName();
                    Element entityRootElement = GOTHelper.getEntityElement(_ref);
                    if (_type.equals("FormDataSource")) {
                        findReferenceNode(node, _type, entityRootElement.attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
                    }
                }
            }
        } else if (nodeType.equals("TableFieldGroup")) {
            // For a field group only form items that reference it are followed.
            RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
            if (refEntity != null && refEntity.getRefInner(innerId) != null) {
                List<Element> refElements = refEntity.getRefInner(innerId).getRefInnerPropertys();
                for (Element element : refElements) {
                    //form:FormItem
                    Element _ref = element.getParent().getParent();
                    String _type = _ref.getName();
                    Element entityRootElement = GOTHelper.getEntityElement(_ref);
                    if (_type.equals("FormItem")) {
                        findReferenceNode(node, _type, entityRootElement.attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
                    }
                }
            }
        } else if (nodeType.equals("MenuItem")) {
            // Menu items are followed to tables, menu references, form items and data type
            // relations that point at them.
            RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
            if (refEntity != null) {
                List<Element> refElements = refEntity.getRefEntityPropertys();
                if (refElements != null) {
                    for (Element element : refElements) {
                        //tb:Table,mmi:MenuRefMenuItem tmi:TableRefMenuItem,rp:Report
                        Element _ref = element.getParent().getParent();
                        String _type = _ref.getName();
                        if (_type.equals("Table") || _type.equals("MenuRefMenuItem") || _type.equals("FormItem")
                                || "DataTypeRelation".equals(_type)) {
                            findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"),
                                    _ref.attributeValue("id"), expandChildNode);
                        }
                    }
                }
            }
        } else if (nodeType.equals("Form")) {
            // Forms are followed to the menu items, form items, table fields and data types that
            // reference the form entity.
            RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
            if (refEntity != null) {
                List<Element> refElements = refEntity.getRefEntityPropertys();
                if (refElements != null) {
                    for (Element element : refElements) {
                        //menuItem:MenuItem
                        Element _ref = element.getParent().getParent();
                        String _type = _ref.getName();
                        if (_type.equals("MenuItem")
                                || "FormItem".equals(_type)
                                || "TableField".equals(_type)
                                || "DataType".equals(_type) ) {
                            findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"),
                                    _ref.attributeValue("id"), expandChildNode);
                        }
                    }
                }
            }
        } else if (nodeType.equals("Report")) {
            // Reports are followed only to menu items that reference them.
            RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
            if (refEntity != null) {
                List<Element> refElements = refEntity.getRefEntityPropertys();
                if (refElements != null) {
                    for (Element element : refElements) {
                        Element _ref = element.getParent().getParent();
                        String _type = _ref.getName();
                        //menuItem:MenuItem
                        if (_type.equals("MenuItem")) {
                            findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"),
                                    _ref.attributeValue("id"), expandChildNode);
                        }
                    }
                }
            }
        } else if("Menu".equals(nodeType)){
            // For menus every referrer is followed, whatever its type.
            RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
            if(refEntity != null){
                List<Element> refElements = refEntity.getRefEntityPropertys();
                if(refElements != null){
                    for(Element element : refElements){
                        Element _ref = element.getParent().getParent();
                        String _type = _ref.getName();
                        findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"),
                                _ref.attributeValue("id"), expandChildNode);
                    }
                }
            }
        }
    }

}
