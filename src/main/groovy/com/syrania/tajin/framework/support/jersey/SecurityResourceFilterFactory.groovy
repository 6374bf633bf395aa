/*
 * Chooses which access check Jersey attaches to each resource method from its DenyAll,
 * RolesAllowed and PermitAll annotations, looking at the method first and then its class. create
 * returns either null, meaning no filter, or one inner Filter. At request time that filter reads
 * the injected SecurityContext held by the factory and throws a 403 unless the user holds a listed
 * role.
 */
package com.syrania.tajin.framework.support.jersey

import com.sun.jersey.api.container.filter.RolesAllowedResourceFilterFactory
import com.sun.jersey.api.model.AbstractMethod
import com.sun.jersey.spi.container.ContainerRequest
import com.sun.jersey.spi.container.ContainerRequestFilter
import com.sun.jersey.spi.container.ContainerResponseFilter
import com.sun.jersey.spi.container.ResourceFilter

import javax.annotation.security.DenyAll
import javax.annotation.security.PermitAll
import javax.annotation.security.RolesAllowed
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.SecurityContext

final class SecurityResourceFilterFactory extends RolesAllowedResourceFilterFactory {

    /**
     * Jersey injects this into the factory; each Filter reads it through the enclosing instance
     * when a request arrives, so every filter from this factory shares it.
     */
    @Context
    SecurityContext sc

    /**
     * At each level DenyAll beats RolesAllowed, which beats PermitAll, and any method annotation
     * beats the class ones. For example, a PermitAll method on a DenyAll class gets no filter.
     */
    @Override
    List<ResourceFilter> create(AbstractMethod am) {

        // check for method-level annotations
        if (am.isAnnotationPresent(DenyAll))
            return Collections.singletonList(new Filter())

        if (am.isAnnotationPresent(RolesAllowed))
            return Collections.singletonList(new Filter(am.getAnnotation(RolesAllowed).value()))

        if (am.isAnnotationPresent(PermitAll))
            // Null leaves Jersey with no filter, so the request is not checked.
            return null

        // check for class-level annotations
        if (am.getResource().isAnnotationPresent(DenyAll))
            return Collections.singletonList(new Filter())

        if (am.getResource().isAnnotationPresent(RolesAllowed))
            return Collections.singletonList(new Filter(am.getResource().getAnnotation(RolesAllowed).value()))

        if (am.getResource().isAnnotationPresent(PermitAll))
            return null

        // no annotation: deny access by default
        return Collections.singletonList(new Filter())
    }

    private class Filter implements ResourceFilter, ContainerRequestFilter {

        private final boolean denyAll
        private final String[] rolesAllowed

        protected Filter() {
            this.denyAll = true
            this.rolesAllowed = []
        }

        protected Filter(String... rolesAllowed) {
            this.denyAll = false
            // A null or empty role list leaves the loop in filter with nothing to match, so every
            // request is rejected.
            this.rolesAllowed = rolesAllowed != null ? rolesAllowed : []
        }

        ContainerRequestFilter getRequestFilter() {
            return this
        }

        ContainerResponseFilter getResponseFilter() {
            return null
        }

        /**
         * The first role the user holds lets the request through. With denyAll set, or no role
         * matching, control falls through to the 403.
         */
        ContainerRequest filter(ContainerRequest request) {
            if (!denyAll) {
                for (String role in rolesAllowed) {
                    if (sc.isUserInRole(role)) {
                        return request
                    }
                }
            }
            throw new WebApplicationException(Response.Status.FORBIDDEN)
        }
    }
}
