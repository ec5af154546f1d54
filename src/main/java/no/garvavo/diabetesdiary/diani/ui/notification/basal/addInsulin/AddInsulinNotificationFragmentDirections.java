/*
 * Offers one static factory that returns a navigation action, with no arguments, leading from the
 * add-insulin-notification destination to the insulin notification list destination; the class
 * itself cannot be instantiated.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.addInsulin;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import no.garvavo.diabetesdiary.R;

public class AddInsulinNotificationFragmentDirections {
    private AddInsulinNotificationFragmentDirections() {
    }

    public static NavDirections actionAddInsulinNotificationFragmentToInsulinNotificationListFragment() {
        ActionOnlyNavDirections action = new ActionOnlyNavDirections(R.id.action_addInsulinNotificationFragment_to_insulinNotificationListFragment);
        return action;
    }
}
