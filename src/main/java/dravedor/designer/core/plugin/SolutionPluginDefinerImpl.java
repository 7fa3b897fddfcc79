/*
 * An empty implementation of SolutionPluginDefiner that declares no fields or methods.
 */
package dravedor.designer.core.plugin;

public class SolutionPluginDefinerImpl implements SolutionPluginDefiner {
}
