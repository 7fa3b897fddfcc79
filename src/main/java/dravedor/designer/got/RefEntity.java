package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.NodeProperty;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Element;

/**
 * The properties that refer to one entity: those naming the entity itself, and per inner node those
 * naming that node. Safe for the parallel addEntity calls of initialize.
 */
public class RefEntity {

    private volatile String entityId;

    private final List<NodeProperty> refEntityPropertyList = new CopyOnWriteArrayList<>();

    private final Map<String, RefInner> refInners = new ConcurrentHashMap<>();

    public RefEntity(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * The referred entity as the GOTManager holds it now; null when it is not loaded.
     */
    public EntityNode getEntityNode() {
        return ObjectContainer.getInstance(GOTManager.class).getEntityNode(entityId);
    }

    public List<NodeProperty> getRefEntityPropertyList() {
        return refEntityPropertyList;
    }

    /**
     * Each property as its Property element inside a parsed copy of its entity.
     */
    public List<Element> getRefEntityPropertys() {
        return toPropertyElements(refEntityPropertyList);
    }

    public boolean containsRefElement(NodeProperty property) {
        return refEntityPropertyList.contains(property);
    }

    public void addRefElement(NodeProperty property) {
        refEntityPropertyList.add(property);
    }

    public void removeRefElement(NodeProperty property) {
        refEntityPropertyList.remove(property);
    }

    public Map<String, RefInner> getRefInners() {
        return refInners;
    }

    public RefInner getRefInner(String innerId) {
        return refInners.get(innerId);
    }

    public void putRefInner(String innerId, RefInner refInner) {
        refInners.put(innerId, refInner);
    }

    public void removeRefInner(String innerId) {
        refInners.remove(innerId);
    }

    static List<Element> toPropertyElements(List<NodeProperty> properties) {
        List<Element> elements = new ArrayList<>();
        for (NodeProperty property : properties) {
            Element entity = property.getGOTNode().getEntity().toElement();
            elements.add((Element) entity.selectSingleNode(GOTHelper.getPropertyPath(property)));
        }
        return elements;
    }
}
