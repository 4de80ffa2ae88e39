package com.valritec.bodyweightconnect.exercises

import android.graphics.PointF
import com.valritec.bodyweightconnect.data.BodyPart
import com.valritec.bodyweightconnect.data.BodyPart.*
import com.valritec.bodyweightconnect.PoseActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Side on, facing the image's left, both sides on the same points; the head sits at the nose. */
private fun side(nose: PointF, vararg joints: PointF): Pose =
    mapOf(NOSE to nose, LEFT_EYE to nose, RIGHT_EYE to nose, LEFT_EAR to p(nose.x + 30, nose.y), RIGHT_EAR to p(nose.x + 30, nose.y)) +
        listOf("SHOULDER", "ELBOW", "WRIST", "HIP", "KNEE", "ANKLE").withIndex().flatMap { (i, n) ->
            listOf(BodyPart.valueOf("LEFT_$n") to joints[i], BodyPart.valueOf("RIGHT_$n") to joints[i])
        }

private fun BodyPart.other() =
    BodyPart.valueOf(name.replace("LEFT_", "L_").replace("RIGHT_", "LEFT_").replace("L_", "RIGHT_"))

/** The LEFT_ joints given, and their RIGHT_ twins, moved to the same points. */
private fun Pose.both(vararg moved: Pair<BodyPart, PointF>): Pose = this + moved + moved.map { it.first.other() to it.second }

/** Left and right swapped: the other leg or arm leads. */
private fun Pose.mirror(): Pose = mapKeys { it.key.other() }

/** Turned towards the camera: left joints dx to the image's right, right joints dx to its left. */
private fun Pose.turned(dx: Float = 60f): Pose = mapValues { (k, v) ->
    p(v.x + if (k.name.startsWith("LEFT_")) dx else if (k.name.startsWith("RIGHT_")) -dx else 0f, v.y)
}

private fun rep(n: Int, vararg poses: Pose) = List(n) { poses.toList() }.flatten()

private val sideStand get() = side(p(500, 150), p(540, 300), p(540, 450), p(540, 580), p(540, 600), p(540, 800), p(540, 1000))

/** Reverse lunge, right leg in front (hip and knee at 90), left knee near the floor, left arm bent. */
private val lunge get() = side(p(500, 310), p(540, 460), p(520, 590), p(500, 720), p(540, 760), p(360, 760), p(360, 1000))
    .with(LEFT_KNEE to p(560, 960), LEFT_ANKLE to p(760, 930), LEFT_ELBOW to p(560, 580), LEFT_WRIST to p(520, 480))

/** Pistol squat bottom on the left leg, right leg straight out in front, arms forward. */
private val pistol get() = side(p(430, 520), p(480, 640), p(380, 660), p(260, 680), p(590, 860), p(400, 840), p(210, 820))
    .with(LEFT_KNEE to p(400, 880), LEFT_ANKLE to p(520, 1000))

private val pushDown get() = side(p(180, 900), p(260, 920), p(380, 900), p(260, 1000), p(560, 940), p(760, 950), p(960, 960))

/** Knee push-ups: knees on the floor, feet raised behind. */
private val kneeTop get() = side(p(180, 720), p(260, 740), p(260, 870), p(260, 1000), p(520, 850), p(700, 1000), p(860, 900))
private val kneeDown get() = pushDown.both(LEFT_HIP to p(500, 960), LEFT_KNEE to p(700, 1000), LEFT_ANKLE to p(860, 900))

/** On the back, knees bent with the feet flat, hands behind the head; crunchUp lifts the shoulders. */
private val crunchDown get() = side(p(150, 960), p(260, 990), p(200, 940), p(180, 980), p(560, 990), p(720, 840), p(760, 1000))
private val crunchUp get() = crunchDown.both(LEFT_SHOULDER to p(330, 800)).with(NOSE to p(300, 700))

/** Bicycle crunch: legs raised, left knee drawn in; the twist brings the right elbow towards it. */
private val bikeBase get() = side(p(150, 900), p(260, 960), p(160, 900), p(200, 860), p(560, 990), p(760, 930), p(960, 900))
    .with(LEFT_KNEE to p(620, 820), LEFT_ANKLE to p(760, 850))
private val bikeTwist get() = bikeBase.both(LEFT_SHOULDER to p(400, 830), LEFT_ELBOW to p(300, 760))
    .with(NOSE to p(330, 760), RIGHT_ELBOW to p(500, 760))

/** Sitting on the floor hugging the knees, then standing with the arms folded on the chest. */
private val seated get() = side(p(560, 560), p(600, 700), p(560, 800), p(470, 800), p(600, 960), p(460, 820), p(400, 990))
private val standFolded get() = sideStand.both(LEFT_ELBOW to p(520, 420), LEFT_WRIST to p(460, 330))

/** Running, mid-stance on the left foot, the right foot up behind, knees passing. */
private val stride get() = side(p(490, 160), p(530, 300), p(560, 420), p(520, 500), p(540, 600), p(530, 800), p(520, 1000))
    .with(RIGHT_KNEE to p(550, 790), RIGHT_ANKLE to p(680, 900))

/**
 * The 16 exercise names whose trackers rest on PoseChecks or DepthRatio, each performed through
 * VisualizationUtils and counted; then, for each check, the same movement out of the asked pose,
 * which must not count.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class PoseCheckTrackersTest(
    private val case: String,
    private val exercise: String,
    private val reps: Int,
    private val frames: () -> List<Pose>
) {
    @Test
    fun counts() {
        val h = TrackerHarness(exercise)
        h.calibrate()
        h.play(*frames().toTypedArray())
        assertEquals(case, reps, h.count)
    }

    companion object {
        private fun row(case: String, exercise: String, reps: Int, frames: () -> List<Pose>) =
            arrayOf(case, exercise, reps, frames)

        private fun row(exercise: String, reps: Int, frames: () -> List<Pose>) = row(exercise, exercise, reps, frames)

        @JvmStatic
        @Parameters(name = "{0}")
        fun cases() = listOf(
            row("Burpees", 3) { rep(3, lying(), standing(), armsUp()) },
            row("Sprawls", 3) { rep(3, lying(), standing(), armsUp()) },
            row("Lunges", 3) { rep(3, lunge, sideStand) },
            row("High Knees", 4) {
                rep(2, standing().with(LEFT_KNEE to p(590, 620), LEFT_ANKLE to p(600, 820)),
                    standing().with(RIGHT_KNEE to p(490, 620), RIGHT_ANKLE to p(480, 820)))
            },
            row("Crunches", 3) { rep(3, crunchUp, crunchDown) },
            row("Pushups", 3) { rep(3, pushDown, plank()) },
            row("Knee Pushups", 3) { rep(3, kneeDown, kneeTop) },
            row("Bicycle Crunches", 4) { rep(2, bikeTwist, bikeBase, bikeTwist.mirror(), bikeBase.mirror()) },
            row("burpee squat jumps", 3) { rep(3, lying(), standing(), standing().shift(dy = -60), standing()) },
            row("alternating legs with jump rope", 4) {
                rep(2, standing().with(LEFT_ANKLE to p(585, 940)), standing().with(RIGHT_ANKLE to p(495, 940)))
            },
            row("Double Unders With Jump Rope", 6) { rep(3, standing().shift(dy = -40), standing()) },
            row("Single Unders With Jump Rope", 3) { rep(3, standing().shift(dy = -40), standing()) },
            row("Pistol Squats", 3) { rep(3, pistol, sideStand) },
            row("Assisted Pistol Squats", 3) { rep(3, pistol, sideStand) },
            row("StandUps", 3) { rep(3, seated, standFolded) },
            row("Squat Reverse Lunges", 4) { rep(2, lunge, sideStand, lunge.mirror(), sideStand) },
            row("Running Analysis", 4) { rep(2, stride, stride.mirror()) },
            // Out of the asked pose: nothing counts.
            row("isHipsAndShouldersAlignedNarrow: lunges facing the camera", "Lunges", 0) {
                rep(2, lunge.turned(), sideStand.turned())
            },
            row("isHipsAndShouldersAlignedX: push-ups facing the camera", "Pushups", 0) {
                rep(2, pushDown.turned(), plank().turned())
            },
            row("isPoseValid: bicycle crunches facing the camera", "Bicycle Crunches", 0) {
                rep(2, bikeTwist.turned(), bikeBase.turned())
            },
            row("isBodyStraight: leg raised lying on the floor", "High Knees", 0) {
                listOf(lying().with(LEFT_KNEE to p(760, 900), LEFT_ANKLE to p(900, 750)))
            },
            row("isAnkleLevelWithHip: knee push-ups with the hips piked up", "Knee Pushups", 0) {
                rep(2, kneeDown.both(LEFT_HIP to p(520, 600)), kneeTop.both(LEFT_HIP to p(520, 600)))
            },
            row("isAnkleAlignedVertically: crunches with the shins level", "Crunches", 0) {
                rep(2, crunchUp.both(LEFT_ANKLE to p(900, 840)), crunchDown.both(LEFT_ANKLE to p(900, 840)))
            },
            row("DepthRatio: arms up from a crouch", "Burpees", 0) {
                listOf(lying(), squatting().with(LEFT_ELBOW to p(610, 420), RIGHT_ELBOW to p(470, 420),
                    LEFT_WRIST to p(615, 290), RIGHT_WRIST to p(465, 290)))
            },
        )
    }
}

/**
 * Trackers whose average pace had been divided by COUNTER, and Double Unders Jump Rope, which took
 * a pace and announced the count at landing too: on five repetitions, frames 200 ms apart, each
 * keeps one pace a repetition, shows their mean as the average and announces no count twice.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class PaceTest(private val exercise: String, private val frames: () -> List<Pose>) {
    @Test
    fun averageIsTheMeanOfOnePaceARepetition() {
        // A new speech engine, so that only this test's words are on it.
        PoseActivity::class.java.getDeclaredField("tts").apply { isAccessible = true }.set(null, null)
        val h = TrackerHarness(exercise)
        h.calibrate()
        repeat(5) { frames().forEach { Thread.sleep(200); h.frame(it) } }
        val kept = h.exercises[0].exersizePaces
        assertEquals(5, kept.size)
        assertEquals("${Math.round(kept.average() * 10) / 10.0}s", h.widgets.avgPaceTv.text.toString())
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertEquals(spoken.distinct(), spoken)
    }

    companion object {
        private val jump get() = standing().shift(dy = -40)

        @JvmStatic
        @Parameters(name = "{0}")
        fun cases() = listOf(
            arrayOf("Jumping Jacks", { listOf(armsUp(), legsApart()) }),
            arrayOf("Knee Pushups", { listOf(kneeDown, kneeTop) }),
            arrayOf("Pushups", { listOf(pushDown, plank()) }),
            arrayOf("Double Unders With Jump Rope", { listOf(jump, standing()) }),
            arrayOf("Running Analysis", { listOf(stride, stride.mirror()) }),
            arrayOf("Squat Reverse Lunges", { listOf(lunge, sideStand, lunge.mirror(), sideStand) }),
            arrayOf("Double Unders Jump Rope", { listOf(jump, standing()) }),
        )
    }
}
