/*
 * Wires the JPA persistence layer for Spring. Settings come from eve.properties, held in a static
 * configuration that reloads when the file changes, and getProperty falls back to each key's
 * default when a setting is absent. dataSource builds a MariaDB data source from host, port,
 * database name, user and the decrypted password. entityManagerFactory binds that data source to
 * Hibernate and scans com.dortevia.fbdata for entities, and transactionManager wraps the resulting
 * factory. The factory and the transaction manager each get a property map from their own call to
 * buildPropertiesMap.
 */
package com.peldatec.eve.spring;

import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.security.Encryptor;
import com.peldatec.util.Util;
import com.dortevia.util.DbConfig;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.hibernate.dialect.MariaDBDialect;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.annotation.PersistenceExceptionTranslationPostProcessor;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

@Configuration
@ComponentScan("com.dortevia.fbdata")
@EnableTransactionManagement(proxyTargetClass = true)
public class PersistenceConfig {

    /**
     * These fixed values go into every map from buildPropertiesMap as the storage engine, driver
     * class and dialect settings.
     */
    public static final String STORAGE_ENGINE = "innodb";
    public static final String MYSQL_DRIVER = "org.mariadb.jdbc.Driver";
    public static final String MYSQL_DIALECT = MariaDBDialect.class.getName();

    private static final Encryptor ENCRYPTOR = Encryptor.getInstance();
    /**
     * Shared by all instances. A read after the file changes sees new values, but beans already
     * built keep what they read at creation.
     */
    private static PropertiesConfiguration configuration;

    static {
        try {
            configuration = new PropertiesConfiguration("eve.properties");
        } catch (ConfigurationException e) {
            FBLogger.error(e.getMessage(), e);
        }
        // On access, the configuration checks the file's modification time and reloads it if the
        // file has changed.
        configuration.setReloadingStrategy(new FileChangedReloadingStrategy());
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        JpaTransactionManager transactionManager = new JpaTransactionManager();
        transactionManager.setEntityManagerFactory(entityManagerFactory);
        // JpaTransactionManager passes these properties on when it creates EntityManagers, so they
        // match what the factory was given.
        transactionManager.setJpaPropertyMap(buildPropertiesMap());

        // afterPropertiesSet checks that an EntityManagerFactory has been set and throws if it has
        // not.
        transactionManager.afterPropertiesSet();
        return transactionManager;
    }

    @Bean
    public EntityManagerFactory entityManagerFactory(DataSource dataSource) {
        HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
        // Hibernate will not create or alter tables, so the schema must already exist.
        vendorAdapter.setGenerateDdl(false);

        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setJpaVendorAdapter(vendorAdapter);
        factory.setPackagesToScan("com.dortevia.fbdata");
        factory.setDataSource(dataSource);
        factory.setJpaPropertyMap(buildPropertiesMap());

        // Must run before getObject: afterPropertiesSet builds the native EntityManagerFactory
        // that getObject returns. Only that product is a Spring bean, not this factory bean, so
        // nothing else would initialize it.
        factory.afterPropertiesSet();

        return factory.getObject();
    }


    @Bean
    public DataSource dataSource() {
        String dbHost = getProperty(PropertyConst.DB_HOST);
        // parseInt throws NumberFormatException if the port, or its default, is missing or not
        // numeric, and that stops context startup.
        int dbPort = Integer.parseInt(getProperty(PropertyConst.DB_PORT));
        String dbName = getProperty(PropertyConst.DB_NAME);
        String dbUser = getProperty(PropertyConst.DB_USERNAME);
        // The password is stored encrypted and is passed to the data source in clear form.
        String dbPass = ENCRYPTOR.decrypt(getProperty(PropertyConst.DB_PASSWORD));

        return MySqlConnectionBuilder.createDataSource(dbHost, dbPort, dbName, dbUser, dbPass);
    }

    @Bean
    public LocalValidatorFactoryBean validator() {
        return new LocalValidatorFactoryBean();
    }

    @Bean
    public PersistenceExceptionTranslationPostProcessor exceptionTranslation() {
        return new PersistenceExceptionTranslationPostProcessor();
    }

    /**
     * Rereads and re-decrypts the current settings on every call. The c3p0 pool keys are added
     * only when pooling is not disabled.
     */
    private Map<String, String> buildPropertiesMap() {
        String host = getProperty(PropertyConst.DB_HOST);
        String port = getProperty(PropertyConst.DB_PORT);
        String database = getProperty(PropertyConst.DB_NAME);
        String databaseUrl = DbConfig.getJdbcUrl(host, port, database);

        Map<String, String> propertyMap = new HashMap<>();
        propertyMap.put("hibernate.dialect", MYSQL_DIALECT);
        propertyMap.put("hibernate.connection.driver_class", MYSQL_DRIVER);
        propertyMap.put("hibernate.dialect.storage_engine", STORAGE_ENGINE);

        propertyMap.put("hibernate.connection.url", databaseUrl);
        propertyMap.put("hibernate.connection.username", getProperty(PropertyConst.DB_USERNAME));
        propertyMap.put("hibernate.connection.password", ENCRYPTOR.decrypt(getProperty(PropertyConst.DB_PASSWORD)));

        // The single SHOW_QUERIES setting controls both SQL logging and its formatting.
        propertyMap.put("hibernate.format_sql", getProperty(PropertyConst.SHOW_QUERIES));
        propertyMap.put("hibernate.show_sql", getProperty(PropertyConst.SHOW_QUERIES));

        propertyMap.put("hibernate.connection.autocommit", "false");
        propertyMap.put("hibernate.transaction.auto_close_session", "true");

        propertyMap.put("hibernate.id.new_generator_mappings", "false");

        // Stored as text: TRANSACTION_READ_COMMITTED is 2, so the value is "2".
        propertyMap.put("hibernate.connection.isolation", String.valueOf(Connection.TRANSACTION_READ_COMMITTED));

        // Boolean.valueOf is true only for "true", in any case. A null, empty or other value
        // leaves pooling on.
        if (!Boolean.valueOf(getProperty(PropertyConst.HIBERNATE_DISABLE_POOLING))) {
            propertyMap.put("hibernate.connection.provider_class", "org.hibernate.c3p0.internal.C3P0ConnectionProvider");
            // Connection acquisition gets one attempt, with a 250 ms retry delay.
            propertyMap.put("hibernate.c3p0.acquireRetryAttempts", "1");
            propertyMap.put("hibernate.c3p0.acquireRetryDelay", "250");
            propertyMap.put("hibernate.c3p0.min_size", getProperty(PropertyConst.HIBERNATE_POOL_MIN_SIZE));
            propertyMap.put("hibernate.c3p0.max_size", getProperty(PropertyConst.HIBERNATE_POOL_MAX_SIZE));
            propertyMap.put("hibernate.c3p0.timeout", getProperty(PropertyConst.HIBERNATE_POOL_TIMEOUT));
            propertyMap.put("hibernate.c3p0.max_statements", getProperty(PropertyConst.HIBERNATE_MAX_STATEMENTS));
            propertyMap.put("hibernate.c3p0.idle_test_period", getProperty(PropertyConst.HIBERNATE_POOL_IDLE_TEST_PERIOD));
            propertyMap.put("hibernate.c3p0.testConnectionOnCheckin", getProperty(PropertyConst.HIBERNATE_POOL_TEST_CONNECTION_CHECKIN));
            propertyMap.put("hibernate.c3p0.testConnectionOnCheckout", getProperty(PropertyConst.HIBERNATE_POOL_TEST_CONNECTION_CHECKOUT));
            propertyMap.put("hibernate.c3p0.maxIdleTime", getProperty(PropertyConst.HIBERNATE_MAX_IDLE_TIME));
            propertyMap.put("hibernate.c3p0.maxIdleTimeExcessConnections", getProperty(PropertyConst.HIBERNATE_MAX_IDlE_TIME_EXCESS_CONNECTIONS));
        }

        propertyMap.put("javax.persistence.query.timeout", getProperty(PropertyConst.HIBERNATE_QUERY_TIMEOUT));
        // getProperty applies the default only when the key is missing. This catches a key that is
        // present but empty, by Util.isEmpty, and the same value then fills both encoding keys.
        String hibernateCharEncoding = getProperty(PropertyConst.HIBERNATE_CHAR_ENCODING);
        if (Util.isEmpty(hibernateCharEncoding)) {
            hibernateCharEncoding = PropertyConst.HIBERNATE_CHAR_ENCODING.getDefaultValue();
        }
        propertyMap.put("hibernate.connection.characterEncoding", hibernateCharEncoding);
        propertyMap.put("hibernate.connection.charSet", hibernateCharEncoding);

        return propertyMap;
    }

    /**
     * Values are cast to String, so each key must hold a single value.
     */
    private String getProperty(PropertyConst key) {
        Object property = configuration.getProperty(key.getName());
        if (property == null) {
            return key.getDefaultValue();
        }

        return (String) property;
    }
}
