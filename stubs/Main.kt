// Stand-in for the school server (not the real one): starts the stub server alone on this machine.
package com.caltemex.stub

/**
 * Usage: `[--port N] [--seed path/to/seed.json]` (or the port as the first plain argument);
 * defaults 8080 and stubs/seed.json. Runs until killed.
 */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toIntOrNull() }
        ?: args.firstOrNull { it.toIntOrNull() != null }?.toInt()
        ?: 8080
    val seed = args.indexOf("--seed").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) } ?: "stubs/seed.json"
    val store = Store(seed)
    val server = StubServer.create(store)
    server.start(port, "127.0.0.1")
    println("Stub school server (a stand-in, not the real one) at ${server.url}")
    println("Seeded accounts (password Pass1234 unless changed in the seed):")
    for (user in store.rows("users")) {
        println("  ${user.str("username")}  role=${user.str("role")}  school=${user.int("school_id") ?: "-"}  ${user.str("display_name").orEmpty()}")
    }
    Thread.currentThread().join()
}
