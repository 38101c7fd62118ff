/*
 * Lets the user pick a place by dragging a map under a fixed center pin, then returns that place
 * to the calling screen. onCreate loads the start place, current place and search type into
 * CardSelectionViewModel, and bindClickListeners sets up the buttons and pin labels. Each onResume
 * attaches the map and flies it to the selected place. A drag that settles sends the map center
 * through gpsHandler to reverseGeocode. Its result rebuilds selectedPlace and is shown through
 * updateHandler, or reported through errorHandler.
 */
package com.valdevio.zto.banbantaxi.view

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import geo.coord.MapData
import com.valdevio.zto.banbantaxi.R
import com.valdevio.zto.banbantaxi.binding.LocationSettingMapBinding
import com.valdevio.zto.banbantaxi.click.ClickGate
import com.valdevio.zto.banbantaxi.model.Place
import com.valdevio.zto.banbantaxi.util.AppUtil
import com.valdevio.zto.banbantaxi.util.CustomDialog
import com.valdevio.zto.banbantaxi.util.Logger
import com.valdevio.zto.banbantaxi.util.UiComponents
import com.valdevio.zto.banbantaxi.viewmodel.CardSelectionViewModel
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.CameraAnimation
import com.naver.maps.map.CameraPosition
import com.naver.maps.map.CameraUpdate
import com.naver.maps.map.MapFragment
import com.naver.maps.map.NaverMap
import com.naver.maps.map.NaverMapOptions

class LocationSettingMapActivity : AppCompatActivity() {
    private val TAG = "LocationSettingMapActivity"

    /**
     * Bottom content padding in dp, turned into pixels in setupMap, which shifts where the map
     * treats its camera target as sitting.
     */
    private val pinOffsetDp = 174
    /**
     * Length of the fly animation in milliseconds, and the fixed zoom that every animateCamera
     * call lands on.
     */
    private val flyDuration = 200
    private val zoomLevel = 16

    private lateinit var binding: LocationSettingMapBinding
    private var naverMap: NaverMap? = null
    private var mapFragment: MapFragment? = null
    private var viewModel: CardSelectionViewModel? = null
    /**
     * Set by a gesture camera change and read and cleared by the idle listener, so it spans one
     * whole drag.
     */
    private var gestureMoving = false
    private val dimensionHelper = AppUtil()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide() // hide the title bar
        UiComponents.setTranslucentStatusBar(this, true)
        binding = LocationSettingMapBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The ViewModel outlives configuration changes, so the state below survives a rotation.
        viewModel = ViewModelProvider(this).get(CardSelectionViewModel::class.java)
        if (intent != null) {
            // Only filled when empty, so a recreated activity keeps the place the user last picked
            // instead of going back to the extra.
            if (viewModel!!.selectedPlace == null) viewModel!!.selectedPlace = intent.getParcelableExtra("searchLocation")
            viewModel!!.currentPlace = intent.getParcelableExtra("currentLocation")
            // When the extra is missing this falls back to 3000, which bindClickListeners treats
            // as the destination mode.
            viewModel!!.searchType = intent.getIntExtra(
                "searchType",
                3000, )
            bindClickListeners()
        } else {
            // Without an intent the activity closes without setting a result.
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        setupMap()
    }

    private fun setupMap() {
        Logger.logDebugMessage(TAG, "setMapContents")
        val fm = supportFragmentManager
        // Reuses a map fragment already in the container, so only the first call builds and adds a
        // new one.
        mapFragment = fm.findFragmentById(R.id.flLocationSettingMapNaverMap) as MapFragment?
        if (mapFragment == null) {
            val options = NaverMapOptions()
                .mapType(NaverMap.MapType.Basic)
                .logoGravity(Gravity.START or Gravity.BOTTOM)
                .zoomControlEnabled(false)
                .zoomGesturesEnabled(true)
                .rotateGesturesEnabled(false)
                .tiltGesturesEnabled(false)
                .minZoom(5.0)
                .maxZoom(20.0)
                .contentPadding(0, 0, 0, dimensionHelper.dpToPixels(this, pinOffsetDp.toFloat()))
            mapFragment = MapFragment.newInstance(options)
            fm.beginTransaction()
                .add(R.id.flLocationSettingMapNaverMap, mapFragment!!)
                .commit()
        }
        // The map arrives later in this callback, so naverMap stays null and the confirm button
        // keeps its earlier state until then.
        mapFragment!!.getMapAsync { naverMap ->
            Logger.logDebugMessage(TAG, "setMapContents: getMapAsync")
            this@LocationSettingMapActivity.naverMap = naverMap
            val uiSettings = naverMap.uiSettings
            uiSettings.setRotateGesturesEnabled(false)
            uiSettings.setScrollGesturesFriction(0.3f)
            uiSettings.setZoomGesturesFriction(0.5f)
            naverMap.addOnCameraIdleListener {
                Logger.logErrorMessage(TAG, "onCameraIdle")
                // Camera idle also fires after programmatic moves. Only a move that began with a
                // gesture triggers a lookup. The flag is cleared once the lookup is requested, so
                // later button-driven moves do not trigger one.
                if (gestureMoving) {
                    gestureMoving = false
                    requestCenterAddress()
                }
            }
            naverMap.addOnCameraChangeListener { reason: Int, animated: Boolean ->
                if (reason == CameraUpdate.REASON_GESTURE) {
                    gestureMoving = true
                    // The confirm button is disabled while the pin moves, so the stale
                    // selectedPlace cannot be returned. updateViewState enables it again after a
                    // successful lookup. After a failed lookup it stays disabled until a later
                    // lookup succeeds.
                    binding.locationSettingButton.isEnabled = false
                    binding.pinPoiText.visibility = View.GONE
                    binding.pinAddressText.text = getString(R.string.location_setting_map_searching)
                }
            }
            // selectedPlace must be non-null here, because the start position comes from the
            // "searchLocation" extra.
            animateCamera(
                LatLng(
                    viewModel?.selectedPlace!!.latitude, viewModel?.selectedPlace!!.longitude
                )
            )

            // The button is enabled once the map is ready and the camera is headed to the start
            // place.
            binding.locationSettingButton.isEnabled = true
        }
    }

    private fun animateCamera(latLng: LatLng) {
        // Every programmatic move goes to zoom 16 whatever the user's zoom was. Its change reason
        // is not a gesture, so no lookup follows.
        val target = CameraUpdate.toCameraPosition(CameraPosition(latLng, zoomLevel.toDouble()))
        target.animate(CameraAnimation.Fly, flyDuration.toLong())
        naverMap?.moveCamera(target)
    }

    private fun requestCenterAddress() {
        Logger.logDebugMessage(TAG, "mapCenterPointToStartPoint")
        // Reads the camera target, which is the spot under the center pin, as the point to look
        // up.
        val cameraPosition = naverMap!!.cameraPosition
        val latLng = cameraPosition.target.toLatLng()
        Logger.logDebugMessage(TAG, "mapCenterPointToStartPoint " + latLng.latitude + " / " + latLng.longitude)
        // Packs the coordinates into a message under "lat" and "long". gpsHandler handles it on a
        // later pass of its looper rather than inside the idle callback.
        val msg = gpsHandler.obtainMessage()
        val bundle = Bundle()
        bundle.putDouble("long", latLng.longitude)
        bundle.putDouble("lat", latLng.latitude)
        msg.data = bundle
        gpsHandler.sendMessage(msg)
    }

    private val gpsHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // A Location used only to carry the two coordinates into reverseGeocode.
            val mNewStartingPoint = Location("")
            mNewStartingPoint.latitude = msg.data.getDouble("lat")
            mNewStartingPoint.longitude = msg.data.getDouble("long")
            reverseGeocode(mNewStartingPoint)
        }
    }

    private fun reverseGeocode(mNewStartingPoint: Location) {
        Logger.logDebugMessage(TAG, "gpsToLocationPoint")
        // Builds the label from the second comma-separated part of fullAddress. With a fullAddress
        // of "x, Seoul Jung-gu Euljiro 1, y", city "Seoul" and district "Jung-gu", currentAddress
        // is "Seoul Jung-gu Euljiro 1" and poiName becomes "Euljiro 1". A building name of "Tower"
        // makes poiName "Euljiro 1 Tower". If city and district are both null, poiName stays
        // empty.
        MapData().reverseGeocoding(mNewStartingPoint.latitude, mNewStartingPoint.longitude,"A10") { tmapAddress ->
            try {
                var poiName: String = ""
                // A fullAddress with no comma has no part at index 1. The exception goes to the
                // catch block, which shows the error dialog.
                val currentAddress: String = tmapAddress.fullAddress.split(",".toRegex(), limit = 0).toTypedArray().get(1).trim({ it <= ' ' })

                Logger.logDebugMessage(TAG, "strFullAddress:" + tmapAddress.fullAddress)
                if (tmapAddress.city != null)
                    // replace removes every occurrence of the city text, and trim drops spaces and
                    // control characters left at the ends.
                    poiName = currentAddress.replace(tmapAddress.city, "").trim({ it <= ' ' })

                if (tmapAddress.district != null)
                    // When city is null, the district is removed from the full currentAddress
                    // instead of from poiName.
                    poiName = (if (tmapAddress.city != null) poiName else currentAddress).replace(tmapAddress.district, "").trim({ it <= ' ' })

                // When there is no POI name, buildingName is cleared, so updateViewState hides the POI
                // label.
                if (tmapAddress.buildingName != null) {
                    poiName = "$poiName ${tmapAddress.buildingName}"
                    viewModel?.buildingName = tmapAddress.buildingName
                } else {
                    viewModel?.buildingName = null
                }
                viewModel?.address = currentAddress

                Logger.logDebugMessage(TAG, "poiName:$poiName")
                Logger.logDebugMessage(TAG, "currentAddress:$currentAddress")

                // The result goes in as the full address, label, short address, longitude, then
                // latitude. This is the Place the confirm button returns.
                viewModel?.selectedPlace = Place(
                    tmapAddress.fullAddress,
                    poiName,
                    currentAddress,
                    mNewStartingPoint.longitude,
                    mNewStartingPoint.latitude
                )
                // View updates go through handlers created with the activity, so they run on that
                // handler's looper rather than in the geocoding callback.
                updateHandler.sendEmptyMessage(0)
            } catch (e: Exception) {
                Logger.logException(TAG, "gpsToStartingPoint", e)
                errorHandler.sendEmptyMessage(0)
            }
        }
    }

    private val updateHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            updateViewState()
        }
    }

    /**
     * Reads the buildingName and address that reverseGeocode stored. Call it only after a
     * successful lookup, since address is used without a null check.
     */
    private fun updateViewState() {
        binding.locationSettingButton.isEnabled = true

        // POI
        if (viewModel?.buildingName == null) {
            binding.pinPoiText.visibility = View.GONE
        } else {
            binding.pinPoiText.visibility = View.VISIBLE
            binding.pinPoiText.text = viewModel!!.buildingName
        }

        // ADDRESS
        binding.pinAddressText.text = viewModel!!.address
    }

    private val errorHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            showGeocodingErrorDialog()
        }
    }

    private fun showGeocodingErrorDialog() {
        // The lookup can finish after the screen has started closing, and a dialog is not shown on
        // a finishing activity.
        if (!isFinishing) {
            val builder = CustomDialog.Builder(this, R.style.KNTDialogStyle)
            builder.setMessage(getString(R.string.home_alert_geocoding_error_desc))
            builder.setNeutralButton(R.string.common_alert_btn_ok, null)
            builder.create().show()
        }
    }

    /**
     * Called once from onCreate after the ViewModel is filled. It reads selectedPlace and
     * searchType, so the order matters.
     */
    fun bindClickListeners() {
        ClickGate.setOnSingleClickListener(binding.backButton) {
            super.onBackPressed()
        }

        // 현재 위치 버튼
        ClickGate.setOnSingleClickListener(binding.currentPointButton) {
            // Requires currentPlace to be non-null. The move is programmatic, so no reverse lookup
            // follows.
            animateCamera(LatLng(viewModel?.currentPlace!!.latitude, viewModel!!.currentPlace!!.longitude))
            // Uses the current location as the result without a reverse lookup, and shows its
            // address and memo on the pin labels.
            viewModel!!.selectedPlace = viewModel!!.currentPlace
            binding.pinPoiText.visibility = View.VISIBLE
            binding.pinPoiText.text = viewModel!!.currentPlace?.address
            binding.pinAddressText.text = viewModel!!.currentPlace?.memo
        }

        // 장소 설정 버튼
        ClickGate.setOnSingleClickListener(binding.locationSettingButton) {
            // Returns selectedPlace under "LocationMapLocation" with RESULT_OK. The back button
            // closes without setting a result.
            val intent = Intent()
            intent.putExtra("LocationMapLocation", viewModel?.selectedPlace)
            setResult(RESULT_OK, intent)
            super.onBackPressed()
        }

        // Starting labels follow the same mapping as the current-location button: address goes on
        // the POI label and memo on the address label.
        binding.pinPoiText.text = viewModel!!.selectedPlace?.address
        binding.pinAddressText.text = viewModel!!.selectedPlace?.memo

        // Departure pin and label are the default. searchType 3000, which is also the fallback
        // when the extra is missing, switches both to destination.
        var imgResId = R.drawable.img_map_pin_departure
        var btnLabel = getString(R.string.location_setting_map_btn_label_departure)
        if (viewModel!!.searchType == 3000) {
            imgResId = R.drawable.img_map_pin_destination_without_time
            btnLabel = getString(R.string.location_setting_map_btn_label_destination)
        }
        binding.centerBalloonImage.setImageResource(imgResId)
        binding.locationSettingButton.text = btnLabel
    }
}
