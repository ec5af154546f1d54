/*
 * Holds the single required int argument insulinNotificationId for a navigation destination, keyed
 * by that name in an internal map. Instances come from reading a Bundle or SavedStateHandle, where
 * a missing key raises IllegalArgumentException, or from the nested Builder, whose constructors
 * always put the key, so the getter can rely on the value being present. toBundle and
 * toSavedStateHandle write the value back under the same key, and equals, hashCode and toString
 * all read it through the getter.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.addInsulin;

import android.os.Bundle;

import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class AddInsulinNotificationFragmentArgs implements NavArgs {
    /**
     * Raw map from argument name to boxed value; every read casts back to int, so only Integer
     * values may be stored under the key.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Leaves the map empty; the static readers fill it right after construction.
     */
    private AddInsulinNotificationFragmentArgs() {
    }

    /**
     * Copies the entries, so later changes to the Builder's map do not reach an instance already
     * built.
     */
    private AddInsulinNotificationFragmentArgs(HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    public static AddInsulinNotificationFragmentArgs fromBundle(Bundle bundle) {
        AddInsulinNotificationFragmentArgs __result = new AddInsulinNotificationFragmentArgs();
        // Sets the class loader before any read so that values stored in the bundle are
        // unparcelled with this class's loader.
        bundle.setClassLoader(AddInsulinNotificationFragmentArgs.class.getClassLoader());
        // The argument has no default, so its absence is an error rather than a fallback value.
        if (bundle.containsKey("insulinNotificationId")) {
            int insulinNotificationId;
            insulinNotificationId = bundle.getInt("insulinNotificationId");
            __result.arguments.put("insulinNotificationId", insulinNotificationId);
        } else {
            throw new IllegalArgumentException("Required argument \"insulinNotificationId\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    public static AddInsulinNotificationFragmentArgs fromSavedStateHandle(
            SavedStateHandle savedStateHandle) {
        AddInsulinNotificationFragmentArgs __result = new AddInsulinNotificationFragmentArgs();
        if (savedStateHandle.contains("insulinNotificationId")) {
            int insulinNotificationId;
            insulinNotificationId = savedStateHandle.get("insulinNotificationId");
            __result.arguments.put("insulinNotificationId", insulinNotificationId);
        } else {
            throw new IllegalArgumentException("Required argument \"insulinNotificationId\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    public int getInsulinNotificationId() {
        // Unboxing cast throws if the key was never set, which the factories and the Builder
        // prevent.
        return (int) arguments.get("insulinNotificationId");
    }

    @SuppressWarnings("unchecked")
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        if (arguments.containsKey("insulinNotificationId")) {
            int insulinNotificationId = (int) arguments.get("insulinNotificationId");
            __result.putInt("insulinNotificationId", insulinNotificationId);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    public SavedStateHandle toSavedStateHandle() {
        SavedStateHandle __result = new SavedStateHandle();
        if (arguments.containsKey("insulinNotificationId")) {
            int insulinNotificationId = (int) arguments.get("insulinNotificationId");
            __result.set("insulinNotificationId", insulinNotificationId);
        }
        return __result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        AddInsulinNotificationFragmentArgs that = (AddInsulinNotificationFragmentArgs) object;
        // Compares whether each side has the key first, then the id itself.
        if (arguments.containsKey("insulinNotificationId") != that.arguments.containsKey("insulinNotificationId")) {
            return false;
        }
        if (getInsulinNotificationId() != that.getInsulinNotificationId()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // The hash depends only on the id: for id 5 it is 31 * 1 + 5 = 36.
        result = 31 * result + getInsulinNotificationId();
        return result;
    }

    @Override
    public String toString() {
        return "AddInsulinNotificationFragmentArgs{"
                + "insulinNotificationId=" + getInsulinNotificationId()
                + "}";
    }

    /**
     * Mutable builder for creating the arguments in code; the int constructor sets the required
     * id, and the copy constructor starts from an existing instance's map.
     */
    public static final class Builder {
        private final HashMap arguments = new HashMap();

        public Builder(int insulinNotificationId) {
            this.arguments.put("insulinNotificationId", insulinNotificationId);
        }

        public Builder(AddInsulinNotificationFragmentArgs original) {
            this.arguments.putAll(original.arguments);
        }

        public AddInsulinNotificationFragmentArgs build() {
            AddInsulinNotificationFragmentArgs result = new AddInsulinNotificationFragmentArgs(arguments);
            return result;
        }

        public Builder setInsulinNotificationId(int insulinNotificationId) {
            this.arguments.put("insulinNotificationId", insulinNotificationId);
            return this;
        }

        public int getInsulinNotificationId() {
            return (int) arguments.get("insulinNotificationId");
        }
    }
}
