/*
 * Starts the example application with a test listener, then reads each in-memory H2 database
 * directly over JDBC to check the migrations. The tests cover which changelogs reached which
 * database, what the listener recorded, and what the factory returns per name. They also cover
 * rollback to a tag and the closing of a datasource on shutdown. The tables helper is shared with
 * the disabled-starter test.
 */
package com.example;

import static org.assertj.core.api.Assertions.assertThat;

import io.gitee.thghh.dynamic.liquibase.liquibase.DynamicSpringLiquibase;
import io.gitee.thghh.dynamic.liquibase.liquibase.DynamicSpringLiquibaseFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.zaxxer.hikari.HikariDataSource;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.database.Database;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * 启动示例应用, 经 JDBC 读取各数据库
 */
@SpringBootTest
class DynamicLiquibaseTest {

  /**
   * Static so entries added while the context starts are visible to the test methods; nothing
   * clears it.
   */
  static final List<String> RAN = new ArrayList<>();

  @TestConfiguration
  static class ListenerConfiguration {
    /**
     * The listener test relies on the starter applying this bean to every datasource's migration.
     */
    @Bean
    AbstractChangeExecListener recordingListener() {
      return new AbstractChangeExecListener() {
        @Override
        public void ran(ChangeSet changeSet, DatabaseChangeLog changeLog, Database database, ChangeSet.ExecType execType) {
          // Liquibase renders a change set as path::id::author, the form the listener test
          // matches.
          RAN.add(changeSet.toString());
        }
      };
    }
  }

  @Autowired
  private ApplicationContext context;
  @Autowired
  private DynamicSpringLiquibaseFactory factory;

  /**
   * Lists only tables in the PUBLIC schema, lowercased because H2 stores unquoted names in upper
   * case; an unused name opens a fresh empty database and yields an empty set.
   */
  static Set<String> tables(String db) throws SQLException {
    Set<String> tables = new HashSet<>();
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "");
         ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", null, null)) {
      while (rs.next()) {
        tables.add(rs.getString("TABLE_NAME").toLowerCase());
      }
    }
    return tables;
  }

  @Test
  void startUpAppliesEachEnabledChangeLogToItsOwnDatabase() throws SQLException {
    // Only enabled names get a bean called name plus SpringLiquibase; archive has none, and its
    // database stays empty.
    assertThat(context.getBeansOfType(DynamicSpringLiquibase.class))
        .containsOnlyKeys("ordersSpringLiquibase", "usersSpringLiquibase");
    assertThat(tables("orders")).contains("orders").doesNotContain("users");
    assertThat(tables("users")).contains("users").doesNotContain("orders");
    assertThat(tables("archive")).isEmpty();
  }

  @Test
  void listenerHearsEachChangeSetOnEveryDatasource() {
    assertThat(RAN).contains("db/orders.yaml::1::example", "db/orders.yaml::3::example",
        "db/users.yaml::1::example");
  }

  @Test
  void factoryGivesTheBeanOfAnEnabledNameOnly() {
    assertThat(factory.getSpringLiquibase("orders")).isSameAs(context.getBean("ordersSpringLiquibase"));
    assertThat(factory.getSpringLiquibase("archive")).isNull();
    assertThat(factory.getSpringLiquibase("unknown")).isNull();
  }

  @Test
  void rollbackUndoesTheChangeSetsAfterTheTag() throws Exception {
    DynamicSpringLiquibase orders = factory.getSpringLiquibase("orders");
    assertThat(tables("orders")).contains("order_item");
    // An unknown tag returns false and leaves the schema as it was.
    assertThat(orders.rollback("missing")).isFalse();
    assertThat(tables("orders")).contains("order_item");
    // Rolling back to v1 drops order_item while keeping orders, so order_item came from a change
    // set after the tag.
    assertThat(orders.rollback("v1")).isTrue();
    assertThat(tables("orders")).contains("orders").doesNotContain("order_item");
  }

  @Test
  void closeClosesEachDatasourceThatCanBeClosed() {
    // A separate context, so closing it leaves the shared test context running.
    ConfigurableApplicationContext app = SpringApplication.run(ExampleApplication.class);
    HikariDataSource pool = new HikariDataSource();
    // A fresh Hikari pool replaces the bean's datasource to show that closing the context reaches
    // it.
    app.getBean("ordersSpringLiquibase", DynamicSpringLiquibase.class).setDataSource(pool);
    app.close();
    assertThat(pool.isClosed()).isTrue();
  }
}
