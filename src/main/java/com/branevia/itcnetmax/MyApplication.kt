/*
 * Keeps a static reference to the running Application, set in onCreate, and initializes Firebase.
 * getInstance and appContext throw if they are used before onCreate runs.
 */
package com.branevia.itcnetmax

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp

class MyApplication : Application() {
    companion object {
        private lateinit var instance: MyApplication

        fun getInstance(): MyApplication = instance

        val appContext: Context
            get() = instance.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        FirebaseApp.initializeApp(this)
    }

}
