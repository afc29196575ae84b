package com.torrotro.xlrelease.api;

/**
 * A service that scripts reach by its name, e.g. templateApi.
 */
public interface ApiService {

    String serviceName();
}
