package unnamed

/** One stored bid, filled from a "bids" document. */
data class BidData(
    var bidNumber: String = "",
    var selectedButton: String = "",
    var gameType: String = "",
    var status: String = "",
    var bidAmount: Long = 0,
    var winningAmount: Long = 0,
    var timestamp: Long = 0
)
