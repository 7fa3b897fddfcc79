/*
 * An empty implementation of KettleService that declares no fields or methods.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.KettleService;

public class KettleServiceImpl implements KettleService {
}
