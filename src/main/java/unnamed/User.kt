package unnamed

/** One registered user, filled from a "users" document. */
data class User(
    var name: String = "",
    var phone: String = "",
    var password: String = ""
)
