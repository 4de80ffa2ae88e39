/*
 * One detected person's key points, score, optional box, and an id defaulting to -1.
 */
package com.valritec.bodyweightconnect.data

import android.graphics.RectF

data class Person (
    var id: Int = -1,
    val keyPoints: List<KeyPoint>,
    val boundingBox: RectF? = null,
    val score: Float)
