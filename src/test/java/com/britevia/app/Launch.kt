/*
 * Starts the app the way a launcher would. It resolves the manifest's launcher activity and builds
 * it with Robolectric, then builds each activity that the previous one started until none starts
 * another. The last screen's visible texts are printed, and its decor view is drawn into a PNG
 * under target.
 */
package com.britevia.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The host's part of a start: launch the manifest's launcher activity, follow what it starts, show the screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first() throws if no activity in this package answers the launcher intent.
        val info = context.packageManager.queryIntentActivities(main, 0).first().activityInfo
        var intent: Intent? = main.setClassName(info.packageName, info.name)
        var activity: Activity? = null
        // The loop also ends when a started intent names no component.
        while (intent?.component != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = shadowOf(activity).nextStartedActivity
        }
        val decor = activity!!.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        // A blank text falls back to the hint, and a view with neither prints nothing.
        views(decor).filterIsInstance<TextView>().filter { it.isShown }.forEach { v ->
            v.text.ifBlank { v.hint ?: "" }.let { if (it.isNotBlank()) println(it) }
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/launch.png")
    }
}
