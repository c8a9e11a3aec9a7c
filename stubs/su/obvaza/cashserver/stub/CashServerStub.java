package su.obvaza.cashserver.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpServer;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * Stand-in for the cash server, which can't be had here: Spring's SimpleHttpInvokerServiceExporter
 * on a JDK HttpServer on a free loopback port, exporting a Supplier that answers with this server's name.
 */
public class CashServerStub {

    private final HttpServer server;

    public CashServerStub(String name) throws IOException {
        SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setServiceInterface(Supplier.class);
        exporter.setService((Supplier<String>) () -> name);
        exporter.afterPropertiesSet();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exporter);
        server.start();
    }

    public String getHost() {
        return server.getAddress().getHostString();
    }

    public String getPort() {
        return String.valueOf(server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

}
