/*
 * Sends each channel call the way Dart does, through the binary messenger of MainActivity's
 * flutter engine, and records the answer in reply. When a call starts an activity for result, the
 * test builds that activity from the started intent and, where Dart should be answered, passes its
 * result code and intent back with receiveResult. The tests cover route export to a picture, a
 * one-point route, back on the map, deleteFile on present and missing paths, and an unknown
 * method.
 */
package com.valritec.bodyweightconnect

import android.graphics.Point
import android.os.Environment
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The channel calls as Dart makes them, through MainActivity and the activities it starts. */
@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val channel = "com.valritec.bodyweightconnect/launchActivity"
    /**
     * Lazy, so each test builds MainActivity on first use; JUnit makes a new instance per test, so
     * no test sees another's activity.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * Starts as "no reply", so a test can assert that nothing has answered yet.
     */
    private var reply = "no reply"

    private fun call(method: String, arguments: Any?) {
        main.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "success $result" }
                override fun notImplemented() { reply = "not implemented" }
            })
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun routeIsExportedAsPictureAndItsPathRepliedLater() {
        // The last entry's latitude is not a number: the four points before it are kept. The third
        // lies east of both ends.
        call("getBatteryLevel", """[{"latitude":52.50,"longitude":13.400},{"latitude":52.51,"longitude":13.404},
            {"latitude":52.52,"longitude":13.420},{"latitude":52.53,"longitude":13.405},{"latitude":"north","longitude":1}]""")
        val started = shadowOf(main).nextStartedActivityForResult
        val maps = Robolectric.buildActivity(MapsActivity::class.java, started.intent).setup().get()
        // Waits 1.5 s so the map can draw the route before export is pressed.
        idle(1500)
        maps.findViewById<View>(R.id.export)!!.performClick()
        assertTrue(maps.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(maps).resultCode, shadowOf(maps).resultIntent)
        // The reply is held back after the result arrives: there is still nothing at 1.9 s, and it
        // is present by 2 s.
        idle(1900)
        assertEquals("no reply", reply)
        idle(100)

        val path = reply.removePrefix("success ")
        // The picture must land in the app's folder under the shadowed external storage.
        val files = "${Environment.getExternalStorageDirectory()}/Android/data/${main.packageName}/Files/"
        assertTrue(path, path.startsWith(files))
        assertTrue(File(path).length() > 0)
        // The route drawn is the four points read before the bad entry, each inside the picture.
        val map = (maps.supportFragmentManager.findFragmentByTag("maps") as SupportMapFragment)
        var drawn = listOf<Point>()
        // The callback runs on the main looper, hence the idle afterwards; each route point is
        // projected to screen pixels of the map view.
        map.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                drawn = googleMap.polylines.single().points.map { googleMap.getProjection().toScreenLocation(it) }
            }
        })
        idle(10)
        assertEquals(4, drawn.size)
        val view = map.requireView()
        // Every projected point, the eastern third one included, must fall inside the map view, so
        // the camera frames the whole route.
        assertTrue(drawn.toString(), drawn.all { it.x in 0..view.width && it.y in 0..view.height })
    }

    @Test
    fun aRouteOfOnePointIsExported() {
        call("getBatteryLevel", """[{"latitude":52.50,"longitude":13.400}]""")
        val maps = Robolectric.buildActivity(MapsActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        idle(1500)
        maps.findViewById<View>(R.id.export)!!.performClick()
        assertTrue(maps.isFinishing)
        // Here the path is read straight from the "result" extra instead of through Dart's reply.
        assertTrue(File(shadowOf(maps).resultIntent.getStringExtra("result")!!).length() > 0)
    }

    @Test
    fun backOnTheMapAnswersDart() {
        call("getBatteryLevel", """[{"latitude":52.50,"longitude":13.400}]""")
        val started = shadowOf(main).nextStartedActivityForResult
        val maps = Robolectric.buildActivity(MapsActivity::class.java, started.intent).setup().get()
        maps.onBackPressed()
        assertTrue(maps.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(maps).resultCode, shadowOf(maps).resultIntent)
        // Back answers Dart with success and this fixed text, not with an error.
        assertEquals("success User pressed back button and want to discard the exercise", reply)
    }

    @Test
    fun deleteFileDeletesAndIgnoresAMissingPath() {
        val dir = main.filesDir
        val picture = File(dir, "route.png").apply { writeText("png") }
        File(dir, "other.png").writeText("png")
        // The path is passed as a plain string argument.
        call("deleteFile", picture.path)
        assertFalse(picture.exists())
        assertEquals("success true", reply)
        val left = dir.list()!!.toSet()
        reply = "no reply"
        call("deleteFile", picture.path)
        // Deleting a path that no longer exists changes no other file and still replies true.
        assertEquals(left, dir.list()!!.toSet())
        assertEquals("success true", reply)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // An unknown method name gets notImplemented.
        call("battery", "[]")
        assertEquals("not implemented", reply)
    }
}
