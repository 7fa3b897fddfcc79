/*
 * A NodeProperty pairs a Property element with its owning node. The entity id, owner id and name
 * are read once at construction and form its identity in equals and hashCode. Because of that,
 * contains and remove on the RefEntity and RefInner lists match properties taken from another
 * parse of the same entity. The value, the reference ids and the fragment are read live from the
 * entity's nav on each call.
 */
package dravedor.designer.got.vtd;

import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Objects;

/**
 * A Property element (Property under Properties under its owner) and the node that owns it.
 */
public class NodeProperty {

    private final GOTNode property;

    private final GOTNode owner;

    private final String entityId;

    private final String ownerId;

    private final String name;

    public NodeProperty(GOTNode property, GOTNode owner) {
        this.property = property;
        this.owner = owner;
        // These three are read once here, so equality and hashing do not depend on later nav
        // reads.
        this.entityId = owner.getEntity().getId();
        this.ownerId = owner.getId();
        this.name = childText("Name");
    }

    /**
     * The node that owns the property.
     */
    public GOTNode getGOTNode() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        // Read anew on each call, unlike name.
        return childText("Value");
    }

    public String getRefEntityId() {
        return property.getAttributeValue("refentityid");
    }

    public String getRefInnerId() {
        return property.getAttributeValue("refinnerid");
    }

    public String getAttributeValue(String name) throws NavException {
        return property.attributeValue(name);
    }

    public String dumpFragment() {
        return property.asXML();
    }

    private String childText(String child) {
        EntityNode entity = property.getEntity();
        VTDNav nav = entity.acquireEntityNav();
        try {
            property.recoverNode();
            // A missing child gives null; for example, a Property with no Value element returns
            // null.
            if (!nav.toElement(VTDNav.FIRST_CHILD, child)) {
                return null;
            }
            int text = nav.getText();
            // A child with no text token, such as <Value/>, gives "" rather than null.
            return text == -1 ? "" : nav.toString(text);
        } catch (NavException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("属性【%s】读取错误", child), e);
        } finally {
            entity.releaseEntityNav();
        }
    }

    /**
     * Two properties are equal when their entity, owner and name are: a property of a freshly
     * parsed copy of an entity equals the one that was indexed.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NodeProperty)) {
            return false;
        }
        NodeProperty other = (NodeProperty) obj;
        // The token indexes are left out, so the same property found at another index in a fresh
        // parse still counts as equal.
        return Objects.equals(entityId, other.entityId) && Objects.equals(ownerId, other.ownerId)
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two consistent.
        return Objects.hash(entityId, ownerId, name);
    }
}
