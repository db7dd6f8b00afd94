package app.scroll

/**
 * The speed ramp of an [AutoScroller]: it rises to 0.5 over [rampUpDuration] ms after [startTime], and
 * from [stopTime] (-1 while no stop is asked) runs from 1 - [stopValue] up to 1 over [rampDownDuration].
 */
class RampScroller(
    @JvmField val rampUpDuration: Int,
    @JvmField val rampDownDuration: Int,
    @JvmField val velocity: Float,
) {
    @JvmField var startTime = Long.MIN_VALUE
    @JvmField var stopTime = -1L
    @JvmField var deltaTime = 0L
    @JvmField var stopValue = 0f

    /** The ramp value at [time] (animation clock, ms). */
    fun getValueAt(time: Long): Float = when {
        time < startTime -> 0f
        stopTime < 0 || time < stopTime -> 0.5f * ((time - startTime) / rampUpDuration.toFloat()).coerceIn(0f, 1f)
        else -> 1 - stopValue + stopValue * ((time - stopTime) / rampDownDuration.toFloat()).coerceIn(0f, 1f)
    }
}
