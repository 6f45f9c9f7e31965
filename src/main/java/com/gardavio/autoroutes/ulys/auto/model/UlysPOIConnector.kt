/*
 * Per-connector data: name, maximum power in kW, and available and total counts.
 */
package com.gardavio.autoroutes.ulys.auto.model

class UlysPOIConnector(
    val connectorName: String,
    val maxPower: Double,
    val availableCount: Int,
    val totalCount: Int
) {
}
