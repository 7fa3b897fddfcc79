/*
 * Stand-in for the maker's GOT model library (no registry serves it).
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.gotmodel.core.EntityType;

public class GOTDom4jUtils {

    /**
     * The folder under got/ that holds the entities of a type.
     */
    public static String getEntityTypeRelativePath(EntityType entityType) {
        return entityType.name();
    }
}
