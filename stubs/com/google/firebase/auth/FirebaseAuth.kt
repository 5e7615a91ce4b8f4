// Stand-in for Firebase Authentication (a sign-in service, not served here). The app signs users in
// against its own users collection and only asks for this instance, so it holds no state.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
