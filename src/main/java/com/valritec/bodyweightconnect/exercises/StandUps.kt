/*
 * Counts stand-up reps from the body landmarks held in ConstantValues, with one call to exercise
 * per pose update. The shared isFirstStep flag switches between a crouch phase and a standing
 * phase. The crouch check clears the flag. The standing check sets it again, raises COUNTER,
 * records the pace through calculatePace and refreshes the counter view. Pace timing relies on
 * object-level state that lasts across calls: paceStartTime is set once posture in front of the
 * camera is okay and TIMERSIZE is below 1, and it is cleared when a pace is recorded.
 */
package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Calendar

object StandUps {

    /**
     * Start time in milliseconds of the rep being timed. It is null until a call passes the
     * posture and TIMERSIZE check, and it is set back to null after each recorded pace.
     */
    private var paceStartTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null

    /**
     * Time of the latest exercise call, which calculatePace uses as the rep's end time. exercise
     * refreshes it on entry, before any pace is computed.
     */
    private var lastTickTime: Long = Calendar.getInstance().timeInMillis

    /**
     * Appends the rep's duration and shows the fastest and average. COUNTER must already include
     * this rep, since nothing is recorded while it is 0.
     */
    fun calculatePace(widgetLayouts: WidgetsVariables, exerciseData: ExerciseData) {

        if (ConstantValues.COUNTER != 0) {

            // If no start time was captured for this rep, no pace is recorded and the labels stay
            // unchanged.
            val paceStartTime = this.paceStartTime ?: return

            // Example: start 1000 ms and last tick 3470 ms give 2470 ms. Then 2470 / 1000 * 10 =
            // 24.7, which rounds to 25, so the pace is 2.5 s.
            val paceDuration = lastTickTime - paceStartTime

            // Calculate exercise pace, rounded to the nearest tenth of a second
            val pace = Math.round(paceDuration.toDouble() / 1000 * 10.0) / 10.0

            // add tick data to exercise pace array
            exerciseData.exersizePaces.add(pace)
            Log.d("TAG", "calculatePace: ${exerciseData.exersizePaces}")
            // reset tick start time
            this.paceStartTime = null
            // The list cannot be empty here because a value was just added, so the fastest pace is
            // never null.
            val fastPace = exerciseData.exersizePaces.minByOrNull { it }
            // Example: paces 2.5 and 3.0 average 2.75, times 10 is 27.5, which rounds to 28, shown
            // as 2.8 s.
            val avgPace =
                Math.round(exerciseData.exersizePaces.average() * 10.0) / 10.0

            widgetLayouts.uiThread.launch {
                widgetLayouts.fastPaceTv.text = "${fastPace}s"
                widgetLayouts.avgPaceTv.text = "${avgPace}s"
            }
        }
    }

    /**
     * Returns true only on the call that completes a phase, meaning the crouch or the stand is
     * reached; otherwise it returns false.
     */
    fun exercise(context: Context, widgetLayouts: WidgetsVariables, exerciseData: ExerciseData): Boolean {

        lastTickTime = Calendar.getInstance().timeInMillis
        var correctMove = false

        // Identity check: a different ExerciseData instance discards any start time left over from
        // the previous one.
        if (timedExercise !== exerciseData) { paceStartTime = null; timedExercise = exerciseData }
        if (paceStartTime == null) {
            // The start time equals this call's lastTickTime, so a rep is timed from the first
            // qualifying call to the call that counts it.
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
                paceStartTime = lastTickTime
            }
        }

        // Crouch phase: both hip-knee-ankle angles must be under 90, and each hip's y must exceed
        // its knee's y by more than 10. Example: hip 410 and knee 395 passes, because 410 > 405.
        if (ConstantValues.isFirstStep) {

            val leftKneeAngle = ConstantValues.getAngle(
                ConstantValues.hipL,
                ConstantValues.kneeL,
                ConstantValues.ankleL
            )
            val rightKneeAngle = ConstantValues.getAngle(
                ConstantValues.hipR,
                ConstantValues.kneeR,
                ConstantValues.ankleR
            )
            val leftElbowAngle = ConstantValues.getAngle(
                ConstantValues.shoulderL,
                ConstantValues.elbowL,
                ConstantValues.wristL
            )
            val rightElbowAngle = ConstantValues.getAngle(
                ConstantValues.shoulderR,
                ConstantValues.elbowR,
                ConstantValues.wristR
            )
            val leftTibiaAngle = ConstantValues.getAngle(
                ConstantValues.shoulderL,
                ConstantValues.hipL,
                ConstantValues.kneeL
            )
            val rightTibiaAngle = ConstantValues.getAngle(
                ConstantValues.shoulderR,
                ConstantValues.hipR,
                ConstantValues.kneeR
            )
            correctMove = (leftKneeAngle < 90.0f && rightKneeAngle < 90.0f) &&
                        (ConstantValues.hipL.y > ConstantValues.kneeL.y + 10f && ConstantValues.hipR.y > ConstantValues.kneeR.y + 10f)

            if (correctMove) {
                ConstantValues.isFirstStep = false
            }
            return correctMove
        }

        // Reached only after a crouch has cleared isFirstStep, so a stand cannot be counted twice
        // without a crouch in between.
        if (!ConstantValues.isFirstStep) {
            // Calculate angles
            val leftKneeAngle = ConstantValues.getAngle(
                ConstantValues.hipL,
                ConstantValues.kneeL,
                ConstantValues.ankleL
            )
            val rightKneeAngle = ConstantValues.getAngle(
                ConstantValues.hipR,
                ConstantValues.kneeR,
                ConstantValues.ankleR
            )
            val leftElbowAngle = ConstantValues.getAngle(
                ConstantValues.shoulderL,
                ConstantValues.elbowL,
                ConstantValues.wristL
            )
            val rightElbowAngle = ConstantValues.getAngle(
                ConstantValues.shoulderR,
                ConstantValues.elbowR,
                ConstantValues.wristR
            )
            val leftTibiaAngle = ConstantValues.getAngle(
                ConstantValues.shoulderL,
                ConstantValues.hipL,
                ConstantValues.kneeL
            )
            val rightTibiaAngle = ConstantValues.getAngle(
                ConstantValues.shoulderR,
                ConstantValues.hipR,
                ConstantValues.kneeR
            )

            // Check if the user is in the correct position
            if (leftKneeAngle > 170f &&
                rightKneeAngle > 170f &&
                leftElbowAngle < 60 &&
                rightElbowAngle < 60 &&
                PoseChecks.isBodyStraight()
            ) {
                // Standing needs both knee angles above 170, both shoulder-elbow-wrist angles
                // under 60, and PoseChecks reporting a straight body.
                correctMove = true
            }

            // If correct move is detected, set the first step to true and increment the counter

            if (correctMove) {
                // The flag is reset before COUNTER rises, which arms the next crouch.
                ConstantValues.isFirstStep = true
                ConstantValues.COUNTER++
                calculatePace(widgetLayouts, exerciseData)


                // Uses a new MainScope rather than widgetLayouts.uiThread. It blinks the layout,
                // shows COUNTER, and announces every fifth rep, such as 5, 10 and 15.
                MainScope().launch {
                    ConstantValues.blink(
                        widgetLayouts.colorTransitionLayout,
                        widgetLayouts.context,
                        widgetLayouts.isFlickering
                    )
                    val exerciseLimits = exerciseData.exerciseLimits
                    widgetLayouts.counterTv.text = ConstantValues.COUNTER.toString()
                    if (ConstantValues.COUNTER % 5 == 0) {
                        PoseActivity.announce(context, "${ConstantValues.COUNTER}", widgetLayouts.voiceLocale)
                    }
                }
            }
        }
        // Reaching this line means the standing phase ran, so the result is true only if that
        // stand was accepted.
        return correctMove
    }

}
