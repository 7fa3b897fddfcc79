/*
 * Stand-in for the maker's GOT model library (no registry serves it).
 */
package dravedor.erp.gotmodel.core;

public interface LayeredGOTEntityManager {

    /**
     * The entity type that an entity id names, or null when it names none.
     */
    EntityType getEntityType(String entityId);
}
