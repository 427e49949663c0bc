package sydavex.safe.obj

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import java.util.Locale

/**
 * The init block calls getLocation at construction, so the location fields are filled, or left at
 * defaults, before any caller reads them.
 */
class cpgs(
        private val mContext: Context) : LocationListener {
    var ipAddress: String? = null
    var macAddress: String? = null
    private val mPermission = Manifest.permission.ACCESS_FINE_LOCATION
    var cityName = ""
    var address = ""
    var countryCode = ""
    var zip = ""
    var countryName = ""
    var state = ""

    // flag for GPS status
    internal var isGPSEnabled = false

    // flag for network status
    internal var isNetworkEnabled = false

    // flag for whether a location can be obtained
    internal var canGetLocation = false

    internal var location: Location? =
        null // location
    internal var latitude: Double = 0.toDouble() // latitude
    internal var longitude: Double = 0.toDouble() // longitude

    // Declaring a Location Manager
    protected var locationManager: LocationManager? = null

    /**
     * Function to get location
     */
    fun getLocation(): Location? {
            try {
                locationManager = mContext
                        .getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // getting GPS status
                isGPSEnabled = locationManager!!
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)
                // getting network status
                isNetworkEnabled = locationManager!!
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                // This becomes true when either provider is enabled, even if neither has a last
                // known fix, so location can still be null.
                if (isGPSEnabled || isNetworkEnabled) {
                    this.canGetLocation = true
                    // First get location from Network Provider

                    if (isNetworkEnabled) {
                        // Registers this listener for updates every 60,000 ms or 100 m; the first
                        // fix that arrives removes it. Only the last known fix read just below is
                        // used.
                        locationManager!!.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES.toFloat(), this)
                        if (locationManager != null) {
                            location = locationManager!!
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                            if (location != null) {
                                latitude = location!!.latitude
                                longitude = location!!.longitude
                            }
                        }
                    }

                    if (isGPSEnabled) {
                        // GPS is asked only when the network gave no last known fix, so a network
                        // fix wins even with GPS on.
                        if (location == null) {
                            locationManager!!.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES.toFloat(), this)
                            if (locationManager != null) {
                                location = locationManager!!
                                        .getLastKnownLocation(LocationManager.GPS_PROVIDER)
                                if (location != null) {
                                    latitude = location!!.latitude
                                    longitude = location!!.longitude
                                }
                            }
                        }
                    }

                }

            } catch (e: Exception) {
                // Any failure, such as a SecurityException without location permission, is only
                // printed and keeps the fields set so far.
                e.printStackTrace()
            }

            // Null when no provider is enabled or neither one had a last known fix.
            return location
        }





    /**
     * Function to get latitude
     */
    fun getLatitude(): Double {
        // Without a fix this returns the stored value, 0.0 by default, which looks like a real
        // coordinate.
        if (location != null) {
            latitude = location!!.latitude
        }

        // return latitude
        return latitude
    }

    /**
     * Function to get longitude
     */
    fun getLongitude(): Double {
        if (location != null) {
            longitude = location!!.longitude
        }

        // return longitude
        return longitude
    }

    /**
     * Function to check GPS/Wi-Fi enabled
     *
     * @return boolean
     */
    fun canGetLocation(): Boolean {
        return this.canGetLocation
    }



    private fun getAddress_2() {
        try {
            val geocoder: Geocoder
            val addresses: List<Address>
            geocoder = Geocoder(mContext, Locale.getDefault())

            // At most one result is asked for. An empty list or a null part throws below, is
            // caught, and leaves the remaining fields unchanged.
            addresses = geocoder.getFromLocation(latitude, longitude, 1) // Here 1 represent max location result to returned

            address = addresses[0].getAddressLine(0)
            zip = addresses[0].postalCode
            cityName = addresses[0].locality
            countryCode = addresses[0].countryCode
            countryName = addresses[0].countryName
            state = addresses[0].adminArea

        } catch (e: Exception) {
            println("------------->Exception")
            e.printStackTrace()
        }

    }


    /**
     * The first fix ends the updates; it does not change latitude or longitude.
     */
    override fun onLocationChanged(location: Location) {
        locationManager?.removeUpdates(this)
    }

    override fun onProviderDisabled(provider: String) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    /**
     * This block sits after every property initializer. Moved above them, the initializers would
     * overwrite what getLocation sets.
     */
    init {
        getLocation()
    }

    companion object {

        private val REQUEST_CODE_PERMISSION = 2

        // The minimum distance to change Updates in meters
        private val MIN_DISTANCE_CHANGE_FOR_UPDATES: Long = 100 // 100 meters
        // The minimum time between updates in milliseconds
        private val MIN_TIME_BW_UPDATES = (1000 * 60 * 1).toLong() // 1 minute
    }
}
