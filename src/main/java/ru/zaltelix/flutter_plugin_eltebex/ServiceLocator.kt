/*
 * Keeps one process-wide ServiceLocator that holds an activity and builds view models from it on
 * demand.
 */
package ru.zaltelix.flutter_plugin_eltebex

import android.app.Activity
import android.app.DownloadManager
import android.content.Context

/**
 * Built while the activity is being constructed, so the activity is touched only when the view
 * model is asked for.
 */
class ServiceLocator(private val activity: Activity) {
    companion object {
        private lateinit var instance: ServiceLocator

        fun setInstance(serviceLocator: ServiceLocator) {
            instance = serviceLocator
        }

        /**
         * Calling this before setInstance throws, because the lateinit field is still unset.
         */
        fun getInstance() = instance
    }

    /**
     * Builds a new view model on every call, from the activity's content resolver and download
     * manager.
     */
    fun getElteBexChatViewModel() = ElteBexChatViewModel(
        activity.contentResolver, activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    )
}
