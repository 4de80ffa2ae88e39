/*
 * Parses an exercise JSON string into per-part rule lists appended to the shared dataFromJson
 * list. parsingJson takes the object under EXERCISE_CONDITION and passes its FIRST_STEP array to
 * parsingJsonArray. parsingJsonArray reads the first key of each element and accepts it only if it
 * is one of the fifteen part names. Each accepted, non-empty rule array goes to checkLogic, which
 * turns every rule into a Part and returns a one-entry map keyed by part name. dataFromJson is
 * never cleared here, so repeated parses keep appending.
 */
package com.valritec.bodyweightconnect.data

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object PartName {
    private const val TAG = "ConstantValues"

    const val SHOULDERL = "shoulderL"
    const val SHOULDERR = "shoulderR"
    const val ANKLEL = "ankleL"
    const val ANKLER = "ankleR"
    const val ELBOWL = "elbowL"
    const val ELBOWR = "elbowR"
    const val WRISTL = "wristL"
    const val WRISTR = "wristR"
    const val EARL = "earL"
    const val EARR = "earR"
    const val KNEEL = "kneeL"
    const val KNEER = "kneeR"
    const val HIPL = "hipL"
    const val HIPR = "hipR"
    const val NOSE = "nose"

    var dataFromJson = ArrayList<Map<String, List<Part>>>()

    private fun checkLogic(rules: JSONArray, partName: String): Map<String, List<Part>> {
        val list = mutableListOf<Part>()
        for (j in 0 until  rules.length()) {
            val rule = rules.getJSONObject(j)
            // A missing key makes get throw JSONException, and a value of another JSON type fails
            // the cast, so one malformed rule aborts the whole parse.
            val operationOn = (rule.get(OperationsName.operationOn) as String)
            val condition = (rule.get(OperationsName.condition) as String)
            val axis = (rule.get(OperationsName.axis) as String)
            val operation = (rule.get(OperationsName.operation) as String)
            val subtract = (rule.get(OperationsName.subtract) as String)
            val add = (rule.get(OperationsName.add) as String)
            val conditionIsNumber = (rule.get(OperationsName.conditionIsNumber) as Boolean)
            val addIsNumber = (rule.get(OperationsName.addIsNumber) as Boolean)
            val subtractIsNumber = (rule.get(OperationsName.subtractIsNumber) as Boolean)
            val logicalOperator = (rule.get(OperationsName.logicalOperator) as String)
            list.add(
                Part(
                    operationOn, condition, axis, operation,
                    subtract, add, conditionIsNumber, addIsNumber, subtractIsNumber, logicalOperator
                )
            )
        }
        return mutableMapOf(partName to list)
    }

    fun parsingJson(exerciseJson: String) {
        val exerciseCondition = JSONObject(exerciseJson).get(ConstantValues.EXERCISE_CONDITION) as JSONObject
        val firstStep = exerciseCondition.getJSONArray(Steps.FIRST_STEP)
        parsingJsonArray(firstStep)
    }

    fun parsingJsonArray(step: JSONArray) {
        for (i in 0 until step.length()) {
            val part = step.getJSONObject(i)
            // Only the first key counts and other keys are ignored; an empty object makes next()
            // throw NoSuchElementException.
            val partName = part.keys().next()
            when (partName) {
                SHOULDERL, SHOULDERR, ANKLEL, ANKLER, ELBOWL, ELBOWR, WRISTL, WRISTR, EARL, EARR,
                    HIPL, HIPR, NOSE, KNEEL, KNEER -> {
                    val rules = part.getJSONArray(partName)
                    // Empty rule arrays add nothing, so no part maps to an empty list.
                    if (rules.length() != 0) {
                        dataFromJson.add(checkLogic(rules, partName))
                    }
                }
                else -> {
                    Log.d(TAG, "checkPoses: No Pose found.")
                }
            }
        }
    }
}
