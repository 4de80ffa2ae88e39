// Stand-in for Google Maps' PolylineOptions: the points and look of a line to add to the map.
package com.google.android.gms.maps.model

/** A line through [points], [width] pixels wide in [color]; geodesic lines follow great circles. */
class PolylineOptions {
    internal val points = mutableListOf<LatLng>()
    internal var width = 10f
    internal var color = 0xFF000000.toInt()
    internal var geodesic = false

    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }

    fun width(width: Float) = apply { this.width = width }

    fun color(color: Int) = apply { this.color = color }

    fun geodesic(geodesic: Boolean) = apply { this.geodesic = geodesic }
}
