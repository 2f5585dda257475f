/*
 * Looks up a DynamicSpringLiquibase registered by the configuration by its map key, returning null
 * when the key is unknown, disabled or was skipped during setup.
 */
package io.gitee.thghh.dynamic.liquibase.liquibase;

import static io.gitee.thghh.dynamic.liquibase.configuration.DynamicLiquibaseConfiguration.SPRING_LIQUIBASE;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * 动态 SpringLiquibase 工厂
 */
@Component
public class DynamicSpringLiquibaseFactory {
    @Autowired
    private ConfigurableListableBeanFactory beanFactory;

    /**
     * 获取 DynamicSpringLiquibase
     */
    public DynamicSpringLiquibase getSpringLiquibase(String liquibaseType) {
        // This must stay the same as DynamicLiquibaseConfiguration.getBeanName, or the lookups
        // miss.
        final String beanName = liquibaseType + SPRING_LIQUIBASE;
        if (beanFactory.containsBean(beanName)) {
            return beanFactory.getBean(beanName, DynamicSpringLiquibase.class);
        }
        return null;
    }
}
