/*
 * Stand-in: managed dialogs as Android makes them, a correction of the host (Robolectric's Activity
 * shadow asks only onCreateDialog(id), and its dismissDialog knows no dialog made otherwise). In
 * force for every run through robolectric.properties.
 */
package standin.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * showDialog(id, args) asks onCreateDialog(id, args), which the setup screens override, and
 * onPrepareDialog; dismissDialog(id) dismisses the dialog made for the id. The dialogs and the last
 * shown id are kept where Robolectric's Activity shadow keeps them.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    @RealObject
    private Activity real;
    // Robolectric's own record of the dialogs made per id, so its getDialogById and removeDialog see them
    private final Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(real, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null)
                return false;
            dialogs.put(id, dialog);
        }
        ReflectionHelpers.setField(this, "lastShownDialogId", id);
        ReflectionHelpers.callInstanceMethod(real, "onPrepareDialog", ClassParameter.from(int.class, id),
                ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null)
            throw new IllegalArgumentException("no dialog with id " + id + " was ever shown");
        dialog.dismiss();
    }
}
