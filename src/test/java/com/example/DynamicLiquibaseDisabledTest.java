/*
 * Boots the application with the dynamic starter switched off while an orders datasource is still
 * configured. It then checks that neither the migration beans nor the factory exist and that no
 * tables were created.
 */
package com.example;

import static org.assertj.core.api.Assertions.assertThat;

import io.gitee.thghh.dynamic.liquibase.liquibase.DynamicSpringLiquibase;
import io.gitee.thghh.dynamic.liquibase.liquibase.DynamicSpringLiquibaseFactory;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * spring.liquibase.dynamic.enabled=false 关闭整个 starter
 */
@SpringBootTest(properties = {
    "spring.liquibase.dynamic.enabled=false",
    "spring.liquibase.dynamic.datasource.orders.url=jdbc:h2:mem:off;DB_CLOSE_DELAY=-1"})
class DynamicLiquibaseDisabledTest {

  @Autowired
  private ApplicationContext context;

  @Test
  void starterTurnedOffMigratesNothing() throws SQLException {
    assertThat(context.getBeansOfType(DynamicSpringLiquibase.class)).isEmpty();
    assertThat(context.getBeansOfType(DynamicSpringLiquibaseFactory.class)).isEmpty();
    // The orders datasource points at the in-memory database named off, so an empty table set
    // shows no changelog ran against it.
    assertThat(DynamicLiquibaseTest.tables("off")).isEmpty();
  }
}
