package su.obvaza.artixadmin.connection;

import su.obvaza.cashserver.core.cashregistry.domain.WebUser;

/**
 * Contract for storing a WebUser per id and fetching the current one.
 */
public interface ManagedWebUserSource {

    void put(Object id, WebUser user);

    WebUser getCurrentUser();

}
