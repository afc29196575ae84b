package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Delivers events to the subscribers of their type, in the publishing thread. Interceptors see an operation before
 * its change is stored and may refuse it by throwing.
 */
@Component
public class XLReleaseEventBus implements EventBus {
    private static final Logger logger = LoggerFactory.getLogger(XLReleaseEventBus.class);

    private final List<Subscriber<?>> subscribers = new CopyOnWriteArrayList<>();
    private final List<Consumer<Object>> interceptors = new CopyOnWriteArrayList<>();

    public <T> void subscribe(Class<T> eventType, Consumer<? super T> handler) {
        subscribers.add(new Subscriber<>(eventType, handler));
    }

    public void addInterceptor(Consumer<Object> interceptor) {
        interceptors.add(interceptor);
    }

    /**
     * A failing subscriber is logged and does not keep the event from the others.
     */
    @Override
    public void publish(Object event) {
        for (Subscriber<?> subscriber : subscribers) {
            try {
                subscriber.deliver(event);
            } catch (RuntimeException e) {
                logger.error("Subscriber of {} failed", event.getClass().getSimpleName(), e);
            }
        }
    }

    public void intercept(Object operation) {
        interceptors.forEach(interceptor -> interceptor.accept(operation));
    }

    private static class Subscriber<T> {
        private final Class<T> eventType;
        private final Consumer<? super T> handler;

        Subscriber(Class<T> eventType, Consumer<? super T> handler) {
            this.eventType = eventType;
            this.handler = handler;
        }

        void deliver(Object event) {
            if (eventType.isInstance(event)) {
                handler.accept(eventType.cast(event));
            }
        }
    }
}
