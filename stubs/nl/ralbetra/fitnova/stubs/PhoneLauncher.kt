// Stand-in for the phone's launcher, with Robolectric as the host: it starts the stand-ins, points
// the app at the stand-in server, opens the app through its MAIN/LAUNCHER intent, prints what the
// screen shows and writes a screenshot to target/launcher.png. Run it with the README's start
// command.
package nl.ralbetra.fitnova.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneLauncher {
    @Test
    fun launch() {
        val server = FitNovaServer()
        System.setProperty("fitnova.baseUrl", server.baseUrl)
        val context = RuntimeEnvironment.getApplication()
        HealthConnectStandIn(context).install(emptyList())
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        // The phone's step counter sensor.
        shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        // A launcher does not wait for the app; here the main looper is run 40 times with 50 ms
        // sleeps, about 2 s, so anything the app shows later than that is missing from the printed
        // texts and the screenshot.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }

        val root = activity.window.decorView
        println("${activity.javaClass.simpleName} on ${server.baseUrl}")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/launcher.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        server.close()
    }

    private fun printTexts(view: View) {
        if (view is TextView) println("  ${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(PhoneLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
