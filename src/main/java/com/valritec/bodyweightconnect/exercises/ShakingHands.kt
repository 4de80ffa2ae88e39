/*
 * Counts arm raise-and-lower reps from the hip-shoulder-wrist angles in ConstantValues, with
 * ConstantValues.isFirstStep as the phase flag. Both arms above 90 moves it to the lowering phase.
 * Either arm below 50 completes a rep, raises COUNTER and blinks the layout.
 */
package com.valritec.bodyweightconnect.exercises

import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.WidgetsVariables
import kotlinx.coroutines.launch

//noinspection ALL
object ShakingHands {

    fun checkArmAngles(widgetsVariables: WidgetsVariables): Boolean {
        if (ConstantValues.isFirstStep) {
            val leftArmAngle = ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.shoulderL, ConstantValues.wristL)
            val rightArmAngle = ConstantValues.getAngle(ConstantValues.hipR, ConstantValues.shoulderR, ConstantValues.wristR)

            // This transition returns true without counting, so a true result alone does not mean
            // COUNTER changed.
            if (leftArmAngle > 90 && rightArmAngle > 90) {
                ConstantValues.isFirstStep = false
                return true
            }
        } else if (!ConstantValues.isFirstStep) {
            val leftArmAngle = ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.shoulderL, ConstantValues.wristL)
            val rightArmAngle = ConstantValues.getAngle(ConstantValues.hipR, ConstantValues.shoulderR, ConstantValues.wristR)
            // Angles between 50 and 90 leave the phase unchanged, so a held pose cannot be counted
            // twice.
            if (leftArmAngle < 50 || rightArmAngle < 50) {
                ConstantValues.isFirstStep = true
                ConstantValues.COUNTER++
                widgetsVariables.uiThread.launch{
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                }

                return true
            }
        }
        return false
    }

}
