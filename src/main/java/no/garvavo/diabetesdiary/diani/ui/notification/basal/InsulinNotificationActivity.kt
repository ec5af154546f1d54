/*
 * Hosts a navigation graph of reminder screens and sends the action bar's Up arrow through its
 * NavController.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import no.garvavo.diabetesdiary.R

/**
 * Hosts the basal insulin reminders: the list and the add/edit screen of the navigation graph.
 */
class InsulinNotificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.basal_notifications_title)
        setContentView(R.layout.diani_activity_insulin_notification)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The cast fails if the layout's host fragment is not a NavHostFragment.
        val navHost = supportFragmentManager.findFragmentById(R.id.diani_insulin_notification_nav_host) as NavHostFragment
        // Up first goes back within the graph. The activity closes only when there is no earlier
        // destination.
        if (!navHost.navController.navigateUp()) finish()
        return true
    }
}
