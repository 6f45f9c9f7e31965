/*
 * Checks the Rating plugin's requestRate answer with and without a shadowed review manager
 * factory.
 */
package com.gardavio.autoroutes.ulys

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RatingTest {

    @Test
    @Config(shadows = [ShadowReviewManagerFactory::class])
    fun requestRateResolvesOnceTheReviewFlowHasRun() {
        val app = AppHarness.start()

        app.send("Rating", "requestRate")

        assertEquals(listOf("resolve Rating.requestRate null"), app.output)
    }

    /**
     * Without the shadow no review flow can run, and the call is rejected with this message.
     */
    @Test
    fun requestRateIsRejectedWithoutThePlayStore() {
        val app = AppHarness.start()

        app.send("Rating", "requestRate")

        assertEquals(listOf("reject Rating.requestRate An error occured while trying to prompt review."), app.output)
    }
}
