package com.syrania.tajin.framework.app

import javax.inject.Singleton
import javax.ws.rs.Path

// Empty JAX-RS resource mapped to the root path
@Path('/')
@Singleton
class RootPath {
}
