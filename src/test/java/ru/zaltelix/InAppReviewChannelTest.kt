/*
 * Checks the in-app review channel under Robolectric: availability replies false, yet a request
 * still replies with success and a null value.
 */
package ru.zaltelix

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InAppReviewChannelTest {
    @Test
    fun availabilityAndRequestReply() {
        val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals(false, dart.call("in_app_review_method_channel", "in_app_review_available").value)
        val request = dart.call("in_app_review_method_channel", "in_app_review_request")
        // replied is checked because a null value alone cannot tell success(null) from no reply.
        assertEquals(true, request.replied)
        assertEquals(null, request.value)
    }
}
