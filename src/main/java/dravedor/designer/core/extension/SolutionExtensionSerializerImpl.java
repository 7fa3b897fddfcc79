/*
 * An empty implementation of SolutionExtensionSerializer that declares no fields or methods.
 */
package dravedor.designer.core.extension;

public class SolutionExtensionSerializerImpl implements SolutionExtensionSerializer {
}
