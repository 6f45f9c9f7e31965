/*
 * Fetches one charging point's detail from the POI API off the UI thread and renders it as a pane.
 * Each onStart calls loadPoiDetail; the background request yields a JSON string, or null after an
 * exception, which bindUi parses into poiDetail and turns into the failed flag, then invalidate
 * makes the host ask onGetTemplate again. onGetTemplate picks one of three states from those two
 * fields: failed, still loading, or loaded with info rows and a go action. Both fields keep their
 * last values while a new request runs.
 */
package com.gardavio.autoroutes.ulys.auto

import android.text.SpannableString
import android.text.Spanned
import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarText
import androidx.car.app.model.ForegroundCarColorSpan
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson

import com.gardavio.autoroutes.ulys.R
import com.gardavio.autoroutes.ulys.auto.model.UlysPOICharging
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIChargingDetail

import java.util.Locale

/**
 * Shows one charging point. It shows a loading pane until the answer is handled, then the detail
 * or, without one, that it is unavailable.
 */
class UlysAutoBornesDetailScreen(carContext: CarContext, var chargingPoi: UlysPOICharging) : Screen(carContext),
    DefaultLifecycleObserver {

    /**
     * Built in init; its HTTP client uses one-second timeouts.
     */
    private var mApiService: UlysAutoApiService
    /**
     * Null before the first answer and after a failed one; onGetTemplate reads failed first to
     * tell these apart.
     */
    private var poiDetail: UlysPOIChargingDetail? = null
    /** Set when the last request failed, or its answer was null or did not parse. */
    private var failed = false

    init {
        // Registering lets this screen's own onStart start the request.
        lifecycle.addObserver(this)
        mApiService = UlysAutoApiService()
    }

    // Private
    private fun loadPoiDetail() {

        // The blocking request runs on the background executor. If it throws, the failure is
        // logged and bindUi gets a null response.
        val callPOIDetail =
            Futures.submitAsync({ Futures.immediateFuture(mApiService.getChargingDetail(chargingPoi.id)) }, Executors.BACKGROUND_EXECUTOR)
        // Any exception from the request is logged and replaced by a null result, so the chain
        // below still runs.
        val answer = Futures.catching(callPOIDetail, Exception::class.java, { e -> Log.e("POI DETAIL CHARGING", e.message, e); null }, Executors.UI_EXECUTOR)

        // Called by transformAsync on UI_EXECUTOR once answer completes, with the response string
        // or null.
        fun bindUi(res: String?): ListenableFuture<UlysPOIChargingDetail?> {
            // A null response and unparsable JSON both leave poiDetail null, and the pane says the
            // detail is unavailable.
            poiDetail = if (res != null) {
                try {
                    Gson().fromJson(res, UlysPOIChargingDetail::class.java)
                } catch (e: Exception) {
                    Log.e("POI DETAIL CHARGING", e.message, e)
                    null
                }
            } else null
            // Recomputed on every answer, so a later successful load clears an earlier failure.
            failed = poiDetail == null
            this.invalidate()
            return Futures.immediateFuture(poiDetail)
        }

        // Chains bindUi after answer; the resulting future is not kept.
        Futures.transformAsync(answer, { res: String? -> bindUi(res) }, Executors.UI_EXECUTOR)
    }

    private fun populatePaneBuilder(detail: UlysPOIChargingDetail, paneBuilder: Pane.Builder) {

        // Without a network name and Ulys compatibility, the pane starts directly with the
        // connectors row.
        if ((!detail.tradingName.isNullOrEmpty()) || (detail.isUlysElectricCompatible)) {
            val infoRow = Row.Builder()
            infoRow.setTitle(carContext.resources.getString(R.string.poi_charging_detail_infos_title))
            if (detail.isUlysElectricCompatible) {
                val ulysCharging = SpannableString(carContext.resources.getString(R.string.poi_charging_detail_infos_ulyspass))
                // Colours the whole Ulys pass text blue, from index 0 to its length.
                ulysCharging.setSpan(
                    ForegroundCarColorSpan.create(CarColor.BLUE),
                    0,
                    ulysCharging.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                infoRow.addText(ulysCharging)
            }

            if (!detail.tradingName.isNullOrEmpty()) {
                infoRow.addText(carContext.resources.getString(R.string.poi_charging_detail_infos_network) + " " + detail.tradingName)
            }

            paneBuilder.addRow(infoRow.build())
        }

        val connectors = detail.getConnectorsHowMany(carContext)
        val connectorsRow = Row.Builder()
        connectorsRow.setTitle(carContext.resources.getString(R.string.poi_charging_detail_connectors_title))
        // A Row takes at most two text lines, so three or more entries go on one line, e.g. "A · B
        // · C"; one or two get a line each.
        if (connectors.count() > 2) {
            connectorsRow.addText(connectors.joinToString(" · "))
        } else {
            connectors.forEach { connectorsRow.addText(it) }
        }

        paneBuilder.addRow(connectorsRow.build())
    }

    private fun setActionToPaneBuilder(paneBuilder: Pane.Builder) {
        val go = Action.Builder()
        go.setTitle(
            CarText.create(
                carContext.resources.getString(R.string.poi_common_go)
                    .uppercase(Locale.ROOT)
            )
        )
        go.setBackgroundColor(
            CarColor.createCustom(
                carContext.resources.getColor(R.color.car_primary, null),
                carContext.resources.getColor(R.color.car_secondary, null)
            )
        )
        go.setIcon(
            CarIcon.Builder(
                IconCompat.createWithResource(carContext, R.drawable.ic_auto_gps)
            ).build()
        )
        // Navigates using the summary POI passed to this screen, not the fetched detail.
        go.setOnClickListener { UlysAutoScreen.onClickNavigate(chargingPoi, carContext) }

        paneBuilder.addAction(go.build())
    }

    override fun onGetTemplate(): Template {

        val paneBuilder = Pane.Builder()

        val detail = poiDetail
        // Checked before detail because a failure also leaves detail null, which would otherwise
        // show the loading pane indefinitely.
        if (failed) {
            paneBuilder.addRow(Row.Builder().setTitle(carContext.resources.getString(R.string.poi_common_unavailable)).build())
            return PaneTemplate.Builder(paneBuilder.build()).setTitle(chargingPoi.name).setHeaderAction(Action.BACK).build()
        }
        if (detail == null) {
            // Loading pane is built without rows, title or header action.
            paneBuilder.setLoading(true)
            return PaneTemplate.Builder(paneBuilder.build()).build()
        } else {
            populatePaneBuilder(detail, paneBuilder)
            setActionToPaneBuilder(paneBuilder)

            val paneTemplate = PaneTemplate.Builder(paneBuilder.build())
            paneTemplate.setTitle(chargingPoi.name)
            paneTemplate.setHeaderAction(Action.BACK)
            return paneTemplate.build()
        }
    }


    // ↓ EVENTS

    // ↓ Screen events

    override fun onCreate(owner: LifecycleOwner) {
    }

    override fun onStart(owner: LifecycleOwner) {
        // Runs on every start, so coming back to this screen fetches the detail again.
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

    // ↑ Screen events
}
