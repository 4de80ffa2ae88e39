/*
 * Runs whole workouts through MainActivity and PoseActivity, with poses played from a JSON
 * recording named by the camera.recording property, and drives single trackers frame by frame
 * through TrackerHarness. Each test writes its recording and its exercise JSON before it builds
 * the activity. It then idles the main looper in 100 ms steps until the activity finishes or a
 * limit passes. Posture, counter and countdown state live in ConstantValues statics that the
 * activity and the assertions share.
 */
package com.valritec.bodyweightconnect

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.exercises.TrackerHarness
import com.valritec.bodyweightconnect.exercises.TrackerTest
import com.valritec.bodyweightconnect.exercises.shift
import com.valritec.bodyweightconnect.exercises.squatting
import com.valritec.bodyweightconnect.exercises.standing
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File
import java.time.Duration

/**
 * Workouts on pose recordings played by the camera stand-in. The app times the posture hold and
 * the exercises by the wall clock, so these run in real time (the stand-in waits for it).
 */
@RunWith(RobolectricTestRunner::class)
class WorkoutTest {
    // Standing straight, arms down, and the bottom of a squat with the arms forward (1080 px tall).
    private val stand = "[[405,200],[420,185],[390,185],[440,195],[370,195],[470,300],[340,300],[490,440],[320,440]," +
        "[500,600],[310,600],[450,580],[360,580],[455,780],[355,780],[455,980],[355,980]]"
    /**
     * These are the same 17 points in the same order as stand, with the body lowered and the knees
     * pushed out.
     */
    private val squat = "[[405,400],[420,385],[390,385],[440,395],[370,395],[470,500],[340,500],[490,560],[320,560]," +
        "[480,540],[330,540],[450,760],[360,760],[540,800],[270,800],[455,980],[355,980]]"

    /**
     * The property and isMute are process-wide, so a recording or a muted speaker left behind
     * would carry into the next test.
     */
    @After
    fun noRecording() {
        System.clearProperty("camera.recording")
        ConstantValues.isMute = false
    }

    /** Names a recording of (pose, ms) holds for the camera stand-in. */
    private fun record(vararg holds: Pair<String, Int>) {
        val file = File.createTempFile("recording", ".json").apply { deleteOnExit() }
        // For example, record(stand to 18000) writes [{"ms":18000,"points":[[405,200],...]}], with
        // one object per hold, in order.
        file.writeText(holds.joinToString(",", "[", "]") { "{\"ms\":${it.second},\"points\":${it.first}}" })
        System.setProperty("camera.recording", file.path)
    }

    /**
     * For example, data(Triple("Squats", 2, 0)) gives
     * {"exercises":[{"exerciseName":"Squats","exerciseLimits":2,"exerciseTime":0}]}, where the
     * second value is the rep target and the third a time in ms.
     */
    private fun data(vararg exercises: Triple<String, Int, Int>) = exercises.joinToString(",", "{\"exercises\":[", "]}") {
        "{\"exerciseName\":\"${it.first}\",\"exerciseLimits\":${it.second},\"exerciseTime\":${it.third}}"
    }

    /** Calls `exercise` as Dart does, runs the PoseActivity it starts until it ends, returns the reply. */
    private fun exercise(data: String, during: (PoseActivity) -> Unit): Any? {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var reply: Any? = null
        main.flutterEngine!!.dartExecutor.binaryMessenger.send(
            "com.valritec.bodyweightconnect/launchActivity", MethodCall("exercise", mapOf("data" to data)),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun notImplemented() { reply = "not implemented" }
            })
        // MainActivity answers the call by starting an activity for result, and that intent builds
        // the PoseActivity under test.
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val pose = Robolectric.buildActivity(PoseActivity::class.java, started).setup().get()
        during(pose)
        assertTrue(pose.isFinishing)
        // Handing PoseActivity's result back is what makes MainActivity reply, so reply stays null
        // until this line runs.
        shadowOf(main).receiveResult(started, shadowOf(pose).resultCode, shadowOf(pose).resultIntent)
        return reply
    }

    @Test
    fun exerciseRepliesWithTheCompletedWorkout() {
        // The 18 s of standing cover the posture hold and the countdown, followed by two squats;
        // 23.1 s in all, against the 24 s limit below.
        record(stand to 18000, squat to 700, stand to 700, squat to 700, stand to 3000)
        val reply = exercise(data(Triple("Squats", 2, 0), Triple("Rest", 0, 1000), Triple("Handstand Walk", 3, 0))) {
            idleUntil(24000) { it.isFinishing }
        }
        val list = JSONArray(reply as String)
        assertEquals(listOf(true, true, true), (0..2).map { list.getJSONObject(it).getBoolean("isCompleted") })
        assertEquals(2, list.getJSONObject(0).getInt("exerciseFinalCount"))
        assertEquals(2, list.getJSONObject(0).getJSONArray("exersizePaces").length())
        // Handstand Walk counts none of its 3 reps, yet it is reported completed.
        assertEquals(0, list.getJSONObject(2).getInt("exerciseFinalCount"))
    }

    @Test
    fun postureNeverHeldStaysAtBodyScanAndBackDiscards() {
        // None of the stands lasts the 4-second hold, so the posture is never confirmed.
        record(stand to 3000, squat to 500, stand to 3000, squat to 500, stand to 1000)
        val reply = exercise(data(Triple("Squats", 2, 0))) {
            idleUntil(7500) { false }
            assertFalse(ConstantValues.isOkayPostureInfrontOfCamera)
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.bodyScanLayout)!!.visibility)
            assertEquals(0, ConstantValues.COUNTER)
            // Backing out before any rep ends with the discard message as the reply.
            it.onBackPressed()
        }
        assertEquals("User pressed back button and want to discard the exercise", reply)
    }

    @Test
    fun skippedCountdownAndSkippedExerciseLeadToTheTimedOneEnding() {
        record(stand to 17000)
        val intent = Intent().putExtra("exercise_data", data(Triple("Squats", 5, 0), Triple("Squats", 0, 1000)))
        val pose = Robolectric.buildActivity(PoseActivity::class.java, intent).setup().get()
        val countdown = pose.findViewById<View>(R.id.countdownLayout)!!
        idleUntil(14000) { countdown.visibility == View.VISIBLE }
        // A TIMERSIZE from 1 to 5 means the countdown is still running.
        assertTrue(ConstantValues.TIMERSIZE in 1..5)
        pose.findViewById<View>(R.id.skipTimer)!!.performClick()
        assertEquals(View.GONE, countdown.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("Squats", pose.findViewById<TextView>(R.id.exerciseNameTv)!!.text.toString())
        // Skipping the untimed Squats leads to the timed one, which must last its 1000 ms: it is
        // still running after 500 ms and ends within the next 2 s.
        pose.findViewById<View>(R.id.nextLayout)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(pose.isFinishing)
        idleUntil(2000) { pose.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(pose).resultCode)
        val list = JSONArray(shadowOf(pose).resultIntent.getStringExtra("success"))
        // The skipped set still records five paces, one per target rep, each of 4; replace turns
        // 4.0 into 4 for the comparison.
        assertEquals("[4,4,4,4,4]", list.getJSONObject(0).getJSONArray("exersizePaces").toString().replace(".0", ""))
        assertTrue(list.getJSONObject(1).getBoolean("isCompleted"))
    }

    @Test
    fun postureHeldPastItsDeadlineIsConfirmed() {
        TrackerHarness("Squats").calibrate(pastMs = 2000)
        assertTrue(ConstantValues.isOkayPostureInfrontOfCamera)
    }

    @Test
    fun targetSteppedOverCompletesAndEachEndGivesTheNextExerciseAFreshStart() {
        val h = TrackerHarness("Double Unders With Jump Rope", 3)
        // Jump-rope sets alternate with Squats, so each handover is checked: after a rep target,
        // after a skip and after a timed end.
        h.exercises += listOf(ExerciseData("Double Unders Jump Rope", 1, 0), ExerciseData("Squats", 1, 0),
            ExerciseData("Double Unders Jump Rope", 5, 0), ExerciseData("Squats", 1, 0),
            ExerciseData("Double Unders Jump Rope", 0, 300), ExerciseData("Squats", 1, 0))
        val (up, down) = standing().shift(dy = -40) to standing()
        h.calibrate()
        // 2 a jump: 4 of 3 completes it; the next counts its 1 at take-off, mid-jump.
        h.play(up, down, up, down, up)
        assertEquals(listOf(true, false), h.exercises.take(2).map { it.isCompleted })
        // exerciseFinalCount keeps the 4 reached, not the target of 3.
        assertEquals(4, h.exercises[0].exerciseFinalCount)
        // After a target, a skip or the time ending mid-jump, Squats waits for a squat: landing is not standing up.
        h.frame(down)
        assertEquals(listOf(true, true, false), h.exercises.take(3).map { it.isCompleted })
        assertEquals(0, h.count)
        h.play(squatting(), down, up)
        assertEquals(listOf(true, true, true, false), h.exercises.take(4).map { it.isCompleted })
        h.widgets.nextLayout.performClick()
        // A landing right after the skip must not count as standing up.
        h.frame(down)
        assertEquals(0, h.count)
        h.play(squatting(), down)
        assertEquals(1, h.count)
        h.play(down, up)
        // Sleeping past the 300 ms time of the timed set, which is read from the wall clock, lets
        // the next landing end it.
        Thread.sleep(400)
        h.frame(down)
        assertEquals(listOf(true, true, true, true, true, true, false), h.exercises.map { it.isCompleted })
        assertEquals(0, h.count)
    }

    @Test
    fun aSetSkippedMidRepLeavesTheNextSetNoTimer() {
        val h = TrackerHarness("Pullups", 2)
        h.exercises += ExerciseData("Pullups", 2, 0)
        h.calibrate()
        // A pull-up top frame leaves the first set mid-rep when it is skipped.
        h.frame(TrackerTest.pullTop)
        h.widgets.nextLayout.performClick()
        // After 1.5 s, a pace timed from the skipped rep would exceed 1.0, which the assertion
        // below rules out.
        Thread.sleep(1500)
        h.play(TrackerTest.hang, TrackerTest.pullTop, TrackerTest.hang)
        assertEquals(1, h.count)
        // The pace runs from the new set's first frame, not from the skipped set's rep.
        assertTrue(h.exercises[1].exersizePaces.toString(), h.exercises[1].exersizePaces.single() < 1.0)
    }

    @Test
    fun speakerControlSilencesTheRepTick() {
        val pose = Robolectric.buildActivity(PoseActivity::class.java, Intent().putExtra("exercise_data", data(Triple("Squats", 2, 0))))
            .setup().get()
        val speaker = pose.findViewById<View>(R.id.speakerButton)!!
        // The first click mutes, so the metronome plays no tone; the second click restores exactly
        // one tone.
        speaker.performClick()
        pose.startMetronome(pose)
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        speaker.performClick()
        pose.startMetronome(pose)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }
}

/** Runs the main looper 100 ms at a time until [done] or [limitMs] have passed. */
internal fun idleUntil(limitMs: Long, done: () -> Boolean) {
    var waited = 0L
    // done is checked before each step, so a condition that is already true idles nothing;
    // otherwise idling stops once limitMs is reached.
    while (!done() && waited < limitMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waited += 100
    }
}
