package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.datadictionary.Datadictionary;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * The data dictionary of the loaded model: its Table entities. It reads the GOTManager without
 * waiting for the ready latch, because the database check runs before the latch is released.
 */
class DesignerDatadictionaryImpl implements Datadictionary {

    @Override
    public Collection<String> getTableIds() {
        return gotManager().getEntityNodes(EntityType.Table).stream().map(GOTNode::getId).collect(Collectors.toList());
    }

    @Override
    public String getTableName(String tableId) {
        return gotManager().getEntityNode(tableId).getName();
    }

    @Override
    public Collection<String> getFieldNames(String tableId) {
        return names(tableId, "./TableFields/TableField");
    }

    @Override
    public Collection<String> getIndexNames(String tableId) {
        return names(tableId, "./TableIndexes/TableIndex");
    }

    private Collection<String> names(String tableId, String xpath) {
        return gotManager().getEntityNode(tableId).selectNodes(xpath).stream().map(GOTNode::getName)
                .collect(Collectors.toList());
    }

    private GOTManager gotManager() {
        return ObjectContainer.getInstance(GOTManager.class);
    }
}
