/*
 * Stand-in for the maker's GOT model library (no registry serves it): registered by the designer,
 * called by nothing here.
 */
package dravedor.erp.gotmodel.core;

public interface GOTLocator {
}
