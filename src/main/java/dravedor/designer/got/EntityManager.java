package dravedor.designer.got;

/**
 * Registered by DesignerManager; nothing in the designer's core calls it.
 */
public interface EntityManager {
}
