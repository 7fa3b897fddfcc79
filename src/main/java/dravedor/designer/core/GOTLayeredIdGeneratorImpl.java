/*
 * An empty implementation of GOTIdGenerator that declares no fields or methods.
 */
package dravedor.designer.core;

public class GOTLayeredIdGeneratorImpl implements GOTIdGenerator {
}
