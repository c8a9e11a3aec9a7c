/*
 * Contract for building JDBC DataSources and their URLs from host, port, database and credentials,
 * and for resetting a pool's connections.
 */
package su.obvaza.artixadmin.connection.manager;

import java.beans.PropertyVetoException;

import javax.sql.DataSource;

public interface DataSourceFactory {
    DataSource makeDataSource(String user, String password, String ip, String port, String dbName, boolean forSale) throws PropertyVetoException;
    DataSource makeDataSource(String user, String password, String ip, String port, String dbName) throws PropertyVetoException;

    String makeUrl(String ip, String port, String dbName, String user, String password);

    /**
     * Returns whether the given source could be reset.
     */
    boolean resetDataSourceConnections(DataSource dataSource);
}
