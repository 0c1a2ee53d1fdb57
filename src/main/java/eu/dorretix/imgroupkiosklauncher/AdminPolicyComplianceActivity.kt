/*
 * Reports success to the activity that started it and closes at once, without showing anything.
 */
package eu.dorretix.imgroupkiosklauncher

import android.app.Activity
import android.os.Bundle

class AdminPolicyComplianceActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK)
        finish()
    }
}
