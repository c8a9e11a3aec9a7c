/*
 * Routes Spring HTTP invoker calls to a host and port chosen per thread. put stores a host and
 * port under a connection id. On each request, the %host% and %port% placeholders in the service
 * URL are filled from the entry keyed by the thread's ObvazaAdminContextHolder connection id, so
 * put must run for that id before the call.
 */
package su.obvaza.artixadmin.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;
import org.springframework.remoting.support.RemoteInvocationResult;

public class CashserverHttpInvokerRequestExecutor extends SimpleHttpInvokerRequestExecutor implements ManagedHost {

    private static final Logger log = LoggerFactory.getLogger(CashserverHttpInvokerRequestExecutor.class);

    /**
     * Both maps share keys, and a repeated id keeps the last values.
     */
    private Map<Object, String> resolvedHosts = new HashMap<Object, String>();
    private Map<Object, String> resolvedPorts = new HashMap<Object, String>();

    protected Object determineCurrentLookupKey() {
        return ObvazaAdminContextHolder.getConnectionId();
    }

    @Override
    public void put(Object id, String host, String port) {
        log.trace("put host with id={}, host={}, port={}", id, host, port);
        // This check only logs; the entry is still overwritten below.
        if (resolvedHosts.containsKey(id)) {
            log.trace("id:{} already in map", id);
        }
        Object lookupKey = resolveSpecifiedLookupKey(id);
        resolvedHosts.put(lookupKey, host);
        resolvedPorts.put(lookupKey, port);
    }

    @Override
    protected RemoteInvocationResult doExecuteRequest(HttpInvokerClientConfiguration config, ByteArrayOutputStream baos) throws IOException, ClassNotFoundException {
        // Fills the %host% and %port% placeholders with the current connection's host and port
        HttpInvokerClientConfiguration configuration = new HttpInvokerClientConfiguration() {
            @Override
            public String getServiceUrl() {
                try {
                    return config.getServiceUrl()
                            .replaceFirst("%host%", getHost())
                            .replaceFirst("%port%", getPort());
                } catch (NullPointerException e) {
                    log.error("NPE on make service url");
                    return "";
                }
            }

            @Override
            public String getCodebaseUrl() {
                // This null is what readRemoteInvocationResult below receives as the codebase.
                return null;
            }
        };
        // These are the parent executor's steps, but with the wrapped configuration, so the URL is
        // resolved for the calling thread on every call.
        HttpURLConnection con = openConnection(configuration);
        log.trace("ConnectionHost: {}", con.getURL().getHost());
        prepareConnection(con, baos.size());
        writeRequestBody(configuration, con, baos);
        validateResponse(configuration, con);
        InputStream responseBody = readResponseBody(configuration, con);
        return readRemoteInvocationResult(responseBody, configuration.getCodebaseUrl());
    }

    protected Object resolveSpecifiedLookupKey(Object lookupKey) {
        return lookupKey;
    }

    private String getHost() {
        Object lookupKey = determineCurrentLookupKey();
        return resolvedHosts.get(lookupKey);
    }

    private String getPort() {
        Object lookupKey = determineCurrentLookupKey();
        return resolvedPorts.get(lookupKey);
    }
}
