/*
 * An empty implementation of SolutionPluginFactory that declares no fields or methods.
 */
package dravedor.designer.core.plugin;

public class SolutionPluginFactoryImpl implements SolutionPluginFactory {
}
