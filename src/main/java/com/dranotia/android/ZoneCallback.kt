package com.dranotia.android

/**
 * Zone callback that is triggered when the user enters a zone or exits a zone.
 */
interface ZoneCallback {
    /**
     * Callback once the user enters a zone.
     *
     * @param mistZone [MistZone] that the user entered.
     *
     */
    fun didEnterZone(mistZone: MistZone)

    /**
     * Callback once the user exits a zone.
     *
     * @param mistZone [MistZone] that the user exited.
     */
    fun didExitZone(mistZone: MistZone)
}
