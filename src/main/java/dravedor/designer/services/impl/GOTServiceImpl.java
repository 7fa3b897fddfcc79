/*
 * An empty implementation of GOTService that declares no fields or methods.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.GOTService;

public class GOTServiceImpl implements GOTService {
}
