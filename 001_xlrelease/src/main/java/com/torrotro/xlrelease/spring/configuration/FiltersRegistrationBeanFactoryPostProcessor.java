/*
 * Runs on the bean factory before beans are created. For every bean that implements the servlet
 * Filter interface, it registers a disabled singleton FilterRegistrationBean named after the
 * filter's bean name plus "FilterRegistrationBean". Spring Boot does not register a filter with
 * the servlet container again when a registration bean already targets it, so these filters stay
 * out of the container's chain.
 */
package com.torrotro.xlrelease.spring.configuration;

import java.util.Arrays;

import javax.servlet.Filter;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.stereotype.Component;

@Component
public class FiltersRegistrationBeanFactoryPostProcessor implements BeanFactoryPostProcessor {

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableBeanFactory) throws BeansException {
        // The cast assumes the context uses a DefaultListableBeanFactory, which provides
        // registerBeanDefinition.
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) configurableBeanFactory;
        Arrays.stream(beanFactory.getBeanNamesForType(Filter.class)).forEach(name -> {
            BeanDefinition definition = BeanDefinitionBuilder
                    .genericBeanDefinition(FilterRegistrationBean.class)
                    .setScope(BeanDefinition.SCOPE_SINGLETON)
                    .addConstructorArgReference(name)
                    .addConstructorArgValue(new ServletRegistrationBean[0])
                    .addPropertyValue("enabled", false)
                    .getBeanDefinition();

            beanFactory.registerBeanDefinition(name + "FilterRegistrationBean", definition);
        });
    }
}
