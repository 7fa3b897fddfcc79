/*
 * Keeps the GOT model in memory. Every entity node is indexed by type and id and by type and name,
 * and a reverse index maps each referenced entity to the properties that point at it. initialize
 * walks the layer chain from "sys" upward, adds the solution, plugin and extension entities for
 * the current layer, keeps the last bytes seen per id, and registers each entity through
 * addEntity. postInitializing then runs a database-structure check, a reference check and an
 * id/schema check concurrently. It sets Ready only when all four error collections are empty,
 * otherwise Fragile. Threads in checkReady wait on a latch until then, and later adds, updates and
 * removals keep the indexes in step.
 */
package dravedor.designer.got;

import com.ximpleware.NavException;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.got.vtd.NodeProperty;
import dravedor.designer.services.LayerService;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.framework.util.PerformanceTimeWatch;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitorAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implements GOTManager over three concurrent indexes. initialize fills them, and addEntity,
 * updateEntity and removeEntity keep them in step afterwards; the error collections gathered
 * during initialization decide between Ready and Fragile.
 */
public class GOTManagerImpl implements GOTManager {
	/**
	 * Stopped before the first initialize and after destroy, Initializing while loading. Ready
	 * when every check passed, Fragile when any check found errors or loading failed. Fragile
	 * still passes checkReady, but hasSafeMode reports true and the reference-index methods return
	 * early.
	 */
	private static enum State {
		Initializing, Ready, Fragile, Stopped
	}

	private static Logger log = Logger.getLogger(GOTManager.class);
	/**
	 * Changed inside the synchronized initialize and destroy; checkReady reads it after waiting on
	 * readyLatch.
	 */
	private State state = State.Stopped;
	/**
	 * Entity type -> entity id -> parsed node. initialize creates one inner map per EntityType up
	 * front, so get(entityType) is non-null for every type while loaded.
	 */
	private volatile Map<EntityType, Map<String, EntityNode>> entitysMap = new ConcurrentHashMap<>();
	/**
	 * Entity type -> entity name -> entity id. It lives beside entitysMap so names stay unique per
	 * type and a name lookup costs two map reads.
	 */
	private volatile Map<EntityType, Map<String, String>> entityNameIdMapping = new ConcurrentHashMap<>();
	/**
	 * Reverse reference index: referenced entity id -> RefEntity. A RefEntity holds the properties
	 * pointing at that entity and, per referenced inner node id, a RefInner with the properties
	 * pointing at that node. destroy sets it to null.
	 */
	private volatile Map<String, RefEntity> refEntities = new ConcurrentHashMap<>();
	/**
	 * A new latch of count one is made for each initialize, and every path through
	 * postInitializing counts it down, which releases threads waiting in checkReady.
	 */
	private CountDownLatch readyLatch;
	/**
	 * Reference problems found while initializing, from recordError and from the reference check
	 * in postInitializing; any entry leaves the state Fragile.
	 */
	private List<RefErrorItemVO> refErrors = new ArrayList<>();
	/**
	 * Rows from the database structure check, each with the keys tableId, tableName and
	 * description.
	 */
	private List<Map<String, String>> modelDBConsistency = new ArrayList<>();
	/**
	 * Per entity type, one row for each entity that failed the id-prefix, layer-level or schema
	 * check, with the keys id, name and message.
	 */
	private Map<EntityType,List<Map<String,String>>> misMatchSchemas = new HashMap<>();

	/**
	 * Entity id -> duplicated inner id -> text listing the nodes that share that id; addEntity
	 * fills it during initialization.
	 */
	private Map<String, Map<String, String>> duplicateIdErrors = new HashMap<>();

	/**
	 * Throws if the state is already Initializing. Otherwise it resets every index and error
	 * collection, loads all entity bytes and registers them, then hands over to postInitializing
	 * in finally. On a loading failure, destroy runs, the ERPException carries the cause, and
	 * postInitializing still marks the state Fragile and releases waiters.
	 */
	public synchronized void initialize() {
		if (state == State.Initializing) {
			throw new ERPException("GOT状态异常无法初始化：" + state);
		}
		// Sets Initializing and a new latch before the maps are replaced, so addEntity records
		// duplicate inner ids instead of throwing, and readers start waiting.
		prepareInitializing();
		Throwable throwable = null;
		entitysMap = new ConcurrentHashMap<>();
		EntityType.stream().forEach(entityType -> entitysMap.put(entityType, new ConcurrentHashMap<>()));
		entityNameIdMapping = new ConcurrentHashMap<>();
		EntityType.stream().forEach(entityType -> entityNameIdMapping.put(entityType, new ConcurrentHashMap<>()));
		refEntities = new ConcurrentHashMap<>();
		// Synchronized list and concurrent maps, because the parallel loading below and the
		// concurrent checks in postInitializing append to them from several threads.
		refErrors = Collections.synchronizedList(new ArrayList<>());
		duplicateIdErrors = new ConcurrentHashMap<>();
		misMatchSchemas = new ConcurrentHashMap<>();
		try {
			// 加载各个层次实体的字节码
			Map<EntityType, Map<String, byte[]>> entityBytes = new ConcurrentHashMap<>();
			// The current layer decides which solution, plugin and extension entities join the
			// base layers; a blank layer aborts initialization.
			String currentLayerName = LayerChainContext.getCurrentLayer();
			if (StringUtils.isBlank(currentLayerName)) {
				throw new ERPException("未设置当前层信息");
			}
			// 加载sys资源
			String layerName = "sys";
			// Walks the base layer chain from "sys" upward through getUpperLayer. The loop stops
			// on a blank name, on the end marker, or when it reaches app, plg or ext, which the
			// solution branch below handles. Entities are stored by id, so an upper layer's bytes
			// replace a lower layer's bytes with the same id.
			do {
				LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
						.getLayer(layerName);
				// 按实体类别加载实体节点
				Arrays.asList(EntityType.values()).parallelStream().forEach(entityType -> {
					// The parallel stream runs one task per entity type, so each type's inner map
					// is created and filled by one thread only.
					if (!entityBytes.containsKey(entityType)) {
						entityBytes.put(entityType, new ConcurrentHashMap<>());
					}
					List<byte[]> entityByteList = layerDefination.getEntityBytes(entityType);
					for (byte[] entityByte : entityByteList) {
						EntityNode entityNode = EntityNode.parse(entityByte);
						// Parses only to read the id; the raw bytes are kept and parsed again
						// later in addEntity.
						entityBytes.get(entityType).put(entityNode.getId(), entityByte);
					}
				});
				layerName = layerDefination.getUpperLayer();
			} while (!StringUtils.isBlank(layerName) && !"Dravedor_ERP_No_More_Layer".equals(layerName)
					&& !"app".equals(layerName) && !"plg".equals(layerName) && !"ext".equals(layerName));
			// 加载解决方案实体定义
			if (ObjectContainer.getInstance(SolutionDefinitionManager.class).haveSolutions()) {
				// Solution layer: only the current solution's entities are added on top of the
				// base layers.
				if ("app".equals(currentLayerName)) { // 当前层次为解决方案
					String currentSolution = LayerChainContext.getCurrentSolutionName();
					SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
							.getSolution(currentSolution);
					// 按实体类别加载实体节点
					EntityType.stream().forEach(entityType -> solutionDefinition.getEntityBytes(entityType)
							.forEach(entityByte -> {
								EntityNode entityNode = EntityNode.parse(entityByte);
								entityBytes.get(entityType).put(entityNode.getId(), entityByte);
							}));
				} else if ("plg".equals(currentLayerName)) {
					// Plugin layer: the solution, then the current plugin's own entities, then the
					// plugin's versions of solution entities are merged in that order into a
					// per-type map, which is then added on top of the base layers.
					SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
							.getSolution(LayerChainContext.getCurrentSolutionName());
					SolutionPluginDefinition pluginDefinition = ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class)
							.getSolutionPlugin(LayerChainContext.getCurrentSolutionPluginName());
					// 按实体类别处理实体节点
					for (EntityType entityType : EntityType.values()) {
						// Later puts replace earlier ones by id, so plugin entities override
						// solution entities with the same id.
						Map<String, byte[]> entityMap = new ConcurrentHashMap<>();
						solutionDefinition.getEntityBytes(entityType)
								.forEach(entityByte -> entityMap.put(EntityNode.parse(entityByte).getId(), entityByte));
						pluginDefinition.getEntityBytes(entityType)
								.forEach(entityByte -> entityMap.put(EntityNode.parse(entityByte).getId(), entityByte));
						// Each promoted solution entity in the plugin must name an id the map
						// already holds. SolutionEntityCombiner folds the plugin element into a
						// freshly parsed copy of the stored element, and the combined XML replaces
						// the entry under the same id.
						pluginDefinition.getSolutionEntityBytes(entityType).forEach(entityByte -> {
							Element pluginEntity = null;
							try {
								pluginEntity = DocumentHelper.parseText(new String(entityByte, StandardCharsets.UTF_8))
										.getRootElement();
							} catch (DocumentException e) {
								throw new ERPException(String.format("解析插件%s实体错误：%s", pluginDefinition.getName(),
										new String(entityByte, StandardCharsets.UTF_8)), e);
							}
							// A plugin cannot promote an entity the map lacks; this aborts
							// initialization.
							if (!entityMap.containsKey(pluginEntity.attributeValue("id"))) {
								throw new ERPException(String.format("【%s】插件提升的应用实体【%s %s】在应用中不存在",
										pluginDefinition.getName(), entityType.name(), pluginEntity.attributeValue("id")));
							}
							Element solutionEntity = null;
							try {
								solutionEntity = DocumentHelper
										.parseText(new String(entityMap.get(pluginEntity.attributeValue("id")),
												StandardCharsets.UTF_8))
										.getRootElement();
							} catch (DocumentException e) {
								throw new ERPException(String.format("解析应用%s实体错误：%s",
										solutionDefinition.getSolutionName(), new String(
												entityMap.get(pluginEntity.attributeValue("id")), StandardCharsets.UTF_8)),
										e);
							}
							ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(solutionEntity,
									pluginEntity);
							// version, nextInnerId and modifiedLayer are then set from the plugin
							// copy on the combined element.
							solutionEntity.addAttribute("version", pluginEntity.attributeValue("version"));
							solutionEntity.addAttribute("nextInnerId", pluginEntity.attributeValue("nextInnerId"));
							solutionEntity.addAttribute("modifiedLayer", pluginEntity.attributeValue("modifiedLayer"));
							entityMap.put(pluginEntity.attributeValue("id"),
									solutionEntity.getDocument().asXML().getBytes(StandardCharsets.UTF_8));
							// In Source deployment the plugin's model directory is rewritten. The
							// file named after the plugin entity is deleted, and the combined XML
							// is written under the combined entity's name, both at got/<type
							// path>/<name>.xml. Any I/O failure aborts initialization.
							if (pluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
								File sourceEntity = new File(pluginDefinition.getPluginModelDir(),
										String.format("got/%s/%s.xml",
												GOTDom4jUtils.getEntityTypeRelativePath(entityType),
												pluginEntity.attributeValue("name")));
								if (Files.exists(sourceEntity.toPath())) {
									try {
										Files.delete(sourceEntity.toPath());
									} catch (IOException e) {
										throw new ERPException(
												String.format("插件实体文件删除错误：%s", sourceEntity.getAbsolutePath()),
												e);
									}
								}
								// Named from the combined element, which can differ from the
								// plugin file's name.
								File targetEntity = new File(pluginDefinition.getPluginModelDir(),
										String.format("got/%s/%s.xml",
												GOTDom4jUtils.getEntityTypeRelativePath(entityType),
												solutionEntity.attributeValue("name")));
								try {
									Files.write(targetEntity.toPath(),
											solutionEntity.getDocument().asXML().getBytes(StandardCharsets.UTF_8));
								} catch (IOException e) {
									throw new ERPException(
											String.format("插件实体文件写入错误：%s", targetEntity.getAbsolutePath()), e);
								}
							}
						});
						// putAll lets these entities replace base-layer entries with the same id.
						entityBytes.get(entityType).putAll(entityMap);
					}
				} else if ("ext".equals(currentLayerName)) {
					// Extension layer: the solution, then every plugin of that solution with its
					// promoted entities combined as above, then the extension's entities. Unlike
					// the plugin branch, no files are rewritten here.
					SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
							.getSolution(LayerChainContext.getCurrentSolutionName());
					List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class)
							.getSolutionPlugins(solutionDefinition.getSolutionName());
					SolutionExtensionDefinition extensionDefinition = ObjectContainer
							.getInstance(SolutionExtensionDefinitionManager.class)
							.getSolutionExtension(LayerChainContext.getCurrentSolutionName());
					// 按实体类别处理实体节点
					for (EntityType entityType : EntityType.values()) {
						Map<String, byte[]> entityMap = new ConcurrentHashMap<>();
						solutionDefinition.getEntityBytes(entityType)
								.forEach(entityByte -> entityMap.put(EntityNode.parse(entityByte).getId(), entityByte));
						// Plugins are applied in the order getSolutionPlugins returns them, and a
						// later plugin's entity replaces an earlier one with the same id.
						for (SolutionPluginDefinition pluginDefinition : solutionPlugins) {
							pluginDefinition.getEntityBytes(entityType)
									.forEach(entityByte -> entityMap.put(EntityNode.parse(entityByte).getId(), entityByte));
							pluginDefinition.getSolutionEntityBytes(entityType).forEach(entityByte -> {
								Element pluginEntity = null;
								try {
									pluginEntity = DocumentHelper
											.parseText(new String(entityByte, StandardCharsets.UTF_8)).getRootElement();
								} catch (DocumentException e) {
									throw new ERPException(String.format("解析插件%s实体错误：%s", pluginDefinition.getName(),
											new String(entityByte, StandardCharsets.UTF_8)), e);
								}
								if (!entityMap.containsKey(pluginEntity.attributeValue("id"))) {
									throw new ERPException(String.format("【%s】插件提升的应用实体【%s %s】在应用中不存在",
											pluginDefinition.getName(), entityType.name(),
											pluginEntity.attributeValue("id")));
								}
								Element solutionEntity = null;
								try {
									solutionEntity = DocumentHelper
											.parseText(new String(entityMap.get(pluginEntity.attributeValue("id")),
													StandardCharsets.UTF_8))
											.getRootElement();
								} catch (DocumentException e) {
									throw new ERPException(String.format("解析应用%s实体错误：%s",
											solutionDefinition.getSolutionName(),
											new String(entityMap.get(pluginEntity.attributeValue("id")),
													StandardCharsets.UTF_8)),
											e);
								}
								ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(solutionEntity,
										pluginEntity);
								solutionEntity.addAttribute("version", pluginEntity.attributeValue("version"));
								solutionEntity.addAttribute("nextInnerId", pluginEntity.attributeValue("nextInnerId"));
								solutionEntity.addAttribute("modifiedLayer",
										pluginEntity.attributeValue("modifiedLayer"));
								entityMap.put(pluginEntity.attributeValue("id"),
										solutionEntity.getDocument().asXML().getBytes(StandardCharsets.UTF_8));
							});
						}
						// Extension entities are put last, so they override solution and plugin
						// entries by id.
						extensionDefinition.getEntityBytes(entityType)
								.forEach(entityByte -> entityMap.put(EntityNode.parse(entityByte).getId(), entityByte));
						entityBytes.get(entityType).putAll(entityMap);
					}
				} else {
					// No solution-specific layer: every solution is loaded in parallel, each with
					// all its plugins and, if present, its extension, in the same override order.
					// Entities from different solutions land in the same per-type map, so equal
					// ids across solutions overwrite one another.
					List<SolutionDefinition> solutions = ObjectContainer
							.getInstance(SolutionDefinitionManager.class).getSolutions();
					solutions.parallelStream().forEach(solutionDefinition -> {
						// 按实体类别处理实体节点
						for (EntityType entityType : EntityType.values()) {
							Map<String, byte[]> entityMap = new ConcurrentHashMap<>();
							solutionDefinition.getEntityBytes(entityType).forEach(entityByte -> {
								EntityNode entityNode = EntityNode.parse(entityByte);
								entityMap.put(entityNode.getId(), entityByte);
							});
							List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
									.getInstance(SolutionPluginDefinitionManager.class)
									.getSolutionPlugins(solutionDefinition.getSolutionName());
							for (SolutionPluginDefinition pluginDefinition : solutionPlugins) {
								pluginDefinition.getEntityBytes(entityType).forEach(entityByte -> {
									EntityNode entityNode = EntityNode.parse(entityByte);
									entityMap.put(entityNode.getId(), entityByte);
								});
								pluginDefinition.getSolutionEntityBytes(entityType).forEach(entityByte -> {
									Element pluginEntity = null;
									try {
										pluginEntity = DocumentHelper
												.parseText(new String(entityByte, StandardCharsets.UTF_8))
												.getRootElement();
									} catch (DocumentException e) {
										throw new ERPException(String.format("解析插件%s实体错误：%s",
												pluginDefinition.getName(), new String(entityByte, StandardCharsets.UTF_8)),
												e);
									}
									if (!entityMap.containsKey(pluginEntity.attributeValue("id"))) {
										throw new ERPException(String.format("【%s】插件提升的应用实体【%s %s】在应用中不存在",
												pluginDefinition.getName(), entityType.name(),
												pluginEntity.attributeValue("id")));
									}
									Element solutionEntity = null;
									try {
										solutionEntity = DocumentHelper
												.parseText(new String(entityMap.get(pluginEntity.attributeValue("id")),
														StandardCharsets.UTF_8))
												.getRootElement();
									} catch (DocumentException e) {
										throw new ERPException(String.format("解析应用%s实体错误：%s",
												solutionDefinition.getSolutionName(), new String(
														entityMap.get(pluginEntity.attributeValue("id")), StandardCharsets.UTF_8)),
												e);
									}
									ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(solutionEntity,
											pluginEntity);
									solutionEntity.addAttribute("version", pluginEntity.attributeValue("version"));
									solutionEntity.addAttribute("nextInnerId", pluginEntity.attributeValue("nextInnerId"));
									solutionEntity.addAttribute("modifiedLayer", pluginEntity.attributeValue("modifiedLayer"));
									entityMap.put(pluginEntity.attributeValue("id"),
											solutionEntity.getDocument().asXML().getBytes(StandardCharsets.UTF_8));
								});
							}
							SolutionExtensionDefinition extensionDefinition =
								ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
										.getSolutionExtension(solutionDefinition.getSolutionName());
							// A solution without an extension skips this step.
							if (extensionDefinition != null) {
								// 按实体类别加载实体节点
								List<byte[]> extensionEntityByteList = extensionDefinition.getEntityBytes(entityType);
								for (byte[] entityByte : extensionEntityByteList) {
									EntityNode entityNode = EntityNode.parse(entityByte);
									entityMap.put(entityNode.getId(), entityByte);
								}
							}
							entityBytes.get(entityType).putAll(entityMap);
						}
					});
				}
			}

			// Total size of the loaded XML, for the log. Below 1 MiB it is printed in whole KB,
			// otherwise in whole MB, both by integer division. 524288 bytes logs 512KB, and
			// 3,500,000 bytes logs 3MB (3500000/1024 = 3417, then 3417/1024 = 3).
			AtomicLong xmlByteCount = new AtomicLong();
			entityBytes.entrySet().parallelStream().forEach(entry -> entry.getValue().entrySet().parallelStream()
					.forEach(entityEntry -> xmlByteCount.addAndGet(entityEntry.getValue().length)));
			if (xmlByteCount.longValue() < 1024 * 1024) {
				log.info(String.format("Entity Xml Size %sKB", xmlByteCount.longValue() / 1024));
			} else {
				log.info(String.format("Entity Xml Size %sMB", xmlByteCount.longValue() / 1024 / 1024));
			}
			// 加载已有模型实体节点
			String msg = entityBytes.entrySet().stream()
					.map(entry -> entry.getKey().name() + "：" + entry.getValue().size())
					.collect(Collectors.joining(","));
			log.debug("阶段一：" + msg);
			// Registers every entity in parallel, and addEntity builds the indexes and the
			// reference index. A duplicate entity id or name throws and ends initialization;
			// duplicate inner ids are only recorded, because the state is Initializing.
			entityBytes.entrySet().parallelStream().forEach(entry -> entry.getValue().values().parallelStream()
					.forEach(entityByte -> addEntity(entityByte)));
		} catch (Throwable e) {
			// destroy sets Stopped, then the finally block sets Fragile. A failed initialization
			// therefore ends Fragile, with empty indexes and a null refEntities.
			throwable = e;
			destroy();
			throw new ERPException("GOT模型初始化错误", e);
		} finally {
			// Runs on both paths, so waiters are released even when loading failed.
			postInitializing(throwable);
		}
	}

	private void prepareInitializing() {
		state = State.Initializing;
		readyLatch = new CountDownLatch(1);
	}

	/**
	 * After a failed load it only marks Fragile and releases waiters. Otherwise it runs three
	 * checks concurrently and waits for all of them. It then derives the final state from the four
	 * error collections and only after that counts the latch down, so threads waiting in
	 * checkReady see the final state.
	 */
	private void postInitializing(Throwable throwable) {
		if (throwable != null) {
			state = State.Fragile;
			readyLatch.countDown();
			return;
		}
		String summary = entitysMap.entrySet().stream()
				.map(entry -> entry.getKey().name() + "：" + entry.getValue().size())
				.collect(Collectors.joining(", "));
		log.debug("阶段二：" + summary);
		try {
			// 校验数据字典与模型数据库结构一致性，校验模型关联引用一致性
			CompletableFuture.allOf(
					CompletableFuture.runAsync(() -> {
						// Task one: the database structure check reports each difference through
						// onWorked. onException only logs.
						List<Map<String, String>> structureDifferences = new ArrayList<>();
						MergeDatabaseFactory.getInstance().validateGotDatabase(
								ObjectContainer.getInstance(Datadictionary.class),
								ObjectContainer.getInstance(Database.class), new ProgressMonitorAdapter() {
									@Override
									public void onWorked(String tableId, String tableName, String message) {
										Map<String, String> structureDifference = new HashMap<>();
										structureDifference.put("tableId", tableId);
										structureDifference.put("tableName", tableName);
										structureDifference.put("description", message);
										structureDifferences.add(structureDifference);
									}

									@Override
									public void onException(Throwable e) {
										log.error("校验got、database结构一致性错误", e);
									}

									@Override
									public void onComplete() {
										if (structureDifferences.size() > 0) {
											log.warn("XML与数据库不一致");
										}
									}

								});
						// Assigned only after validateGotDatabase returns, replacing the previous
						// list.
						modelDBConsistency = structureDifferences;
					}),
					CompletableFuture.runAsync(() -> {
						// Task two walks the reverse index built by addEntity. Each of the
						// following adds a RefErrorItemVO: a missing target, a value that does not
						// match the target's name, or a type mismatch between the referring node
						// and the target.
						if (refEntities != null) {
							log.debug("校验GOT关联引用");
							long timemillis = System.currentTimeMillis();
							refEntities.values().parallelStream().forEach(refEntity -> {
								// Target entity not loaded: every entity-level and inner-level
								// referring property is reported. A property on an entity's root
								// node gets the shorter message.
								if (refEntity.getEntityNode() == null) {
									refEntity.getRefEntityPropertyList().forEach(property -> {
										String errorMsg = String.format("实体节点属性【%s】关联节点【%s】不存在", property.getName(),
												refEntity.getEntityId());
										refErrors.add(new RefErrorItemVO(property, errorMsg));
									});
									refEntity.getRefInners().entrySet().forEach(entry -> {
										entry.getValue().getRefInnerPropertyList().forEach(property -> {
											GOTNode node = property.getGOTNode();
											EntityNode entity = node.getEntity();
											String errorMsg;
											if (entity == node) {
												errorMsg = String.format("实体节点属性【%s】关联节点不存在", property.getName());
											} else {
												errorMsg = String.format("内部节点%s【%s %s】属性【%s】关联节点不存在",
														node.getNodeType(), node.getId(), node.getName(),
														property.getName());
											}
											refErrors.add(new RefErrorItemVO(property, errorMsg));
										});
									});
								} else {
									EntityNode entityNode = refEntity.getEntityNode();
									refEntity.getRefEntityPropertyList().forEach(refEntityProperty -> {
										String propertyValue = refEntityProperty.getValue();
										// The property value must equal the referenced entity's
										// name. The one accepted exception is a TypeComponent
										// DataType referenced as name.item. With a DataType named
										// Color whose array items are R and G, Color.R passes and
										// Color.X is reported as a missing item. Any other
										// mismatch is a value mismatch.
										if (!entityNode.getName().equals(propertyValue)) {
											if ((entityNode.getEntityType() == EntityType.DataType)
												&& DravedorDataType.TypeComponent.getValue().equals(entityNode.getAttributeValue("type"))
												&& propertyValue.contains(".")
												&& propertyValue.substring(0, propertyValue.lastIndexOf(".")).equals(entityNode.getName())) {
												boolean match = entityNode.selectNodes("./DataTypeArray/DataTypeArrayItem").stream()
													.anyMatch(arrayItemNode ->
														String.format("%s.%s", entityNode.getName(), arrayItemNode.getName()).equals(propertyValue));
												if (!match) {
													String errorMsg = String.format("实体节点属性【%s】关联维度项【%s】不存在",
														refEntityProperty.getName(), propertyValue);
													refErrors.add(new RefErrorItemVO(refEntityProperty, errorMsg));
												}
											} else {
												String errorMsg = String.format("实体节点【%s】属性值不匹配【%s  %s】",
														refEntityProperty.getName(), entityNode.getName(), propertyValue);
												refErrors.add(new RefErrorItemVO(refEntityProperty, errorMsg));
											}
										} else {
											// The name matches, so only the referring node's type
											// is checked against the target. An Enum target needs
											// a TableField of type Enum, or a FormItem of type
											// EnumEditor.
											GOTNode node = refEntityProperty.getGOTNode();
											if ("Enum".equals(entityNode.getEntityType().name())) {
												if ("TableField".equals(node.getNodeType())) {
													if (!"Enum".equals(node.getAttributeValue("type"))) {
														String errorMsg = String.format("TableField【%s %s】属性【%s】类型不匹配【%s  %s】",
																node.getEntity().getName(), node.getName(),
																refEntityProperty.getName(), node.getAttributeValue("type"),
																entityNode.getEntityType().name());
														refErrors.add(new RefErrorItemVO(refEntityProperty, errorMsg));
													}
												} else if ("FormItem".equals(node.getNodeType())) {
													if (!"EnumEditor".equals(node.getAttributeValue("type"))) {
														String errorMsg = String.format("画面EnumEditor【%s %s】属性【%s】类型不匹配【%s  %s】",
																node.getEntity().getName(), node.getName(),
																refEntityProperty.getName(), node.getAttributeValue("type"),
																entityNode.getEntityType().name());
														refErrors.add(new RefErrorItemVO(refEntityProperty, errorMsg));
													}
												}
											} else if ("DataType".equals(entityNode.getEntityType().name())) {
												// A DataType target needs a TableField whose type
												// equals the DataType's type.
												if ("TableField".equals(node.getNodeType())) {
													if (!entityNode.getAttributeValue("type")
															.equals(node.getAttributeValue("type"))) {
														String errorMsg = String.format("TableField【%s %s】属性【%s】类型不匹配【%s  %s】",
																node.getEntity().getName(), node.getName(),
																refEntityProperty.getName(), node.getAttributeValue("type"),
																entityNode.getEntityType().name());
														refErrors.add(new RefErrorItemVO(refEntityProperty, errorMsg));
													}
												} else if ("FormItem".equals(node.getNodeType())) {
													// FormItems are checked only when the DataType is
													// not a Component and the item type ends in Editor.
													// Each of the eight listed editors needs its
													// matching base type; for example, DecimalEditor
													// needs Decimal. An Editor type not in the list
													// never counts as a mismatch.
													if (!"Component".equals(entityNode.getAttributeValue("type"))) {
														String formItemType = node.getAttributeValue("type");
														if (StringUtils.isNotBlank(formItemType)
																&& formItemType.endsWith("Editor")) {
															String tableFieldType = entityNode.getAttributeValue("type");
															boolean mismatch = false;
															if ("StringEditor".equals(formItemType)
																	&& !"String".equals(tableFieldType)) {
																mismatch = true;
															} else if ("LongEditor".equals(formItemType)
																	&& !"Long".equals(tableFieldType)) {
																mismatch = true;
															} else if ("BooleanEditor".equals(formItemType)
																	&& !"Boolean".equals(tableFieldType)) {
																mismatch = true;
															} else if ("DecimalEditor".equals(formItemType)
																	&& !"Decimal".equals(tableFieldType)) {
																mismatch = true;
															} else if ("DateEditor".equals(formItemType)
																	&& !"Date".equals(tableFieldType)) {
																mismatch = true;
															} else if ("TimeEditor".equals(formItemType)
																	&& !"Time".equals(tableFieldType)) {
																mismatch = true;
															} else if ("DateTimeEditor".equals(formItemType)
																	&& !"DateTime".equals(tableFieldType)) {
																mismatch = true;
															} else if ("EnumEditor".equals(formItemType)
																	&& !"Enum".equals(tableFieldType)) {
																mismatch = true;
															}
															if (mismatch) {
																String errorMsg = String.format(
																		"画面【%s】%s【%s】数据类型与关联表字段类型不匹配【%s  %s】",
																		node.getEntity().getId(), formItemType, node.getId(),
																		node.getAttributeValue("type"),
																		entityNode.getAttributeValue("type"));
																refErrors.add(new RefErrorItemVO(refEntityProperty, errorMsg));
															}
														}
													}
												}
											}
										}
									});
									// Inner references of a resolved entity: each RefInner groups
									// the properties that point at one inner node of the target.
									refEntity.getRefInners().entrySet().forEach(entry -> {
										RefInner refInner = entry.getValue();
										GOTNode innerNode = refInner.getRefInnerNode();
										// Inner node not found in the target: every referring
										// property is reported.
										if (innerNode == null) {
											refInner.getRefInnerPropertyList().forEach(property -> {
												GOTNode element = property.getGOTNode();
												EntityNode entityElement = element.getEntity();
												String errorMsg;
												if (entityElement == element) {
													errorMsg = String.format("实体节点属性【%s】关联节点不存在", property.getName());
												} else {
													errorMsg = String.format("内部节点%s【%s %s】属性【%s】关联节点不存在",
															element.getNodeType(), element.getId(), element.getName(),
															property.getName());
												}
												refErrors.add(new RefErrorItemVO(property, errorMsg));
											});
										} else {
											refInner.getRefInnerPropertyList().forEach(property -> {
												String propertyValue = property.getValue();
												// The value must equal the inner node's name. The
												// exception is a TypeComponent TableField referenced
												// as field.item, where the item must exist in the
												// array of the DataType named by the field's Extends
												// property. If Extends does not resolve to a
												// TypeComponent DataType, the item is reported
												// missing.
												if (!innerNode.getName().equals(propertyValue)) {
													GOTNode node = property.getGOTNode();
													if (("TableField".equals(innerNode.getNodeType()))
														&& DravedorDataType.TypeComponent.getValue().equals(innerNode.getAttributeValue("type"))
														&& propertyValue.contains(".")
														&& propertyValue.substring(0, propertyValue.lastIndexOf(".")).equals(innerNode.getName())) {
														// 组件类型的表字段，需按其Extends的TypeComponent数据类型校验维度项
														String extendsEntityId = innerNode.getProperty("Extends").getRefEntityId();
														// getEntityNode reads entitysMap, which is fully
														// built before these checks start.
														EntityNode extendsEntity = getEntityNode(extendsEntityId);
														if ((extendsEntity != null)
															&& (EntityType.DataType == extendsEntity.getEntityType())
															&& DravedorDataType.TypeComponent.getValue().equals(extendsEntity.getAttributeValue("type"))) {
															boolean match = extendsEntity.selectNodes("./DataTypeArray/DataTypeArrayItem").stream()
																.anyMatch(arrayItemNode ->
																	String.format("%s.%s", innerNode.getName(), arrayItemNode.getName()).equals(propertyValue));
															if (!match) {
																String errorMsg = String.format("实体属性【%s】关联维度项【%s】不存在",
																	property.getName(), propertyValue);
																refErrors.add(new RefErrorItemVO(property, errorMsg));
															}
														} else {
															String errorMsg = String.format("实体属性【%s】关联维度项【%s】不存在",
																property.getName(), propertyValue);
															refErrors.add(new RefErrorItemVO(property, errorMsg));
														}
													} else {
														String errorMsg = String.format("内部节点%s【%s %s】属性【%s】值不匹配【%s  %s】",
																node.getNodeType(), node.getId(), node.getName(),
																property.getName(), innerNode.getName(), propertyValue);
														refErrors.add(new RefErrorItemVO(property, errorMsg));
													}
												} else {
													// On a name match, type checks apply only to
													// TableField targets. A form data-source field must
													// match the field's type exactly, except that a
													// Component field also accepts a String data-source
													// field. A FormItem editor is checked with the same
													// eight-editor table as above, and Component fields
													// skip that check.
													if ("TableField".equals(innerNode.getNodeType())) {
														GOTNode node = property.getGOTNode();
														if ("FormDataSourceField".equals(node.getNodeType())) {
															if ("Component".equals(innerNode.getAttributeValue("type"))) {
																if (!"Component".equals(node.getAttributeValue("type"))
																		&& !"String".equals(node.getAttributeValue("type"))) {
																	String errorMsg = String.format(
																			"画面【%s】数据源字段【%s】数据类型与关联表字段类型不匹配【%s  %s】",
																			node.getEntity().getId(), node.getId(),
																			node.getAttributeValue("type"),
																			innerNode.getAttributeValue("type"));
																	refErrors.add(new RefErrorItemVO(property, errorMsg));
																}
															} else {
																if (!innerNode.getAttributeValue("type")
																		.equals(node.getAttributeValue("type"))) {
																	String errorMsg = String.format(
																			"画面【%s】数据源字段【%s】数据类型与关联表字段类型不匹配【%s  %s】",
																			node.getEntity().getId(), node.getId(),
																			node.getAttributeValue("type"),
																			innerNode.getAttributeValue("type"));
																	refErrors.add(new RefErrorItemVO(property, errorMsg));
																}
															}
														} else if ("FormItem".equals(node.getNodeType())) {
															String formItemType = node.getAttributeValue("type");
															if (StringUtils.isNotBlank(formItemType)
																	&& formItemType.endsWith("Editor")
																	&& !"Component".equals(innerNode.getAttributeValue("type"))) {
																String tableFieldType = innerNode.getAttributeValue("type");
																boolean mismatch = false;
																if ("StringEditor".equals(formItemType)
																		&& !"String".equals(tableFieldType)) {
																	mismatch = true;
																} else if ("LongEditor".equals(formItemType)
																		&& !"Long".equals(tableFieldType)) {
																	mismatch = true;
																} else if ("BooleanEditor".equals(formItemType)
																		&& !"Boolean".equals(tableFieldType)) {
																	mismatch = true;
																} else if ("DecimalEditor".equals(formItemType)
																		&& !"Decimal".equals(tableFieldType)) {
																	mismatch = true;
																} else if ("DateEditor".equals(formItemType)
																		&& !"Date".equals(tableFieldType)) {
																	mismatch = true;
																} else if ("TimeEditor".equals(formItemType)
																		&& !"Time".equals(tableFieldType)) {
																	mismatch = true;
																} else if ("DateTimeEditor".equals(formItemType)
																		&& !"DateTime".equals(tableFieldType)) {
																	mismatch = true;
																} else if ("EnumEditor".equals(formItemType)
																		&& !"Enum".equals(tableFieldType)) {
																	mismatch = true;
																}
																if (mismatch) {
																	String errorMsg = String.format(
																			"画面【%s】%s【%s】数据类型与关联表字段类型不匹配【%s  %s】",
																			node.getEntity().getId(), formItemType, node.getId(),
																			node.getAttributeValue("type"),
																			innerNode.getAttributeValue("type"));
																	refErrors.add(new RefErrorItemVO(property, errorMsg));
																}
															}
														}
													}
												}
											});
										}
									});
								}
							});
							log.debug(String.format("校验GOT关联引用耗时：%s ms",
									System.currentTimeMillis() - timemillis));
						}
					}), CompletableFuture.runAsync(() -> {
						// 校验实体节点XML与Schema文件一致性
						PerformanceTimeWatch.start("MisSchema");
						// Task three: for each entity type, it checks entities that were modified
						// in the current layer and created within the current solution scope. The
						// checks are id prefix, layer-level digit and, except for tables, XSD
						// conformance, and only the first failed check per entity is recorded.
						misMatchSchemas.clear();
						EntityType.stream().forEach(entityType -> {
							URL schemaUrl = null;
							// Each supported type maps to its XSD on the classpath. Any other type
							// throws, which fails this task and makes postInitializing throw with
							// the state Fragile.
							if (entityType == EntityType.Enum) {
								schemaUrl = XMLHelper.class.getResource("/Schema/GOT/Enum.xsd");
							} else if (entityType == EntityType.DataType) {
								schemaUrl = XMLHelper.class.getResource("/Schema/GOT/DataType.xsd");
							} else if (entityType == EntityType.Table) {
								schemaUrl = XMLHelper.class.getResource("/Schema/GOT/Table.xsd");
							} else if (entityType == EntityType.Form) {
								schemaUrl = XMLHelper.class.getResource("/Schema/GOT/Form.xsd");
							} else if (entityType == EntityType.MenuItem) {
								schemaUrl = XMLHelper.class.getResource("/Schema/GOT/MenuItem.xsd");
							} else if (entityType == EntityType.Menu) {
								schemaUrl = XMLHelper.class.getResource("/Schema/GOT/Menu.xsd");
							} else if (entityType == EntityType.Class) {
								schemaUrl = XMLHelper.class.getResource("/Schema/GOT/Class.xsd");
							} else if (entityType == EntityType.Report) {
								schemaUrl = XMLHelper.class.getResource("/Schema/GOT/Report.xsd");
							} else {
								throw new ERPException(String.format("%s类型节点暂不支持Schema校验", entityType));
							}
							// Here the layer is read through LayerService, not through
							// LayerChainContext as in initialize.
							String currentLayer = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
							// Only entities whose modifiedLayer equals the current layer are
							// checked; an entity whose layer cannot be read is skipped.
							List<EntityNode> entityNodes = getEntityNodes(entityType).stream()
									.filter(entity -> {
								try {
									return currentLayer.equals(entity.getModifiedLayer());
								} catch (NavException e) {
									return false;
								}
							}).collect(Collectors.toList());
							// Solution layer: keeps entities created in app whose id before the
							// last dot equals the current solution name, e.g. id mysol.401001 for
							// solution mysol. Ids without a dot are dropped.
							if ("app".equals(currentLayer)) {
								String solutionName = ObjectContainer.getInstance(LayerService.class)
										.getCurrentSolutionName();
								entityNodes = entityNodes.stream()
										.filter(entityNode -> {
											String createdLayer;
											try {
												createdLayer = entityNode.getCreatedLayer();
												if (!"app".equals(createdLayer)) {
													return false;
												}
											} catch (NavException e) {
												return false;
											}
											String entityId = entityNode.getId();
											if (entityId.indexOf(".") == -1) {
												return false;
											}
											return solutionName.equals(entityId.substring(0, entityId.lastIndexOf(".")));
										}).collect(Collectors.toList());
							} else if ("plg".equals(currentLayer)) {
								String solutionName = ObjectContainer.getInstance(LayerService.class)
										.getCurrentSolutionName();
								String solutionPluginName = ObjectContainer.getInstance(LayerService.class)
										.getCurrentSolutionPluginName();
								// Plugin layer: app-created entities must carry the solution name
								// as their id prefix, and plg-created ones the plugin name.
								entityNodes = entityNodes.stream()
										.filter(entityNode -> {
									String createdLayer;
									try {
										createdLayer = entityNode.getCreatedLayer();
										if (!("app".equals(createdLayer)
											|| "plg".equals(createdLayer))) {
											return false;
										}
									} catch (NavException e) {
										return false;
									}
									String entityId = entityNode.getId();
									if (entityId.indexOf(".") == -1) {
										return false;
									}
									if ("app".equals(createdLayer)) {
										return solutionName.equals(entityId.substring(0, entityId.lastIndexOf(".")));
									} else if ("plg".equals(createdLayer)) {
										return solutionPluginName.equals(entityId.substring(0, entityId.lastIndexOf(".")));
									} else {
										return false;
									}
								}).collect(Collectors.toList());
							} else if ("ext".equals(currentLayer)) {
								String solutionName = ObjectContainer.getInstance(LayerService.class)
									.getCurrentSolutionName();
								// Extension layer: app- and ext-created entities must carry the
								// solution name. plg-created ones carry a plugin name, and that
								// plugin must belong to the current solution. Other layers keep
								// only the modifiedLayer filter.
								entityNodes = entityNodes.stream()
										.filter(entityNode -> {
									String createdLayer;
									try {
										createdLayer = entityNode.getCreatedLayer();
										if (!("app".equals(createdLayer)
											|| "plg".equals(createdLayer)
											|| "ext".equals(createdLayer))) {
											return false;
										}
									} catch (NavException e) {
										return false;
									}
									String entityId = entityNode.getId();
									if (entityId.indexOf(".") == -1) {
										return false;
									}
									if ("app".equals(createdLayer)
										|| "ext".equals(createdLayer)) {
										return solutionName.equals(entityId.substring(0, entityId.lastIndexOf(".")));
									} else if ("plg".equals(createdLayer)) {
										String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
										SolutionPluginDefinition solutionPluginDefinition =
											ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
												.getSolutionPlugin(solutionPluginName);
										if (solutionPluginDefinition != null) {
											return solutionPluginDefinition.getSolutionName().equals(solutionName);
										} else {
											return false;
										}
									} else {
										return false;
									}
								}).collect(Collectors.toList());
							}
							for (EntityNode entityNode : entityNodes) {
								Map<String, String> misInfoMap = null; // 元素存放不符合规范项目
								// The prefix and level checks read the id part after the last dot;
								// mysol.401001 becomes 401001.
								String simpleEntityId = entityNode.getId();
								if (simpleEntityId.contains(".")) {
									simpleEntityId = simpleEntityId.substring(simpleEntityId.lastIndexOf(".") + 1);
								}
								boolean matchEntityType;
								// The first two characters must be the prefix the code fixes for
								// the type: 10 Enum, 20 DataType, 30 Table, 40 Form, 50 MenuItem,
								// 60 Menu, 80 Class, 73 Report.
								if (entityType == EntityType.Enum) {
									matchEntityType = simpleEntityId.startsWith("10");
								} else if (entityType == EntityType.DataType) {
									matchEntityType = simpleEntityId.startsWith("20");
								} else if (entityType == EntityType.Table) {
									matchEntityType = simpleEntityId.startsWith("30");
								} else if (entityType == EntityType.Form) {
									matchEntityType = simpleEntityId.startsWith("40");
								} else if (entityType == EntityType.MenuItem) {
									matchEntityType = simpleEntityId.startsWith("50");
								} else if (entityType == EntityType.Menu) {
									matchEntityType = simpleEntityId.startsWith("60");
								} else if (entityType == EntityType.Class) {
									matchEntityType = simpleEntityId.startsWith("80");
								} else if (entityType == EntityType.Report) {
									matchEntityType = simpleEntityId.startsWith("73");
								} else {
									throw new ERPException(String.format(
											"暂不支持的实体类型%s", entityType));
								}
								if (!matchEntityType) {
									misInfoMap = new HashMap<>();
									misInfoMap.put("id", entityNode.getId());
									misInfoMap.put("name", entityNode.getName());
									misInfoMap.put("message",
											String.format("实体编号【%s】与实体类型【%s】不匹配", entityNode.getId(), entityType));
								}
								// 判断layerLevel是否相同
								if (misInfoMap == null) {
									// The third character of the simple id must equal the level
									// number of the created layer, so a Table created on a level-1
									// layer needs an id starting "301". A simple id that matches
									// the prefix but has no third character does not match.
									int layerLevel =
										ObjectContainer.getInstance(LayerLevelManager.class)
											.getLayerLevel(entityNode.getAttributeValue(
												"createdLayer"));
									if ((simpleEntityId.length() < 3) || !simpleEntityId.substring(2, 3).equals(Integer.toString(layerLevel))) {
										misInfoMap = new HashMap<>();
										misInfoMap.put("id", entityNode.getId());
										misInfoMap.put("name", entityNode.getName());
										misInfoMap.put("message",
												String.format("实体编号【%s】与创建层【%s】层次不匹配", entityNode.getId(), entityNode.getAttributeValue("createdLayer")));
									}
								}
								
								// Schema validation runs only when both id checks passed, and
								// never for tables.
								if ((misInfoMap == null) && (entityType != EntityType.Table)) {
									String xml = entityNode.asXML();
									String strHead = "<" + entityType.toString();
									// Adds the GOT namespace as the default namespace right after
									// the root tag name before validation, so "<Form id=..."
									// becomes "<Form xmlns='...'  id=...". replaceFirst changes
									// only the first match, which is the root when the XML begins
									// with it.
									xml = xml.replaceFirst(strHead, String.format("%s xmlns='%s' ", strHead, "http://www.dravedor.info/GOT"));
									
									try {
										Reader reader = new InputStreamReader(
												new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
												StandardCharsets.UTF_8);
										Source source = new StreamSource(reader);
										XMLHelper.schemaVerify(source, schemaUrl);
									} catch (Exception e) {
										// Any validation failure is recorded with the exception
										// message.
										misInfoMap = new HashMap<>();
										misInfoMap.put("id", entityNode.getId());
										misInfoMap.put("name", entityNode.getName());
										misInfoMap.put("message", e.getMessage());
									}
								}
								
								// Rows are grouped per type. A type with no failures gets no key,
								// so an empty map means every checked entity passed.
								if (misInfoMap != null) {
									if (!misMatchSchemas.containsKey(entityType)) {
										misMatchSchemas.put(entityType, new ArrayList<>());
									}
	
									misMatchSchemas.get(entityType)
										.add(misInfoMap);
								}
							}
						});
						
						PerformanceTimeWatch.stop("MisSchema");
						PerformanceTimeWatch.print();
					})).get();
		} catch (InterruptedException | ExecutionException e) {
			// A failed or interrupted check leaves the model Fragile and releases waiters before
			// rethrowing; initialize then propagates the error from its finally block.
			state = State.Fragile;
			readyLatch.countDown();
			throw new RuntimeException("GOT模型数据库结构校验或关联校验错误", e);
		}
		// Ready only if all four collections are empty; any non-empty one forces Fragile.
		if (refErrors.isEmpty()) {
			state = State.Ready;
		} else {
			state = State.Fragile;
		}
		if (modelDBConsistency != null) {
			if (!modelDBConsistency.isEmpty()) {
				state = State.Fragile;
			}
		}
		if (!duplicateIdErrors.isEmpty()) {
			state = State.Fragile;
		}
		if (!misMatchSchemas.isEmpty()) {
			state = State.Fragile;
		}
		// Released last, after the state is final.
		readyLatch.countDown();
	}
	
	/**
	 * Runs the same database check as the first task in postInitializing, but returns the
	 * differences instead of assigning modelDBConsistency.
	 */
	private CompletableFuture<List<Map<String, String>>> asyncValidateGOTDBConsistency() {
		// Uses the same monitor callbacks as task one in postInitializing, and the returned list
		// holds the rows onWorked collected.
		CompletableFuture<List<Map<String, String>>> completableFuture =
				CompletableFuture.supplyAsync(() -> {
					List<Map<String, String>> structureDifferences = new ArrayList<>();
					MergeDatabaseFactory.getInstance().validateGotDatabase(ObjectContainer.getInstance(Datadictionary.class),
							ObjectContainer.getInstance(Database.class), new ProgressMonitorAdapter(){

						@Override
						public void onWorked(String tableId, String tableName, String message) {
							Map<String, String> structureDifference = new HashMap<>();
							structureDifference.put("tableId", tableId);
							structureDifference.put("tableName", tableName);
							structureDifference.put("description", message);
							structureDifferences.add(structureDifference);
						}

						@Override
						public void onException(Throwable e) {
							log.error("校验got、database结构一致性错误", e);
						}

						@Override
						public void onComplete() {
							if (structureDifferences.size() > 0) {
								log.warn("XML与数据库不一致");
							}
						}

					});
					return structureDifferences;
				});
		return completableFuture;
	}

	/**
	 * Does nothing when already Stopped. Afterwards refEntities and modelDBConsistency are null, so
	 * getErrors reports null under "db". refErrors is kept.
	 */
	public synchronized void destroy() {
		// Maps are cleared in place; initialize later replaces them with new ones that hold one
		// inner map per type.
		if (state == State.Stopped) {
			return;
		}
		entitysMap.clear();
		entityNameIdMapping.clear();
		duplicateIdErrors.clear();
		misMatchSchemas.clear();
		if (modelDBConsistency != null) {
			modelDBConsistency = null;
		}
		refEntities = null;
		state = State.Stopped;
	}

	/**
	 * Waits for initialization first. True means at least one check reported errors, or loading
	 * failed.
	 */
	@Override
	public boolean hasSafeMode() {
		checkReady();
		return state == State.Fragile;
	}

	/**
	 * Puts the field objects themselves, not copies, under the keys ref, db, duplicateId and
	 * misMatchSchema.
	 */
	public Map<String, Object> getErrors() {
		Map<String, Object> errorMap = new HashMap<>();
		errorMap.put("ref", refErrors);
		errorMap.put("db", modelDBConsistency);
		errorMap.put("duplicateId", duplicateIdErrors);
		errorMap.put("misMatchSchema", misMatchSchemas);
		return errorMap;
	}

	/**
	 * The entity type comes from LayeredGOTEntityManager, not from the stored node; an id whose
	 * type it cannot determine gives null.
	 */
	public EntityNode getEntityNode(String entityId) {
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
		if (entityType != null) {
			return entitysMap.get(entityType).get(entityId);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public Element getEntity(String entityId) {
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
		if ((entityType != null) && entitysMap.get(entityType).containsKey(entityId)) {
			String xml = entitysMap.get(entityType).get(entityId).asXML();
			if (StringUtils.isNotBlank(xml)) {
				return Dom4jUtils.parserElement(xml);
			}
		}
		return null;
	}

	/**
	 * Resolves the name to an id in the per-type mapping, then looks that id up by its type.
	 */
	public EntityNode getEntityNodeByName(EntityType entityType, String entityName) {
		String entityId = entityNameIdMapping.get(entityType).get(entityName);
		return getEntityNode(entityId);
	}

	@Override
	public List<EntityNode> getEntityNodes(EntityType entityType) {
		// A snapshot copy: later adds and removals do not show in the returned list.
		return Collections.unmodifiableList(new ArrayList<>(entitysMap.get(entityType).values()));
	}

	/**
	 * Like getEntity, but by name. Returns null when the name is unknown or the id is no longer in
	 * entitysMap.
	 */
	@SuppressWarnings("unchecked")
	public Element getEntityByName(EntityType entityType, String entityName) {
		String entityId = entityNameIdMapping.get(entityType).get(entityName);
		if (StringUtils.isNotBlank(entityId)) {
			if (entitysMap.get(entityType).containsKey(entityId)) {
				String xml = getEntityNode(entityId).asXML();
				if (StringUtils.isNotBlank(xml)) {
					return Dom4jUtils.parserElement(xml);
				}
			}
		}
		return null;
	}

	/**
	 * Fork/join parser: a list of at most 20 XML strings is parsed in place, and a longer list
	 * splits in half with both halves forked. With 50 strings each half holds 25, and each of
	 * those splits into 12 and 13. Results are keyed by each element's id attribute, and on equal
	 * ids the right half wins.
	 */
	class ParserEntityElementTask extends RecursiveTask<Map<String, Element>> {
		/**
		 * The constructor copies its argument, so the subLists handed to child tasks are views of
		 * this task's own list.
		 */
		List<String> xmls = new ArrayList<>();

		ParserEntityElementTask(Collection<String> xmls) {
			this.xmls.addAll(xmls);
		}

		@Override
		protected Map<String, Element> compute() {
			if (xmls.size() <= 20) {
				Map<String, Element> entityElements = new HashMap<>();
				for (String xml : xmls) {
					Element element = Dom4jUtils.parserElement(xml);
					entityElements.put(element.attributeValue("id"), element);
				}
				return entityElements;
			} else {
				ParserEntityElementTask leftTask = new ParserEntityElementTask(xmls.subList(0, xmls.size() / 2));
				leftTask.fork();
				ParserEntityElementTask rightTask = new ParserEntityElementTask(
						xmls.subList(xmls.size() / 2, xmls.size()));
				rightTask.fork();
				Map<String, Element> entityElements = leftTask.join();
				entityElements.putAll(rightTask.join());
				return entityElements;
			}
		}
	}

	/**
	 * Each entry goes through getEntity. Entries for which that returns null have their XML
	 * gathered, parsed by ParserEntityElementTask through ExecutorServiceUtils.invoke, and merged
	 * in.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Element> getEntitys(EntityType entityType) {
		Map<String, Element> entitys = new HashMap<>();
		List<String> xmls = new ArrayList<>();
		for (Iterator<Map.Entry<String, EntityNode>> iterator = entitysMap.get(entityType).entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry<String, EntityNode> entry = iterator.next();
			Element element = getEntity(entry.getKey());
			if (element != null) {
				entitys.put(entry.getKey(), element);
			} else {
				xmls.add(entry.getValue().asXML());
			}
		}
		entitys.putAll(ExecutorServiceUtils.invoke(new ParserEntityElementTask(xmls)));
		return entitys;
	}

	/**
	 * Waits for initialization, then merges every type's map. Keys are entity ids, so an id
	 * present under two types keeps the later type's element.
	 */
	public Map<String, Element> getEntitys() {
		checkReady();
		Map<String, Element> entitys = new HashMap<>();
		EntityType.stream()
				.forEach(entityType -> entitys.putAll(getEntitys(entityType)));
		return entitys;
	}

	/**
	 * Encodes the XML as UTF-8 and registers it; the byte variant does the checks.
	 */
	public EntityNode addEntity(String xml) {
		return addEntity(xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Registers one entity in this order: the duplicate inner id check, id uniqueness and then
	 * name uniqueness within its type, then the maps and the reference index. Duplicate inner ids
	 * are recorded while Initializing and thrown otherwise. A duplicate entity id or name always
	 * throws.
	 */
	private EntityNode addEntity(byte[] entityByte) {
		EntityNode entityNode = EntityNode.parse(entityByte);
		// 判断entity是否存在同编号节点
		Map<String, List<GOTNode>> duplicateNodes = entityNode.selectNodes(".//*[@id]").stream()
				.collect(Collectors.groupingBy(node -> node.getId())).entrySet().stream()
				.filter(entry -> entry.getValue().size() > 1)
				.collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
		// Groups every element that carries an id attribute by id and keeps groups of two or more
		// nodes. During initialization, a TableField named a and a FormItem named b that both use
		// id 12 give the entry 12 -> "TableField【@name=a】, FormItem【@name=b】".
		if (!duplicateNodes.isEmpty()) {
			if (state == State.Initializing) {
				if (!duplicateNodes.containsKey(entityNode.getId())) {
					duplicateIdErrors.put(entityNode.getId(), new HashMap<>());
				}
				duplicateNodes.entrySet().forEach(entry -> {
					StringBuilder messageBuilder = new StringBuilder();
					List<GOTNode> nodeList = entry.getValue();
					for (int i = 0;i < nodeList.size();i++) {
						GOTNode node = nodeList.get(i);
						if (i > 0) {
							messageBuilder.append(", ");
						}
						messageBuilder.append(String.format("%s【@name=%s】", node.getNodeType(), node.getName()));
					}
					duplicateIdErrors.get(entityNode.getId())
						.put(entry.getKey(), messageBuilder.toString());
				});
			} else {
				// Outside initialization, all duplicates are reported in one exception, one line
				// per duplicated id.
				StringBuilder errorBuilder = new StringBuilder();
				duplicateNodes.entrySet().forEach(entry -> {
					errorBuilder.append(String.format("内部节点编号【%s】重复：", entry.getKey()));
					List<GOTNode> nodeList = entry.getValue();
					for (int i = 0;i < nodeList.size();i++) {
						GOTNode node = nodeList.get(i);
						if (i > 0) {
							errorBuilder.append(", ");
						}
						errorBuilder.append(String.format("【type=%s, name=%s】", node.getNodeType(), node.getName()));
					}
					errorBuilder.append(System.lineSeparator());
				});
				throw new ERPException(ERPExceptionType.ERROR, errorBuilder.toString());
			}
		}
		EntityType entityType = entityNode.getEntityType();
		// The entity id must be new within its type; replacing an entity goes through
		// updateEntity.
		if (entitysMap.get(entityType).containsKey(entityNode.getId())) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("%s存在相同Id【%s】实体节点", entityNode.getNodeType(), entityNode.getId()));
		}
		// putIfAbsent is atomic, so during parallel loading only one of two same-named entities
		// claims the name. The other throws before entitysMap is touched.
		if (entityNameIdMapping.get(entityType).putIfAbsent(entityNode.getName(), entityNode.getId()) != null) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("%s存在相同name【%s】实体节点", entityNode.getNodeType(), entityNode.getName()));
		}
		// Stored only after both uniqueness checks pass; then its outgoing references are indexed.
		entitysMap.get(entityType).put(entityNode.getId(), entityNode);
		addEntityRef(entityNode);
		return entityNode;
	}

	/**
	 * Replaces the node by id and moves the name mapping from the original name to the current
	 * one, so renames work. Both XML strings must carry the same id, the entity must already be
	 * loaded, and no other entity of the type may hold the current name.
	 */
	public EntityNode updateEntity(String currentEntityXml, String originalEntityXml) {
		// Both strings are parsed into separate nodes. The current one is stored, and the original
		// is used only for its name and its references.
		EntityNode currentEntityNode = EntityNode.parse(currentEntityXml);
		EntityNode originalEntityNode = EntityNode.parse(originalEntityXml);
		if (!currentEntityNode.getId().equals(originalEntityNode.getId())) {
			throw new ERPException(String.format("当前节点【%s】与原始节点【%s】不一致，无法更新",
					currentEntityNode.getId(), originalEntityNode.getId()));
		}
		EntityType entityType = currentEntityNode.getEntityType();
		if (!entitysMap.get(entityType).containsKey(currentEntityNode.getId())) {
			throw new ERPException(String.format("GOT模型中不存在节点【%s】,无法更新", currentEntityNode.getId()));
		}
		// Name conflicts are checked only against other ids, so an update that keeps the same name
		// passes.
		String sameNameId = entityNameIdMapping.get(entityType).get(currentEntityNode.getName());
		if ((sameNameId != null) && !sameNameId.equals(currentEntityNode.getId())) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("%s存在相同name【%s】实体节点", currentEntityNode.getNodeType(), currentEntityNode.getName()));
		}
		entitysMap.get(entityType).put(currentEntityNode.getId(), currentEntityNode);
		// The original name is removed before the current one is put, which keeps the mapping
		// correct both for renames and for unchanged names.
		entityNameIdMapping.get(entityType).remove(originalEntityNode.getName());
		entityNameIdMapping.get(entityType).put(currentEntityNode.getName(), currentEntityNode.getId());
		// Rebuilds the reference index from the two versions: the original's references are
		// removed and the current one's are added.
		updateEntityRef(currentEntityNode.toElement(), originalEntityNode.toElement());
		return currentEntityNode;
	}

	/**
	 * Does nothing when getEntity cannot produce the element. getEntity must run before the map
	 * removal because it reads entitysMap, and the name to unmap comes from that element.
	 */
	public void removeEntity(String entityId) {
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
		Element entityElement = getEntity(entityId);
		if (entityElement != null) {
			entitysMap.get(entityType).remove(entityId);
			entityNameIdMapping.get(entityType).remove(entityElement.attributeValue("name"));
			removeEntity(entityElement);
		}
	}

	/**
	 * Ready and Fragile pass at once. Initializing waits for the latch and then rechecks. Stopped,
	 * or a state still not Ready or Fragile after the wait, throws, and so does an interrupt while
	 * waiting.
	 */
	private void checkReady() {
		if ((state == State.Ready) || (state == State.Fragile)) {
			return;
		} else if (state == State.Initializing) {
			try {
				readyLatch.await();
			} catch (InterruptedException e) {
				throw new ERPException("GOT模型不可用", e);
			}
			if ((state == State.Ready) || (state == State.Fragile)) {
				return;
			}
		}
		throw new ERPException("GOT模型状态错误：" + state);
	}

	public RefEntity getRefEntity(String entityId) {
		return refEntities.get(entityId);
	}

	/**
	 * A read-only view backed by the live map, so it reflects later changes.
	 */
	public Collection<RefEntity> getRefEntities() {
		return Collections.unmodifiableCollection(refEntities.values());
	}

	/**
	 * True only when some property references the entity itself; references that target only its
	 * inner nodes do not count.
	 */
	public boolean ifRefExists(String entityId) {
		RefEntity refEntity = getRefEntity(entityId);
		if ((refEntity != null) && (refEntity.getRefEntityPropertyList().size() > 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Prunes this entity's reverse-index entry against the given element. An inner id is dropped
	 * when its RefInner is absent, its node does not resolve, or the element has no descendant
	 * with that id. Properties whose node has no parent are removed from each RefInner. Skipped
	 * when Fragile.
	 */
	public void removeNotExistInner(Element entity) {
		if (state == State.Fragile) {
			return;
		}
		// Looked up through the container's GOTManager rather than directly in this instance's
		// map.
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entity.attributeValue("id"));
		if ((refEntity != null) && (refEntity.getRefInners().size() > 0)) {
			// Ids are gathered first and removed after the loop, so the key set does not change
			// while it is iterated.
			ArrayList<String> list = new ArrayList<>();
			for (Iterator<String> it = refEntity.getRefInners().keySet().iterator(); it.hasNext();) {
				String innerId = it.next();
				RefInner refInner = refEntity.getRefInner(innerId);
				if (refInner == null) {
					list.add(innerId);
					continue;
				}
				if (refInner.getRefInnerNode() == null) {
					list.add(innerId);
				} else {
					// The XPath looks for any descendant that carries this id.
					String xpath = String.format(".//*[@id='%s']", innerId);
					Node node = entity.selectSingleNode(xpath);
					if (node == null) {
						list.add(innerId);
					}
				}

				List<NodeProperty> refElements = refInner.getRefInnerPropertyList();
				if (refElements != null) {
					ArrayList<NodeProperty> pList = new ArrayList<>();
					for (NodeProperty property : refElements) {
						if (property.getGOTNode().getParent() == null) {
							pList.add(property);
						}
					}
					for (NodeProperty property : pList) {
						refInner.removeRefElement(property);
					}
				}
			}
			for (String innerId : list) {
				refEntity.removeRefInner(innerId);
			}
		}
	}

	/**
	 * Indexes each Property element carrying a refentityid attribute into refEntities. Skipped
	 * when Fragile, so a Fragile model's reference index is not updated.
	 */
	private void addEntityRef(EntityNode entityNode) {
		if (state == State.Fragile) {
			return;
		}
		entityNode.selectPropertys(".//Property[@refentityid]")
			.forEach(property -> {
				addRef(property, false, refEntities);
		});
	}

	/**
	 * Refreshes the ids stored in the existing RefEntity and its RefInners from their resolved
	 * nodes. It then swaps the original version's references for the current one's; both elements
	 * are reparsed from XML into EntityNodes.
	 */
	private void updateEntityRef(Element entity, Element orig) {
		if (state == State.Fragile) {
			return;
		}
		RefEntity refEntity = getRefEntity(entity.attributeValue("id"));
		if (refEntity != null) {
			refEntity.setEntityId(entity.attributeValue("id"));
			if (refEntity.getRefInners().size() > 0) {
				for (Iterator<Map.Entry<String, RefInner>> iterator = 
						refEntity.getRefInners().entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, RefInner> entry = iterator.next();
					RefInner refInner = entry.getValue();
					GOTNode innerNode = refInner.getRefInnerNode();
					if (innerNode != null) {
						refInner.setRefInnerId(innerNode.getId());
					}
				}
			}
		}
		EntityNode.parse(orig.asXML()).selectPropertys(".//Property[@refentityid]")
			.forEach(property -> {
				removeRef(property);
		});
		// Outside initialization, a duplicate property throws through recordError, and in Ready a
		// missing target throws.
		addEntityRef(EntityNode.parse(entity.asXML()));
	}

	/**
	 * Drops the references this entity makes and also its own entry as a reference target; skipped
	 * when Fragile.
	 */
	private void removeEntity(Element entity) {
		if (state == State.Fragile) {
			return;
		}
		EntityNode.parse(entity.asXML()).selectPropertys(".//Property[@refentityid]")
			.forEach(property -> {
				removeRef(property);
		});
		// This discards the record of who referenced this entity, since its RefEntity entry goes
		// with it.
		refEntities.remove(entity.attributeValue("id"));
	}

	/**
	 * Adds one referring property to the RefEntity for its refentityid. It creates the RefEntity
	 * and, if the property names an inner id, the RefInner, each under double-checked locking, so
	 * parallel loading creates each only once. In Ready, a target or inner node that does not
	 * resolve throws; while Initializing these are left for the reference check in
	 * postInitializing.
	 */
	private void addRef(NodeProperty property, boolean isInit, Map<String, RefEntity> refEntities) {
		String refEntityId = property.getRefEntityId();
		if (StringUtils.isBlank(refEntityId)) {
			String errorInfo = "addRef error property miss refentityid" + property.dumpFragment();
			recordError(isInit, property, errorInfo);
		}
		RefEntity refEntity = refEntities.get(refEntityId);
		if (refEntity == null) {
			// Locks the map itself only for creation; the get above runs without the lock.
			synchronized(refEntities) {
				refEntity = refEntities.get(refEntityId);
		        if (refEntity == null) {
				    refEntity = new RefEntity(refEntityId);
		            refEntities.put(refEntityId, refEntity);
		        }
			}
		}
		if ((state == State.Ready) && (refEntity.getEntityNode() == null)) {
			throw new RuntimeException(String.format("属性%s关联实体节点%s不存在", property.getName(),
					refEntity.getEntityId()));
		}
		String refinnerId = property.getRefInnerId();
		if (StringUtils.isNotBlank(refinnerId)) {
			RefInner refInner = refEntity.getRefInner(refinnerId);
			if (refInner == null) {
				synchronized(refEntity) {
					refInner = refEntity.getRefInner(refinnerId);
					if (refInner == null) {
						refInner = new RefInner(refEntity, refinnerId);
						if ((state == State.Ready) && (refInner.getRefInnerNode() == null)) {
							throw new RuntimeException(String.format("属性%s关联实体内部节点不存在：entityId=%s, innerId=%s",
									property.getName(), property.getRefEntityId(), property.getRefInnerId()));
						}
						refEntity.putRefInner(refinnerId, refInner);
					}
				}
			}
			// A property may appear only once per RefInner; a second add goes to recordError.
			if (refInner.containsRefElement(property)) {
				String errorInfo = String.format("addRef Inner error property duplicate：%s",
						GOTHelper.getPropertyPath(property));
				recordError(isInit, property, errorInfo);
			} else {
				refInner.addRefElement(property);
			}
		} else {
			// The same rule holds for entity-level references.
			if (refEntity.containsRefElement(property)) {
				EntityNode entityNode = property.getGOTNode().getEntity();
				String errorInfo = String.format("addRef error property duplicate: %s  %s  %s ",entityNode.getName(), entityNode.getId(), GOTHelper.getPropertyPath(property));
				recordError(isInit, property, errorInfo);
			} else {
				refEntity.addRefElement(property);
			}
		}
	}

	/**
	 * Removes one referring property from its RefEntity or RefInner. A missing RefEntity is only
	 * logged, and not at all while Initializing. An absent inner-level property is ignored
	 * silently; an absent entity-level one is logged with a stack trace.
	 */
	private void removeRef(NodeProperty property) {
		String refentityid = property.getRefEntityId();
		if (StringUtils.isBlank(refentityid)) {
			throw new RuntimeException("addRef error property miss refentityid" + property.dumpFragment());
		}
		GOTNode node = property.getGOTNode();
		RefEntity refEntity = refEntities.get(refentityid);
		if (refEntity == null) {
			if (state != State.Initializing) {
				log.warn("removeRef error: " + node.getNodeType() + "," + node.getName() + "," + refentityid);
			}
			return;
		}
		String refinnerid = property.getRefInnerId();
		if (StringUtils.isNotBlank(refinnerid)) {
			RefInner refInner = refEntity.getRefInner(refinnerid);
			if ((refInner != null) && (refInner.containsRefElement(property))) {
				refInner.removeRefElement(property);
			}
		} else {
			if (!refEntity.containsRefElement(property)) {
				log.warn(
						"removeRef error property not in list: " + node.getNodeType() + "," + property.getName() + ","
								+ refentityid,
						new Exception());
			} else {
				refEntity.removeRefElement(property);
			}
		}
	}

	/**
	 * During initialization, problems are logged and collected into refErrors so loading can
	 * continue; otherwise they throw.
	 */
	private void recordError(boolean isInit, NodeProperty property, String errorInfo) {
		if (state == State.Initializing) {
			log.error(errorInfo);
			this.refErrors.add(new RefErrorItemVO(property, errorInfo));
		} else {
			throw new RuntimeException(errorInfo);
		}
	}

	/**
	 * Debug dump of the reference index. A target entity or inner node that does not resolve is
	 * written with the literal "null".
	 */
	public Document printRefEntitys() {
		// Output tree: refEntities holds one refEntity per key. Each has the resolved target id,
		// the referring properties (entity id, node id, property name) and, if any, refInners with
		// the same layout per inner id.
		Document doc = DocumentHelper.createDocument();
		Element eRefEntities = doc.addElement("refEntities");

		for (Iterator<String> iterator = refEntities.keySet().iterator(); iterator.hasNext();) {
			String entityId = iterator.next();
			// Fetched through the container's GOTManager, so the entry may come from another
			// instance than the one whose keys are iterated.
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);

			Element eRefEntity = eRefEntities.addElement("refEntity");
			eRefEntity.addAttribute("entityId", entityId);
			if (refEntity != null) {
				Element eRefEntity_element = eRefEntity.addElement("element");
				if (refEntity.getEntityNode() == null) {
					eRefEntity_element.addAttribute("entityId", "null");
				} else {
					eRefEntity_element.addAttribute("entityId", refEntity.getEntityNode().getId());
				}
				Element eRefEntity_refElement = eRefEntity.addElement("refElement");
				List<NodeProperty> refElements = refEntity.getRefEntityPropertyList();
				for (NodeProperty property : refElements) {
					Element eProperty = eRefEntity_refElement.addElement("property");
					eProperty.addAttribute("entityId", property.getGOTNode().getEntity().getId());
					eProperty.addAttribute("innerId", property.getGOTNode().getId());
					eProperty.addAttribute("propertyName", property.getName());
				}
				// refInners is written only when the entity has inner references.
				if (refEntity.getRefInners().size() > 0) {
					Element eRefInners = eRefEntity.addElement("refInners");
					for (Iterator<String> it = refEntity.getRefInners().keySet().iterator(); it.hasNext();) {
						String innerId = it.next();
						RefInner refInner = refEntity.getRefInner(innerId);
						Element eRefInner = eRefInners.addElement("refInner");
						eRefInner.addAttribute("innerId", innerId);
						Element eRefInner_element = eRefInner.addElement("element");
						// The literal null also covers an inner id whose RefInner is absent.
						if ((refInner == null) || (refInner.getRefInnerNode() == null)) {
							eRefInner_element.addAttribute("id", "null");
						} else {
							eRefInner_element.addAttribute("id", refInner.getRefInnerNode().getId());
						}
						Element eRefInner_refElement = eRefInner.addElement("refElement");
						List<NodeProperty> innerRefElements = refInner.getRefInnerPropertyList();
						for (NodeProperty property : innerRefElements) {
							Element eProperty = eRefInner_refElement.addElement("property");
							eProperty.addAttribute("entityId", property.getGOTNode().getEntity().getId());
							eProperty.addAttribute("innerId", property.getGOTNode().getId());
							eProperty.addAttribute("propertyName", property.getName());
						}
					}
				}
			}

		}
		return doc;
	}

}
