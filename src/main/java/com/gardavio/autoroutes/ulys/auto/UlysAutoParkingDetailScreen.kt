/*
 * Shows the detail of one parking point in a car app pane. On start, loadPoiDetail requests the
 * detail for the point's id and layer on the background executor, then parses the answer on the UI
 * executor. It stores the answer in poiDetail, or sets failed if there is none, and calls
 * invalidate so the host asks onGetTemplate again. onGetTemplate picks the failed, loading or full
 * pane from that shared state. The full pane is built by setActionToPaneBuilder, which reads
 * poiDetail and so runs only after the null check.
 */
package com.gardavio.autoroutes.ulys.auto

import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarText
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.beust.klaxon.Klaxon
import com.gardavio.autoroutes.ulys.R
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIParking
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIParkingDetail
import com.google.common.util.concurrent.Futures

import java.io.StringReader
import java.util.Locale

class UlysAutoParkingDetailScreen(carContext: CarContext, parkingPoi: UlysPOIParking) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * Supplies the id and layer for the request, the pane title and the navigation target; a new
     * value is fetched only on the next load.
     */
    var parkingPoi: UlysPOIParking = parkingPoi
    /**
     * Stays null for a null body or any parse error, and the screen then says it is unavailable.
     */
    private var poiDetail: UlysPOIParkingDetail? = null
    /** Set when the last request failed, or its answer was null or did not parse. */
    private var failed = false
    private var mApiService: UlysAutoApiService

    init {
        lifecycle.addObserver(this)
        mApiService = UlysAutoApiService()
    }

    private fun loadPoiDetail() {
        // The blocking getParkingDetail call runs on the background executor and its result is
        // wrapped in a finished future, so the network work stays off the UI thread.
        val future = Futures.submitAsync(
            {
                Futures.immediateFuture(
                    mApiService.getParkingDetail(
                        parkingPoi.id,
                        parkingPoi.layerId
                    )
                )
            },
            Executors.BACKGROUND_EXECUTOR
        )
        // A failed request (timeout, I/O error) is logged and handled as a null body.
        val answer = Futures.catching(future, Exception::class.java, { e -> Log.e("POI DETAIL PARKING", e.message, e); null }, Executors.UI_EXECUTOR)
        // Parsing and the state writes run on the UI executor, so onGetTemplate never sees
        // poiDetail and failed half updated.
        Futures.transformAsync(answer, { s: String? ->
            poiDetail = s?.let {
                try {
                    // Throws if the top-level value is not an object. The catch below turns that
                    // into null.
                    Klaxon().parse<UlysPOIParkingDetail>(StringReader(it))
                } catch (e: Exception) {
                    Log.e("POI DETAIL PARKING", e.message, e)
                    null
                }
            }
            // Recomputed on every answer, so a later successful reload clears an earlier failure.
            failed = poiDetail == null
            invalidate()
            Futures.immediateFuture(poiDetail)
        }, Executors.UI_EXECUTOR)
    }

    private fun setActionToPaneBuilder(paneBuilder: Pane.Builder) {
        val goAction = Action.Builder()
        goAction.setTitle(
            CarText.create(
                getCarContext().getResources().getString(R.string.poi_common_go)
                    .uppercase(Locale.ROOT)
            ))
        // The first color is used in the day theme and the second in the dark theme.
        val navigateColor =
            CarColor.createCustom(
                getCarContext().getResources().getColor(R.color.car_primary, null),
                getCarContext().getResources().getColor(R.color.car_secondary, null)
            )
        goAction.setBackgroundColor(navigateColor)
        val iconCompat = IconCompat.createWithResource(
            carContext,
            R.drawable.ic_auto_gps
        )
        val icon = CarIcon.Builder(iconCompat).build()
        goAction.setIcon(icon)
        // Navigation is handed the list's parking point, not the fetched detail.
        goAction.setOnClickListener {
                UlysAutoScreen.onClickNavigate(parkingPoi, carContext)
            }
        paneBuilder.addAction(goAction.build())
        val accessRow = Row.Builder()
        accessRow.setTitle(
            carContext.getResources().getString(R.string.poi_parking_detail_access)
        )
        // Safe only because onGetTemplate calls this after checking that poiDetail is not null.
        accessRow.addText(poiDetail!!.getParkingDescription())
        paneBuilder.addRow(accessRow.build())
        paneBuilder.build()
    }


    // LifecycleObserver methods
    override fun onCreate(owner: LifecycleOwner) {}
    /**
     * Runs each time the screen reaches the started state, so returning to it fetches again while
     * the previous pane stays shown.
     */
    override fun onStart(owner: LifecycleOwner) {
        loadPoiDetail()
    }

    override fun onResume(owner: LifecycleOwner) {}
    override fun onPause(owner: LifecycleOwner) {}
    override fun onStop(owner: LifecycleOwner) {}
    override fun onDestroy(owner: LifecycleOwner) {}

    /**
     * While poiDetail is null, this returns a loading pane, no title and no actions; once the
     * answer is handled without a detail, a pane that says it is unavailable.
     */
    override fun onGetTemplate(): Template {
        val paneBuilder = Pane.Builder()
        // Checked before the null test on poiDetail, because a failed load also leaves poiDetail
        // null and would otherwise show loading forever.
        if (failed) {
            paneBuilder.addRow(Row.Builder().setTitle(carContext.resources.getString(R.string.poi_common_unavailable)).build())
            return PaneTemplate.Builder(paneBuilder.build()).setTitle(parkingPoi.name).setHeaderAction(Action.BACK).build()
        }
        if (poiDetail == null) {
            paneBuilder.setLoading(true)
            return PaneTemplate.Builder(paneBuilder.build())
                .build()
        }

        setActionToPaneBuilder(paneBuilder)

        val pane = PaneTemplate.Builder(paneBuilder.build())
        pane.setTitle(parkingPoi.name)

        pane.setHeaderAction(Action.BACK)
        return pane.build()
    }
}
