// Stand-in for Google Maps' PolylineOptions: the points and look of a line to add to the map.
package com.google.android.gms.maps.model

/** A line through [points]; its look is not kept, as nothing draws it here. */
class PolylineOptions {
    internal val points = mutableListOf<LatLng>()

    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }

    fun width(width: Float) = this

    fun color(color: Int) = this

    fun geodesic(geodesic: Boolean) = this
}
