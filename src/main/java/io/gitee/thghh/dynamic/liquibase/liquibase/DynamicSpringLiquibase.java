/*
 * Extends SpringLiquibase so that it carries extra change listeners, can roll back to a tag, and
 * closes its data source on destroy. Listeners added through addListener or addListeners must be
 * present before a Liquibase is created, since createLiquibase attaches them at that point. This
 * covers both the update run at initialization and rollback, which builds its own Liquibase from a
 * fresh connection.
 */
package io.gitee.thghh.dynamic.liquibase.liquibase;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.integration.spring.SpringLiquibase;
import liquibase.integration.spring.SpringResourceAccessor;
import liquibase.resource.ResourceAccessor;

import org.springframework.beans.factory.DisposableBean;

public class DynamicSpringLiquibase extends SpringLiquibase implements DisposableBean {

  /**
   * Holds the extra listeners; the capacity of 6 only presizes the list.
   */
  private final List<ChangeExecListener> listeners = new ArrayList<>(6);

  @Override
  public Liquibase createLiquibase(Connection c) throws LiquibaseException {
    final Liquibase liquibase = super.createLiquibase(c);
    // The listeners are added to the default listener instead of replacing it, so its own handling
    // stays in place.
    final DefaultChangeExecListener defaultChangeExecListener = liquibase.getDefaultChangeExecListener();
    listeners.forEach(defaultChangeExecListener::addListener);
    liquibase.setChangeExecListener(defaultChangeExecListener);
    return liquibase;
  }

  @Override
  public Database createDatabase(Connection c, ResourceAccessor resourceAccessor) throws DatabaseException {
    return super.createDatabase(c, resourceAccessor);
  }

  @Override
  public SpringResourceAccessor createResourceOpener() {
    return super.createResourceOpener();
  }

  /**
   * Returns true after rolling back to the tag, or false when the tag does not exist; the bean's
   * contexts apply, and an empty label expression means no label filter.
   */
  public boolean rollback(String tag) throws LiquibaseException {
    Liquibase liquibase = null;
    try {
      Connection c = getDataSource().getConnection();
      liquibase = createLiquibase(c);
      if (liquibase.tagExists(tag)) {
        liquibase.rollback(tag, null, new Contexts(getContexts()), new LabelExpression());
        return true;
      }
      return false;
    } catch (Exception e) {
      // Both checked and runtime failures, including connection errors, reach the caller as a
      // DatabaseException.
      throw new DatabaseException(e);
    } finally {
      if (liquibase != null) {
        // Closing the Liquibase closes its database and with it the connection opened above.
        liquibase.close();
      }
    }
  }

  @Override
  public void destroy() {
    DataSource dataSource = getDataSource();
    // The close is attempted only when the DataSource implements AutoCloseable, and any failure
    // during close is swallowed.
    if (dataSource instanceof AutoCloseable) {
      AutoCloseable closeable = (AutoCloseable) dataSource;
      try {
        closeable.close();
      } catch (Exception e) {
        // do nothing
      }
    }
  }

  /**
   * Null is ignored, so callers need no check of their own.
   */
  public void addListener(ChangeExecListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  public void addListeners(List<ChangeExecListener> listeners) {
    if (listeners != null) {
      this.listeners.addAll(listeners);
    }
  }


  @Override
  public String toString() {
    // beanName is inherited from SpringLiquibase and set by the configuration, for example
    // "db1SpringLiquibase".
    return this.getClass().getName() + "(" + beanName + ")";
  }
}
