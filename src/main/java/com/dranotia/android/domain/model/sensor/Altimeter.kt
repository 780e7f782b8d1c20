/*
 * Holds one pressure sample with its time. Gson names are the property names.
 */
package com.dranotia.android.domain.model.sensor

data class Altimeter(
        val pressure: Double,
        val time: Double
)
