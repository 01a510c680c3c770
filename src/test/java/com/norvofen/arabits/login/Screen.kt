package com.norvofen.arabits.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Drives a screen as its user does: types into fields, taps what is shown, and waits on the main
 * looper while the app talks to the backend stand-in.
 */
class Screen(val activity: Activity) {

    fun <T : View> view(id: Int): T = await("view ${activity.resources.getResourceEntryName(id)}") {
        activity.findViewById<T>(id)?.takeIf { it.isShown }
    }

    fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun tap(id: Int) {
        val target = view<View>(id)
        assertTrue("${activity.resources.getResourceEntryName(id)} is enabled", target.isEnabled)
        target.performClick()
        idle()
    }

    /** Every text the window shows now, snackbars included. */
    fun texts(): List<String> = all(activity.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    fun awaitText(text: String) = await("text \"$text\"") { texts().firstOrNull { it.contains(text) } }

    fun awaitStarted(target: Class<out Activity>): Intent = await("start of ${target.simpleName}") {
        shadowOf(activity).nextStartedActivity?.also {
            assertTrue("started ${it.component}", it.component?.className == target.name)
        }
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Drops the material library's snackbar queue, which outlives a test in this JVM: a message
         * an earlier test left showing would hold back the next test's first one, which the queue
         * holds only weakly, so a garbage collection meanwhile could lose it.
         */
        fun forgetMessages() = Class.forName("com.google.android.material.snackbar.SnackbarManager")
            .getDeclaredField("snackbarManager").run { isAccessible = true; set(null, null) }

        /** Lets the app run, a [step] at a time, until [value] gives non-null, for at most 15 s. */
        fun <T> await(what: String, step: () -> Unit = { idle() }, value: () -> T?): T {
            val end = System.currentTimeMillis() + 15000
            while (System.currentTimeMillis() < end) {
                step()
                value()?.let { return it }
                Thread.sleep(20)
            }
            fail("Timed out waiting for $what")
            throw AssertionError()
        }

        /** What fell uncaught on any thread while [block] ran, and where in the app: each would end the app. */
        fun crashesWhile(block: () -> Unit): List<String> {
            val crashes = java.util.Collections.synchronizedList(mutableListOf<String>())
            val before = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { _, e ->
                crashes += "$e at ${e.stackTrace.firstOrNull { it.className.startsWith("com.norvofen") }}"
            }
            try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
            return crashes.toList()
        }

        /** Taps [view] as a finger does: the nearest clickable view at or above it takes the tap. */
        fun click(view: View) {
            var target = view
            while (!target.isClickable) target = target.parent as View
            target.performClick()
        }

        /** The shown views under [view], itself included. */
        fun all(view: View): List<View> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { all(view.getChildAt(it)) }
            else -> listOf(view)
        }

        fun textView(root: View, text: String) =
            all(root).firstOrNull { it is TextView && it.text.toString() == text } as TextView?
    }
}
