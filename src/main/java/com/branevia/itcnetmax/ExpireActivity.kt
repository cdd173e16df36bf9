/*
 * Shows a fixed layout drawn edge to edge behind the system bars, with no further logic or user
 * input handling.
 */
package com.branevia.itcnetmax

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class ExpireActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_expire)

    }
}
