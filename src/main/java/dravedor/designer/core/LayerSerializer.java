package dravedor.designer.core;

/**
 * Registered by DesignerManager; nothing in the designer's core calls it.
 */
public interface LayerSerializer {
}
