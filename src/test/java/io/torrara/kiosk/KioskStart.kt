/*
 * Boots the app under Robolectric the way the launcher would and keeps it alive. launch() builds
 * the manifest's launcher activity, then starts each service that activity queued. turn() drives
 * the main looper against the wall clock. The start command loops on turn() forever, while tests
 * call launch(), turn() and Launched.stop() themselves.
 */
package io.torrara.kiosk

import android.app.Activity
import android.app.Application
import android.app.Service
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The start command (`bin/start` runs it by name; its name keeps it out of `mvn test`): Robolectric
 * creates `KioskApp`, then the manifest's launcher activity from its launcher intent and the
 * foreground service that activity starts, and the main looper keeps turning until interrupted.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KioskStart {
    @Test
    fun run() {
        // Sends android.util.Log output to standard out, so the kiosk's logs appear in the
        // console.
        ShadowLog.stream = System.out
        Kiosk.launch()
        println("Kiosk running; web panel on http://127.0.0.1:8080/ (Ctrl-C stops it)")
        // Never returns; each pass turns the looper for one second of real time.
        while (true) Kiosk.turn(1000)
    }
}

/** Starts the app as Android does; the tests share it with the start command. */
object Kiosk {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Holds the controllers from launch(); stop() takes the activity through pause, stop and
     * destroy in lifecycle order, then destroys each service.
     */
    class Launched(val activity: ActivityController<Activity>, val services: List<ServiceController<Service>>) {
        fun stop() {
            activity.pause().stop().destroy()
            services.forEach { it.destroy() }
        }
    }

    /** The manifest's launcher activity from its launcher intent, then the services it started. */
    fun launch(): Launched {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() creates, starts, resumes and shows the activity, so any services it starts along
        // the way are already queued when startServices() drains them.
        val activity = Robolectric.buildActivity(classOf<Activity>(intent.component!!.className), intent).setup()
        return Launched(activity, startServices())
    }

    /** Creates and starts each service the app asked to start, as the system would. */
    fun startServices(): List<ServiceController<Service>> =
        generateSequence { shadowOf(app).nextStartedService }.map { intent ->
            Robolectric.buildService(classOf<Service>(intent.component!!.className), intent).create().startCommand(0, 1)
        }.toList()

    /** Turns the main looper for [ms] of real time, its clock following. */
    fun turn(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Moves the looper clock on 10 ms and runs what came due, then sleeps 10 ms, so looper
            // time keeps pace with real time and other threads get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> classOf(name: String) = Class.forName(name) as Class<T>
}
