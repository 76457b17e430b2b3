package com.pridazo.demo.ui

import kotlinx.coroutines.CoroutineScope

/** One suspending step of a cast flow, run in the flow's scope. */
interface CastStep<T> {
    suspend fun invoke(scope: CoroutineScope): T?
}
