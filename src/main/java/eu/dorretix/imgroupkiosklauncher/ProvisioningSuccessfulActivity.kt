/*
 * Starts MainActivity as soon as it is created, in a new task, reusing an existing top instance
 * and clearing activities above it. It then reports RESULT_OK to its caller and finishes itself.
 */
package eu.dorretix.imgroupkiosklauncher

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class ProvisioningSuccessfulActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        startActivity(launchIntent)
        setResult(RESULT_OK)
        finish()
    }
}
