/*
 * Background work runs on a cached pool that creates or reuses a thread per task. UI_EXECUTOR
 * posts each command to one main-looper Handler, so commands run in the order they were posted.
 */
package com.gardavio.autoroutes.ulys.auto

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/**
 * Where the screens run their work: blocking API calls on BACKGROUND_EXECUTOR, and the handling of
 * their results (state, invalidate) on UI_EXECUTOR, the main thread.
 */
object Executors {
    @JvmField
    val BACKGROUND_EXECUTOR: ExecutorService = java.util.concurrent.Executors.newCachedThreadPool()

    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmField
    val UI_EXECUTOR: Executor = Executor { command -> mainHandler.post(command) }
}
