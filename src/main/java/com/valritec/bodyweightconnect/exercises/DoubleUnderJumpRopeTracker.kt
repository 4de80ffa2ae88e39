package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import java.util.Calendar
import kotlinx.coroutines.launch

object DoubleUnderJumpRopeTracker {

    /**
     * Null while no jump interval is being timed. exercise() opens one only when the posture is
     * okay and TIMERSIZE is below 1.
     */
    private var lastJumpStartTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Time of the most recent frame; used as the end of the measured jump interval.
     */
    private var lastEventMillis: Long = Calendar.getInstance().timeInMillis


    /**
     * Records one pace: the time from lastJumpStartTime to the latest frame. Does nothing while
     * COUNTER is 0 or no interval is open.
     */
    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {

        if (ConstantValues.COUNTER != 0) {
            val startTime = lastJumpStartTime ?: return
            val endTime = lastEventMillis
            // Calculate pace
            val pace = Math.round((endTime - startTime).toDouble() / 1000 * 10) / 10.0


            // Seconds rounded to one decimal: an interval of 1234 ms gives 1.2.
            exercise.exersizePaces.add(pace)

            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")

            // Clearing the start lets the next posture-okay frame open a fresh interval.
            lastJumpStartTime = null

            // Never null here, since a pace was just added.
            val fastestPace = exercise.exersizePaces.minOrNull()

            // The mean of the paces, as COUNTER rises by 2 per jump. For example, paces 1.2
            // and 1.2 give 1.2.
            val avgPace =
                Math.round(exercise.exersizePaces.average() * 10.0) / 10.0




            widgetsVariables.uiThread.launch {

                widgetsVariables.fastPaceTv.text = "${fastestPace}s"
                widgetsVariables.avgPaceTv.text = "${avgPace}s"
            }


        }
    }


    /**
     * Called once per frame. Returns true only on the frame where take-off or landing is detected.
     */
    fun exercise (context: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {
        val now = Calendar.getInstance().timeInMillis
        lastEventMillis = now
        if (timedExercise !== exercise) { lastJumpStartTime = null; timedExercise = exercise }
        if (lastJumpStartTime == null) {
            if (ConstantValues.isOkayPostureInfrontOfCamera && (ConstantValues.TIMERSIZE < 1)) {
                lastJumpStartTime = now
            }
        }



        val ankleLAngle = ConstantValues.ankleL
        val ankleRAngle = ConstantValues.ankleR

        val floor = ConstantValues.FLOOR

        // Throws if FLOOR is null.
        val angle = ConstantValues.getJumpingAngle(ankleLAngle, ankleRAngle,floor!!)


        // Take-off needs an angle above 25 and landing one below 10. The band between keeps small
        // jitter from flipping the state.
        if (ConstantValues.isFirstStep) {
            if (angle > 25f && PoseChecks.isBodyStraight()) {
                ConstantValues.isFirstStep = false

                // Return true to indicate the take-off was detected
                return true
            }

            return false
        } else if (!ConstantValues.isFirstStep) {
            if (angle < 10f && PoseChecks.isBodyStraight()) {
                // Indicates the end of a jump


                ConstantValues.isFirstStep = true
                // Each completed jump adds 2. Pace is computed afterwards, so COUNTER is non-zero
                // there.
                ConstantValues.COUNTER += 2
                calculatePace(widgetsVariables, exercise)


                // Views are updated on the UI thread. COUNTER is read when the block runs, not
                // when it is launched.
                widgetsVariables.uiThread.launch {
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)


                    widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()


                    // With COUNTER stepping by 2 from an even value, this fires every 10 counts.
                    if (ConstantValues.COUNTER % 5 == 0) {
                        PoseActivity.announceCount(context, ConstantValues.COUNTER.toString(), widgetsVariables.voiceLocale)
                    }



                }

                return  true
            }
        }
        // Return false to indicate jump not successful or start not detected
        return false
    }






}
