/*
 * Exposes the review handler to Flutter over a method channel. The constructor stores the given
 * activity and registers handleMethodCall. Each incoming call is served only while an activity is
 * set; setActivity can replace it or clear it with null. The availability call answers with the
 * handler's Boolean. The request call asks the handler for a review and then answers with null.
 */
package ru.zaltelix

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class InAppReviewMethodChannel(activity: Activity, messenger: BinaryMessenger) :
    MethodChannel(messenger, IN_APP_REVIEW_CHANNEL_NAME) {

    private var activity: Activity? = null
    private val handler: InAppReviewHandlerImpl = InAppReviewHandlerImpl()

    init {
        setActivity(activity)
        setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    private fun handleMethodCall(
        call: MethodCall, result: MethodChannel.Result
    ) {
        // With no activity set, the call returns without touching result, so the Dart side gets no
        // answer.
        val activity: Activity = activity ?: return
        when (call.method) {
            IN_APP_REVIEW_AVAILABLE -> result.success(
                handler.isAvailable(activity)
            )

            IN_APP_REVIEW_REQUEST -> {
                handler.requestReview(activity)
                result.success(null)
            }

            else -> {
                // do nothing
            }
        }
    }

    companion object {
        private const val IN_APP_REVIEW_CHANNEL_NAME = "in_app_review_method_channel"
        private const val IN_APP_REVIEW_AVAILABLE = "in_app_review_available"
        private const val IN_APP_REVIEW_REQUEST = "in_app_review_request"
    }
}
