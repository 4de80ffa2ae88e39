// Shared test harness for the exercise trackers.
// Usage: `val h = TrackerHarness("Squats"); h.calibrate(); h.play(squatting(), standing()); assertEquals(1, h.count)`
package com.valritec.bodyweightconnect.exercises

import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.VisualizationUtils
import com.valritec.bodyweightconnect.data.BodyPart
import com.valritec.bodyweightconnect.data.BodyPart.*
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.KeyPoint
import com.valritec.bodyweightconnect.data.Person
import com.valritec.bodyweightconnect.data.WidgetsVariables
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** A pose: the 17 joints in image coordinates (y grows downward, frame 1080 px tall). */
typealias Pose = Map<BodyPart, PointF>

fun p(x: Number, y: Number) = PointF(x.toFloat(), y.toFloat())

/** This pose with some joints moved, e.g. `standing().with(LEFT_WRIST to p(600, 100))`. */
fun Pose.with(vararg moved: Pair<BodyPart, PointF>): Pose = this + moved

/** The same pose moved by dx, dy (a jump is `standing().shift(dy = -80)`). */
fun Pose.shift(dx: Number = 0, dy: Number = 0): Pose =
    mapValues { p(it.value.x + dx.toFloat(), it.value.y + dy.toFloat()) }

/**
 * Facing the camera, arms hanging, feet on the floor at y 1000. The person's left side is on the
 * image's right (larger x).
 */
fun standing(): Pose = mapOf(
    NOSE to p(540, 150), LEFT_EYE to p(555, 135), RIGHT_EYE to p(525, 135),
    LEFT_EAR to p(570, 150), RIGHT_EAR to p(510, 150),
    LEFT_SHOULDER to p(600, 300), RIGHT_SHOULDER to p(480, 300),
    LEFT_ELBOW to p(610, 450), RIGHT_ELBOW to p(470, 450),
    LEFT_WRIST to p(615, 580), RIGHT_WRIST to p(465, 580),
    LEFT_HIP to p(580, 600), RIGHT_HIP to p(500, 600),
    LEFT_KNEE to p(580, 800), RIGHT_KNEE to p(500, 800),
    LEFT_ANKLE to p(580, 1000), RIGHT_ANKLE to p(500, 1000)
)

/** Standing with both arms straight overhead. */
fun armsUp(): Pose = standing().with(
    LEFT_ELBOW to p(610, 160), RIGHT_ELBOW to p(470, 160),
    LEFT_WRIST to p(615, 30), RIGHT_WRIST to p(465, 30)
)

/** Standing with the feet wide apart, arms down. */
fun legsApart(): Pose = standing().with(
    LEFT_KNEE to p(640, 800), RIGHT_KNEE to p(440, 800), LEFT_ANKLE to p(700, 1000), RIGHT_ANKLE to p(380, 1000))

/**
 * Front squat: hips down to knee height behind the knees, torso leaning forward, hands held up in
 * front of the chest (hip angles about 90).
 */
fun squatting(): Pose = mapOf(
    NOSE to p(540, 420), LEFT_EYE to p(555, 405), RIGHT_EYE to p(525, 405),
    LEFT_EAR to p(570, 420), RIGHT_EAR to p(510, 420),
    LEFT_SHOULDER to p(600, 560), RIGHT_SHOULDER to p(480, 560),
    LEFT_ELBOW to p(620, 620), RIGHT_ELBOW to p(460, 620),
    LEFT_WRIST to p(610, 560), RIGHT_WRIST to p(470, 560),
    LEFT_HIP to p(580, 800), RIGHT_HIP to p(500, 800),
    LEFT_KNEE to p(820, 800), RIGHT_KNEE to p(740, 800),
    LEFT_ANKLE to p(780, 1000), RIGHT_ANKLE to p(700, 1000)
)

/**
 * Side on, lying on the back on the floor (y 1000), head on the image's left, legs straight,
 * arms along the body.
 */
fun lying(): Pose = mapOf(
    NOSE to p(150, 960), LEFT_EYE to p(160, 955), RIGHT_EYE to p(160, 955),
    LEFT_EAR to p(170, 975), RIGHT_EAR to p(170, 975),
    LEFT_SHOULDER to p(260, 990), RIGHT_SHOULDER to p(260, 990),
    LEFT_ELBOW to p(380, 995), RIGHT_ELBOW to p(380, 995),
    LEFT_WRIST to p(480, 995), RIGHT_WRIST to p(480, 995),
    LEFT_HIP to p(560, 990), RIGHT_HIP to p(560, 990),
    LEFT_KNEE to p(760, 995), RIGHT_KNEE to p(760, 995),
    LEFT_ANKLE to p(960, 1000), RIGHT_ANKLE to p(960, 1000)
)

/**
 * Side on, high plank (push-up top): hands under the shoulders on the floor, body straight from
 * head to heels, head on the image's left.
 */
fun plank(): Pose = mapOf(
    NOSE to p(180, 700), LEFT_EYE to p(185, 690), RIGHT_EYE to p(185, 690),
    LEFT_EAR to p(200, 690), RIGHT_EAR to p(200, 690),
    LEFT_SHOULDER to p(260, 720), RIGHT_SHOULDER to p(260, 720),
    LEFT_ELBOW to p(260, 860), RIGHT_ELBOW to p(260, 860),
    LEFT_WRIST to p(260, 1000), RIGHT_WRIST to p(260, 1000),
    LEFT_HIP to p(560, 820), RIGHT_HIP to p(560, 820),
    LEFT_KNEE to p(760, 890), RIGHT_KNEE to p(760, 890),
    LEFT_ANKLE to p(960, 960), RIGHT_ANKLE to p(960, 960)
)

/**
 * Drives one exercise, by its name, through VisualizationUtils.drawPoseOverlay as PoseActivity
 * does: a one-exercise list, one person a frame, plain views in WidgetsVariables, the countdown
 * over (TIMERSIZE 0). Shared state in ConstantValues is reset on creation; [calibrate] confirms
 * the posture through checkPostureReady, which also sets FLOOR, FLOORy, HEIGHT and MAX_HEIGHTy.
 * The trackers read the clock for pace only, so frames need no real time between them.
 */
class TrackerHarness(name: String, limits: Int = 100) {
    val activity: PoseActivity = Robolectric.buildActivity(PoseActivity::class.java).get()
    val exercises = arrayListOf(ExerciseData(name, limits, 0))
    val widgets = WidgetsVariables().apply {
        val a = activity
        context = a
        counterTv = TextView(a); timerTv = TextView(a); totalTv = TextView(a); skipTimer = TextView(a)
        nextExerciseTv = TextView(a); workoutCOunter = TextView(a); avgPaceTv = TextView(a)
        fastPaceTv = TextView(a); exerciseNameTv = TextView(a); strokesMessage = TextView(a)
        progressBar = ProgressBar(a)
        exerciseLayout = LinearLayout(a); bodyScanLayout = LinearLayout(a); nextLayout = LinearLayout(a)
        colorTransitionLayout = RelativeLayout(a)
        topBar = View(a); bottomBar = View(a); wallView = View(a)
    }
    private val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
    private val holdEnd = VisualizationUtils::class.java.getDeclaredField("poseHoldEndTime")
        .apply { isAccessible = true }

    init {
        ConstantValues.COUNTER = 0
        ConstantValues.isFirstStep = true
        ConstantValues.isOkayPostureInfrontOfCamera = false
        ConstantValues.isAllUserReady = false
        ConstantValues.TIMERSIZE = 0
        ConstantValues.FLOOR = null
        ConstantValues.FLOORy = null
        ConstantValues.HEIGHT = null
        ConstantValues.MAX_HEIGHTy = null
        VisualizationUtils.startWorkout()
    }

    /** The shared rep counter the tracker advances. */
    val count get() = ConstantValues.COUNTER

    /** One camera frame with this pose; then runs what the frame posted to the main thread. */
    fun frame(pose: Pose) {
        val person = Person(keyPoints = BodyPart.values().map { KeyPoint(it, PointF(pose[it]!!.x, pose[it]!!.y), 0.9f) }, score = 0.9f)
        VisualizationUtils.drawPoseOverlay(bitmap, exercises, activity, activity, listOf(person), false, widgets)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Frames in order; `repeat` plays the whole sequence that many times. */
    fun play(vararg poses: Pose, repeat: Int = 1) = repeat(repeat) { poses.forEach(::frame) }

    /**
     * Holds [pose] until checkPostureReady confirms it: the first frame arms the 4-second hold,
     * whose end is then moved [pastMs] into the past so the next frame completes it.
     */
    fun calibrate(pose: Pose = standing(), pastMs: Long = 0) {
        frame(pose)
        holdEnd.set(null, Calendar.getInstance().timeInMillis - pastMs)
        frame(pose)
        check(ConstantValues.isOkayPostureInfrontOfCamera) { "posture not confirmed" }
    }
}
