// Stand-in for Google Maps' LatLng and LatLngBounds (with its Builder): a point in degrees, and the
// smallest box of latitudes and longitudes holding the points included.
package com.google.android.gms.maps.model

/** A point on the earth in degrees. */
class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

/** The box between [southwest] and [northeast]. */
class LatLngBounds internal constructor(internal val southwest: LatLng, internal val northeast: LatLng) {
    /** Grows a box around each point included. */
    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        fun include(point: LatLng): Builder {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            west = minOf(west, point.longitude)
            east = maxOf(east, point.longitude)
            return this
        }

        fun build() = LatLngBounds(LatLng(south, west), LatLng(north, east))
    }
}
