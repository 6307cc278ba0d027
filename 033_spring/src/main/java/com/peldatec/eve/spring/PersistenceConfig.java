/*
 * Builds the Hibernate persistence setup for Spring from settings in eve.properties, which a
 * static block loads once and two private lookups read. restDataSource assembles a DBCP pool with
 * auto-commit off and a decrypted password. sessionFactory scans entity classes over that data
 * source and adds Hibernate properties that repeat the same URL and credentials and configure a
 * c3p0 provider. txManager wraps that session factory, and validator and exception-translation
 * beans sit alongside.
 */
package com.peldatec.eve.spring;

import com.peldatec.security.Encryptor;
import com.peldatec.util.Util;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.MySQL57InnoDBDialect;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.annotation.PersistenceExceptionTranslationPostProcessor;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.orm.hibernate4.LocalSessionFactoryBuilder;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

@Configuration
@ComponentScan(value = { "com.dortevia.fbdata" })
public class PersistenceConfig {

    // Taking the name from the class keeps the dialect string in step with the Hibernate dialect
    // class on the classpath.
    public static final String MYSQL_DIALECT = MySQL57InnoDBDialect.class.getName();

    // Used by both the DBCP data source and the Hibernate connection properties.
    public static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";

    private static final Logger LOGGER = FBLogger.getLogger(PersistenceConfig.class);

    // The stored password is encrypted, and this instance decrypts it each time a bean or property
    // set is built.
    private static final Encryptor ENCRYPTOR = Encryptor.getInstance();

    // Read by every getProperty call.
    private static PropertiesConfiguration configuration;

    static {
        try {
            configuration = new PropertiesConfiguration("eve.properties");
        } catch (ConfigurationException e) {
            // A load failure is only logged, so configuration remains null and the reloading call
            // below throws, which fails class initialisation.
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
        // Later lookups re-read the file after it changes on disk, but values already copied into
        // built beans stay as they were.
        configuration.setReloadingStrategy(new FileChangedReloadingStrategy());
    }

    public PersistenceConfig() {
        super();
    }

    /**
     * Builds the Hibernate session factory from the data source and the Hibernate properties.
     */
    @Bean
    public SessionFactory sessionFactory() {
        // In a @Configuration class Spring intercepts this call and returns the singleton data
        // source bean rather than a fresh pool.
        LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(restDataSource());
        // Entities are found in the same package the component scan covers.
        builder.scanPackages(new String[] {
            "com.dortevia.fbdata"
        });

        // Properties are added after scanning and before the factory is built.
        builder.addProperties(hibernateProperties());
        return builder.buildSessionFactory();
    }

    @Bean
    public DataSource restDataSource() {
        final BasicDataSource dataSource = new BasicDataSource();
        String databaseUrl = "jdbc:mysql://" + getProperty(PropertyConst.DB_HOST) + ":"
                + getProperty(PropertyConst.DB_PORT) + "/" + getProperty(PropertyConst.DB_NAME)
                + "?autoReconnect=true&useSSL=false";
        dataSource.setDriverClassName(MYSQL_DRIVER);
        dataSource.setUrl(databaseUrl);
        dataSource.setUsername(getProperty(PropertyConst.DB_USERNAME));
        dataSource.setPassword(ENCRYPTOR.decrypt(getProperty(PropertyConst.DB_PASSWORD)));
        // Disable auto commit
        dataSource.setDefaultAutoCommit(false);
        return dataSource;
    }

    @Bean
    public LocalValidatorFactoryBean validator() {
        return new LocalValidatorFactoryBean();
    }

    @Bean
    public HibernateTransactionManager txManager() {
        // The intercepted sessionFactory() call hands back the container's factory, so
        // transactions and DAOs share one factory.
        return new HibernateTransactionManager(sessionFactory());
    }

    @Bean
    public PersistenceExceptionTranslationPostProcessor exceptionTranslation() {
        return new PersistenceExceptionTranslationPostProcessor();
    }

    // A missing key returns null. PropertiesConfiguration splits values on commas by default, so a
    // comma-containing value comes back as a list and this cast throws ClassCastException.
    private static String getProperty(PropertyConst key) {
        return (String) configuration.getProperty(key.getName());
    }

    // The default applies only when the key is absent, so a key present with an empty value
    // returns the empty string.
    private static String getProperty(PropertyConst key, String defaultValue) {
        Object obj = configuration.getProperty(key.getName());
        if (obj == null) {
            return defaultValue;
        }
        return (String) obj;
    }

    private Properties hibernateProperties() {
        // The instance initializer fills the properties when the anonymous subclass is
        // constructed, so each call yields a new, fully populated object.
        return new Properties() {
            {
                // This URL is built the same way as in restDataSource, and both must be changed
                // together.
                String databaseUrl = "jdbc:mysql://" + PersistenceConfig.getProperty(PropertyConst.DB_HOST) + ":"
                        + PersistenceConfig.getProperty(PropertyConst.DB_PORT) + "/"
                        + PersistenceConfig.getProperty(PropertyConst.DB_NAME) + "?autoReconnect=true&useSSL=false";

                setProperty("hibernate.connection.driver_class", MYSQL_DRIVER);
                setProperty("hibernate.dialect", MYSQL_DIALECT);
                setProperty("hibernate.connection.url", databaseUrl);
                setProperty("hibernate.connection.username", PersistenceConfig.getProperty(PropertyConst.DB_USERNAME));
                setProperty("hibernate.connection.password", ENCRYPTOR.decrypt(PersistenceConfig.getProperty(PropertyConst.DB_PASSWORD)));
                // One SHOW_QUERIES setting switches both SQL formatting and SQL logging.
                setProperty("hibernate.format_sql", PersistenceConfig.getProperty(PropertyConst.SHOW_QUERIES, "false"));
                setProperty("hibernate.show_sql", PersistenceConfig.getProperty(PropertyConst.SHOW_QUERIES, "false"));
                setProperty("hibernate.connection.autocommit", "false");
                setProperty("hibernate.transaction.auto_close_session", "false");
                setProperty("hibernate.id.new_generator_mappings", "false");
                // Ties getCurrentSession to the session bound by Spring's transaction manager.
                setProperty("hibernate.current_session_context_class", "org.springframework.orm.hibernate4.SpringSessionContext");
                setProperty("hibernate.connection.provider_class", "org.hibernate.c3p0.internal.C3P0ConnectionProvider");

                // A failed connection acquisition is retried once after a delay of 250 ms.
                setProperty("hibernate.c3p0.acquireRetryAttempts", "1");
                setProperty("hibernate.c3p0.acquireRetryDelay", "250");
                // Each pool setting falls back to its constant's own default when the key is
                // absent from the file.
                setProperty("hibernate.c3p0.min_size", PersistenceConfig.getProperty(PropertyConst.HIBERNATE_POOL_MIN_SIZE, PropertyConst.HIBERNATE_POOL_MIN_SIZE.getDefaultValue()));
                setProperty("hibernate.c3p0.max_size", PersistenceConfig.getProperty(PropertyConst.HIBERNATE_POOL_MAX_SIZE, PropertyConst.HIBERNATE_POOL_MAX_SIZE.getDefaultValue()));
                setProperty("hibernate.c3p0.timeout", PersistenceConfig.getProperty(PropertyConst.HIBERNATE_POOL_TIMEOUT, PropertyConst.HIBERNATE_POOL_TIMEOUT.getDefaultValue()));
                setProperty("hibernate.c3p0.max_statements",
                            PersistenceConfig.getProperty(PropertyConst.HIBERNATE_MAX_STATEMENTS, PropertyConst.HIBERNATE_MAX_STATEMENTS.getDefaultValue()));
                setProperty("hibernate.c3p0.idle_test_period",
                            PersistenceConfig.getProperty(PropertyConst.HIBERNATE_POOL_IDLE_TEST_PERIOD, PropertyConst.HIBERNATE_POOL_IDLE_TEST_PERIOD.getDefaultValue()));
                setProperty("hibernate.c3p0.testConnectionOnCheckin",
                            PersistenceConfig.getProperty(PropertyConst.HIBERNATE_POOL_TEST_CONNECTION_CHECKIN, PropertyConst.HIBERNATE_POOL_TEST_CONNECTION_CHECKIN.getDefaultValue()));
                setProperty("hibernate.c3p0.testConnectionOnCheckout",
                            PersistenceConfig.getProperty(PropertyConst.HIBERNATE_POOL_TEST_CONNECTION_CHECKOUT, PropertyConst.HIBERNATE_POOL_TEST_CONNECTION_CHECKOUT.getDefaultValue()));
                setProperty("javax.persistence.query.timeout", PersistenceConfig.getProperty(PropertyConst.HIBERNATE_QUERY_TIMEOUT, PropertyConst.HIBERNATE_QUERY_TIMEOUT.getDefaultValue()));
                // Set the character encoding
                String hibernateCharEncoding = PersistenceConfig.getProperty(PropertyConst.HIBERNATE_CHAR_ENCODING, PropertyConst.HIBERNATE_CHAR_ENCODING.getDefaultValue());
                // This also covers a key that is present but blank, which the lookup above returns
                // as an empty string instead of the default.
                if (Util.isEmpty(hibernateCharEncoding)) {
                    hibernateCharEncoding = PropertyConst.HIBERNATE_CHAR_ENCODING.getDefaultValue();
                }
                // The same encoding is written under both connection property names.
                setProperty("hibernate.connection.characterEncoding", hibernateCharEncoding);
                setProperty("hibernate.connection.charSet", hibernateCharEncoding);
            }
        };
    }

}
