package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * A rep is a tap followed by a return to a straight-armed plank; ConstantValues.isFirstStep tracks
 * which of the two is awaited.
 */
object HighPlankTap {

    /**
     * Start time of the rep being timed; null while none is.
     */
    private var pendingStepStart: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    private var lastTimeMillis: Long = Calendar.getInstance().timeInMillis // set it to system time

    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        if (ConstantValues.COUNTER == 0) return
        if (pendingStepStart?.toDouble() == null) {
            return
        }

        val currentTimeMillis = lastTimeMillis
        val timeInSec: Double =
                Math.round((((currentTimeMillis - (pendingStepStart!!))).toDouble() / 1000) * 10.0) / 10.0
        exercise.exersizePaces.add(timeInSec)
        Log.d("TAG", "calculatePace: " + exercise.exersizePaces)
        pendingStepStart = null

        // finding the fast time achieved
        val fastPace = exercise.exersizePaces.minByOrNull { it }

//            finding the average pace
        val averagePace = Math.round((exercise.exersizePaces.average()) * 10.0) / 10.0
        // The mean of the recorded paces.
        widgetsVariables.uiThread.launch {
            widgetsVariables.fastPaceTv.text = "${fastPace}s"
            widgetsVariables.avgPaceTv.text = "${averagePace}s"
        }
    }

    fun exercise(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {

        // Refreshed before the pending check, so a start set here and a pace recorded in this same
        // call give 0.0.
        lastTimeMillis = Calendar.getInstance().timeInMillis // update it to the current system time in millis

        if (timedExercise !== exercise) { pendingStepStart = null; timedExercise = exercise }
//     CHECKING PACE
        if (pendingStepStart == null) {
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
                pendingStepStart = lastTimeMillis
            }
        }
        // While isFirstStep is false, the code waits for the plank; only this branch increments
        // COUNTER.
        if (!ConstantValues.isFirstStep) {
            // IT MEANS USER IS IN HIGH PLANK POSITION
            val isRightElbowExtended = ConstantValues.getAngle(
                    ConstantValues.wristR,
                    ConstantValues.elbowR,
                    ConstantValues.shoulderR
            )
            val isLeftElbowExtended = ConstantValues.getAngle(
                    ConstantValues.wristL,
                    ConstantValues.elbowL,
                    ConstantValues.shoulderL
            )

            // Plank means both knees have a smaller y than their ankles and both elbows are above
            // 160 degrees.
            val isRaised = (ConstantValues.kneeL.y < ConstantValues.ankleL.y)
                    && (ConstantValues.kneeR.y < ConstantValues.ankleR.y) && (isLeftElbowExtended > 160) && (isRightElbowExtended > 160)
            if (isRaised) {
//                     update parameters
                ConstantValues.isFirstStep = true
                // The count happens on the return to plank, so a tap with no return is never
                // counted.
                ConstantValues.COUNTER++

//               Update the pace
                calculatePace(widgetsVariables, exercise)

//                     update the UI
                widgetsVariables.uiThread.launch {
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout,
                            widgetsVariables.context,
                            widgetsVariables.isFlickering)
                    exercise.exerciseLimits
                    widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()


//                    AUDIO FEEDBACK FOR COUNTS
                    if (ConstantValues.COUNTER % 5 == 0) {
                        PoseActivity.announce(
                                mContext,
                                ConstantValues.COUNTER.toString(),
                                widgetsVariables.voiceLocale
                        )
                    }
                }
            }
            return isRaised
        }
//        ITS CHECKS FOR FIRST MOVEMENT ONLY
        else {
            // CHECKING IF ONE ARM IS BENT WHILE THE OTHER STAYS EXTENDED
            val isRightElbowExtended = ConstantValues.getAngle(
                    ConstantValues.wristR,
                    ConstantValues.elbowR,
                    ConstantValues.shoulderR
            )
            val isLeftElbowExtended = ConstantValues.getAngle(
                    ConstantValues.wristL,
                    ConstantValues.elbowL,
                    ConstantValues.shoulderL
            )
            // The knee checks apply to both the left-bent and the right-bent case.
            val isRaised = (ConstantValues.kneeL.y < ConstantValues.ankleL.y)
                    && (ConstantValues.kneeR.y < ConstantValues.ankleR.y) && ((isLeftElbowExtended < 90f) && (isRightElbowExtended > 160)
                    || ((isRightElbowExtended < 90f) && (isLeftElbowExtended > 160)))
            if (isRaised) {
                // ONE ELBOW BELOW 90 AND THE OTHER ABOVE 160 COUNTS AS THE TAP MOVEMENT
                ConstantValues.isFirstStep = false
            }
            // True on a tap, but COUNTER stays unchanged until the plank is regained.
            return isRaised
        }
    }


}
