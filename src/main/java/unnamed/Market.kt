package unnamed

/** A market and the hour and minute (24-hour) at which it closes. */
data class Market(val name: String, val hour: Int, val minute: Int)
