/*
 * Runs DataSourceFactoryImpl and RoutingDataSource against live databases: logging in, choosing
 * the sale database, resetting pools and routing by connection id. Each test builds fresh sources
 * from one shared factory, and reached() names what a source connects to as product/catalog. The
 * AfterEach clears both the connection id and yuki.modernSale, since the id stays on the thread
 * and the property stays in the JVM.
 */
package su.obvaza.artixadmin.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import su.obvaza.artixadmin.connection.manager.DataSourceFactoryImpl;

/** Needs MariaDB on 127.0.0.1:3306, where it makes the user obvaza, and PostgreSQL, with its database documents, on 127.0.0.1:5432. */
class DataSourceTest {

    private final DataSourceFactoryImpl factory = new DataSourceFactoryImpl();

    @AfterEach
    void clear() {
        ObvazaAdminContextHolder.clearConnectionId();
        System.clearProperty("yuki.modernSale");
    }

    /**
     * Always logs in as root with an empty password; forSale picks the six-argument factory
     * method.
     */
    private DataSource mysql(String dbName, boolean forSale) throws Exception {
        return factory.makeDataSource("root", "", "127.0.0.1", "3306", dbName, forSale);
    }

    private static String reached(DataSource dataSource) throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            return connection.getMetaData().getDatabaseProductName() + "/" + connection.getCatalog();
        }
    }

    /** c3p0 closes a pool's connections on its helper threads. */
    private static void assertClosedSoon(Connection physical) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, before the final assertion decides.
        for (int i = 0; i < 100 && !physical.isClosed(); i++) {
            Thread.sleep(50);
        }
        assertTrue(physical.isClosed());
    }

    @Test
    void pooledDataSourceReachesItsDatabase() throws Exception {
        // The five-argument overload reaches the named catalog; the product name is expected to
        // read MySQL.
        assertEquals("MySQL/mysql", reached(factory.makeDataSource("root", "", "127.0.0.1", "3306", "mysql")));
        try (Connection root = mysql("mysql", false).getConnection();
             PreparedStatement createUser = root.prepareStatement("CREATE OR REPLACE USER 'obvaza'@'%' IDENTIFIED BY ?")) {
            // The password is bound as a parameter; the login through the factory below must then
            // work with its '&'.
            createUser.setString(1, "pass&word");
            createUser.execute();
        }
        assertEquals("MySQL/information_schema", reached(factory.makeDataSource("obvaza", "pass&word", "127.0.0.1", "3306", "information_schema")));
    }

    @Test
    void saleDataSourceIsPostgresDocumentsOnlyInModernSale() throws Exception {
        // Without the property, a sale source reaches the MySQL database asked for.
        assertEquals("MySQL/test", reached(mysql("test", true)));
        System.setProperty("yuki.modernSale", "true");
        // With yuki.modernSale=true a sale source reaches PostgreSQL's documents database instead
        // of the one named, while the non-sale source on the next line is unaffected.
        assertEquals("PostgreSQL/documents", reached(mysql("test", true)));
        assertEquals("MySQL/test", reached(mysql("test", false)));
    }

    @Test
    void resetClosesThePoolsConnections() throws Exception {
        DataSource dataSource = mysql("test", false);
        // unwrap reaches the physical connection under the pool's handle, so isClosed shows
        // whether the pool really closed it.
        Connection before = dataSource.getConnection().unwrap(Connection.class);
        // True for a pooled source, which afterwards still opens fresh connections.
        assertTrue(factory.resetDataSourceConnections(dataSource));
        assertClosedSoon(before);
        assertEquals("MySQL/test", reached(dataSource));
        // A DriverManagerDataSource has no pool; reset reports false rather than throwing.
        assertFalse(factory.resetDataSourceConnections(new DriverManagerDataSource()));
    }

    @Test
    void routedConnectionReachesTheCurrentConnectionsDatabase() throws Exception {
        RoutingDataSource routingDataSource = new RoutingDataSource(factory);
        routingDataSource.put("1", mysql("test", false));
        routingDataSource.put("2", mysql("mysql", false));
        ObvazaAdminContextHolder.setConnectionId("2");
        // Takes id 2's physical connection before switching to id 1, which shows the reset reaches
        // a source that is not the current one.
        Connection before = routingDataSource.getConnection().unwrap(Connection.class);
        assertEquals("mysql", before.getCatalog());
        ObvazaAdminContextHolder.setConnectionId("1");
        assertEquals("MySQL/test", reached(routingDataSource));
        // Resets every source put into the router, not only the current one's.
        routingDataSource.closeConnections();
        assertClosedSoon(before);
        ObvazaAdminContextHolder.setConnectionId("2");
        // Routing back to 2 still works after the reset.
        assertEquals("MySQL/mysql", reached(routingDataSource));
    }

}
