/*
 * An empty implementation of EntityManager that declares no fields or methods.
 */
package dravedor.designer.got;

public class EntityManagerImpl implements EntityManager {
}
