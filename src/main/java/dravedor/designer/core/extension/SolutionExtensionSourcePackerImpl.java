/*
 * An empty implementation of SolutionExtensionSourcePacker that declares no fields or methods.
 */
package dravedor.designer.core.extension;

public class SolutionExtensionSourcePackerImpl implements SolutionExtensionSourcePacker {
}
