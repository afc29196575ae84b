package com.torrotro.xlrelease.server.jetty;

import com.torrotro.xlrelease.service.ExecutionService;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

/**
 * Tells the execution engine that the server is going down, before the beans it works with are destroyed.
 */
public class ShutdownEventListener implements ApplicationListener<ContextClosedEvent> {

    private final ApplicationContext applicationContext;

    public ShutdownEventListener(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        // Only this context's own close counts; the engine is looked up now rather than injected, so that this
        // listener does not pull it (and all it depends on) into existence early.
        if (event.getApplicationContext() == applicationContext) {
            applicationContext.getBean(ExecutionService.class).prepareForShutdown();
        }
    }
}
