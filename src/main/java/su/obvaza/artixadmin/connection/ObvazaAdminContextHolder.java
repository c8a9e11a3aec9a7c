/*
 * Static holder of admin state. The connection id is kept per thread, while the cashserver flag,
 * user name, Hibernate-session flag and CashServerMode are single values shared by every thread.
 */
package su.obvaza.artixadmin.connection;

import org.springframework.util.Assert;

import su.obvaza.cashserver.core.cashregistry.domain.CashServerMode;

public class ObvazaAdminContextHolder {

    /**
     * Each thread sees only its own id. A thread with no id gets null, which then becomes the
     * lookup key in WebUserSource and the HTTP executor.
     */
    private static final ThreadLocal<String> CONTEXT_HOLDER = new ThreadLocal<String>();
    private static boolean cashserver;

    private static volatile String userName;

    private static volatile boolean hibernateSessionInited = false;

    private static CashServerMode cashServerMode = new CashServerMode();

    private ObvazaAdminContextHolder() {
    }

    public static void setConnectionId(final String connectionId) {
        // A null id fails here with IllegalArgumentException; call clearConnectionId to unset the
        // id instead.
        Assert.notNull(connectionId, "connectionId cannot be null");
        CONTEXT_HOLDER.set(connectionId);
    }

    public static String getConnectionId() {
        return CONTEXT_HOLDER.get();
    }

    public static void clearConnectionId() {
        // Removes the value so that a reused pooled thread does not keep a previous id.
        CONTEXT_HOLDER.remove();
    }

    public static boolean isCashserver() {
        return cashserver;
    }

    public static void setCashserver(boolean cashserver) {
        ObvazaAdminContextHolder.cashserver = cashserver;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        ObvazaAdminContextHolder.userName = userName;
    }

    public static boolean isHibernateSessionInited() {
        return hibernateSessionInited;
    }

    public static void setHibernateSessionInited(boolean hibernateSessionInited) {
        ObvazaAdminContextHolder.hibernateSessionInited = hibernateSessionInited;
    }

    public static CashServerMode getCashServerMode() {
        return cashServerMode;
    }

    public static void setCashServerMode(CashServerMode cashServerMode) {
        ObvazaAdminContextHolder.cashServerMode = cashServerMode;
    }

}
