/*
 * An empty implementation of SolutionGOTIdGenerator that declares no fields or methods.
 */
package dravedor.designer.core.solution;

public class SolutionGOTIdGeneratorImpl implements SolutionGOTIdGenerator {
}
