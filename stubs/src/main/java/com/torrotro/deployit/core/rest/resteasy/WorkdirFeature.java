// Stand-in for the platform's work directory filter: gives each @Workdir request a work directory for its thread.
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDirContext;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

@Provider
public class WorkdirFeature implements DynamicFeature {

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        Workdir workdir = resourceInfo.getResourceMethod().getAnnotation(Workdir.class);
        if (workdir != null) {
            context.register(new WorkdirFilter(workdir.prefix()));
        }
    }

    // The resource deletes the directory once it has used it, which may be after the response has left this filter
    // (streamed downloads); a failed request never gets there, so its directory goes here.
    private static final class WorkdirFilter implements ContainerRequestFilter, ContainerResponseFilter {

        private final String prefix;

        private WorkdirFilter(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void filter(ContainerRequestContext requestContext) {
            WorkDirContext.initWorkdir(prefix);
        }

        @Override
        public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
            if (responseContext.getStatus() >= 400) {
                WorkDirContext.get().delete();
            }
            WorkDirContext.clear();
        }
    }
}
