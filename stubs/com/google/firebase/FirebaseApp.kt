// Stand-in for Firebase's FirebaseApp (Firebase is not served here): a plain app registry that lets
// the screens' "initialize if none" step run. It connects to nothing.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = apps.toList()

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = FirebaseApp().also { apps.add(it) }
    }
}
