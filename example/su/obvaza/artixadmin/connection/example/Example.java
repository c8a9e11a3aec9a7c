/*
 * Wires the connection layer into one run: for each id=dbName argument it registers, under that
 * id, a routed data source, a separate sale data source, a cash server on a loopback port and a
 * WebUser. It then makes each id the thread's connection id in turn and prints what the shared
 * routing source, that id's sale source, the single remote proxy and the user source give for it.
 */
package su.obvaza.artixadmin.connection.example;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

import su.obvaza.artixadmin.connection.CashserverHttpInvokerRequestExecutor;
import su.obvaza.artixadmin.connection.ObvazaAdminContextHolder;
import su.obvaza.artixadmin.connection.RoutingDataSource;
import su.obvaza.artixadmin.connection.WebUserSource;
import su.obvaza.artixadmin.connection.manager.DataSourceFactoryImpl;
import su.obvaza.cashserver.core.cashregistry.domain.WebUser;
import su.obvaza.cashserver.stub.CashServerStub;

/** Joins the connection layer's classes as the admin program does, and runs them on the connections named on the command line. */
public class Example {

    public static void main(String[] args) throws Exception {
        // Needs host, port, credentials and at least one id=dbName; with fewer arguments it exits
        // with status 2.
        if (args.length < 4) {
            System.err.println("usage: host port user[:password] id=dbName [id=dbName ...]");
            System.exit(2);
        }
        String host = args[0], port = args[1];
        // Splits at the first colon only: "admin:a:b" gives user admin and password a:b, and
        // "admin" alone gives an empty password.
        int colon = args[2].indexOf(':');
        String user = colon < 0 ? args[2] : args[2].substring(0, colon);
        String password = colon < 0 ? "" : args[2].substring(colon + 1);
        DataSourceFactoryImpl factory = new DataSourceFactoryImpl();
        RoutingDataSource dataSource = new RoutingDataSource(factory);
        CashserverHttpInvokerRequestExecutor executor = new CashserverHttpInvokerRequestExecutor();
        WebUserSource webUserSource = new WebUserSource();
        // Linked so the report runs in command-line order.
        Map<String, DataSource> saleDataSources = new LinkedHashMap<String, DataSource>();
        Map<String, WebUser> users = new HashMap<String, WebUser>();
        List<CashServerStub> cashServers = new ArrayList<CashServerStub>();
        try {
            for (int i = 3; i < args.length; i++) {
                // Limit 2 keeps any further '=' inside the database name; an argument with no '='
                // makes connection[1] throw, and the finally still stops the servers already
                // started.
                String[] connection = args[i].split("=", 2);
                String id = connection[0], dbName = connection[1];
                // Each id gets two pools on the same database: one routed through dataSource, and
                // a sale one, which DataSourceTest expects to lead to PostgreSQL's documents
                // database when yuki.modernSale is true.
                dataSource.put(id, factory.makeDataSource(user, password, host, port, dbName));
                saleDataSources.put(id, factory.makeDataSource(user, password, host, port, dbName, true));
                CashServerStub cashServer = new CashServerStub("cash server of " + id);
                cashServers.add(cashServer);
                // Registers this server's loopback address under the id, so the shared proxy
                // reaches it while that id is current.
                executor.put(id, cashServer.getHost(), cashServer.getPort());
                // The user is also kept in users so the report can check by identity that
                // webUserSource hands back this very object.
                users.put(id, new WebUser());
                webUserSource.put(id, users.get(id));
            }
            HttpInvokerProxyFactoryBean proxyFactory = new HttpInvokerProxyFactoryBean();
            // The URL names no real host; the routing test expects the executor to send each call
            // to the address put under the current connection id.
            proxyFactory.setServiceUrl("http://%host%:%port%/cashserver");
            proxyFactory.setServiceInterface(Supplier.class);
            proxyFactory.setHttpInvokerRequestExecutor(executor);
            // afterPropertiesSet builds the proxy, so it must come before getObject.
            proxyFactory.afterPropertiesSet();
            Supplier<?> cashServer = (Supplier<?>) proxyFactory.getObject();
            for (Map.Entry<String, DataSource> sale : saleDataSources.entrySet()) {
                // Every routed lookup in the printf reads this id from the current thread, so all
                // its values belong to one connection.
                ObvazaAdminContextHolder.setConnectionId(sale.getKey());
                System.out.printf("%s: db=%s sale=%s answered=\"%s\" ownUser=%s%n", sale.getKey(), describe(dataSource),
                        describe(sale.getValue()), cashServer.get(), webUserSource.getCurrentUser() == users.get(sale.getKey()));
            }
            ObvazaAdminContextHolder.clearConnectionId();
            // Resets the pools put into dataSource; the sale pools are not in that map.
            dataSource.closeConnections();
        } finally {
            // Stops every server started so far, even when a connection failed.
            cashServers.forEach(CashServerStub::stop);
        }
    }

    private static String describe(DataSource dataSource) throws SQLException {
        // try-with-resources hands the connection back; the result reads product/catalog, for
        // example MySQL/test.
        try (Connection connection = dataSource.getConnection()) {
            return connection.getMetaData().getDatabaseProductName() + "/" + connection.getCatalog();
        }
    }

}
