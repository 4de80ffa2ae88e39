package com.valritec.bodyweightconnect.exercises

import android.graphics.PointF
import com.valritec.bodyweightconnect.data.ConstantValues
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max

/**
 * Checks that the user holds the pose an exercise asks for, read from the joints stored in
 * ConstantValues (image coordinates, y grows downward). Gaps are measured against the torso
 * length (mid-shoulder to mid-hip), so they hold at any distance from the camera.
 */
object PoseChecks {

    /** Largest left-to-right gap of the hips or shoulders, in torso lengths, seen as side on. */
    private const val SIDE_ON_GAP = 0.3f

    /** Largest lean of the torso from vertical, in degrees, still counted as upright. */
    private const val MAX_TORSO_LEAN = 20.0

    /** Largest slope from horizontal, in degrees, of the hip-to-ankle line when lying. */
    private const val MAX_LYING_SLOPE = 30.0

    /** Largest lean of a shin from vertical, in degrees, with the foot planted. */
    private const val MAX_SHIN_LEAN = 30.0

    private fun mid(a: PointF, b: PointF) = PointF((a.x + b.x) / 2, (a.y + b.y) / 2)

    private fun distance(a: PointF, b: PointF) = hypot(a.x - b.x, a.y - b.y)

    /** Degrees between the line from a to b and the vertical, 0 to 90. */
    private fun leanFromVertical(a: PointF, b: PointF) =
        Math.toDegrees(atan2(abs(b.x - a.x), abs(b.y - a.y)).toDouble())

    private fun sideOnGap() = distance(
        mid(ConstantValues.shoulderL, ConstantValues.shoulderR),
        mid(ConstantValues.hipL, ConstantValues.hipR)
    ) * SIDE_ON_GAP

    /**
     * Upright: the nose above the shoulders, the shoulders above the hips, and the torso within
     * 20 degrees of vertical. The legs are free, so a raised knee or a jump still passes.
     */
    fun isBodyStraight(): Boolean {
        val shoulders = mid(ConstantValues.shoulderL, ConstantValues.shoulderR)
        val hips = mid(ConstantValues.hipL, ConstantValues.hipR)
        return ConstantValues.nose.y < shoulders.y && shoulders.y < hips.y &&
                leanFromVertical(shoulders, hips) <= MAX_TORSO_LEAN
    }

    /**
     * Side on, standing or lying: the two hips lie within 0.3 torso lengths of each other, and so
     * do the two shoulders. Facing the camera spreads both pairs apart.
     */
    fun isHipsAndShouldersAlignedNarrow(): Boolean {
        val gap = sideOnGap()
        return distance(ConstantValues.hipL, ConstantValues.hipR) < gap &&
                distance(ConstantValues.shoulderL, ConstantValues.shoulderR) < gap
    }

    /**
     * Side on, compared on x only: the two hips, and the two shoulders, are less than 0.3 torso
     * lengths apart across the image, whatever their heights.
     */
    fun isHipsAndShouldersAlignedX(): Boolean {
        val gap = sideOnGap()
        return abs(ConstantValues.hipL.x - ConstantValues.hipR.x) < gap &&
                abs(ConstantValues.shoulderL.x - ConstantValues.shoulderR.x) < gap
    }

    /**
     * Lying on the floor: the line from the mid-hip to the mid-ankle is within 30 degrees of
     * horizontal. Standing or kneeling upright puts the ankles well below the hips.
     */
    fun isAnkleLevelWithHip(): Boolean {
        val hips = mid(ConstantValues.hipL, ConstantValues.hipR)
        val ankles = mid(ConstantValues.ankleL, ConstantValues.ankleR)
        return 90 - leanFromVertical(hips, ankles) <= MAX_LYING_SLOPE
    }

    /**
     * Feet planted with the knees bent: each ankle is below its knee, and each shin is within 30
     * degrees of vertical.
     */
    fun isAnkleAlignedVertically(): Boolean =
        ConstantValues.ankleL.y > ConstantValues.kneeL.y && ConstantValues.ankleR.y > ConstantValues.kneeR.y &&
                leanFromVertical(ConstantValues.kneeL, ConstantValues.ankleL) <= MAX_SHIN_LEAN &&
                leanFromVertical(ConstantValues.kneeR, ConstantValues.ankleR) <= MAX_SHIN_LEAN

    /** A floor exercise seen side on: hips and shoulders side on, and lying (ankles level with hips). */
    fun isPoseValid(): Boolean = isHipsAndShouldersAlignedNarrow() && isAnkleLevelWithHip()
}

/**
 * How tall the user stands now against the height calibrated when the posture was confirmed
 * (ConstantValues.HEIGHT, nose to ankle), which also tells the user is at the same depth from the
 * camera.
 */
object DepthRatio {

    private const val MIN_RATIO = 0.8f
    private const val MAX_RATIO = 1.2f

    /**
     * True when the nose-to-lower-ankle height over HEIGHT is between 0.8 and 1.2: standing at full
     * height where calibrated. False before calibration.
     */
    fun isInRange(): Boolean {
        val height = ConstantValues.HEIGHT ?: return false
        if (height <= 0f) return false
        val ratio = (max(ConstantValues.ankleL.y, ConstantValues.ankleR.y) - ConstantValues.nose.y) / height
        return ratio in MIN_RATIO..MAX_RATIO
    }
}
