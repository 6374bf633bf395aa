/*
 * Boots an embedded Jetty server on the real web app and probes it over HTTP to check routing and
 * role checks end to end. Guarded declares a resource with one open GET and one GET on 'member'
 * limited to role 'user'. The test expects 405 at the root, 403 without credentials and 200 with
 * Basic credentials.
 */
package com.syrania.tajin.framework.app

import org.eclipse.jetty.security.HashLoginService
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.webapp.WebAppContext
import org.junit.Test

import javax.annotation.security.RolesAllowed
import javax.ws.rs.GET
import javax.ws.rs.Path

@Path('/guarded')
class Guarded {

    @GET
    String none() { '' }

    @GET
    @Path('member')
    @RolesAllowed('user')
    String member() { '' }
}

class StartTest {

    @Test
    void servesRootPathAndChecksTheLoggedInUser() {
        // Port 0 lets the OS choose a free port, which the closure reads back from server.URI.
        def server = new Server(0)
        server.addBean(new HashLoginService('Security', 'stubs/users.properties'))
        // Parent-first loading makes the web app look in the test class path before its own.
        server.handler = new WebAppContext('src/main/webapp', '/').tap { parentLoaderPriority = true }
        server.start()
        try {
            // A login such as 'user:user' is sent as Basic auth, Base64 of its bytes; without one
            // no header is sent.
            def status = { String path, String login = null ->
                def connection = new URL("http://localhost:${server.URI.port}$path").openConnection()
                if (login) connection.setRequestProperty('Authorization', 'Basic ' + login.bytes.encodeBase64())
                connection.responseCode
            }
            assert status('/') == 405
            assert status('/guarded/member') == 403
            assert status('/guarded/member', 'user:user') == 200
        } finally {
            server.stop()
        }
    }
}
