/*
 * Keeps the list of external packages allowed to use the diary's IPC and decides for each request
 * whether its sender may proceed. The list lives in a static field shared by every instance; it is
 * loaded lazily from a private SharedPreferences string set of JSON entries, and each change
 * writes the whole list back. Every entry has pending and enabled flags. checkAuthorization passes
 * only a package that is enabled and not pending, and sends unknown or pending-and-disabled
 * senders to ManageIpcActivity for a decision.
 */
package no.garvavo.diabetesdiary.ipc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import no.garvavo.diabetesdiary.ManageIpcActivity;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class IpcAuthorizationManager
{
    private static final String sIpcSettings = "ipc_settings";
    private static final String sIpcAuthorizedApps = "ipc_authorized_apps";

    private Context mContext;
    /**
     * Once loaded, the cache is reused by later instances and preferences are not read again, so
     * changes must go through this class to keep the cache and the stored set in step.
     */
    private static List<IpcConsumer> authorizedIpcs;

    public IpcAuthorizationManager(Context context)
    {
        mContext = context;
    }

    /**
     * Appends even when the package is already listed; entries with identical JSON collapse into
     * one when saved. The returned list is the shared cache itself, not a copy.
     */
    public ArrayList<IpcConsumer> addAuthorization(IpcConsumer app)
    {
        if(authorizedIpcs == null)
        {
            authorizedIpcs = loadAuthorizedApps();
        }

        authorizedIpcs.add(app);
        saveAuthorizedApps(authorizedIpcs);

        return (ArrayList) authorizedIpcs;
    }

    /**
     * Matches by package name only, regardless of the pending and enabled flags.
     */
    public boolean hasAuthorization(IpcConsumer app)
    {
        if(authorizedIpcs == null)
            authorizedIpcs = loadAuthorizedApps();

        boolean contains = false;

        for (IpcConsumer authorizedIpc : authorizedIpcs)
        {
            if ((authorizedIpc.getPackageName()).equals(app.getPackageName()))
            {
                contains = true;
            }
        }

        return contains;
    }

    /**
     * Removes every entry with the package name, duplicates included, through the iterator so the
     * list can shrink while it is walked.
     */
    public ArrayList<IpcConsumer> removeAuthorization(IpcConsumer app)
    {
        if(authorizedIpcs == null)
        {
            authorizedIpcs = loadAuthorizedApps();
        }

        ListIterator<IpcConsumer> it = authorizedIpcs.listIterator();

        while(it.hasNext())
        {
            IpcConsumer authorizedIpc = it.next();
            if ((authorizedIpc.getPackageName()).equals(app.getPackageName()))
            {
                it.remove();
            }
        }

        saveAuthorizedApps(authorizedIpcs);

        return (ArrayList) authorizedIpcs;
    }

    /**
     * The matching entry is replaced by the object app.setEnabled returns, so the caller's entry,
     * not the stored one, ends up in the list. set does not change the list's size, so the
     * for-each loop can continue.
     */
    public ArrayList<IpcConsumer> changeAuthorizationEnabled(IpcConsumer app, boolean enabled)
    {
        if (authorizedIpcs == null)
        {
            authorizedIpcs = loadAuthorizedApps();
        }

        for (IpcConsumer authorizedIpc : authorizedIpcs)
        {
            if ((authorizedIpc.getPackageName()).equals(app.getPackageName()))
            {
                authorizedIpcs.set(authorizedIpcs.indexOf(authorizedIpc), app.setEnabled(enabled));
            }
        }

        saveAuthorizedApps(authorizedIpcs);

        return (ArrayList) authorizedIpcs;
    }

    /**
     * Works like changeAuthorizationEnabled, but for the pending flag.
     */
    public ArrayList<IpcConsumer> changeAuthorizationPending(IpcConsumer app, boolean pending)
    {
        if (authorizedIpcs == null)
        {
            authorizedIpcs = loadAuthorizedApps();
        }

        for (IpcConsumer authorizedIpc : authorizedIpcs)
        {
            if ((authorizedIpc.getPackageName()).equals(app.getPackageName()))
            {
                authorizedIpcs.set(authorizedIpcs.indexOf(authorizedIpc), app.setPending(pending));
            }
        }

        saveAuthorizedApps(authorizedIpcs);

        return (ArrayList) authorizedIpcs;
    }

    public boolean checkAuthorization(Intent intent)
    {
        if(authorizedIpcs == null)
        {
            authorizedIpcs = loadAuthorizedApps();
        }

        String packageIdentifier = intent.getStringExtra("PACKAGE_IDENTIFIER");
        // These defaults treat an unlisted package as pending and disabled, so it is prompted for
        // like a new app. If a package is listed twice, the last match decides.
        boolean pending = true;
        boolean enabled = false;

        ListIterator<IpcConsumer> iterator = ((List<IpcConsumer>)authorizedIpcs).listIterator();

        while (iterator.hasNext())
        {
            IpcConsumer authorizedIpc = iterator.next();
            if ((authorizedIpc.getPackageName()).equals(packageIdentifier))
            {
                pending = authorizedIpc.getPending();
                enabled = authorizedIpc.getEnabled();
            }
        }

        // Pending and disabled opens ManageIpcActivity with the caller's extras and refuses the
        // request. Enabled and not pending passes. The other two combinations refuse without a
        // prompt.
        if (pending && !enabled)
        {
            Intent ai = new Intent(mContext, ManageIpcActivity.class);
            ai.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            ai.putExtras(intent.getExtras());
            mContext.getApplicationContext().startActivity(ai);

            return false;
        }
        else if (!pending && enabled)
        {
            return true;
        }

        return false;
    }

    /**
     * Variant for Messenger requests, where the package name travels in the Bundle held in
     * message.obj.
     */
    public boolean checkAuthorization(Message message)
    {
        if(authorizedIpcs == null)
        {
            authorizedIpcs = loadAuthorizedApps();
        }

        Bundle bundle = (Bundle)message.obj;

        String packageIdentifier = bundle.getString("PACKAGE_IDENTIFIER");
        // The named package must be the sender's own; the system sets sendingUid from API 22 on.
        if (Build.VERSION.SDK_INT >= 22) {
            String[] senderPackages = mContext.getPackageManager().getPackagesForUid(message.sendingUid);
            // An unknown uid gives a null array; that case, or a sender that does not own the
            // named package, is refused at once without a prompt.
            if (senderPackages == null || !Arrays.asList(senderPackages).contains(packageIdentifier))
                return false;
        }
        Bundle extras = new Bundle();
        // The whole message goes to ManageIpcActivity under AUTHORIZATION_MESSAGE, so the activity
        // receives the request that triggered the prompt.
        extras.putParcelable("AUTHORIZATION_MESSAGE", message);
        boolean pending = true;
        boolean enabled = false;

        for (IpcConsumer authorizedIpc : authorizedIpcs)
        {
            if ((authorizedIpc.getPackageName()).equals(packageIdentifier))
            {
                pending = authorizedIpc.getPending();
                enabled = authorizedIpc.getEnabled();
            }
        }

        if (pending && !enabled)
        {
            Intent i = new Intent(mContext, ManageIpcActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("PACKAGE_IDENTIFIER", packageIdentifier);
            i.putExtras(extras);
            mContext.getApplicationContext().startActivity(i);

            return false;
        }
        else if (!pending && enabled)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns a new list, so changing it leaves the cache untouched, unlike the lists the mutators
     * return.
     */
    public ArrayList<IpcConsumer> getPendingApps()
    {
        if (authorizedIpcs == null)
        {
            authorizedIpcs = loadAuthorizedApps();
        }

        List<IpcConsumer> pendingApps = new ArrayList<IpcConsumer>();

        for (IpcConsumer authorizedApp : authorizedIpcs)
        {
            if (authorizedApp.getPending())
            {
                pendingApps.add(authorizedApp);
            }
        }

        return (ArrayList) pendingApps;
    }

    /**
     * Returns every entry that is not pending, enabled or not; together with getPendingApps it
     * splits the list in two.
     */
    public ArrayList<IpcConsumer> getAuthorizedApps()
    {
        if (authorizedIpcs == null)
        {
            authorizedIpcs = loadAuthorizedApps();
        }

        List<IpcConsumer> authorizedApps = new ArrayList<IpcConsumer>();

        for (IpcConsumer authorizedApp : authorizedIpcs)
        {
            if (!authorizedApp.getPending())
            {
                authorizedApps.add(authorizedApp);
            }
        }

        return (ArrayList) authorizedApps;
    }

    private void saveAuthorizedApps(List<IpcConsumer> authorizedApps)
    {
        if(authorizedApps == null)
            return;

        SharedPreferences settings = mContext.getSharedPreferences(sIpcSettings, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Each entry is stored as its JSON text; a string set keeps no order and holds identical
        // texts only once.
        Set<String> apps = new HashSet<String>();

        for (int i = 0; i < authorizedApps.size(); i++)
        {
            apps.add(authorizedApps.get(i).buildJSON().toString());
        }

        editor.putStringSet(sIpcAuthorizedApps, apps);
        // commit writes synchronously and returns only after the preferences are saved.
        editor.commit();
    }

    /**
     * Builds a fresh list on each call without touching the cache. An absent key gives an empty
     * list, and an entry whose JSON fails to parse is skipped.
     */
    public ArrayList<IpcConsumer> loadAuthorizedApps()
    {
        SharedPreferences settings = mContext.getSharedPreferences(sIpcSettings, Context.MODE_PRIVATE);
        List<IpcConsumer> authorizedApps = new ArrayList<IpcConsumer>();

        Set<String> apps = settings.getStringSet(sIpcAuthorizedApps, null);

        if (apps == null)
        {
            return (ArrayList) authorizedApps;
        }

        for (String appobj : apps)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(appobj);
                authorizedApps.add(new IpcConsumer(mContext, jsonObj));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return (ArrayList) authorizedApps;
    }
}
