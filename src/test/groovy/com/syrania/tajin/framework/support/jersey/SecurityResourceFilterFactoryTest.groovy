/*
 * Checks which request filter SecurityResourceFilterFactory yields for single annotated methods,
 * without a server. check builds the Jersey model of a class, hands the chosen method to a factory
 * whose SecurityContext grants only role 'user', and runs the first filter. It reports 'no
 * filter', 'passed' or the refused status.
 */
package com.syrania.tajin.framework.support.jersey

import com.sun.jersey.server.impl.modelapi.annotation.IntrospectionModeller
import com.syrania.tajin.framework.app.Guarded
import org.junit.Test

import javax.annotation.security.DenyAll
import javax.annotation.security.PermitAll
import javax.annotation.security.RolesAllowed
import javax.ws.rs.GET
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.SecurityContext

@RolesAllowed('user')
class Members {

    @GET
    String get() { '' }

    @GET
    @RolesAllowed('admin')
    String admin() { '' }

    @GET
    @DenyAll
    String deny() { '' }

    @GET
    @PermitAll
    String permit() { '' }
}

class SecurityResourceFilterFactoryTest {

    /** Runs the factory's filter for the named method as a user in the role 'user' alone. */
    static String check(Class resource, String method) {
        def model = IntrospectionModeller.createResource(resource)
        // Methods with their own @Path, like Guarded.member, are sub-resource methods, so the
        // lookup falls back to that list.
        def am = model.resourceMethods.find { it.method.name == method } ?: model.subResourceMethods.find { it.method.name == method }
        // The closure coerced to SecurityContext answers every interface call, so
        // isUserInRole('user') is true and any other role false.
        def filters = new SecurityResourceFilterFactory(sc: { it == 'user' } as SecurityContext).create(am)
        if (filters == null) return 'no filter'
        try {
            filters[0].requestFilter.filter(null)
            'passed'
        } catch (WebApplicationException e) {
            e.response.status as String
        }
    }

    @Test
    void methodRolesAllowedWinsOverTheClassAndPassesOnlyAListedRole() {
        assert check(Guarded, 'member') == 'passed'
        assert check(Members, 'admin') == '403'
    }

    @Test
    void denyAllAndNoAnnotationRefuse() {
        assert check(Members, 'deny') == '403'
        // Guarded has no class-level annotation, so its unannotated method is expected to be
        // refused.
        assert check(Guarded, 'none') == '403'
    }

    @Test
    void permitAllGivesNoFilter() {
        assert check(Members, 'permit') == 'no filter'
    }

    @Test
    void classAnnotationAppliesWhereTheMethodHasNone() {
        assert check(Members, 'get') == 'passed'
    }
}
