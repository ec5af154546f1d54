/*
 * Holds one client app's package name and its enabled and pending flags, plus an icon and a
 * display label looked up through PackageManager when the object is built. It can be built from
 * explicit values or from a JSONObject with the keys "package_name", "enabled" and "pending".
 * buildJSON writes the same three keys back, so a JSON round trip keeps the package name and
 * flags, while the icon and label are looked up again on each construction. The setters return
 * this so that calls can be chained.
 */
package no.garvavo.diabetesdiary.ipc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class IpcConsumer {
    /**
     * These keys are shared by the JSON constructor and buildJSON, so renaming one changes both
     * the stored format and the format that is read back.
     */
    private static final String sPackageName = "package_name";
    private static final String sEnabled = "enabled";
    private static final String sPending = "pending";

    private String mPackageName;
    private String mName;
    private Drawable mIcon;
    private boolean mEnabled;
    private boolean mPending;

    public IpcConsumer(Context context, String packageName, boolean enabled,
            boolean pending) {
        mEnabled = enabled;
        mPending = pending;
        mPackageName = packageName;

        try {
            // If the package is not installed, the icon stays null, so getIcon can return null.
            mIcon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mIcon = null;
        }

        ApplicationInfo ai;
        try {
            // getPackageName reads mPackageName, so that field must be assigned before this lookup
            // runs.
            ai = context.getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // Uses the app's label when the package was found and "(unknown)" otherwise.
        final String applicationName = (String) (ai != null ? context.getPackageManager()
                .getApplicationLabel(ai) : "(unknown)");
        mName = applicationName;

    }

    public IpcConsumer(Context context, JSONObject object) {

        // The keys are read in this order. If one is missing or has the wrong type, the exception
        // is logged and the fields after it keep their defaults; for example, a missing "enabled"
        // leaves all three at false or null.
        try {
            mEnabled = object.getBoolean(sEnabled);
            mPackageName = object.getString(sPackageName);
            mPending = object.getBoolean(sPending);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mIcon = context.getPackageManager().getApplicationIcon(mPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mIcon = null;
        }

        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String applicationName = (String) (ai != null ? context.getPackageManager()
                .getApplicationLabel(ai) : "(unknown)");
        mName = applicationName;
    }

    public String getName() {
        return mName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public boolean getPending() {
        return mPending;
    }

    public IpcConsumer setEnabled(boolean b) {
        mEnabled = b;
        return this;
    }

    public IpcConsumer setPending(boolean b) {
        mPending = b;
        return this;
    }

    /**
     * Only the package name and the two flags are written; the icon and name are rebuilt from the
     * package on load.
     */
    public JSONObject buildJSON() {
        JSONObject obj = new JSONObject();

        try {
            obj.put(sPackageName, getPackageName());
            obj.put(sEnabled, getEnabled());
            obj.put(sPending, getPending());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

}
