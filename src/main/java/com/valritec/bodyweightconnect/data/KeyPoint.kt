/*
 * Pairs a BodyPart with a mutable PointF position and a read-only Float score.
 */
package com.valritec.bodyweightconnect.data

import android.graphics.PointF

data class KeyPoint(
    val bodyPart: BodyPart,
    var coordinate: PointF,
    val score: Float
)
