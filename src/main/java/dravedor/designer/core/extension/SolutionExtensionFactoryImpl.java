/*
 * An empty implementation of SolutionExtensionFactory that declares no fields or methods.
 */
package dravedor.designer.core.extension;

public class SolutionExtensionFactoryImpl implements SolutionExtensionFactory {
}
