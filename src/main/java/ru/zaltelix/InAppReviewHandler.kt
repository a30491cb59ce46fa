/*
 * Declares how callers check for and request an in-app review for an Activity.
 */
package ru.zaltelix

import android.app.Activity

interface InAppReviewHandler {

    fun isAvailable(activity: Activity): Boolean

    fun requestReview(activity: Activity)
}
