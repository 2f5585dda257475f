/*
 * For each entry in the dynamic datasource map, builds a DynamicSpringLiquibase on its own data
 * source, copies that entry's Liquibase settings onto it, lets the bean factory wire and
 * initialize it, and registers it as a singleton named key plus "SpringLiquibase". The work runs
 * once, from @PostConstruct, after the properties, listeners and bean factory are injected.
 * Initializing a SpringLiquibase invokes its afterPropertiesSet, which is where the changelog is
 * applied. On shutdown, destroy walks the same keys and calls destroy on each instance that was
 * registered. DynamicSpringLiquibaseFactory repeats the naming rule to look the instances up
 * later.
 */
package io.gitee.thghh.dynamic.liquibase.configuration;

import io.gitee.thghh.dynamic.liquibase.liquibase.DynamicSpringLiquibase;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import liquibase.changelog.visitor.ChangeExecListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.wiring.BeanWiringInfo;
import org.springframework.beans.factory.wiring.ClassNameBeanWiringInfoResolver;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * 多数据源 Liquibase 配置
 */
@Configuration
@ComponentScan(basePackages = {"io.gitee.thghh.dynamic.liquibase"})
@EnableConfigurationProperties({DynamicLiquibaseProperties.class})
@ConditionalOnProperty(prefix = "spring.liquibase.dynamic", name = "enabled", havingValue = "true", matchIfMissing = true)
public class DynamicLiquibaseConfiguration implements DisposableBean {

  private static final Logger log = LoggerFactory.getLogger(DynamicLiquibaseConfiguration.class);

  // Suffix for bean names, so key "db1" becomes "db1SpringLiquibase";
  // DynamicSpringLiquibaseFactory builds names with the same constant.
  public static final String SPRING_LIQUIBASE = "SpringLiquibase";
  private final DynamicLiquibaseProperties properties;
  // Every injected ChangeExecListener is added to every instance created here.
  private final List<ChangeExecListener> listeners;
  private final ConfigurableListableBeanFactory beanFactory;

  /**
   * 多数据源 Liquibase 配置
   *
   * @param properties  配置文件参数
   * @param beanFactory SpringBean工厂
   */
  public DynamicLiquibaseConfiguration(DynamicLiquibaseProperties properties,
                                       List<ChangeExecListener> listeners,
                                       ConfigurableListableBeanFactory beanFactory) {
    this.properties = properties;
    this.listeners = listeners;
    this.beanFactory = beanFactory;
  }

  /**
   * 载入Bean
   */
  @PostConstruct
  public void postProcessBeanFactory() {
    // This resolver's wiring info names the bean after the instance's class and marks the name as
    // a default one.
    final ClassNameBeanWiringInfoResolver resolver = new ClassNameBeanWiringInfoResolver();
    final Map<String, LiquibaseProperties> datasourceMap = properties.getDatasource();
    // Beans are built in map order, which is configuration order while the map is the default
    // LinkedHashMap.
    for (Map.Entry<String, LiquibaseProperties> entry : datasourceMap.entrySet()) {
      final String beanName = getBeanName(entry.getKey());
      final LiquibaseProperties datasource = entry.getValue();
      // Disabled entries get no bean, so the factory lookup returns null for them and destroy
      // skips them.
      if (!datasource.isEnabled()) {
        log.info("Init liquibase bean not enable.");
        continue;
      }
      // 创建Bean
      log.info("Init liquibase bean {}", beanName);
      DynamicSpringLiquibase springLiquibase = springLiquibase(datasource, listeners);
      springLiquibase.setBeanName(beanName);
      BeanWiringInfo bwi = resolver.resolveWiringInfo(springLiquibase);
      if (bwi == null) {
        log.info("Skip the bean if no wiring info given.");
        continue;
      }
      // The autowire-and-initialize branch is taken when the info asks for autowiring, or when it
      // carries a default name and no bean named beanName exists yet. Otherwise configureBean
      // applies the existing definition of that name to the new instance.
      if (bwi.indicatesAutowiring() || (bwi.isDefaultBeanName() && !beanFactory.containsBean(beanName))) {
        // Perform autowiring (also applying standard factory / post-processor callbacks).
        beanFactory.autowireBeanProperties(springLiquibase, bwi.getAutowireMode(), bwi.getDependencyCheck());
        beanFactory.initializeBean(springLiquibase, beanName);
      } else {
        beanFactory.configureBean(springLiquibase, beanName);
      }
      // A name is registered only once: if a bean with this name already exists, the earlier one
      // stays in the factory.
      if (!beanFactory.containsBean(beanName)) {
        // Register the bean as a singleton if it is not known to the factory yet.
        beanFactory.registerSingleton(beanName, springLiquibase);
      }
    }
    log.info("Init liquibase bean success");
  }

  // Maps one Spring Boot LiquibaseProperties entry onto a fresh instance, field by field.
  private DynamicSpringLiquibase springLiquibase(LiquibaseProperties properties,
                                                 List<ChangeExecListener> listeners) {
    final DynamicSpringLiquibase liquibase = new DynamicSpringLiquibase();
    // Each entry connects with its own url, user and driver, not through the application's main
    // DataSource.
    liquibase.setDataSource(getDataSource(properties));
    liquibase.setChangeLog(properties.getChangeLog());
    liquibase.setClearCheckSums(properties.isClearChecksums());
    liquibase.setContexts(properties.getContexts());
    liquibase.setDefaultSchema(properties.getDefaultSchema());
    liquibase.setLiquibaseSchema(properties.getLiquibaseSchema());
    liquibase.setLiquibaseTablespace(properties.getLiquibaseTablespace());
    liquibase.setDatabaseChangeLogTable(properties.getDatabaseChangeLogTable());
    liquibase.setDatabaseChangeLogLockTable(properties.getDatabaseChangeLogLockTable());
    liquibase.setDropFirst(properties.isDropFirst());
    // This is always true here, because disabled entries were skipped before this call.
    liquibase.setShouldRun(properties.isEnabled());
    liquibase.setLabelFilter(properties.getLabels());
    liquibase.setChangeLogParameters(properties.getParameters());
    liquibase.setRollbackFile(properties.getRollbackFile());
    liquibase.setTestRollbackOnUpdate(properties.isTestRollbackOnUpdate());
    liquibase.setTag(properties.getTag());
    // Gives the instance a loader for resolving the changelog location, because it is not created
    // by the application context.
    liquibase.setResourceLoader(new DefaultResourceLoader());
    // A null list is ignored by addListeners.
    liquibase.addListeners(listeners);
    return liquibase;
  }

  private DataSource getDataSource(LiquibaseProperties properties) {
    // SimpleDriverDataSource opens a new, unpooled connection on each getConnection call.
    DataSourceBuilder<?> builder = DataSourceBuilder.create().type(SimpleDriverDataSource.class);
    builder.url(properties.getUrl());
    builder.username(properties.getUser());
    builder.password(properties.getPassword());
    builder.driverClassName(properties.getDriverClassName());
    return builder.build();
  }


  @Override
  public void destroy() {
    // Walks all configured keys, including disabled ones, and acts only where a bean with the
    // derived name exists.
    final Map<String, LiquibaseProperties> datasourceMap = properties.getDatasource();
    for (String key : datasourceMap.keySet()) {
      String beanName = getBeanName(key);
      if (beanFactory.containsBean(beanName)) {
        final DynamicSpringLiquibase liquibase = beanFactory.getBean(beanName, DynamicSpringLiquibase.class);
        liquibase.destroy();
      }
    }
  }

  // Derives a bean name from a map key; an empty key yields just "SpringLiquibase".
  public String getBeanName(String liquibaseType) {
    return liquibaseType + SPRING_LIQUIBASE;
  }
}
