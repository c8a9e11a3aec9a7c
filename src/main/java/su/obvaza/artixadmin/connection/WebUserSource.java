/*
 * Keeps a WebUser per connection id and returns the one matching the calling thread's id in
 * ObvazaAdminContextHolder.
 */
package su.obvaza.artixadmin.connection;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.cashserver.core.cashregistry.domain.WebUser;

public class WebUserSource implements ManagedWebUserSource {

    private static final Logger log = LoggerFactory.getLogger(WebUserSource.class);

    private Map<Object, WebUser> resolvedUsers = new HashMap<Object, WebUser>();

    protected Object determineCurrentLookupKey() {
        return ObvazaAdminContextHolder.getConnectionId();
    }

    @Override
    public void put(Object id, WebUser user) {
        log.trace("put user with id={}", id);
        // This check only logs; the user is still replaced below.
        if (resolvedUsers.containsKey(id)) {
            log.trace("id:{} already in map", id);
        }
        Object lookupKey = resolveSpecifiedLookupKey(id);
        resolvedUsers.put(lookupKey, user);
    }

    protected Object resolveSpecifiedLookupKey(Object lookupKey) {
        return lookupKey;
    }

    @Override
    public WebUser getCurrentUser() {
        Object lookupKey = determineCurrentLookupKey();
        // Returns null when no user was put for this id, or when the thread has no id and no user
        // was put under null.
        return resolvedUsers.get(lookupKey);
    }

}
