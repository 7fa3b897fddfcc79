package dravedor.designer.got;

import dravedor.designer.got.vtd.NodeProperty;

/**
 * One reference error of the model check: the property and what is wrong with it.
 */
public class RefErrorItemVO {

    private final NodeProperty property;

    private final String message;

    public RefErrorItemVO(NodeProperty property, String message) {
        this.property = property;
        this.message = message;
    }

    public NodeProperty getProperty() {
        return property;
    }

    public String getMessage() {
        return message;
    }
}
