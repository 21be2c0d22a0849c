/*
 * Backend settings: the base URL (set from the tracking channel or the stored base_url) and the
 * daily auto check-out and reminder times, as "HH:mm" in the device's zone.
 */
package config

object ApiConfig {

    @JvmField
    var baseUrl: String? = null

    @JvmStatic
    fun autoCheckoutTime(): String = "22:00"

    @JvmStatic
    fun reminderTime(): String = "21:45"

    @JvmStatic
    fun environmentName(): String = if (baseUrl?.startsWith("http://127.0.0.1") == true) "local" else "production"
}
