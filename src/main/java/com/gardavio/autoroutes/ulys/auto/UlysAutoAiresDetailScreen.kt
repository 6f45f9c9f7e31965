/*
 * Fetches one area's detail and shows it in a car pane. On each start, loadPoiDetail runs the API
 * call on the background executor and then parses the JSON answer on the UI executor. It writes
 * poiDetail and failed there and calls invalidate, so the host calls onGetTemplate again.
 * onGetTemplate then picks one of three panes from those two fields. The two fields are written
 * only in that UI-executor callback.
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
import com.google.common.util.concurrent.AsyncCallable
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import com.gardavio.autoroutes.ulys.R
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIArea
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIAreaDetail
import java.io.StringReader

/**
 * Detail pane for one area. The detail is fetched on every start, and the pane shows a loading
 * state until the answer is handled, then the detail or, without one, that it is unavailable.
 */
class UlysAutoAiresDetailScreen(carContext: CarContext, var areaPoi: UlysPOIArea): Screen(carContext), DefaultLifecycleObserver {

    /**
     * Null before the first answer is handled, and set back to null when an answer fails; failed
     * is what tells those two cases apart.
     */
    private var poiDetail: UlysPOIAreaDetail? = null;
    // Set when the last request failed, or its answer was null or did not parse.
    private var failed = false
    private var mApiService : UlysAutoApiService;

    init {
        // Registering itself as observer is what makes onStart trigger the fetch.
        lifecycle.addObserver(this)
        this.mApiService = UlysAutoApiService();
    }

    override fun onCreate(owner: LifecycleOwner) {

    }

    override fun onStart(owner: LifecycleOwner) {
        // Runs on every start, and poiDetail and failed are not cleared first. A screen started
        // again keeps showing its previous pane until the new answer is handled.
        loadPoiDetail()
    }

    override fun onResume(owner: LifecycleOwner) {

    }

    override fun onPause(owner: LifecycleOwner) {

    }

    override fun onStop(owner: LifecycleOwner) {

    }

    override fun onDestroy(owner: LifecycleOwner) {
    }

    /**
     * failed is checked before the null test because poiDetail is also null after a failure. In
     * the other order, a failed load would show the loading pane forever.
     */
    override fun onGetTemplate(): Template {
        val paneBuilder = Pane.Builder();

        if (failed) {
            paneBuilder.addRow(Row.Builder().setTitle(carContext.resources.getString(R.string.poi_common_unavailable)).build())
            return PaneTemplate.Builder(paneBuilder.build()).setTitle(areaPoi.name).setHeaderAction(Action.BACK).build()
        }

        // poiDetail is still null before the first response: only the loading pane is built.
        if (this.poiDetail == null) {
            paneBuilder.setLoading(true);
            // The loading pane gets no title or back action, unlike the other two panes.
            return PaneTemplate.Builder(paneBuilder.build())
                .build()
        }

        // The non-null assertion holds because the null case returned just above.
        this.populatePaneBuilder(poiDetail!!, paneBuilder)
        this.setActionToPaneBuilder(paneBuilder)

        return PaneTemplate.Builder(paneBuilder.build())
            .setTitle(areaPoi.name)
            .setHeaderAction(Action.BACK)
            .build();
    }

    /**
     * Adds one row for each non-empty list: fuel prices, then prestations, then services. A list
     * of more than two entries becomes a single joined text line, for example ["A","B","C"] gives
     * "A · B · C". One or two entries each become their own text line, so a row never gets more
     * than two lines.
     */
    private fun populatePaneBuilder(poiDetail: UlysPOIAreaDetail, paneBuilder: Pane.Builder) {
        if(poiDetail.fuelPrices.isNotEmpty()) {
            val row = Row.Builder()
            row.setTitle(carContext.resources.getString(R.string.poi_area_detail_fuel_title))
            if (poiDetail.fuelPrices.size > 2) {
                row.addText(poiDetail.fuelPrices.joinToString(" · "))
            } else {
                for (fuelPrice in poiDetail.fuelPrices) {
                    row.addText(fuelPrice)
                }
            }
            paneBuilder.addRow(row.build())
        }

        if(poiDetail.prestations.isNotEmpty()) {
            val row = Row.Builder()
            row.setTitle(carContext.resources.getString(R.string.poi_area_detail_prestations_title))
            if (poiDetail.prestations.size > 2) {
                row.addText(poiDetail.prestations.joinToString(" · "))
            } else {
                for (prestation in poiDetail.prestations) {
                    row.addText(prestation)
                }
            }
            paneBuilder.addRow(row.build())
        }

        if(poiDetail.services.isNotEmpty()) {
            val row = Row.Builder()
            row.setTitle(carContext.resources.getString(R.string.poi_area_detail_services_title))
            if (poiDetail.services.size > 2) {
                row.addText(poiDetail.services.joinToString(" · "))
            } else {
                for (service in poiDetail.services) {
                    row.addText(service);
                }
            }
            paneBuilder.addRow(row.build())
        }
    }

    /**
     * Adds the single pane action. Its background uses car_primary as the normal color and
     * car_secondary as the dark-mode color, and a click passes this screen's areaPoi on.
     */
    private fun setActionToPaneBuilder(paneBuilder: Pane.Builder) {

        val action = Action.Builder()
            .setTitle(CarText.create(carContext.resources.getString(R.string.poi_common_go).uppercase()))
            .setBackgroundColor(CarColor.createCustom(carContext.resources.getColor(R.color.car_primary, null), carContext.resources.getColor(R.color.car_secondary, null)))
            .setIcon(
                CarIcon.Builder(
                IconCompat.createWithResource(carContext, R.drawable.ic_auto_gps)
            ).build())
            .setOnClickListener {
                UlysAutoScreen.onClickNavigate(areaPoi, carContext)
            }
            .build()

        paneBuilder.addAction(action);
    }

    private fun loadPoiDetail() {
        // Fetch the detail in the background, then parse it and refresh the screen on the UI thread.
        val detailFuture = Futures.submitAsync(AsyncCallable {
            // getAreaDetail runs synchronously on the background thread and its result is wrapped
            // in an already-finished future. An exception thrown here fails detailFuture, and
            // catching turns it into null.
            Futures.immediateFuture(mApiService.getAreaDetail(areaPoi.id))
        }, Executors.BACKGROUND_EXECUTOR)

        // A failed request (timeout, I/O error) is logged and handled as a null response.
        val answerFuture = Futures.catching(detailFuture, Exception::class.java, { e -> Log.e("POI DETAIL AREA", e.message, e); null }, Executors.UI_EXECUTOR)

        // Runs on the UI executor, so the field writes and invalidate happen on the main thread. A
        // null response skips parsing and leaves detail null.
        Futures.transformAsync(answerFuture, AsyncFunction { response: String? ->
            var detail: UlysPOIAreaDetail? = null
            response?.let {
                try {
                    // Klaxon's parse may also return null; both that and an exception leave detail
                    // null, so failed becomes true.
                    detail = Klaxon().parse<UlysPOIAreaDetail>(StringReader(it));
                } catch (e: Exception) {
                    Log.e("POI DETAIL AREA", e.message, e)
                }
            }

            poiDetail = detail
            // Without a detail (failed request, error status, unparsable answer) the pane says so.
            failed = detail == null

            // Asks the host to rebuild the template, which reads the fields just set.
            invalidate();

            // Nothing keeps this returned future; it only satisfies the AsyncFunction signature.
            Futures.immediateFuture(detail)
        }, Executors.UI_EXECUTOR);
    }


}
