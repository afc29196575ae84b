package com.torrotro.xlrelease.spring.configuration;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.session.ConcurrentSessionFilter;

/**
 * Maps the Spring Security filters by hand, since FiltersRegistrationBeanFactoryPostProcessor turns off the automatic
 * mapping of every filter bean.
 */
@Configuration(proxyBeanMethods = false)
public class SecurityFiltersConfiguration {

    @Bean
    public FilterRegistrationBean<Filter> securityFilterChainRegistration(@Qualifier("springSecurityFilterChain") Filter securityFilterChain) {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>(securityFilterChain);
        registration.setName("springSecurityFilterChain");
        registration.addUrlPatterns("/*");
        registration.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC, DispatcherType.ERROR));
        registration.setOrder(SecurityProperties.DEFAULT_FILTER_ORDER);
        return registration;
    }

    /**
     * SessionService.disconnect only marks a stored session expired in the session registry; this filter ends such a
     * session on its next request, which is then refused with 401 (the client signs in again).
     */
    @Bean
    @ConditionalOnProperty(value = "xl.server.session.storage.enabled", havingValue = "true")
    public FilterRegistrationBean<ConcurrentSessionFilter> expiredSessionFilterRegistration(SessionRegistry sessionRegistry) {
        ConcurrentSessionFilter filter = new ConcurrentSessionFilter(sessionRegistry,
                event -> event.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED, "Session expired"));
        FilterRegistrationBean<ConcurrentSessionFilter> registration = new FilterRegistrationBean<>(filter);
        registration.addUrlPatterns("/*");
        registration.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC));
        // After the session filter, which gives the request its stored session, and before the security chain.
        registration.setOrder(SecurityProperties.DEFAULT_FILTER_ORDER - 1);
        return registration;
    }
}
