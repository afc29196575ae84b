package com.torrotro.xlrelease.api;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Gives script contexts, which are built outside Spring, every API service bean of the context.
 */
@Component
public class XLReleaseServiceHolder {

    private static volatile Collection<ApiService> apiServices = List.of();

    public XLReleaseServiceHolder(List<ApiService> apiServices) {
        XLReleaseServiceHolder.apiServices = List.copyOf(apiServices);
    }

    public static Collection<ApiService> getApiServices() {
        return apiServices;
    }
}
