/*
 * An empty implementation of SolutionPluginAuthorizationManager that declares no fields or
 * methods.
 */
package dravedor.designer.core.plugin;

public class SourceBasedSolutionPluginAuthorizationManagerImpl implements SolutionPluginAuthorizationManager {
}
