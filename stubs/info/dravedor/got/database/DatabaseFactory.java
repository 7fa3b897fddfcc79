/*
 * Stand-in for the maker's database library (no registry serves it): the JDBC driver for a URL, and
 * the Database of a data area as dataArea.dynamic.xml configures it.
 */
package info.dravedor.got.database;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.dom4j.Element;

public class DatabaseFactory {

    public static String getDriverClass(String jdbcUrl) {
        if (jdbcUrl.startsWith("jdbc:postgresql:")) {
            return "org.postgresql.Driver";
        } else if (jdbcUrl.startsWith("jdbc:mariadb:")) {
            return "org.mariadb.jdbc.Driver";
        } else if (jdbcUrl.startsWith("jdbc:mysql:")) {
            return "com.mysql.cj.jdbc.Driver";
        } else if (jdbcUrl.startsWith("jdbc:oracle:")) {
            return "oracle.jdbc.OracleDriver";
        } else if (jdbcUrl.startsWith("jdbc:sqlserver:")) {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }
        throw new ERPException(String.format("不支持的数据库：%s", jdbcUrl));
    }

    /**
     * The data area is the session-factory of dataArea.dynamic.xml whose name is the data area's.
     */
    public static Database createDatabaseFromDataArea(String dataArea, DatabaseConfig config) {
        File file = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
                "WEB-INF/config/dataArea/dataArea.dynamic.xml");
        Element sessionFactory = (Element) FileUtils.readFileToDocument(file).getRootElement()
                .selectSingleNode(String.format("./hibernate-configuration/session-factory[@name='%s']", dataArea));
        if (sessionFactory == null) {
            throw new ERPException(String.format("数据区域【%s】不存在：%s", dataArea, file.getAbsolutePath()));
        }
        return new Database(property(sessionFactory, "url"), property(sessionFactory, "username"),
                property(sessionFactory, "password"), config);
    }

    private static String property(Element sessionFactory, String name) {
        return sessionFactory.selectSingleNode(String.format("./property[@name='hibernate.connection.%s']", name)).getText();
    }
}
