/*
 * Binds the spring.liquibase.dynamic properties: a global enabled flag and a map of Spring Boot
 * LiquibaseProperties, one per data source, whose keys become the prefixes of the bean names.
 */
package io.gitee.thghh.dynamic.liquibase.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 多数据源配置文件
 */
@ConfigurationProperties(prefix = "spring.liquibase.dynamic")
public class DynamicLiquibaseProperties {
  /**
   * 配置文件前缀
   */
  public static final String PREFIX = "spring.liquibase.dynamic";
  private boolean enabled = true;
  /**
   * 多数据源Map
   */
  private Map<String, LiquibaseProperties> datasource = new LinkedHashMap<>();

  public boolean isEnabled() {
    return enabled;
  }

  public Map<String, LiquibaseProperties> getDatasource() {
    return datasource;
  }


  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Replaces the whole map, so whatever the binder supplies becomes the map's type and order.
   */
  public void setDatasource(Map<String, LiquibaseProperties> datasource) {
    this.datasource = datasource;
  }
}
