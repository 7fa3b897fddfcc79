/*
 * An empty implementation of SolutionExtensionGOTIdGenerator that declares no fields or methods.
 */
package dravedor.designer.core.extension;

public class SolutionExtensionGOTIdGeneratorImpl implements SolutionExtensionGOTIdGenerator {
}
