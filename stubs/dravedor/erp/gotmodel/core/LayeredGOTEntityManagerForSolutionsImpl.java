/*
 * Stand-in for the maker's GOT model library (no registry serves it): tells an entity's type from
 * its id, "<namespace>.<simple id>" or a bare simple id, by the two leading digits of the simple id.
 */
package dravedor.erp.gotmodel.core;

public class LayeredGOTEntityManagerForSolutionsImpl implements LayeredGOTEntityManager {

    @Override
    public EntityType getEntityType(String entityId) {
        if (entityId == null) {
            return null;
        }
        String simpleId = entityId.substring(entityId.lastIndexOf('.') + 1);
        if (simpleId.startsWith("10")) {
            return EntityType.Enum;
        } else if (simpleId.startsWith("20")) {
            return EntityType.DataType;
        } else if (simpleId.startsWith("30")) {
            return EntityType.Table;
        } else if (simpleId.startsWith("40")) {
            return EntityType.Form;
        } else if (simpleId.startsWith("50")) {
            return EntityType.MenuItem;
        } else if (simpleId.startsWith("60")) {
            return EntityType.Menu;
        } else if (simpleId.startsWith("80")) {
            return EntityType.Class;
        } else if (simpleId.startsWith("73")) {
            return EntityType.Report;
        }
        return null;
    }
}
