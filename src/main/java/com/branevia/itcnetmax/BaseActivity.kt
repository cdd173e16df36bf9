package com.branevia.itcnetmax

import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Applies the language stored in LanguagePrefs each time a screen is created, so a language
 * changed elsewhere takes effect when the screen starts again.
 */
open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        getSharedPreferences("LanguagePrefs", MODE_PRIVATE).getString("language", null)?.let {
            val locale = Locale(it)
            Locale.setDefault(locale)
            val config = Configuration(resources.configuration)
            config.setLocale(locale)
            resources.updateConfiguration(config, resources.displayMetrics)
        }
        super.onCreate(savedInstanceState)
    }
}
