/*
 * Contract for recording a host and port under a connection id.
 */
package su.obvaza.artixadmin.connection;

public interface ManagedHost {

    void put(Object id, String host, String port);

}
