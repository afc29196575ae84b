package com.torrotro.xlrelease.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.xlrelease.json.CiJson;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * REST bodies are read and written with the project's one JSON mapping of configuration items.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class CiJsonContextResolver implements ContextResolver<ObjectMapper> {

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return CiJson.mapper();
    }
}
