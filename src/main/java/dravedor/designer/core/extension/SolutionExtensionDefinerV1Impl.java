/*
 * An empty implementation of SolutionExtensionDefiner that declares no fields or methods.
 */
package dravedor.designer.core.extension;

public class SolutionExtensionDefinerV1Impl implements SolutionExtensionDefiner {
}
