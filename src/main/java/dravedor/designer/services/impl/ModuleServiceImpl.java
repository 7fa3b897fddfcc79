/*
 * An empty implementation of ModuleService that declares no fields or methods.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.ModuleService;

public class ModuleServiceImpl implements ModuleService {
}
