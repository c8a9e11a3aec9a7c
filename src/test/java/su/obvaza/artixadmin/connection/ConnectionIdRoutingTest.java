/*
 * Checks, without any database, the three pieces that follow the thread's connection id: the id
 * holder, WebUserSource, and CashserverHttpInvokerRequestExecutor behind a Spring HTTP invoker
 * proxy. Each test sets the id on the test thread and expects a lookup keyed by it; the AfterEach
 * clears it so no id carries into the next test on the same thread.
 */
package su.obvaza.artixadmin.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

import su.obvaza.cashserver.core.cashregistry.domain.WebUser;
import su.obvaza.cashserver.stub.CashServerStub;

class ConnectionIdRoutingTest {

    @AfterEach
    void clearConnectionId() {
        ObvazaAdminContextHolder.clearConnectionId();
    }

    @Test
    void connectionIdIsTheCurrentThreadsAlone() throws Exception {
        ObvazaAdminContextHolder.setConnectionId("1");
        // The array lets the lambda write back; starting at "unset" means a null afterwards proves
        // the other thread ran and read null.
        String[] seenByOther = {"unset"};
        Thread other = new Thread(() -> seenByOther[0] = ObvazaAdminContextHolder.getConnectionId());
        other.start();
        // join makes the other thread's write visible before the assertion.
        other.join();
        assertNull(seenByOther[0]);
        assertEquals("1", ObvazaAdminContextHolder.getConnectionId());
        ObvazaAdminContextHolder.clearConnectionId();
        assertNull(ObvazaAdminContextHolder.getConnectionId());
        // A null id is refused with IllegalArgumentException; clearing goes through
        // clearConnectionId.
        assertThrows(IllegalArgumentException.class, () -> ObvazaAdminContextHolder.setConnectionId(null));
    }

    @Test
    void currentUserIsTheOnePutUnderTheCurrentConnectionId() {
        WebUserSource webUserSource = new WebUserSource();
        WebUser first = new WebUser();
        webUserSource.put("1", first);
        webUserSource.put("2", new WebUser());
        ObvazaAdminContextHolder.setConnectionId("1");
        assertSame(first, webUserSource.getCurrentUser());
        ObvazaAdminContextHolder.setConnectionId("3");
        // An id with no user gives null rather than an exception.
        assertNull(webUserSource.getCurrentUser());
    }

    @Test
    void remoteCallGoesToTheCurrentConnectionsHost() throws Exception {
        CashServerStub first = new CashServerStub("first");
        CashServerStub second = new CashServerStub("second");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            CashserverHttpInvokerRequestExecutor executor = new CashserverHttpInvokerRequestExecutor();
            executor.put("1", first.getHost(), first.getPort());
            executor.put("2", second.getHost(), second.getPort());
            HttpInvokerProxyFactoryBean proxyFactory = new HttpInvokerProxyFactoryBean();
            // No real host here; the test expects the executor to supply the address put under the
            // current id, so one proxy serves both servers.
            proxyFactory.setServiceUrl("http://%host%:%port%/cashserver");
            proxyFactory.setServiceInterface(Supplier.class);
            proxyFactory.setHttpInvokerRequestExecutor(executor);
            // Builds the proxy; getObject before this returns null.
            proxyFactory.afterPropertiesSet();
            Supplier<?> cashServer = (Supplier<?>) proxyFactory.getObject();
            // Setting "2" before "1" shows the answer follows the current id, not the order of
            // put.
            ObvazaAdminContextHolder.setConnectionId("2");
            assertEquals("second", cashServer.get());
            ObvazaAdminContextHolder.setConnectionId("1");
            assertEquals("first", cashServer.get());
            ObvazaAdminContextHolder.setConnectionId("3");
            // Stderr is swapped only for the failing call, so the capture holds just its output;
            // the finally restores it even when an assertion fails.
            System.setErr(new PrintStream(log, true));
            assertThrows(RemoteAccessException.class, cashServer::get);
        } finally {
            System.setErr(err);
            first.stop();
            second.stop();
        }
        // Checked after the finally, once stderr is back and both servers are stopped: an unknown
        // id must fail as RemoteAccessException and leave this text on stderr.
        assertTrue(log.toString().contains("NPE on make service url"));
    }

}
