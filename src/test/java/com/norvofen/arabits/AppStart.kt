package com.norvofen.arabits

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.backend.Backend

/**
 * The start command (README, "Start the app"): the host's part of starting the app as Android does.
 * Robolectric creates the manifest's Application; this opens the manifest's launcher activity and
 * then each activity the app starts, printing each screen's activity and texts and saving a PNG of
 * it under target/screens. Not a test: surefire's default includes leave it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /** The backend stand-in runs before the app opens its first screen. */
    @Before
    fun startBackend() {
        Backend.start()
    }

    /**
     * Koin is stopped so a later Robolectric run can start the app's Koin context again.
     */
    @After
    fun stopApp() = stopKoin()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        // The launcher activity from the manifest, as a home screen would start it.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var previous: ActivityController<out Activity>? = null
        var screen = 0
        // At most ten screens, so an app that keeps starting activities still ends the run.
        while (intent != null && screen < 10) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val controller = Robolectric.buildActivity(type, intent).setup()
            // The previous screen stops only after the new one is set up, as on Android; it is
            // destroyed only if it finished itself.
            previous?.apply { if (get().isFinishing) pause().stop().destroy() else pause().stop() }
            previous = controller
            // Runs the app as time passes until it starts another activity, for at most 10 s.
            val end = System.currentTimeMillis() + 10000
            var next: Intent? = null
            // Real time and the looper's clock advance 50 ms a step together, so both background
            // work and posted delays make progress.
            while (next == null && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                next = shadowOf(app).nextStartedActivity
            }
            // Shown after the wait, so the picture and texts include what loaded in the meantime.
            show(controller.get(), ++screen)
            intent = next
        }
    }

    private fun show(activity: Activity, screen: Int) {
        val decor = activity.window.decorView
        println("Screen $screen: ${activity.javaClass.name}")
        texts(decor).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screens/$screen-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (picture: $file)")
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view and everything under it are skipped.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // An empty field shows its hint instead, and blank texts are left out.
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }
}
