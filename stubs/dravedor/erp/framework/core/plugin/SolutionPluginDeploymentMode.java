/*
 * Stand-in for the maker's framework (no registry serves it): how a plugin is deployed.
 */
package dravedor.erp.framework.core.plugin;

public enum SolutionPluginDeploymentMode {
    Source, Package
}
