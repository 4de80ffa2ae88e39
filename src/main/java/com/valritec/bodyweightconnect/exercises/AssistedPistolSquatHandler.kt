/*
 * Counts assisted pistol squat reps from the shared pose points and times each one. exercise()
 * flips the shared isFirstStep flag between a low position and standing, and counts a rep only on
 * the return to standing. That count calls calculatePace, which turns the time since paceStartTime
 * into a pace and clears the timer, so a later exercise() call can start the next one. The timer
 * fields live in this object and are shared by every caller.
 */
package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import android.view.View
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.R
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
import com.valritec.bodyweightconnect.data.ConstantValues.shoulderL
import com.valritec.bodyweightconnect.data.ConstantValues.shoulderR
import com.valritec.bodyweightconnect.data.ConstantValues.wristL
import com.valritec.bodyweightconnect.data.ConstantValues.wristR
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Calendar

object AssistedPistolSquatHandler {


    /**
     * Start of the running pace timer, or null when none runs; exercise() sets it and
     * calculatePace clears it after each counted rep.
     */
    private var paceStartTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Time of the latest exercise() call; calculatePace measures up to this value and does not
     * read the clock itself.
     */
    private var lastStepTimeMillis = Calendar.getInstance().timeInMillis


    fun calculatePace(
        widgetsVariables: WidgetsVariables,
        exerciseData: ExerciseData,
        ) {
        if (COUNTER != 0) {

            paceStartTime?.let { startTime ->
                val paceTime =
                    (lastStepTimeMillis - startTime).toDouble() / 1000 // Convert to seconds
                // Example: a timer started at 1000 ms with a last step at 3450 ms gives 2.45 s,
                // Math.round(24.5) = 25, so 2.5 is stored.
                val roundedPaceTime = Math.round(paceTime * 10) / 10.0 // Round to 1 decimal
                exerciseData.exersizePaces.add(roundedPaceTime)

                Log.d("TAG", "calculatePace: ${exerciseData.exersizePaces}")

                // Clearing the start lets the next exercise() call begin timing the next rep.
                paceStartTime = null
                val fastestPace = exerciseData.exersizePaces.minByOrNull { it } // Find the lowest pace
                // The mean of the stored paces. For example, paces 2.0 and 3.1 give
                // Math.round(25.5) / 10.0 = 2.6.
                val averagePace = Math.round(
                    exerciseData.exersizePaces.average() * 10
                ) / 10.0 // Calculate and round average pace


                widgetsVariables.uiThread.launch {
                    widgetsVariables.fastPaceTv.text = "${fastestPace}s"
                    widgetsVariables.avgPaceTv.text = "${averagePace}s"
                }
            }

        }
    }

    fun exercise(

        context: Context,
        widgetsVariables: WidgetsVariables,
        exercise: ExerciseData
    ): Boolean {
        lastStepTimeMillis = Calendar.getInstance().timeInMillis

        // Compared by reference, so only the same ExerciseData instance keeps a running timer.
        if (timedExercise !== exercise) { paceStartTime = null; timedExercise = exercise }
        if (paceStartTime == null && isOkayPostureInfrontOfCamera) {
            // A timer starts only while posture is okay and TIMERSIZE is below 1; a rep finished
            // with no timer adds no pace.
            if (TIMERSIZE < 1) {
                paceStartTime = lastStepTimeMillis
            }
        }



        var isStepDone = false
        // On a failed alignment check the side-pose prompt is shown and the call returns before
        // any angle is read, so isFirstStep and COUNTER keep their values.
        if (!PoseChecks.isHipsAndShouldersAlignedNarrow()) {
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility = View.VISIBLE

                widgetsVariables.strokesMessage.text = widgetsVariables.context.getString(R.string.side_pose_stand)
            }
            return false
        } else {
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility = View.GONE
                widgetsVariables.strokesMessage.text = ""
            }
        }


        // Angles of right and left sides
        val angleRShoulder = getAngle(shoulderR, hipR, kneeR)
        val angleLShoulder = getAngle(shoulderL, hipL, kneeL)

        val angleRAnkle = getAngle(hipR, kneeR, ankleR)
        val angleLAnkle = getAngle(hipL, kneeL, ankleL)


        if (isFirstStep) {



            // Low position: both wrists have a smaller y than the hips, and either both
            // angleShoulder values are under 120 with angleRAnkle over 150, or right is under 120,
            // left under 150 and angleLAnkle over 150. Example: right 100, left 140, angleLAnkle
            // 160 meets only the second group.
            if ((angleRShoulder < 120 && angleLShoulder < 120 && wristL.y < hipL.y && wristR.y < hipR.y &&
                        angleRAnkle > 150) ||
                (angleRShoulder < 120 && angleLShoulder < 150 && wristL.y < hipL.y && wristR.y < hipR.y &&
                        angleLAnkle > 150)) {

                    isFirstStep = false
                    isStepDone = true

            }


        } else if (!isFirstStep) {

            // A rep needs both angles above 150 after the low position; angles between the two
            // thresholds change nothing.
            if (angleRShoulder > 150 && angleLShoulder > 150) {

                    isFirstStep = true
                    COUNTER++
                    isStepDone = true


                    // Runs after COUNTER++, so its non-zero check passes.
                    calculatePace(widgetsVariables, exercise) // Calculate Pace


                    // Blink and update the counter display
                MainScope().launch {
                    // The UI update runs in a new MainScope coroutine, so exercise() may return
                    // before the counter text changes.
                    blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                    exercise.exerciseLimits

                    widgetsVariables.counterTv.text = COUNTER.toString()

                    // Speaks every fifth count, such as 5, 10 and 15.
                    if (COUNTER % 5 == 0) {
                        PoseActivity.speak(context, COUNTER.toString(), widgetsVariables.voiceLocale)

                    }
                }



                }

        }

        // True after either phase change, not only when a rep is counted.
        return isStepDone

    }


}
