package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.got.vtd.NodeProperty;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Element;

/**
 * The properties that refer to one inner node of an entity.
 */
public class RefInner {

    private final RefEntity refEntity;

    private volatile String refInnerId;

    private final List<NodeProperty> refInnerPropertyList = new CopyOnWriteArrayList<>();

    public RefInner(RefEntity refEntity, String refInnerId) {
        this.refEntity = refEntity;
        this.refInnerId = refInnerId;
    }

    /**
     * Null when the entity or its inner node is not there.
     */
    public GOTNode getRefInnerNode() {
        EntityNode entityNode = refEntity.getEntityNode();
        return entityNode == null ? null : entityNode.getChildNode(refInnerId);
    }

    public void setRefInnerId(String refInnerId) {
        this.refInnerId = refInnerId;
    }

    public List<NodeProperty> getRefInnerPropertyList() {
        return refInnerPropertyList;
    }

    /**
     * Each property as its Property element inside a parsed copy of its entity.
     */
    public List<Element> getRefInnerPropertys() {
        return RefEntity.toPropertyElements(refInnerPropertyList);
    }

    public boolean containsRefElement(NodeProperty property) {
        return refInnerPropertyList.contains(property);
    }

    public void addRefElement(NodeProperty property) {
        refInnerPropertyList.add(property);
    }

    public void removeRefElement(NodeProperty property) {
        refInnerPropertyList.remove(property);
    }
}
