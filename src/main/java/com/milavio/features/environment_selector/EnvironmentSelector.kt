/*
 * Start-up activity where the user taps one of three cards to pick an Environment. onCreate binds
 * each card to a handler, and each handler calls selectEnvironment with its value.
 * selectEnvironment stores the choice in the shared PackageLogic singleton and then opens the main
 * activity for the current app type. The selector finishes itself once the next activity is
 * started.
 */
package com.milavio.features.environment_selector

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.milavio.R
import com.milavio.logic.PackageLogic
import com.milavio.ui.activities.BackupAppActivity
import com.milavio.ui.activities.ContactsAppActivity
import com.milavio.ui.activities.MergeAppActivity

class EnvironmentSelector : AppCompatActivity() {

    private fun onStageClick(view: View) {
        selectEnvironment(Environment.STAGE)
    }

    private fun onLushaClick(view: View) {
        selectEnvironment(Environment.LUSHA)
    }

    private fun onProductionClick(view: View) {
        selectEnvironment(Environment.PRODUCTION)
    }

    /**
     * The environment is stored before openAppActivity runs, so it is already set when the next
     * activity is started.
     */
    private fun selectEnvironment(environment: Environment) {
        PackageLogic.getInstance().setEnvironment(environment)
        openAppActivity()
    }

    private fun openAppActivity() {
        val packageLogic = PackageLogic.getInstance()
        // The first true check wins. Dialer and contacts apps both open ContactsAppActivity. If no
        // app type matches, an IllegalArgumentException is thrown and no activity is started.
        val clazz = when {
            packageLogic.isDialerApp() -> ContactsAppActivity::class.java
            packageLogic.isContactsApp() -> ContactsAppActivity::class.java
            packageLogic.isBackupApp() -> BackupAppActivity::class.java
            packageLogic.isMergeApp() -> MergeAppActivity::class.java
            else -> throw IllegalArgumentException("Invalid app type")
        }

        startActivity(Intent(this, clazz))
        // Finishing takes the selector off the back stack, so pressing back in the app activity
        // does not return here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_environment_selector)

        val stageContainer = findViewById<CardView>(R.id.stage_container)!!
        val lushaContainer = findViewById<CardView>(R.id.lusha_container)!!
        val prodContainer = findViewById<CardView>(R.id.prod_container)!!

        // Bound method references work as View.OnClickListener because each handler takes the
        // clicked View.
        stageContainer.setOnClickListener(this::onStageClick)
        lushaContainer.setOnClickListener(this::onLushaClick)
        prodContainer.setOnClickListener(this::onProductionClick)
    }
}
