/*
 * An empty implementation of DatabaseService that declares no fields or methods.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.DatabaseService;

public class DatabaseServiceImpl implements DatabaseService {
}
