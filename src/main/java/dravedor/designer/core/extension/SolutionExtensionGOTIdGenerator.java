package dravedor.designer.core.extension;

/**
 * Registered by DesignerManager; nothing in the designer's core calls it.
 */
public interface SolutionExtensionGOTIdGenerator {
}
