/*
 * An empty implementation of SolutionPluginGOTIdGenerator that declares no fields or methods.
 */
package dravedor.designer.core.plugin;

public class SolutionPluginGOTIdGeneratorImpl implements SolutionPluginGOTIdGenerator {
}
