package com.valritec.bodyweightconnect.exercises

// SKELETON - the checks are written in their own issue.
object PoseChecks {
    fun isBodyStraight(): Boolean = true
    fun isHipsAndShouldersAlignedNarrow(): Boolean = true
    fun isHipsAndShouldersAlignedX(): Boolean = true
    fun isAnkleLevelWithHip(): Boolean = true
    fun isAnkleAlignedVertically(): Boolean = true
    fun isPoseValid(): Boolean = true
}

object DepthRatio {
    fun isInRange(): Boolean = true
}
