package com.caltemex.app.testing

import com.caltemex.stub.Store
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * A scope for a controller whose coroutine steps (a launch, a reply back from the server) wait in
 * a queue until the test runs them, so a test can hold one reply and let a later one land first.
 * A step runs holding the stub server's [store], which the server takes for each request, so no
 * reply can come before its request's step has gone on to wait for it: each reply is a step.
 */
class HeldSteps(private val store: Store) {
    private val queue = LinkedBlockingQueue<Runnable>()
    val scope = CoroutineScope(object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = queue.put(block)
    })

    /** The next step, waiting for the server's reply when none has come yet. */
    fun next(): Runnable = queue.poll(10, TimeUnit.SECONDS) ?: error("no step came within 10 s")

    fun run() = run(next())

    fun run(step: Runnable) = synchronized(store) { step.run() }
}
