/*
 * Implements the review contract by always reporting reviews unavailable and ignoring review
 * requests.
 */
package ru.zaltelix

import android.app.Activity

class InAppReviewHandlerImpl(

) : InAppReviewHandler {

    override fun isAvailable(activity: Activity): Boolean {
        return false
    }

    override fun requestReview(activity: Activity) {
    }
}
