// Stand-in for the device camera and its pose-estimation model, which can't run here. It plays a
// pose recording instead: the JSON array in the file named by the system property
// `camera.recording`, each entry `{"ms": N, "points": [[x, y], … 17 in BodyPart order]}` held for
// N ms. About every 100 ms it hands on a blank bitmap 1080 px tall and the one person of that
// moment (score 1); after the recording ends, or with no property set, nobody is in view.
// Frames come on the main looper, each one at least as late in wall-clock time as in looper time
// since start, so a test advancing the looper clock (ShadowLooper.idleFor) waits here for the wall
// clock that the app's timing reads, and a real-time run is not held up.
package standin.camera

import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.valritec.bodyweightconnect.data.BodyPart
import com.valritec.bodyweightconnect.data.KeyPoint
import com.valritec.bodyweightconnect.data.Person
import org.json.JSONArray
import java.io.File

class RecordedPoseCamera(private val onFrame: (Bitmap, List<Person>) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val blank = Bitmap.createBitmap(810, 1080, Bitmap.Config.ARGB_8888)
    private var poses = JSONArray()
    private var startWall = 0L
    private var startUptime = 0L

    private val frame = object : Runnable {
        override fun run() {
            val due = SystemClock.uptimeMillis() - startUptime
            val behind = due - (System.currentTimeMillis() - startWall)
            if (behind > 0) Thread.sleep(behind)
            onFrame(blank, personAt(System.currentTimeMillis() - startWall))
            handler.postDelayed(this, 100)
        }
    }

    /** Plays the recording from its start. */
    fun start() {
        val path = System.getProperty("camera.recording")
        poses = if (path.isNullOrEmpty()) JSONArray() else JSONArray(File(path).readText())
        startWall = System.currentTimeMillis()
        startUptime = SystemClock.uptimeMillis()
        handler.removeCallbacks(frame)
        handler.post(frame)
    }

    fun stop() {
        handler.removeCallbacks(frame)
    }

    private fun personAt(elapsed: Long): List<Person> {
        var end = 0L
        for (i in 0 until poses.length()) {
            val pose = poses.getJSONObject(i)
            end += pose.getLong("ms")
            if (elapsed < end) {
                val points = pose.getJSONArray("points")
                val keyPoints = BodyPart.values().map {
                    val xy = points.getJSONArray(it.position)
                    KeyPoint(it, PointF(xy.getDouble(0).toFloat(), xy.getDouble(1).toFloat()), 1f)
                }
                return listOf(Person(keyPoints = keyPoints, score = 1f))
            }
        }
        return emptyList()
    }
}
