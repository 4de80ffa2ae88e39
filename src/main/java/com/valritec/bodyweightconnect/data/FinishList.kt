/*
 * Records one finished exercise: reps, distance, index, a nullable finished time and a timestamp
 * string.
 */
package com.valritec.bodyweightconnect.data

data class FinishList(
    var repsCount: Int,
    var distance: Int,
    var exerciseIndex: Int,
    var finishedTime: Number?,
    var timestamp: String
)
