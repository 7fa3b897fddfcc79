package dravedor.designer.services;

/**
 * Registered by DesignerManager; nothing in the designer's core calls it.
 */
public interface KettleService {
}
