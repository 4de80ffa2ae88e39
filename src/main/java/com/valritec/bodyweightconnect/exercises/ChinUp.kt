/*
 * Counts chin-up reps from the shared pose landmarks in ConstantValues, alternating between two
 * phases through ConstantValues.isFirstStep. The first phase passes when the left ankle is more
 * than 50 above FLOORy in y and both elbow angles are under 70. The second counts a rep when both
 * elbow angles exceed 150. Each call stamps the frame time and starts a pace timer when posture is
 * okay and TIMERSIZE is below 1. On a rep, calculatePace records the elapsed seconds into
 * exerciseData, and counter, blink and voice updates run on widgetsVariables.uiThread.
 */
package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ConstantValues.getAngle
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import kotlinx.coroutines.launch
import java.util.Calendar

object ChinUp {


    /**
     * Start time in millis of the rep being timed; null while no timer runs.
     */
    private var paceStart: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null

    /**
     * Frame time set at the top of exercise, and read by calculatePace as the end of the rep.
     */
    private var timestampMillis: Long = Calendar.getInstance().timeInMillis
    /**
     * Adds the rep time in seconds, rounded to one decimal, to exersizePaces and shows the
     * smallest and mean values. Example: a start of 5000 and an end of 8460 give 3.46, and
     * round(34.6) = 35 gives 3.5s. Nothing is recorded while COUNTER is 0 or paceStart is null.
     */
    fun calculatePace(widgetsVariables: WidgetsVariables,exerciseData: ExerciseData) {
        if (ConstantValues.COUNTER != 0) {
            if (paceStart!=null) {
                val rep = ((timestampMillis - paceStart!!) / 1000.0)
                val repSeconds = Math.round(rep * 10.0) / 10.0

                exerciseData.exersizePaces.add(repSeconds)

                Log.d("TAG", "calculatePace: ${exerciseData.exersizePaces}")
                // Clears the timer, so the next rep's start is set by exercise on a later frame
                // rather than here.
                paceStart = null
                val fastPace = exerciseData.exersizePaces.minOrNull()


                // The mean of the stored paces. Reps counted while paceStart was null add no
                // entry and do not lower it.
                val avgPace =
                    Math.round(exerciseData.exersizePaces.average() * 10.0) / 10.0
                widgetsVariables.uiThread.launch {
                    widgetsVariables.fastPaceTv.setText("${fastPace}s")
                    widgetsVariables.avgPaceTv.setText("${avgPace}s")
                }
            }
        }
    }


    fun exercise(
        context: Context,
        widgetsVariables: WidgetsVariables,
        exerciseData: ExerciseData
    ): Boolean {
        timestampMillis = Calendar.getInstance().timeInMillis


        // Compared by reference, so passing another ExerciseData object discards any running
        // timer.
        if (timedExercise !== exerciseData) { paceStart = null; timedExercise = exerciseData }
        // The timer starts only on a frame where no timer runs, posture is okay and TIMERSIZE is
        // below 1.
        if (paceStart == null && ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
            paceStart = timestampMillis
        }

        val kneeLeft = getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
        val kneeRight =
            getAngle(ConstantValues.hipR, ConstantValues.kneeR, ConstantValues.ankleR)

        // Shared phase flag: true tests the first phase, and false waits for the arms to extend.
        if (ConstantValues.isFirstStep) {

            // getAngle over shoulder, elbow and wrist on each side.
            val topupLeft = getAngle(
                ConstantValues.shoulderL,
                ConstantValues.elbowL,
                ConstantValues.wristL
            )
            val topupRight = getAngle(
                ConstantValues.shoulderR,
                ConstantValues.elbowR,
                ConstantValues.wristR
            )

            val hipLeftAngle = ConstantValues.getAngle(
                ConstantValues.hipL,
                ConstantValues.kneeL,
                ConstantValues.ankleL
            )

            // FLOORy must be non-null here. Example: with FLOORy at 900, the test needs ankleL.y
            // below 850.
            val hip = ConstantValues.ankleL.y < (ConstantValues.FLOORy!! - 50)
            // Both arms must give angles under 70 for this phase to pass.
            val elbow = topupLeft < 70 && topupRight < 70
            val standUp = hip && elbow
            if (standUp) {
                ConstantValues.isFirstStep = false
            }
            // True only on the frame this phase completes.
            return standUp

        } else {
            val topupLeft = getAngle(
                ConstantValues.shoulderL,
                ConstantValues.elbowL,
                ConstantValues.wristL
            )
            val topupRight = getAngle(
                ConstantValues.shoulderR,
                ConstantValues.elbowR,
                ConstantValues.wristR
            )

            val hipLeftAngle = getAngle(
                ConstantValues.hipL,
                ConstantValues.kneeL,
                ConstantValues.ankleL
            )
            // Both angles must exceed 150. Example: 160 and 155 count a rep, while 160 and 145 do
            // not.
            if (topupLeft > 150 && topupRight > 150) {
                ConstantValues.isFirstStep = true
                // The first rep raises COUNTER to 1, which lets calculatePace record that rep's
                // pace.
                ConstantValues.COUNTER++
                calculatePace(widgetsVariables,exerciseData)

                // Queued on the UI thread, so it reads COUNTER after the increment and pace update
                // above.
                widgetsVariables.uiThread.launch {
                    ConstantValues.blink(
                        widgetsVariables.colorTransitionLayout,
                        widgetsVariables.context,
                        widgetsVariables.isFlickering
                    )
                    if (ConstantValues.COUNTER == exerciseData.exerciseLimits) {
                    }
                    widgetsVariables.counterTv.setText(ConstantValues.COUNTER.toString())

                    // Announce the count every five reps
                    if (ConstantValues.COUNTER % 5 == 0) {
                        PoseActivity.speak(context, ConstantValues.COUNTER.toString(),widgetsVariables.voiceLocale)
                    }
                }
                return true
            }
            // No rep on this frame; isFirstStep stays false until both arms pass the test.
            return false

        }

    }

}
