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

    /**
     * Only ever appended to here, so every parse adds to earlier results; each entry maps one part
     * name to its parts.
     */
    var dataFromJson = ArrayList<Map<String, List<Part>>>()

    /**
     * Every field must be present with the exact type: a missing key throws JSONException, a wrong
     * type ClassCastException. Parts keep array order.
     */
    private fun checkLogic(array: JSONArray, s: String): Map<String, List<Part>> {
        val list = mutableListOf<Part>()
        for (j in 0 until  array.length()) {
            val obj = array.getJSONObject(j)
            val key = (obj.get("operationOn") as String)
            val value = (obj.get("condition") as String)
            val axis = (obj.get("axis") as String)
            val operation = (obj.get("operation") as String)
            val subtract = (obj.get("subtract") as String)
            val add = (obj.get("add") as String)
            val conditionIsNumber = (obj.get("conditionIsNumber") as Boolean)
            val addIsNumber = (obj.get("conditionIsNumber") as Boolean)
            val subtractIsNumber = (obj.get("conditionIsNumber") as Boolean)
            val logicalOperator = (obj.get("logicalOperator") as String)
            list.add(
                Part(
                    key, value, axis, operation,
                    subtract, add, conditionIsNumber, addIsNumber, subtractIsNumber, logicalOperator
                )
            )
        }
        val map = mutableMapOf(s to list)
        return map
    }

    fun parsingJson(exerciseJson: String) {
        // Throws unless the JSON has an "exerciseCondition" object holding a "firstStep" array.
        val obj = JSONObject(exerciseJson).get("exerciseCondition") as JSONObject
        val path2 = obj.getJSONArray("firstStep")
        parsingJsonArray(path2)
    }

    fun parsingJsonArray(step1: JSONArray) {
        for (i in 0 until step1.length()) {
            val obj = step1.getJSONObject(i)
            // Only the first key of each object is read; an empty object throws.
            val s = obj.keys().next()
            when (s.toString()) {
                SHOULDERL, SHOULDERR, ANKLEL, ANKLER, ELBOWL, ELBOWR, WRISTL, WRISTR, EARL, EARR,
                    HIPL, HIPR, NOSE, KNEEL, KNEER -> {
                    val array = obj.getJSONArray(s.toString())
                    // Empty arrays add nothing, so no stored list is empty.
                    if (array.length() != 0) {
                        dataFromJson.add(checkLogic(array, s.toString()))
                    }
                }
                else -> {
                    Log.d(TAG, "checkPoses: No Pose found.")
                }
            }
        }
    }
}
