/*
 * Plays one battle as its admin. The database replacement is seeded with two participants, of whom
 * only the rival is already ready; the user "me" is signed in; and PoseActivity runs on a recorded
 * pose sequence. The test follows the battle stage by stage: the posture hold marks "me" ready,
 * the admin's start shows the countdown, and skip and next end the activity. It then checks the
 * finish entry written to the database, the ranking in BattleAdapter and the reply extra. cleanUp
 * clears the recording, the sign-in and the database, so no state carries over into another test.
 */
package com.valritec.bodyweightconnect

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.valritec.bodyweightconnect.battle.BattleAdapter
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** A battle as its admin runs it: PoseActivity on a pose recording, BattleFirebaseSync on the database replacement. */
@RunWith(RobolectricTestRunner::class)
class BattleTest {
    // Standing straight with the arms down, and the same with both arms raised above the head.
    private val stand = "[[405,200],[420,185],[390,185],[440,195],[370,195],[470,300],[340,300],[490,440],[320,440]," +
        "[500,600],[310,600],[450,580],[360,580],[455,780],[355,780],[455,980],[355,980]]"
    /**
     * Only the elbow and wrist points move, entries 7 to 10 in BodyPart order: the elbows go from
     * y 440 to 200 and the wrists from 600 to 80, above the nose at 200, since y grows downward.
     */
    private val armsUp = stand.replace("[490,440],[320,440],[500,600],[310,600]", "[490,200],[320,200],[500,80],[310,80]")

    @After
    fun cleanUp() {
        System.clearProperty("camera.recording")
        FirebaseAuth.getInstance().signIn(null)
        FirebaseDatabase.reset()
    }

    /**
     * Returns only what the listener has set by the time addValueEventListener returns; a snapshot
     * delivered later leaves null.
     */
    private fun read(path: String): Any? {
        var value: Any? = null
        Firebase.database.getReference(path).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        return value
    }

    @Test
    fun adminStartsWithThreeArmRaisesAndTheSkippedExerciseIsWrittenAndRanked() {
        FirebaseDatabase.reset(
            """{"battles":{"t":{"participants":{"me":{"userID":"me","username":"Zed"},"rival":{"userID":"rival","username":"Bob"}},
               "finished":{"rival":{"userId":"rival","isReady":true}}}}}"""
        )
        FirebaseAuth.getInstance().signIn("me")
        // Each raise is 600 ms with the arms up, then 600 ms standing, so the three raises take
        // 3.6 s.
        val raises = (1..3).joinToString(",") { "{\"ms\":600,\"points\":$armsUp},{\"ms\":600,\"points\":$stand}" }
        val recording = File.createTempFile("battle", ".json").apply { deleteOnExit() }
        // First 14 s of standing for the posture hold and the countdown, then the raises, then 20
        // s of standing.
        recording.writeText("[{\"ms\":14000,\"points\":$stand},$raises,{\"ms\":20000,\"points\":$stand}]")
        System.setProperty("camera.recording", recording.path)
        val data = """{"exercises":[{"exerciseName":"Squats","exerciseLimits":2,"exerciseTime":0}],
            "isBattle":true,"battlePath":"battles/t","isAdmin":true,"voiceLocale":"en"}"""
        val pose = Robolectric.buildActivity(PoseActivity::class.java, Intent().putExtra("exercise_data", data)).setup().get()
        val countdown = pose.findViewById<View>(R.id.countdownLayout)!!

        // The posture hold writes this user ready; the countdown waits for the admin's start.
        idleUntil(14000) { read("battles/t/finished/me/isReady") == true }
        // Before the admin's start, isBattleStart is absent, so read gives null and the countdown
        // stays hidden.
        assertNull(read("battles/t/isBattleStart"))
        assertEquals(View.GONE, countdown.visibility)
        // With isAdmin set and no further input, the start is expected within 16 s, and the
        // countdown appears with it.
        idleUntil(16000) { countdown.visibility == View.VISIBLE }
        assertEquals(true, read("battles/t/isBattleStart"))

        pose.findViewById<View>(R.id.skipTimer)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        pose.findViewById<View>(R.id.nextLayout)!!.performClick()
        idleUntil(2000) { pose.isFinishing }
        assertTrue(pose.isFinishing)

        val finished = read("battles/t/finished/me/finishList") as List<*>
        // Whole numbers come back as Long, so the expected map uses 2L and 8L.
        assertEquals(mapOf("repsCount" to 2L, "distance" to 0L, "exerciseIndex" to 0L, "finishedTime" to 8L),
            (finished.single() as Map<*, *>).filterKeys { it != "timestamp" })
        // With nothing left to do, Zed now ranks before Bob.
        val list = pose.findViewById<RecyclerView>(R.id.battleRecyclerView)!!
        val adapter = list.adapter as BattleAdapter
        // Each row is bound into a fresh view holder, so the names come in adapter order without
        // needing a layout pass.
        val names = (0 until adapter.itemCount).map { i ->
            adapter.onCreateViewHolder(list, 0).also { adapter.onBindViewHolder(it, i) }.name.text.toString()
        }
        assertEquals(listOf("Zed", "Bob"), names)
        // The finished activity's result intent holds a JSON array under "success"; its first
        // entry must be marked completed.
        val reply = JSONArray(shadowOf(pose).resultIntent.getStringExtra("success"))
        assertTrue(reply.getJSONObject(0).getBoolean("isCompleted"))
    }
}
