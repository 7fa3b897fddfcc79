/*
 * An empty implementation of CodeService that declares no fields or methods.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.CodeService;

public class CodeServiceImpl implements CodeService {
}
