/*
 * An empty implementation of SolutionService that declares no fields or methods.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.SolutionService;

public class SolutionServiceImpl implements SolutionService {
}
