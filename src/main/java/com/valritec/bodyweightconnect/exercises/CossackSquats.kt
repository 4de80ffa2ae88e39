/*
 * Counts Cossack squat reps from pose angles, one rep each time the bent knee shifts sides, and
 * tracks how long each rep took. A caller runs exercise once per frame. It stamps the frame time,
 * starts the pace timer once the user is in position, then checks the knee angles against the
 * phase held in the shared isFirstStep flag. Each counted side calls calculatePace, which turns
 * the elapsed time into a pace entry on the exercise and refreshes the fastest and average labels
 * on the UI thread.
 */
package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ConstantValues.COUNTER
import com.valritec.bodyweightconnect.data.ConstantValues.TIMERSIZE
import com.valritec.bodyweightconnect.data.ConstantValues.ankleL
import com.valritec.bodyweightconnect.data.ConstantValues.ankleR
import com.valritec.bodyweightconnect.data.ConstantValues.blink
import com.valritec.bodyweightconnect.data.ConstantValues.getAngle
import com.valritec.bodyweightconnect.data.ConstantValues.hipL
import com.valritec.bodyweightconnect.data.ConstantValues.hipR
import com.valritec.bodyweightconnect.data.ConstantValues.isFirstStep
import com.valritec.bodyweightconnect.data.ConstantValues.isOkayPostureInfrontOfCamera
import com.valritec.bodyweightconnect.data.ConstantValues.kneeL
import com.valritec.bodyweightconnect.data.ConstantValues.kneeR
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Calendar

object CossackSquats {

    /**
     * Time the current rep began. It stays null until a frame with an okay posture and TIMERSIZE
     * below 1 sets it, and it is cleared after each recorded pace.
     */
    private var paceStartTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Set at the start of exercise, so a rep's pace ends at the frame that counted it.
     */
    private var frameTimeMillis: Long = Calendar.getInstance().timeInMillis

    /**
     * Records a pace only when a rep has been counted and a timer is running. For a start at 1000
     * ms and a frame at 3460 ms, 2.46 s times 10 rounds to 25, giving 2.5.
     */
    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        if (COUNTER != 0) {
            if (paceStartTime != null) {
                val paceEndTime = frameTimeMillis

                val pace = Math.round((paceEndTime - paceStartTime!!) / 1000.0 * 10) / 10.0
                exercise.exersizePaces.add(pace)

                Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
                // Clearing the start lets the next qualifying frame in exercise open the timer for
                // the following rep.
                paceStartTime = null

                // The fastest pace is the smallest time. The average is rounded to one decimal the
                // same way, so 2.5 and 3.0 give 2.75, which becomes 27.5, rounds to 28 and ends as
                // 2.8.
                val fastPace = exercise.exersizePaces.minOrNull()
                val avgPace = Math.round(exercise.exersizePaces.average() * 10) / 10.0

                widgetsVariables.uiThread.launch {
                    widgetsVariables.fastPaceTv.text = "${fastPace}s"
                    widgetsVariables.avgPaceTv.text = "${avgPace}s"
                }
            }
        }
    }

    /**
     * Handles one pose frame and returns true only on the frame that completes a side, which is
     * also when COUNTER rises.
     */
    fun exercise(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {
        frameTimeMillis = Calendar.getInstance().timeInMillis
        // The identity comparison means a different ExerciseData object drops any timer that is
        // still running.
        if (timedExercise !== exercise) { paceStartTime = null; timedExercise = exercise }
        if (paceStartTime == null) {
            // The timer only opens while the posture flag is set and TIMERSIZE is below 1.
            if (isOkayPostureInfrontOfCamera && TIMERSIZE < 1)
                paceStartTime = frameTimeMillis
        }
        // Move the right hip point halfway towards the left hip
        ConstantValues.hipR.x += ((ConstantValues.hipL.x - ConstantValues.hipR.x) / 2)

        // Because hipR was shifted above, the right-leg and hip angles use the moved point; hipL.x
        // 100 and hipR.x 200 give 150.
        var isCossack = false

        // First phase: the left knee is bent under 90 degrees while the right leg is nearly
        // straight, above 170.
        if (isFirstStep) {
            val angleL = getAngle(ankleL, kneeL, hipL)
            val angleR = getAngle(ankleR, kneeR, hipR)
            val angleHipLegs = getAngle(kneeR, hipR, kneeL)
            isCossack = angleL < 90 && angleR > 170
            if (isCossack) {
                isFirstStep = false
                // Each side counts as its own rep, so a full left-right cycle adds 2.
                COUNTER++
                calculatePace(widgetsVariables, exercise)
                // The blink and counter label are posted to the main scope, while the spoken count
                // below is requested from here directly.
                MainScope().launch {
                    blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                    widgetsVariables.counterTv.text = "$COUNTER"
                }

                // Announces at 5, 10, 15 and so on.
                if (COUNTER % 5 == 0) PoseActivity.announceCount(mContext, COUNTER.toString(), widgetsVariables.voiceLocale)
            }
        } else {
            // Mirror phase: the left leg is above 170 and the right knee is under 90. Angles
            // between these limits leave the phase unchanged, so the pose must pass through both
            // sides to keep counting.
            val angleL = getAngle(ankleL, kneeL, hipL)
            val angleR = getAngle(ankleR, kneeR, hipR)
            isCossack = angleL > 170 && angleR < 90
            if (isCossack) {
                isFirstStep = true
                COUNTER++
                calculatePace(widgetsVariables, exercise)
                MainScope().launch {
                    blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)// for visual
                    exercise.exerciseLimits
                    widgetsVariables.counterTv.text = "$COUNTER"

                    if (COUNTER % 5 == 0) PoseActivity.announceCount(mContext, COUNTER.toString(), widgetsVariables.voiceLocale)
                }
            }
        }
        // This is false on every frame where no side shift completed, including frames held inside
        // a phase.
        return isCossack
    }
}
