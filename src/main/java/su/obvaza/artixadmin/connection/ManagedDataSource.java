/*
 * Contract for storing a DataSource under an id and closing connections.
 */
package su.obvaza.artixadmin.connection;

import javax.sql.DataSource;

public interface ManagedDataSource {

    void put(Object id, DataSource dataSource);

    void closeConnections();

}
