package dravedor.designer.core.plugin;

/**
 * Registered by DesignerManager; nothing in the designer's core calls it.
 */
public interface SolutionPluginAuthorizationManager {
}
