package dravedor.designer.core.solution;

/**
 * Registered by DesignerManager; nothing in the designer's core calls it.
 */
public interface SolutionFactory {
}
