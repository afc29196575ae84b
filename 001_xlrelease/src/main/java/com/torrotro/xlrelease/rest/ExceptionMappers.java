/*
 * Maps five exception types from the services to HTTP responses: not found gives 404, permission
 * denied gives 403, and illegal arguments, illegal states and JSON processing errors give 400.
 * Every mapper builds its response through one shared helper, so each body is the exception's
 * message sent as text/plain. RestConfiguration registers the list from all() as providers of its
 * RESTEasy deployment.
 */
package com.torrotro.xlrelease.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.PermissionDeniedException;

import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Turns the exceptions of the services into HTTP statuses, with the exception's message as a plain-text body.
 */
public final class ExceptionMappers {

    private ExceptionMappers() {
    }

    /**
     * Builds new mapper instances on each call; the deployment that registers them picks one for a
     * thrown exception by the type argument it declares.
     */
    public static List<ExceptionMapper<?>> all() {
        return List.of(new NotFound(), new PermissionDenied(), new IllegalArgument(), new IllegalState(), new InvalidJson());
    }

    private static Response textResponse(Response.Status status, Throwable exception) {
        // Whatever getMessage returns becomes the body as is, with no status text or wrapping
        // added.
        return Response.status(status).type(MediaType.TEXT_PLAIN_TYPE).entity(exception.getMessage()).build();
    }

    // Each mapper names its exception type directly, because JAX-RS picks a mapper by that type argument.

    static class NotFound implements ExceptionMapper<NotFoundException> {
        @Override
        public Response toResponse(NotFoundException exception) {
            return textResponse(Response.Status.NOT_FOUND, exception);
        }
    }

    static class PermissionDenied implements ExceptionMapper<PermissionDeniedException> {
        @Override
        public Response toResponse(PermissionDeniedException exception) {
            return textResponse(Response.Status.FORBIDDEN, exception);
        }
    }

    static class IllegalArgument implements ExceptionMapper<IllegalArgumentException> {
        @Override
        public Response toResponse(IllegalArgumentException exception) {
            // Illegal arguments count as a client error, not a server error.
            return textResponse(Response.Status.BAD_REQUEST, exception);
        }
    }

    static class IllegalState implements ExceptionMapper<IllegalStateException> {
        @Override
        public Response toResponse(IllegalStateException exception) {
            // Illegal states are answered the same way as illegal arguments, with 400.
            return textResponse(Response.Status.BAD_REQUEST, exception);
        }
    }

    static class InvalidJson implements ExceptionMapper<JsonProcessingException> {
        @Override
        public Response toResponse(JsonProcessingException exception) {
            // Jackson's processing errors, whether from reading or writing, all answer 400.
            return textResponse(Response.Status.BAD_REQUEST, exception);
        }
    }
}
