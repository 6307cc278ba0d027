/*
 * Spring configuration that builds a JPA and Hibernate stack for a MariaDB database from the
 * settings in eve.properties. The DataSource bean is built from the host, port, name, user and
 * decrypted password. The entity manager factory uses that DataSource plus the Hibernate property
 * map from buildPropertiesMap, and the transaction manager is bound to that factory and gets the
 * same map. Every setting is read through getProperty from the one static configuration that is
 * loaded when the class initialises, and a missing key falls back to its PropertyConst default.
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

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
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
@ComponentScan(value = {"com.dortevia.fbdata"})
@EnableTransactionManagement(proxyTargetClass = true)
public class PersistenceConfig {
   // fields
   public static final String STORAGE_ENGINE = "innodb";
   public static final String MYSQL_DRIVER = "org.mariadb.jdbc.Driver";
   // The Hibernate dialect is given by class name, so renaming or moving MySqlDialect changes this
   // value with it.
   public static final String MYSQL_DIALECT = MySqlDialect.class.getName();
   private static final Encryptor ENCRYPTOR  = Encryptor.getInstance();
   // Shared by all instances and read only through getProperty.
   private static PropertiesConfiguration configuration;

   static {
      try {
         configuration = new PropertiesConfiguration("eve.properties");
      }
      catch (ConfigurationException e) {
         FBLogger.error(e.getMessage(), e);
      }
      // With this strategy the file is checked for changes when properties are read, but beans
      // built at startup keep the values they read then.
      configuration.setReloadingStrategy(new FileChangedReloadingStrategy());
   }

   // methods

    @Bean
    public PlatformTransactionManager transactionManager(final EntityManagerFactory entityManagerFactory) {
        final JpaTransactionManager transactionManager = new JpaTransactionManager();
        transactionManager.setEntityManagerFactory(entityManagerFactory);
        // A second map is built here, so the password is decrypted again and the file is read
        // again rather than shared with the factory.
        transactionManager.setJpaPropertyMap(buildPropertiesMap());
        transactionManager.afterPropertiesSet();
        return transactionManager;
    }

    @Bean
    public EntityManagerFactory entityManagerFactory(final DataSource dataSource) {
        final HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
        // Hibernate neither creates nor alters the schema, so the tables must already exist.
        vendorAdapter.setGenerateDdl(false);
        
        final LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setJpaVendorAdapter(vendorAdapter);
        // Entities are found in the same package that the component scan covers.
        factory.setPackagesToScan("com.dortevia.fbdata");
        factory.setDataSource(dataSource);
        factory.setJpaPropertyMap(buildPropertiesMap());
        // The factory bean is not itself a Spring bean, so its initialisation is run here by hand;
        // getObject only returns the built factory after this.
        factory.afterPropertiesSet();
        return factory.getObject();
    }

    @Bean
    public DataSource dataSource() {
       String dbHost = getProperty(PropertyConst.DB_HOST);
       // A port that is not numeric throws NumberFormatException, which makes the DataSource bean
       // fail to build.
       int    dbPort = Integer.parseInt(getProperty(PropertyConst.DB_PORT));
       String dbName = getProperty(PropertyConst.DB_NAME);
       String dbUser = getProperty(PropertyConst.DB_USERNAME);

       // The stored password is encrypted and is decrypted just before it is used.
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

    // Collects the JDBC connection, logging, transaction, pooling and encoding settings that
    // Hibernate receives through both the entity manager factory and the transaction manager.
    private Map<String, String> buildPropertiesMap() {
       String host = getProperty(PropertyConst.DB_HOST);
       String port = getProperty(PropertyConst.DB_PORT);
       String database = getProperty(PropertyConst.DB_NAME);
       // todo should I create the database and if so, how do I know hibernate can go there?

       String databaseUrl = DbConfig.getJdbcUrl(host, port, database);

       Map<String, String> propertyMap = new HashMap<>();
       propertyMap.put("hibernate.dialect", MYSQL_DIALECT);
       propertyMap.put("hibernate.connection.driver_class", MYSQL_DRIVER);
       propertyMap.put("hibernate.dialect.storage_engine", STORAGE_ENGINE);
       propertyMap.put("hibernate.connection.url", databaseUrl);
       propertyMap.put("hibernate.connection.username", getProperty(PropertyConst.DB_USERNAME));
       propertyMap.put("hibernate.connection.password", ENCRYPTOR.decrypt(getProperty(PropertyConst.DB_PASSWORD)));

       // control hibernate
       propertyMap.put("hibernate.format_sql", getProperty(PropertyConst.SHOW_QUERIES));
       propertyMap.put("hibernate.show_sql", getProperty(PropertyConst.SHOW_QUERIES));
       // Autocommit is off so that JpaTransactionManager controls commit and rollback boundaries.
       propertyMap.put("hibernate.connection.autocommit", "false");
       propertyMap.put("hibernate.transaction.auto_close_session", "true");
       propertyMap.put("jakarta.persistence.query.timeout", getProperty(PropertyConst.HIBERNATE_QUERY_TIMEOUT));
       // The isolation level is passed as its JDBC integer constant, 2 for read committed.
       propertyMap.put("hibernate.connection.isolation", String.valueOf(Connection.TRANSACTION_READ_COMMITTED));

       // control c3p0 pooling
       if (!Boolean.valueOf(getProperty(PropertyConst.HIBERNATE_DISABLE_POOLING))) {
           propertyMap.put("hibernate.connection.provider_class", "org.hibernate.c3p0.internal.C3P0ConnectionProvider");
           propertyMap.put("hibernate.c3p0.acquireRetryAttempts", "1"); // only try once here
           propertyMap.put("hibernate.c3p0.acquireRetryDelay", "250"); // after 250ms try again up to above
           propertyMap.put("hibernate.c3p0.min_size", getProperty(PropertyConst.HIBERNATE_POOL_MIN_SIZE));
           propertyMap.put("hibernate.c3p0.max_size", getProperty(PropertyConst.HIBERNATE_POOL_MAX_SIZE));
           propertyMap.put("hibernate.c3p0.timeout", getProperty(PropertyConst.HIBERNATE_POOL_TIMEOUT));
           propertyMap.put("hibernate.c3p0.max_statements", getProperty(PropertyConst.HIBERNATE_MAX_STATEMENTS));
           propertyMap.put("hibernate.c3p0.idle_test_period", getProperty(PropertyConst.HIBERNATE_POOL_IDLE_TEST_PERIOD)); // test idle connections periodically to find errors
           propertyMap.put("hibernate.c3p0.testConnectionOnCheckin", getProperty(PropertyConst.HIBERNATE_POOL_TEST_CONNECTION_CHECKIN)); // test connections when they are checked in
           propertyMap.put("hibernate.c3p0.testConnectionOnCheckout", getProperty(PropertyConst.HIBERNATE_POOL_TEST_CONNECTION_CHECKOUT));
           propertyMap.put("hibernate.c3p0.maxIdleTime", getProperty(PropertyConst.HIBERNATE_MAX_IDLE_TIME)); // remove connections idle longer than this time (in seconds)
           propertyMap.put("hibernate.c3p0.maxIdleTimeExcessConnections", getProperty(PropertyConst.HIBERNATE_MAX_IDlE_TIME_EXCESS_CONNECTIONS)); // if have more than minimum connections, remove idle excess ones after this time
       }

       // control character encoding
       String hibernateCharEncoding = getProperty(PropertyConst.HIBERNATE_CHAR_ENCODING);
       // getProperty supplies the default only for a missing key, so this also covers a key that
       // is present but empty.
       if (Util.isEmpty(hibernateCharEncoding)) {
           hibernateCharEncoding = PropertyConst.HIBERNATE_CHAR_ENCODING.getDefaultValue();
       }
       // The same encoding is set under both property names.
       propertyMap.put("hibernate.connection.characterEncoding", hibernateCharEncoding);
       propertyMap.put("hibernate.connection.charSet", hibernateCharEncoding);

       return propertyMap;
    }

   // Returns the configured value, or the key's default when the file has no entry for the key.
   private String getProperty(PropertyConst key) {
      Object property = configuration.getProperty(key.getName());
      if (property == null) {
         return key.getDefaultValue();
      }
      return (String)property;
   }
}
