/*
 * Builds the designer's service registry in ObjectContainer, binding each interface type to an
 * implementation instance created on the spot, and sets up the Database the designer reads
 * through. registerObjects first registers the GOT, layer and general services. It then finds the
 * development data area and its JDBC settings in two XML files, checks that the driver loads and a
 * connection opens, and registers a Database. That Database's DatabaseConfig hides tables, columns
 * and indexes by namespace prefix according to the current layer. Solution, plugin and extension
 * services are registered last. The filter callbacks read LayerChainContext and ObjectContainer
 * each time they run, so their answers follow the layer and solution that are current when data is
 * read, not when it is registered.
 */
package dravedor.designer.core;

import dravedor.designer.core.extension.SolutionExtensionAuthorizationManager;
import dravedor.designer.core.extension.SolutionExtensionDefiner;
import dravedor.designer.core.extension.SolutionExtensionDefinerV1Impl;
import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.extension.SolutionExtensionFactoryImpl;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGenerator;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGeneratorImpl;
import dravedor.designer.core.extension.SolutionExtensionSerializer;
import dravedor.designer.core.extension.SolutionExtensionSerializerImpl;
import dravedor.designer.core.extension.SolutionExtensionSourcePacker;
import dravedor.designer.core.extension.SolutionExtensionSourcePackerImpl;
import dravedor.designer.core.extension.SourceBasedSolutionExtensionAuthorizationManagerImpl;
import dravedor.designer.core.plugin.SolutionPluginAuthorizationManager;
import dravedor.designer.core.plugin.SolutionPluginDefiner;
import dravedor.designer.core.plugin.SolutionPluginDefinerImpl;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.core.plugin.SolutionPluginFactoryImpl;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGenerator;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGeneratorImpl;
import dravedor.designer.core.plugin.SourceBasedSolutionPluginAuthorizationManagerImpl;
import dravedor.designer.core.solution.SolutionAuthorizationManager;
import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.designer.core.solution.SolutionDefinerV1Impl;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.core.solution.SolutionFactoryImpl;
import dravedor.designer.core.solution.SolutionGOTIdGenerator;
import dravedor.designer.core.solution.SolutionGOTIdGeneratorImpl;
import dravedor.designer.core.solution.SourceBasedSolutionAuthorizationManagerImpl;
import dravedor.designer.got.EntityManager;
import dravedor.designer.got.EntityManagerImpl;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.GOTManagerImpl;
import dravedor.designer.services.CodeService;
import dravedor.designer.services.ComponentDataTypeService;
import dravedor.designer.services.DatabaseService;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.KettleService;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.ModuleService;
import dravedor.designer.services.ResolverService;
import dravedor.designer.services.SVNService;
import dravedor.designer.services.SolutionService;
import dravedor.designer.services.impl.CodeServiceImpl;
import dravedor.designer.services.impl.ComponentDataTypeServiceImpl;
import dravedor.designer.services.impl.DatabaseServiceImpl;
import dravedor.designer.services.impl.GOTServiceImpl;
import dravedor.designer.services.impl.KettleServiceImpl;
import dravedor.designer.services.impl.LayerServiceImpl;
import dravedor.designer.services.impl.ModuleServiceImpl;
import dravedor.designer.services.impl.ResolverServiceImpl;
import dravedor.designer.services.impl.SVNServiceImpl;
import dravedor.designer.services.impl.SolutionServiceImpl;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl;
import dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseConfig;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 主要负责services的注册
 *
 */

class DesignerManager {

    public static void init() {
    }

    /**
     * Registers every designer service in ObjectContainer. DravedorEnvironment must already be
     * registered, because the database section reads it. If either data area file or the
     * connection fails, registration stops. Everything after the database block is then left
     * unregistered.
     */
    public static void registerObjects() {
        // GOT and entity managers come first; each registerInstance call binds the interface type
        // to the instance created on that same line.
        ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
        ObjectContainer.registerInstance(EntityManager.class, new EntityManagerImpl());
        ObjectContainer.registerInstance(GOTIdGenerator.class, new GOTLayeredIdGeneratorImpl());
        ObjectContainer.registerInstance(GOTEntityLocator.class, new GOTEntityLocatorImpl());
        ObjectContainer.registerInstance(GOTEntityManager.class, new GOTEntityManagerForSolutionsImpl());
        ObjectContainer.registerInstance(GOTEntityAuthorizationManager.class, new GOTEntityAuthorizationManagerForSolutionsImpl());

        // Layer-aware locator, level, entity and authorization managers; the level manager is
        // LayerLevelManagerImpl, defined in this package.
        ObjectContainer.registerInstance(GOTLocator.class, new LayeredGOTLocatorImpl());
        ObjectContainer.registerInstance(LayerLevelManager.class, new LayerLevelManagerImpl());
        ObjectContainer.registerInstance(LayeredEntityManager.class, new LayeredEntityManagerImpl());
        ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
        ObjectContainer.registerInstance(LayerAuthorizationManager.class, new SourceBasedLayerAuthorizationManagerImpl());

        // Layer creation, serialization and source packing, plus the layer service itself.
        ObjectContainer.registerInstance(LayerFactory.class, new LayerFactoryImpl());
        ObjectContainer.registerInstance(LayerService.class, new LayerServiceImpl());
        ObjectContainer.registerInstance(LayerSerializer.class, new LayerSerializerImpl());
        ObjectContainer.registerInstance(LayerSourcePacker.class, new LayerSourcePackerImpl());

        // These eight services are registered before any configuration file is read, so a failure
        // in the database block below still leaves them available.
        ObjectContainer.registerInstance(ComponentDataTypeService.class, new ComponentDataTypeServiceImpl());
        ObjectContainer.registerInstance(CodeService.class, new CodeServiceImpl());
        ObjectContainer.registerInstance(DatabaseService.class, new DatabaseServiceImpl());
        ObjectContainer.registerInstance(ResolverService.class, new ResolverServiceImpl());
        ObjectContainer.registerInstance(SVNService.class, new SVNServiceImpl());
        ObjectContainer.registerInstance(GOTService.class, new GOTServiceImpl());
        ObjectContainer.registerInstance(ModuleService.class, new ModuleServiceImpl());
        ObjectContainer.registerInstance(KettleService.class, new KettleServiceImpl());

        //------------------根据配置注册不同的数据库服务-----------------------------------------------//
        DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
        // Reads DataArea.xml under the container directory and takes the text of the dev_data_area
        // property, the data area name later passed to createDatabaseFromDataArea; the property
        // must be present, since dom4j's selectSingleNode returns null when nothing matches and
        // getText would then throw a NullPointerException.
        Document dataAreaDoc = FileUtils.readFileToDocument(new File(environment.getContainerDir(), "/WEB-INF/config/DataArea.xml"));
        //获取开发数据区域名称
        String devDataArea = dataAreaDoc.getRootElement()
                .selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']")
                .getText();
        //获取数据区域的配置信息
        File dataAreaConfigFile = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP/WEB-INF/config/dataArea/dataArea.dynamic.xml");
        //判断数据区域的配置文件是否存在
        if (dataAreaConfigFile.exists() && dataAreaConfigFile.isFile()) {
            //读取开发数据区域的配置信息
            Document dataAreaDocument = FileUtils.readFileToDocument(dataAreaConfigFile);
            // The connection URL, user name and password come from the hibernate session-factory
            // properties of dataArea.dynamic.xml, which lives under the Dravedor directory rather
            // than the container directory; the driver class is then derived from the URL alone.
            Element root = dataAreaDocument.getRootElement();
            //获取jdbcUrl
            String jdbc_url = root.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.url']").getText();
            //获取jdbc用户名
            String jdbc_username = root.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.username']").getText();
            //获取jdbc密码
            String jdbc_password = root.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.password']").getText();
            //根据jdbcUrl获取jdbc驱动类名
            String jdbc_driver_class = DatabaseFactory.getDriverClass(jdbc_url);
            //前置检查驱动与连接，以便给出明确的错误信息
            try {
                // Loading the driver class explicitly turns a missing driver into an ERPException
                // naming the class, instead of the SQLException DriverManager would raise for an
                // unknown URL.
                Class.forName(jdbc_driver_class);
            } catch (ClassNotFoundException e) {
                throw new ERPException(String.format("数据库驱动加载失败：%s", jdbc_driver_class));
            }
            // The try-with-resources body is empty: the connection is opened only to prove the URL
            // and credentials work and is closed at once; any SQLException becomes an ERPException
            // that reports the URL but not the credentials.
            try(Connection connection = DriverManager.getConnection(jdbc_url, jdbc_username, jdbc_password)) {}
            catch (SQLException e) {
                throw new ERPException(String.format("数据库连接异常，请检查数据库配置是否正确或数据库是否开启：%s", jdbc_url));
            }

            //从数据区域的配置信息中创建数据库对象
            ObjectContainer.registerInstance(Database.class, DatabaseFactory.createDatabaseFromDataArea(devDataArea, new DatabaseConfig() {
                // Returning true skips the table. Only names containing $ are filtered. The text
                // before the first $, with underscores turned into dots, is the table's namespace.
                // For example, in layer app with current solution a.b, table a_b$ORDERS has
                // namespace a.b and is read, while c_d$ORDERS reaches the final return true and is
                // skipped. Layers other than app, plg and ext read every table.
                @Override
                public boolean ignoreReader(String tableName) {
                    if (tableName.contains("$") == false) {
                        return false;
                    }
                    // Only the first $ counts, so x_y$z$w gives namespace x.y.
                    String namespace = tableName.substring(0, tableName.indexOf("$")).replace("_", ".");
                    // The layer is read from LayerChainContext on every check, so the same
                    // Database object filters differently as the current layer, solution and
                    // plugin change.
                    String currentLayerName = LayerChainContext.getCurrentLayer();
                    //当前为二开层：只能使用当前方案的表数据
                    if ("app".equals(currentLayerName)) {
                        String currentSolution = LayerChainContext.getCurrentSolutionName();
                        if (namespace.equals(currentSolution)) {
                            return false;
                        }
                    }
                    //当前为标准插件：可使用当前方案表数据和标准插件表数据
                    else if ("plg".equals(currentLayerName)) {
                        //当前方案表数据
                        if (namespace.equals(LayerChainContext.getCurrentSolutionName())) {
                            return false;
                        }
                        //当前插件表数据
                        else if (namespace.equals(LayerChainContext.getCurrentSolutionPluginName())) {
                            return false;
                        }
                    }
                    //当前为方案扩展：可使用当前方案表数据和标准插件表数据
                    else if ("ext".equals(currentLayerName)) {
                        //当前方案表数据
                        if (namespace.equals(LayerChainContext.getCurrentSolutionName())) {
                            return false;
                        }
                        //检索当前方案下的标准插件表数据
                        else {
                            // Under ext, a table outside the current solution is still read when
                            // its namespace equals the name of a plugin listed for the current
                            // solution. The manager is looked up on each call, so it only has to
                            // be registered by the time tables are read, not when registerObjects
                            // runs.
                            SolutionPluginDefinitionManager pluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
                            Collection<SolutionPluginDefinition> pluginsOfSolution = pluginDefinitionManager.getSolutionPlugins(LayerChainContext.getCurrentSolutionName());
                            // Matching is exact string equality against each plugin name and the
                            // first match suffices; an empty plugin collection leaves the table
                            // skipped.
                            Optional<SolutionPluginDefinition> pluginOption = pluginsOfSolution.stream().filter(plugin -> namespace.equals(plugin.getName())).findFirst();
                            if (pluginOption.isPresent()) {
                                return false;
                            }
                        }
                    }
                    //其他层不忽略
                    else {
                        return false;
                    }
                    // Reached only from app, plg or ext when no branch accepted the namespace.
                    return true;
                }

                // Filters only when both the table and the column names contain a $. Of the
                // layers, only plg ever hides a column; ext, app and all others return false.
                @Override
                public boolean ignoreReadColumn(String tableName, String columnName) {
                    if (tableName.contains("$") == false || columnName.contains("$") == false) {
                        return false;
                    }
                    // Namespaces are derived as in ignoreReader. In plg with solution a.b and
                    // plugin p.q, column p_q$AMT on table a_b$ORDERS is read, while column a_b$AMT
                    // on that table, or p_q$AMT on table c_d$ORDERS, is ignored.
                    String tableNamespace = tableName.substring(0, tableName.indexOf("$")).replace("_", ".");
                    String columnNamespace = columnName.substring(0, columnName.indexOf("$")).replace("_", ".");
                    String currentLayerName = LayerChainContext.getCurrentLayer();
                    //当前层：方案扩展
                    if ("ext".equals(currentLayerName)) {
                        return false;
                    }
                    //当前层：标准插件
                    else if ("plg".equals(currentLayerName)) {
                        if (tableNamespace.equals(LayerChainContext.getCurrentSolutionName())
                                && columnNamespace.equals(LayerChainContext.getCurrentSolutionPluginName())) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                    return false;
                }

                // Index names follow the column rule: in plg, a $-prefixed index on a $-prefixed
                // table is kept only when the table belongs to the current solution and the index
                // prefix names the current plugin; every other layer keeps all indexes.
                @Override
                public boolean ignoreReadIndex(String tableName, String indexName) {
                    if (tableName.contains("$") == false || indexName.contains("$") == false) {
                        return false;
                    }
                    String tableNamespace = tableName.substring(0, tableName.indexOf("$")).replace("_", ".");
                    String indexNamespace = indexName.substring(0, indexName.indexOf("$")).replace("_", ".");
                    String currentLayerName = LayerChainContext.getCurrentLayer();
                    if ("ext".equals(currentLayerName)) {
                        return false;
                    } else if ("plg".equals(currentLayerName)) {
                        if (tableNamespace.equals(LayerChainContext.getCurrentSolutionName())
                                && indexNamespace.equals(LayerChainContext.getCurrentSolutionPluginName())) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                    return false;
                }

            }));
            // The data dictionary is registered right after the Database, inside the branch where
            // the configuration file exists.
            ObjectContainer.registerInstance(Datadictionary.class, new DesignerDatadictionaryImpl());
        } else {
            // A path that does not exist, or that names a directory, throws here with the absolute
            // path that was checked.
            throw new ERPException(String.format("账号文件不存在：%s", dataAreaConfigFile.getAbsolutePath()));
        }
        //------------------根据配置注册不同的数据库服务-----------------------------------------------//


        ObjectContainer.registerInstance(SolutionGOTIdGenerator.class, new SolutionGOTIdGeneratorImpl());
        // The solution, plugin and extension groups each pair an id generator, definer and factory
        // with a source-based authorization manager. Only the solution group registers a service,
        // and only the extension group registers a serializer and a source packer.
        ObjectContainer.registerInstance(SolutionDefiner.class, new SolutionDefinerV1Impl());
        ObjectContainer.registerInstance(SolutionFactory.class, new SolutionFactoryImpl());
        ObjectContainer.registerInstance(SolutionAuthorizationManager.class, new SourceBasedSolutionAuthorizationManagerImpl());
        ObjectContainer.registerInstance(SolutionService.class, new SolutionServiceImpl());

        ObjectContainer.registerInstance(SolutionPluginGOTIdGenerator.class, new SolutionPluginGOTIdGeneratorImpl());
        ObjectContainer.registerInstance(SolutionPluginDefiner.class, new SolutionPluginDefinerImpl());
        ObjectContainer.registerInstance(SolutionPluginFactory.class, new SolutionPluginFactoryImpl());
        ObjectContainer.registerInstance(SolutionPluginAuthorizationManager.class, new SourceBasedSolutionPluginAuthorizationManagerImpl());

        ObjectContainer.registerInstance(SolutionExtensionGOTIdGenerator.class, new SolutionExtensionGOTIdGeneratorImpl());
        ObjectContainer.registerInstance(SolutionExtensionDefiner.class, new SolutionExtensionDefinerV1Impl());
        ObjectContainer.registerInstance(SolutionExtensionSerializer.class, new SolutionExtensionSerializerImpl());
        ObjectContainer.registerInstance(SolutionExtensionSourcePacker.class, new SolutionExtensionSourcePackerImpl());
        ObjectContainer.registerInstance(SolutionExtensionFactory.class, new SolutionExtensionFactoryImpl());
        ObjectContainer.registerInstance(SolutionExtensionAuthorizationManager.class, new SourceBasedSolutionExtensionAuthorizationManagerImpl());
    }

}
