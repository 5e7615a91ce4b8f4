package unnamed

/** A market and the sum of the day's bids on it. */
data class Total(val selectedButton: String, val bidAmount: Int)
