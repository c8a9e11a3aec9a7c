/*
 * Routes each getConnection call to one of several data sources, picked by the calling thread's
 * connection id, and lets sources be added at run time and their pooled connections reset.
 */
package su.obvaza.artixadmin.connection;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import su.obvaza.artixadmin.connection.manager.DataSourceFactory;

public class RoutingDataSource extends AbstractRoutingDataSource implements ManagedDataSource {

    private static final Logger log = LoggerFactory.getLogger(RoutingDataSource.class);

    private Map<Object, Object> targetDataSources = new HashMap<Object, Object>();

    private final DataSourceFactory dataSourceFactory;

    public RoutingDataSource(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Spring looks this key up among the resolved targets; with no default target set, an id never
     * put, or no id at all, makes getConnection throw IllegalStateException.
     */
    @Override
    protected Object determineCurrentLookupKey() {
        return ObvazaAdminContextHolder.getConnectionId();
    }

    @Override
    public void put(Object id, DataSource dataSource) {
        log.trace("put dataSource with id={}", id);
        // A duplicate id is only logged; the new source replaces the old one in the map.
        if (targetDataSources.containsKey(id)) {
            log.trace("id:{} already in map", id);
        }
        targetDataSources.put(id, dataSource);
        setTargetDataSources(targetDataSources);
        // Re-resolves the whole map into Spring's routing table so the new id routes at once.
        afterPropertiesSet();
    }

    @Override
    public void closeConnections() {
        for (Object dataSource : targetDataSources.values()) {
            dataSourceFactory.resetDataSourceConnections((DataSource) dataSource);
        }
    }

}
