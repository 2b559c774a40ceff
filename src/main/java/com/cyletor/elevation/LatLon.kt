/*
 * A latitude/longitude pair; `profile()` takes a list of these as the polyline to sample.
 */
package com.cyletor.elevation

data class LatLon(val lat: Double, val lon: Double)
