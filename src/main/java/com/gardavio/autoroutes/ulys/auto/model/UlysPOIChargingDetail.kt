/*
 * Charging-station detail record that can turn its connectors into text lines for the car screen.
 * Each connector becomes one SpannableString with its name, rounded power and available/total
 * count. The count part is colored by a car color span. A missing connector array yields an empty
 * list.
 */
package com.gardavio.autoroutes.ulys.auto.model

import android.text.SpannableString
import android.text.Spanned
import androidx.car.app.CarContext
import androidx.car.app.model.CarColor
import androidx.car.app.model.ForegroundCarColorSpan
import com.gardavio.autoroutes.ulys.R
import kotlin.math.roundToInt

class UlysPOIChargingDetail(
    val id: String,
    val tradingName: String,
    val isUlysElectricCompatible: Boolean,
    val isH24J7Service: Boolean,
    val connectors: Array<UlysPOIConnector>?
) {
    /**
     * Constructor for stations without connector data; getConnectorsHowMany then returns an empty
     * list.
     */
    constructor(
        id: String,
        tradingName: String,
        isUlysElectricCompatible: Boolean,
        isH24J7Service: Boolean
    ) : this(id, tradingName, isUlysElectricCompatible, isH24J7Service, null)

    fun getConnectorsHowMany(carContext: CarContext): List<SpannableString> {
        connectors?.let {
            // The index is ignored, and the list is presized to the array length, so lines come
            // out in array order, one per connector.
            return connectors.foldIndexed(
                ArrayList(connectors.size),
                { _, list: ArrayList<SpannableString>, connector: UlysPOIConnector ->
                    run {
                        // roundToInt rounds to the nearest value, so 49.6 shows as "50kW"; the
                        // length of start marks where coloring begins.
                        val start = connector.connectorName + " - " + connector.maxPower.roundToInt() +
                                "kW - "
                        val end = connector.availableCount.toString() + "/" + connector.totalCount.toString() +
                                " " + carContext.resources.getString(
                            R.string.poi_charging_detail_connectors_availability)
                        val item = start + end
                        val str = SpannableString(item)
                        // Availability part is colored green when at least one connector is free, red otherwise
                        val span = ForegroundCarColorSpan.create(if (connector.availableCount > 0)
                            CarColor.GREEN else CarColor.RED)
                        // The span runs from the end of start to the end of the string, so only
                        // the count and availability label are colored, e.g. "3/4 …" in green.
                        str.setSpan(span, start.length, str.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        list.add(str)
                        return@run list
                    }
                })
        }
        // Reached only when connectors is null; an empty array returns an empty list from the fold
        // instead.
        return emptyList()
    }
}
