/*
 * Parking detail record whose description may hold a code that getParkingDescription turns into
 * French user text.
 */
package com.gardavio.autoroutes.ulys.auto.model

class UlysPOIParkingDetail (
    val id: String,
    val description: String,
    val type: String,
    val capacity: Int,
    val isVa: Boolean,
    val layerId: String) {

    /**
     * Two known codes return fixed French sentences; any other value is returned unchanged.
     */
    fun getParkingDescription(): String {
        return when(description) {
            "ticket_in_badge_out" -> "Prendre un ticket à l’entrée, le badge télépéage sera détécté directement à la sortie du parking."
            "badge_in_badge_out" -> "Accès par badge télépéage à l’entrée et à la sortie du parking."
            else -> description
        }
    }
}
