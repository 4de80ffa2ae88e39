package com.valritec.bodyweightconnect.exercises

import com.valritec.bodyweightconnect.data.BodyPart.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner

/**
 * Each exercise name, driven through VisualizationUtils after standing for the posture check,
 * counts its reps on a sequence that performs the exercise as its tracker describes.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class TrackerTest(private val name: String, private val reps: Int, private val rep: List<Pose>, private val count: Int) {

    @Test
    fun countsReps() {
        val h = TrackerHarness(name)
        h.calibrate()
        h.play(*rep.toTypedArray(), repeat = reps)
        assertEquals(count, h.count)
    }

    companion object {
        private val jump = standing().shift(dy = -80)

        // Lying on the back with the hips lifted into a line with shoulders and knees, feet flat.
        private val bridge = lying().with(
            LEFT_HIP to p(560, 840), RIGHT_HIP to p(560, 840), LEFT_KNEE to p(720, 760), RIGHT_KNEE to p(720, 760),
            LEFT_ANKLE to p(760, 1000), RIGHT_ANKLE to p(760, 1000))
        private val hipsDown = bridge.with(LEFT_HIP to p(560, 990), RIGHT_HIP to p(560, 990))

        /** Plank with one knee driven in under the chest. */
        private fun kneeIn(right: Boolean) = if (right) plank().with(RIGHT_KNEE to p(280, 850), RIGHT_ANKLE to p(340, 1000))
            else plank().with(LEFT_KNEE to p(280, 850), LEFT_ANKLE to p(340, 1000))

        /** Plank with one hand lifted to the other shoulder. */
        private fun tap(right: Boolean) = if (right) plank().with(RIGHT_ELBOW to p(330, 800), RIGHT_WRIST to p(270, 730))
            else plank().with(LEFT_ELBOW to p(330, 800), LEFT_WRIST to p(270, 730))

        // Pull-up: hanging with straight arms, then chin at the bar with the elbows bent and the feet up.
        internal val hang = armsUp().shift(dy = -20)
        internal val pullTop = standing().shift(dy = -100).with(
            LEFT_ELBOW to p(690, 190), RIGHT_ELBOW to p(390, 190), LEFT_WRIST to p(620, 100), RIGHT_WRIST to p(460, 100))

        // Hands back at the shoulders, elbows down.
        private val rack = standing().with(
            LEFT_ELBOW to p(640, 420), RIGHT_ELBOW to p(440, 420), LEFT_WRIST to p(620, 320), RIGHT_WRIST to p(460, 320))
        private val overheadBent = armsUp().with(LEFT_WRIST to p(590, 290), RIGHT_WRIST to p(490, 290))

        /** Wide stance, one knee deeply bent, the other leg straight out to the side. */
        private fun cossack(leftBent: Boolean) = if (leftBent) standing().shift(dy = 180).with(
            LEFT_HIP to p(600, 780), RIGHT_HIP to p(520, 780), LEFT_KNEE to p(760, 800), LEFT_ANKLE to p(700, 1000),
            RIGHT_KNEE to p(410, 890), RIGHT_ANKLE to p(260, 1000))
        else standing().shift(dy = 180).with(
            LEFT_HIP to p(560, 780), RIGHT_HIP to p(480, 780), RIGHT_KNEE to p(320, 800), RIGHT_ANKLE to p(380, 1000),
            LEFT_KNEE to p(710, 890), LEFT_ANKLE to p(860, 1000))

        // Deck squat: folded deep squat, seen from the side, hands in front of the knees.
        private val deckFold = mapOf(NOSE to p(520, 560), LEFT_EYE to p(515, 550), RIGHT_EYE to p(515, 550),
            LEFT_EAR to p(540, 560), RIGHT_EAR to p(540, 560)) + listOf(LEFT_SHOULDER, RIGHT_SHOULDER).associateWith { p(560, 640) } +
            listOf(LEFT_ELBOW, RIGHT_ELBOW).associateWith { p(520, 720) } + listOf(LEFT_WRIST, RIGHT_WRIST).associateWith { p(480, 640) } +
            listOf(LEFT_HIP, RIGHT_HIP).associateWith { p(640, 820) } + listOf(LEFT_KNEE, RIGHT_KNEE).associateWith { p(520, 800) } +
            listOf(LEFT_ANKLE, RIGHT_ANKLE).associateWith { p(600, 1000) }

        // Dead bug: on the back, arms to the ceiling and knees bent at right angles (table top);
        // then one arm overhead and the opposite leg straight.
        private val tableTop = lying().with(
            LEFT_ELBOW to p(260, 870), RIGHT_ELBOW to p(260, 870), LEFT_WRIST to p(260, 750), RIGHT_WRIST to p(260, 750),
            LEFT_KNEE to p(560, 790), RIGHT_KNEE to p(560, 790), LEFT_ANKLE to p(760, 790), RIGHT_ANKLE to p(760, 790))
        private fun reach(leftArm: Boolean) = if (leftArm) tableTop.with(
            LEFT_ELBOW to p(150, 990), LEFT_WRIST to p(40, 990), RIGHT_KNEE to p(760, 960), RIGHT_ANKLE to p(960, 930))
        else tableTop.with(RIGHT_ELBOW to p(150, 990), RIGHT_WRIST to p(40, 990), LEFT_KNEE to p(760, 960), LEFT_ANKLE to p(960, 930))

        // Standing scale, side on: torso forward level with the hip, the right leg raised behind.
        private val scale = mapOf(NOSE to p(180, 600), LEFT_EYE to p(185, 590), RIGHT_EYE to p(185, 590),
            LEFT_EAR to p(200, 590), RIGHT_EAR to p(200, 590), LEFT_SHOULDER to p(300, 610), RIGHT_SHOULDER to p(300, 610),
            LEFT_ELBOW to p(200, 620), RIGHT_ELBOW to p(200, 620), LEFT_WRIST to p(100, 620), RIGHT_WRIST to p(100, 620),
            LEFT_HIP to p(540, 600), RIGHT_HIP to p(540, 600), LEFT_KNEE to p(540, 800), LEFT_ANKLE to p(540, 1000),
            RIGHT_KNEE to p(740, 600), RIGHT_ANKLE to p(940, 610))

        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun data() = listOf(
            arrayOf("Squats", 3, listOf(squatting(), standing()), 3),
            arrayOf("Jumping Jacks", 3, listOf(armsUp(), legsApart()), 3),
            arrayOf("Hip Raises", 3, listOf(bridge, hipsDown), 3),
            arrayOf("squat jumps", 3, listOf(squatting(), jump, standing()), 3),
            arrayOf("Climbers", 2, listOf(kneeIn(true), kneeIn(false)), 4),
            arrayOf("plank shoulder taps", 2, listOf(tap(true), plank(), tap(false), plank()), 4),
            arrayOf("Mountain Climbers", 2, listOf(kneeIn(true), kneeIn(false)), 4),
            arrayOf("Double Unders Jump Rope", 3, listOf(jump, standing()), 3),
            arrayOf("Pullups", 3, listOf(pullTop, hang), 3),
            arrayOf("Chin ups", 3, listOf(pullTop, hang), 3),
            arrayOf("Wall Squats", 3, listOf(squatting(), standing()), 3),
            arrayOf("Band Shoulder Press", 3, listOf(armsUp(), rack), 3),
            arrayOf("Band Triceps Extensions", 3, listOf(armsUp(), overheadBent), 3),
            arrayOf("Cossack Squats", 2, listOf(cossack(true), cossack(false)), 4),
            arrayOf("Deck Squats", 3, listOf(rack, deckFold), 3),
            arrayOf("Dead bugs", 2, listOf(reach(true), tableTop, reach(false), tableTop), 4),
            arrayOf("Standing Scales", 3, listOf(armsUp(), scale), 3),
        )
    }
}
