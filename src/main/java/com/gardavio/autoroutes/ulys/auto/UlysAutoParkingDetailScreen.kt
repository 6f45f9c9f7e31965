package com.gardavio.autoroutes.ulys.auto

import android.util.Log

import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarText
import androidx.car.app.model.OnClickDelegateImpl
import androidx.car.app.model.i0_2
import androidx.car.app.model.j0_2
import androidx.car.app.model.n0_2
import androidx.car.app.model.x0_2
import androidx.car.app.o_2
import androidx.car.app.x_2
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.e_2
import androidx.lifecycle.t_2

import com.gardavio.autoroutes.ulys.R
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIParking
import com.gardavio.autoroutes.ulys.auto.model.UlysPOIParkingDetail

import java.io.StringReader
import java.util.Collections
import java.util.Locale

/**
 * Shows the details of one parking POI. They are fetched on every onStart, using the id and
 * layerId of the summary it was opened with.
 */
class UlysAutoParkingDetailScreen(carContext: o_2, parkingPoi: UlysPOIParking) : x_2(carContext), e_2 {

    var parkingPoi: UlysPOIParking = parkingPoi
    /**
     * Stays null for a null body or any parse error, and the screen then keeps its loading pane.
     */
    private var poiDetail: UlysPOIParkingDetail? = null
    private var mApiService: UlysAutoApiService

    init {
        lifecycle.a(this)
        mApiService = UlysAutoApiService()
    }

    private fun loadPoiDetail() {
        val future = e5.b_2.i(
            {
                e5.b_2.c(
                    mApiService.getParkingDetail(
                        parkingPoi.id,
                        parkingPoi.layerId
                    )
                )
            },
            Executors.BACKGROUND_EXECUTOR
        )
        e5.b_2.k(future, { s: String? ->
            poiDetail = s?.let {
                try {
                    val klaxon = v2.l_2()
                    // The cast to v2.g_2 throws if the top-level value is of another kind. The
                    // catch below turns that into null.
                    klaxon
                        .d(
                            v2.l_2.e(
                                klaxon,
                                UlysPOIParkingDetail::class
                            ).a(StringReader(it)) as v2.g_2,
                            UlysPOIParkingDetail::class.java,
                            UlysPOIParkingDetail::class
                        ) as UlysPOIParkingDetail
                } catch (e: Exception) {
                    Log.e("POI DETAIL PARKING", e.message, e)
                    null
                }
            }
            // Called even when parsing failed, so the template is rebuilt either way.
            invalidate()
            e5.b_2.c(poiDetail)
        }, Executors.UI_EXECUTOR)
    }

    /**
     * Requires poiDetail to be non-null (see the !! below). It is only called from onGetTemplate
     * after that check.
     */
    private fun setActionToPaneBuilder(paneBuilder: i0_2) {
        val altAction = androidx.car.app.model.a_2()
        altAction.a =
            CarText.create(
                getCarContext().getResources().getString(R.string.poi_common_go)
                    .uppercase(Locale.ROOT)
            )
        val navigateColor =
            CarColor.createCustom(
                getCarContext().getResources().getColor(R.color.car_primary, null),
                getCarContext().getResources().getColor(R.color.car_secondary, null)
            )
        m0.c_2.b.a(navigateColor)
        altAction.d = navigateColor
        val iconCompat = IconCompat.c(
            carContext,
            R.drawable.ic_auto_gps
        )
        m0.d_2.b.a(iconCompat)
        val icon = CarIcon(iconCompat, null, 1)
        m0.d_2.c.b(icon)
        altAction.b = icon
        altAction.c =
            OnClickDelegateImpl.create {
                // Navigation uses the summary parkingPoi, not poiDetail.
                UlysAutoScreen.onClickNavigate(parkingPoi, carContext)
            }
        paneBuilder.b.add(altAction.a())
        val electrique = n0_2()
        electrique.d(
            carContext.getResources().getString(R.string.poi_parking_detail_access)
        )
        electrique.a(poiDetail!!.parkingDescription)
        paneBuilder.a.add(electrique.b())
        paneBuilder.a()
    }


    // LifecycleObserver methods
    override fun onCreate(owner: t_2) {}
    override fun onStart(owner: t_2) {
        loadPoiDetail()
    }

    override fun onResume(owner: t_2) {}
    override fun onPause(owner: t_2) {}
    override fun onStop(owner: t_2) {}
    override fun onDestroy(owner: t_2) {}

    /**
     * While poiDetail is null, this returns a pane with c set, no title and no actions.
     */
    override fun onGetTemplate(): x0_2 {
        val paneBuilder = i0_2()
        if (poiDetail == null) {
            paneBuilder.c = true
            return j0_2(paneBuilder.a())
                .a()
        }

        setActionToPaneBuilder(paneBuilder)

        val pane = j0_2(paneBuilder.a())
        pane.b(parkingPoi.name)

        val action = Action.BACK
        m0.b_2.l.a(Collections.singletonList(action))
        pane.c = action
        return pane.a()
    }
}
