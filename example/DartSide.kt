package com.valritec.bodyweightconnect

import android.app.Activity
import android.os.Looper
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.json.JSONObject
import java.io.File
import java.time.Duration

/**
 * The start command's Dart side: it starts MainActivity under Robolectric (the Android host),
 * makes one channel call, runs the activity that the call starts in real time until it finishes,
 * hands its result back to MainActivity and prints the reply that Dart receives.
 * Settings (system properties): dart.method, dart.data (a file; for deleteFile the path itself),
 * dart.uid (signs that user in first, for a battle).
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    private val channel = "com.valritec.bodyweightconnect/launchActivity"
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private var reply: String? = null

    @Test
    fun call() {
        val method = System.getProperty("dart.method")
        val data = System.getProperty("dart.data", "")
        System.getProperty("dart.uid")?.takeIf { it.isNotEmpty() }?.let { FirebaseAuth.getInstance().signIn(it) }
        val arguments: Any? = when (method) {
            "exercise" -> mapOf("data" to File(data).readText())
            "deleteFile" -> data
            else -> if (File(data).isFile) File(data).readText() else null
        }
        // External storage outlives the run, so that a saved picture can be looked at and deleted.
        ShadowEnvironment.setExternalStorageDirectory(File("target/storage").absoluteFile.toPath())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "success: $result" }
                override fun notImplemented() { reply = "not implemented" }
            })
        val started = shadowOf(main).nextStartedActivityForResult
        if (started != null) {
            val controller = Robolectric.buildActivity(Class.forName(started.intent.component!!.className)
                .asSubclass(Activity::class.java), started.intent).setup()
            val activity = controller.get()
            if (activity is MapsActivity) {
                // The route is drawn a second after the map is ready; then the user presses export.
                runFor(1500) { false }
                activity.findViewById<View>(R.id.export)!!.performClick()
            }
            runFor(600_000) { activity.isFinishing }
            val shadow = shadowOf(activity)
            shadowOf(main).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent)
            controller.pause().stop().destroy()
        }
        runFor(3000) { reply != null }
        println(reply ?: "no reply")
        if (method == "exercise") printBattle(JSONObject(File(data).readText()))
    }

    /** In a battle, what the database holds afterwards: this user's finished list and the start. */
    private fun printBattle(data: JSONObject) {
        if (!data.optBoolean("isBattle")) return
        val uid = FirebaseAuth.getInstance().uid
        Firebase.database.getReference(data.getString("battlePath")).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val battle = snapshot.value as? Map<*, *>
                println("finished/$uid: " + (battle?.get("finished") as? Map<*, *>)?.get(uid))
                println("isBattleStart: " + battle?.get("isBattleStart"))
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        runFor(200) { false }
    }

    /** Runs the main looper in step with the wall clock until done() or the time is up. */
    private fun runFor(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            mainLooper.idleFor(Duration.ofMillis(20))
        }
    }
}
