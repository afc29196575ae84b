package com.torrotro.xlrelease.rest;

import com.torrotro.deployit.core.rest.resteasy.WorkdirFeature;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.ws.rs.Path;

import org.jboss.resteasy.core.ResteasyDeploymentImpl;
import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Serves every @Path bean of the context, as a singleton resource, through RESTEasy on "/*".
 */
@Configuration(proxyBeanMethods = false)
public class RestConfiguration {

    @Bean
    public ServletRegistrationBean<HttpServlet30Dispatcher> restServletRegistration(ApplicationContext applicationContext) {
        // The application context is passed in rather than the beans, so resources are looked up
        // only when the servlet initialises.
        ServletRegistrationBean<HttpServlet30Dispatcher> registration = new ServletRegistrationBean<>(new RestDispatcher(applicationContext), "/*");
        registration.setName("rest");
        registration.setAsyncSupported(true);
        return registration;
    }

    /**
     * Builds the deployment when the servlet starts, on the first request, once every bean exists. RESTEasy takes a
     * deployment left in the servlet context instead of creating its own.
     */
    private static class RestDispatcher extends HttpServlet30Dispatcher {

        private final ApplicationContext applicationContext;
        private ResteasyDeployment deployment;

        RestDispatcher(ApplicationContext applicationContext) {
            this.applicationContext = applicationContext;
        }

        @Override
        public void init(ServletConfig servletConfig) throws ServletException {
            deployment = new ResteasyDeploymentImpl();
            // Bean instances, not classes, are added, so RESTEasy uses these objects as they are
            // instead of creating its own per request.
            deployment.getResources().addAll(applicationContext.getBeansWithAnnotation(Path.class).values());
            deployment.getProviders().add(new CiJsonContextResolver());
            deployment.getProviders().add(new WorkdirFeature());
            deployment.getProviders().addAll(ExceptionMappers.all());
            deployment.start();
            // Must come before super.init, because the parent init takes a deployment stored under
            // this attribute name instead of building one.
            servletConfig.getServletContext().setAttribute(ResteasyDeployment.class.getName(), deployment);
            super.init(servletConfig);
        }

        @Override
        public void destroy() {
            super.destroy();
            // The deployment is null if init never ran, for instance when the servlet received no
            // request.
            if (deployment != null) {
                deployment.stop();
            }
        }
    }
}
