/*
 * Builds the navigation action from the insulin notification list to the add-insulin-notification
 * destination, carrying one int argument. The static factory creates the nested action object,
 * which keeps the id in a map, lets it be replaced through a chained setter, and turns it into a
 * Bundle under the key insulinNotificationId, the same key
 * AddInsulinNotificationFragmentArgs.fromBundle requires on the receiving side. Equality and
 * hashing combine the id with the action resource id.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.listInsulin;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import java.util.HashMap;

import no.garvavo.diabetesdiary.R;

public class InsulinNotificationListFragmentDirections {
  private InsulinNotificationListFragmentDirections() {
  }

  /**
   * The id is required, so it is taken here and the action always starts with the key set.
   */
  public static ActionInsulinNotificationListFragmentToAddInsulinNotificationFragment actionInsulinNotificationListFragmentToAddInsulinNotificationFragment(
      int insulinNotificationId) {
    return new ActionInsulinNotificationListFragmentToAddInsulinNotificationFragment(insulinNotificationId);
  }

  public static class ActionInsulinNotificationListFragmentToAddInsulinNotificationFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionInsulinNotificationListFragmentToAddInsulinNotificationFragment(
        int insulinNotificationId) {
      this.arguments.put("insulinNotificationId", insulinNotificationId);
    }

    /**
     * Overwrites the id and returns the same object so calls can be chained before navigating.
     */
    public ActionInsulinNotificationListFragmentToAddInsulinNotificationFragment setInsulinNotificationId(
        int insulinNotificationId) {
      this.arguments.put("insulinNotificationId", insulinNotificationId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      // A new Bundle is built on each call, so changes made after one call do not alter a Bundle
      // already returned.
      Bundle __result = new Bundle();
      if (arguments.containsKey("insulinNotificationId")) {
        int insulinNotificationId = (int) arguments.get("insulinNotificationId");
        __result.putInt("insulinNotificationId", insulinNotificationId);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_insulinNotificationListFragment_to_addInsulinNotificationFragment;
    }

    public int getInsulinNotificationId() {
      return (int) arguments.get("insulinNotificationId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ActionInsulinNotificationListFragmentToAddInsulinNotificationFragment that = (ActionInsulinNotificationListFragmentToAddInsulinNotificationFragment) object;
      if (arguments.containsKey("insulinNotificationId") != that.arguments.containsKey("insulinNotificationId")) {
        return false;
      }
      if (getInsulinNotificationId() != that.getInsulinNotificationId()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Combines the id and the action id, the same two values equals compares.
      result = 31 * result + getInsulinNotificationId();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionInsulinNotificationListFragmentToAddInsulinNotificationFragment(actionId=" + getActionId() + "){"
          + "insulinNotificationId=" + getInsulinNotificationId()
          + "}";
    }
  }
}
