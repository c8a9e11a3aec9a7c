/*
 * Builds c3p0 pooled DataSources: MySQL by default, and PostgreSQL only when forSale is true and
 * the system property yuki.modernSale is true. Each pool tests connections on checkout with select
 * 1 and waits up to yuki.checkout_timeout milliseconds, default 20000, for a free connection. JDBC
 * URLs come from string templates whose placeholders are replaced one after another.
 */
package su.obvaza.artixadmin.connection.manager;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceFactoryImpl implements DataSourceFactory {

    /**
     * Used only by the MySQL pool; the PostgreSQL pool sets its driver class inline.
     */
    private String driverClass = "com.mysql.cj.jdbc.Driver";

    private static final Logger log = LoggerFactory.getLogger(DataSourceFactoryImpl.class);
    private static final int DEFAULT_CHECKOUT_TIMEOUT = 20000;

    @Override
    public String makeUrl(String ip, String port, String dbName, String user, String password) {
        String url = "${db.prefix.mysql}//${db.ip}:${db.port}/${db.name}$storeId$?user=${user}&password=${password}&useUnicode=true&characterEncoding=UTF-8&zeroDateTimeBehavior=convertToNull&useSSL=false&allowPublicKeyRetrieval=true";
        String prefixMysql = "jdbc:mysql:";
        // Only the password is URL-encoded in UTF-8, so a space becomes + and & becomes %26. The
        // user and the other values go in unchanged.
        url = url.replace("${db.prefix.mysql}", prefixMysql)
                .replace("${db.ip}", ip).replace("${db.port}", port)
                .replace("${db.name}", dbName)
                .replace("${user}", user)
                .replace("${password}", URLEncoder.encode(password, StandardCharsets.UTF_8));
        log.trace("created url for host:{}", ip);
        return url;
    }

    public String makePgUrl(String ip, String port, String dbName, String user, String password) {
        // Port 5432 and database documents are fixed in this template, so the port and dbName
        // arguments match no placeholder and have no effect.
        String url = "${db.prefix.postgresql}//${db.ip}:5432/documents?user=${user}&password=${password}&useUnicode=true&characterEncoding=UTF-8&zeroDateTimeBehavior=convertToNull";
        String prefixPostgresql = "jdbc:postgresql:";
        url = url.replace("${db.prefix.postgresql}", prefixPostgresql)
                .replace("${db.ip}", ip).replace("${db.port}", port)
                .replace("${db.name}", dbName)
                .replace("${user}", user)
                .replace("${password}", URLEncoder.encode(password, StandardCharsets.UTF_8));
        log.trace("created url for host:{}", ip);
        return url;
    }

    @Override
    public DataSource makeDataSource(String user, String password, String ip, String port, String dbName) throws PropertyVetoException {
        return makeDataSource(user, password, ip, port, dbName, false);
    }

    @Override
    public DataSource makeDataSource(String user, String password, String ip, String port, String dbName, boolean forSale) throws PropertyVetoException {
        DataSource comboPooledDataSource;
        // Boolean.getBoolean is true only when the property equals true, ignoring case. A missing
        // property means MySQL.
        if (forSale && isModernSale()) {
            comboPooledDataSource = makePgDataSource(user, password, ip, port, dbName);
        } else {
            comboPooledDataSource = makeMysqlDataSource(user, password, ip, port, dbName);
        }
        return comboPooledDataSource;
    }

    private boolean isModernSale() {
        return Boolean.getBoolean("yuki.modernSale");
    }

    private DataSource makeMysqlDataSource(String user, String password, String ip, String port, String dbName) throws PropertyVetoException {
        ComboPooledDataSource comboPooledDataSource = new ComboPooledDataSource();
        comboPooledDataSource.setDriverClass(driverClass);
        comboPooledDataSource.setPreferredTestQuery("select 1");
        // Integer.getInteger falls back to 20000 when the property is absent or not a number. c3p0
        // reads this value as milliseconds, and 0 means wait indefinitely.
        comboPooledDataSource.setCheckoutTimeout(Integer.getInteger("yuki.checkout_timeout", DEFAULT_CHECKOUT_TIMEOUT));
        comboPooledDataSource.setTestConnectionOnCheckout(true);

        String preMakeUrl = makeUrl(ip, port, dbName, user, password);
        // Removes the token left by makeUrl, so ...cash$storeId$?user=... becomes ...cash?user=...
        String url = preMakeUrl.replace("$storeId$", "");
        comboPooledDataSource.setJdbcUrl(url);
        return comboPooledDataSource;
    }

    public DataSource makePgDataSource(String user, String password, String ip, String port, String dbName) throws PropertyVetoException {
        ComboPooledDataSource comboPooledDataSource = new ComboPooledDataSource();
        comboPooledDataSource.setDriverClass("org.postgresql.Driver");
        comboPooledDataSource.setPreferredTestQuery("select 1");
        comboPooledDataSource.setCheckoutTimeout(Integer.getInteger("yuki.checkout_timeout", DEFAULT_CHECKOUT_TIMEOUT));
        comboPooledDataSource.setTestConnectionOnCheckout(true);

        String preMakeUrl = makePgUrl(ip, port, dbName, user, password);
        // The PostgreSQL template has no $storeId$, so this replace changes nothing.
        String url = preMakeUrl.replace("$storeId$", "");
        comboPooledDataSource.setJdbcUrl(url);
        return comboPooledDataSource;
    }

    @Override
    public boolean resetDataSourceConnections(DataSource dataSource) {
        // Only c3p0 pools are reset; any other DataSource is left untouched and false is returned.
        if (dataSource instanceof ComboPooledDataSource) {
            ((ComboPooledDataSource) dataSource).resetPoolManager(true);
            return true;
        }
        return false;
    }

}
