package com.td.core.context

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.Collections

/**
 * Holds the application context, and tells whether the app is in the foreground from the
 * activities started and not yet stopped.
 */
class AppContext private constructor(private val appContext: Context) :
    Application.ActivityLifecycleCallbacks {

    private val startedActivities = Collections.synchronizedSet(HashSet<Int>())

    fun getAppContext(): Context = appContext

    fun isForeground(): Boolean = startedActivities.isNotEmpty()

    override fun onActivityStarted(activity: Activity) {
        startedActivities.add(System.identityHashCode(activity))
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities.remove(System.identityHashCode(activity))
    }

    override fun onActivityDestroyed(activity: Activity) {
        startedActivities.remove(System.identityHashCode(activity))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        lateinit var instance: AppContext
            private set

        /**
         * The first call keeps the application context and registers for the activity lifecycle.
         * An activity passed in is counted as started, since it may already be past onStart.
         */
        @Synchronized
        fun init(context: Context) {
            if (!::instance.isInitialized) {
                val app = context.applicationContext
                instance = AppContext(app)
                (app as Application).registerActivityLifecycleCallbacks(instance)
            }
            if (context is Activity) {
                instance.startedActivities.add(System.identityHashCode(context))
            }
        }

        /**
         * Before TDSDK.init has given a context (e.g. an ad loaded too early, whose failure is
         * still reported), the process's application is taken.
         */
        fun getContext(): Context {
            if (!::instance.isInitialized) {
                init(Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context)
            }
            return instance.getAppContext()
        }
    }
}
