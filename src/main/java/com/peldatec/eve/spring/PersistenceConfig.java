/*
 * Spring configuration that wires JPA persistence for the entities in com.dortevia.fbdata onto a
 * MariaDB/MySQL database described in eve.properties. dataSource builds the JDBC DataSource from
 * host, port, database name and the decrypted password. entityManagerFactory runs Hibernate over
 * that DataSource, and transactionManager wraps the resulting factory. Both of these receive the
 * same Hibernate settings from buildPropertiesMap, which reads every value through getProperty so
 * that a missing key falls back to its PropertyConst default. The configuration field is loaded
 * when the instance is constructed, before Spring invokes any bean method.
 */
package com.peldatec.eve.spring;

import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.security.Encryptor;
import com.peldatec.util.Util;
import com.dortevia.util.DbConfig;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import jakarta.persistence.EntityManagerFactory;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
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

/**
 * proxyTargetClass = true makes transactional proxies subclass the target class, so beans are
 * advised even when injected by class rather than by interface.
 */
@Configuration
@ComponentScan("com.dortevia.fbdata")
@EnableTransactionManagement(proxyTargetClass = true)
public class PersistenceConfig {

    /**
     * Passed to Hibernate in buildPropertiesMap as the storage engine and JDBC driver class.
     */
    public static final String
            STORAGE_ENGINE = "innodb",
            MYSQL_DRIVER = "org.mariadb.jdbc.Driver";

    public static final String
            MYSQL_DIALECT = MySqlDialect.class.getName();

    /**
     * Decrypts the stored database password in both dataSource and buildPropertiesMap; the
     * properties file holds only the encrypted form.
     */
    private static final Encryptor
            ENCRYPTOR = Encryptor.getInstance();

    private ImmutableConfiguration configuration;
    {
        // throwExceptionOnMissing affects only typed getters; getProperty below still returns null
        // for absent keys. If the file cannot be loaded, the error is logged and configuration
        // stays null.
        try {
            this.configuration = new FileBasedConfigurationBuilder<>(
                    PropertiesConfiguration.class
            ).configure(new Parameters().properties()
                    .setFileName("eve.properties").setThrowExceptionOnMissing(true).setIncludesAllowed(false)
            ).getConfiguration();
        } catch (ConfigurationException e) {
            FBLogger.error(e.getMessage(), e);
        }
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        JpaTransactionManager transactionManager = new JpaTransactionManager();
        transactionManager.setEntityManagerFactory(entityManagerFactory);
        transactionManager.setJpaPropertyMap(buildPropertiesMap());
        // Initialized here so the manager has checked its EntityManagerFactory before it is handed
        // to Spring.
        transactionManager.afterPropertiesSet();

        return transactionManager;
    }

    @Bean
    public EntityManagerFactory entityManagerFactory(DataSource dataSource) {

        // set properties
        HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
        vendorAdapter.setGenerateDdl(false); //change to regenerate database tables

        // initialize EntityManagerFactoryBean
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setJpaVendorAdapter(vendorAdapter);
        factory.setPackagesToScan("com.dortevia.fbdata");
        factory.setDataSource(dataSource);
        factory.setJpaPropertyMap(buildPropertiesMap());
        // The factory bean is created with new and never registered with Spring, so without this
        // call getObject would return null instead of a built EntityManagerFactory.
        factory.afterPropertiesSet();

        return factory.getObject();
    }

    @Bean
    public DataSource dataSource() {
        String dbHost = getProperty(PropertyConst.DB_HOST),
                dbName = getProperty(PropertyConst.DB_NAME),
                dbUser = getProperty(PropertyConst.DB_USERNAME),
                dbPass = getProperty(PropertyConst.DB_PASSWORD),
                dbPassword = ENCRYPTOR.decrypt(dbPass);
        // Integer.parseInt throws NumberFormatException when the port is absent or not numeric,
        // which fails creation of this bean.
        int dbPort = Integer.parseInt(getProperty(PropertyConst.DB_PORT));

        return MySqlConnectionBuilder.createDataSource(dbHost, dbPort, dbName, dbUser, dbPassword);
    }

    @Bean
    public LocalValidatorFactoryBean validator() {
        return new LocalValidatorFactoryBean();
    }

    @Bean
    public PersistenceExceptionTranslationPostProcessor exceptionTranslation(){
        return new PersistenceExceptionTranslationPostProcessor();
    }

    /**
     * Called separately by entityManagerFactory and transactionManager; each call builds a fresh
     * map and decrypts the password again.
     */
    private Map<String, String> buildPropertiesMap()  {
        // The JDBC URL is assembled by DbConfig from the same host, port and database name that
        // dataSource uses.
        String host = getProperty(PropertyConst.DB_HOST),
                port = getProperty(PropertyConst.DB_PORT),
                database = getProperty(PropertyConst.DB_NAME),
                databaseUrl = DbConfig.getJdbcUrl(host, port, database),
                hibernateCharEncoding;

        Map<String, String>
                propertyMap = new HashMap<>();

        propertyMap.put("hibernate.dialect", MYSQL_DIALECT);
        propertyMap.put("hibernate.connection.driver_class", MYSQL_DRIVER);
        propertyMap.put("hibernate.dialect.storage_engine", STORAGE_ENGINE);
        propertyMap.put("hibernate.connection.url", databaseUrl);
        propertyMap.put("hibernate.connection.username", getProperty(PropertyConst.DB_USERNAME));
        propertyMap.put("hibernate.connection.password", ENCRYPTOR.decrypt(getProperty(PropertyConst.DB_PASSWORD)));
        // One SHOW_QUERIES value drives both SQL logging and its formatting, so they are always
        // turned on or off together.
        propertyMap.put("hibernate.format_sql", getProperty(PropertyConst.SHOW_QUERIES));
        propertyMap.put("hibernate.show_sql", getProperty(PropertyConst.SHOW_QUERIES));
        propertyMap.put("hibernate.connection.autocommit", "false");
        propertyMap.put("hibernate.transaction.auto_close_session", "true");

        // add queryTimeout option for JDBC Api
        propertyMap.put("jakarta.persistence.query.timeout", getProperty(PropertyConst.HIBERNATE_QUERY_TIMEOUT));

        // transactions use read committed isolation
        propertyMap.put("hibernate.connection.isolation", String.valueOf(Connection.TRANSACTION_READ_COMMITTED));

        // enable c3p0 connection pooling unless pooling is disabled by setting this prop to 'true'
        if(!Boolean.valueOf(getProperty(PropertyConst.HIBERNATE_DISABLE_POOLING))){
            // Boolean.valueOf is true only for "true" in any case, so a missing or other value
            // leaves pooling enabled.
            propertyMap.put("hibernate.connection.provider_class", "org.hibernate.c3p0.internal.C3P0ConnectionProvider");
            // A failed connection attempt is retried once after 250 milliseconds before c3p0 gives
            // up.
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

        hibernateCharEncoding = getProperty(PropertyConst.HIBERNATE_CHAR_ENCODING);
        // Both null and an empty value fall back to the PropertyConst default.
        if(Util.isEmpty(hibernateCharEncoding)){ hibernateCharEncoding = PropertyConst.HIBERNATE_CHAR_ENCODING.getDefaultValue(); }
        propertyMap.put("hibernate.connection.characterEncoding", hibernateCharEncoding);
        // The same encoding is set under both property names.
        propertyMap.put("hibernate.connection.charSet", hibernateCharEncoding);

        return propertyMap;
    }

    private String getProperty(PropertyConst aKey){
        // A null lookup, for an absent key, returns the key's default value; any non-null value is
        // cast to String.
        Object propertyString = configuration.getProperty(aKey.getName());
        return propertyString == null ? aKey.getDefaultValue() : (String)propertyString;
    }
}
