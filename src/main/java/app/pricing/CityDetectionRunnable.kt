package app.pricing

import ru.s8.price.MainActivity

/**
 * Reports a city detection on the main thread. status 3 is success, with city the detected
 * settlement; any other status is a failure, with city the one shown before (0 no fix, 1 the fix
 * is missing accuracy or over 120 m, 2 no city name for the place, 4 an error).
 */
class CityDetectionRunnable(
    private val activity: MainActivity,
    private val city: String,
    private val status: Int,
) : Runnable {

    override fun run() {
        if (status == 3) {
            activity.btnDetectCity.isEnabled = true
            activity.cityName = city
            activity.updateCityLabel()
            return
        }
        val reason = when (status) {
            0 -> "нет координат"
            1 -> "низкая точность"
            2 -> "город не найден"
            else -> "ошибка"
        }
        activity.onCityDetectFailed(city, reason)
    }
}
