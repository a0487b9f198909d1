// Stand-in for the school server (not the real one): hooks every endpoint file into the server.
package com.caltemex.stub

/** One line per endpoint file; each role's endpoints live in its own stubs/<Role>Routes.kt. */
fun registerRoutes(server: StubServer, store: Store) {
    registerAuthRoutes(server, store)
    registerTeacherRoutes(server, store)
    registerAdminRoutes(server, store)
    registerParentRoutes(server, store)
    registerParentDetailRoutes(server, store)
    registerStudentRoutes(server, store)
}
