package no.garvavo.diabetesdiary.ipc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentManager;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.statsTools.OnClickDialogListenerStats;
import no.garvavo.diabetesdiary.tools.TailoringImportToolDialog;
import no.garvavo.diabetesdiary.tools.TailoringPreferences;

/**
 * Two builds of the app that differ only by package name. The "remote" version is always the build
 * that is not the current one.
 */
public class Tools{
    public final static int CLASSIC_VERSION=1;
    public final static int TAILORING_VERSION=2;

    public final static String CLASSIC_VERSION_PACKAGE_NAME="no.garvavo.diabetesdiary";
    public final static String TAILORED_VERSION_PACKAGE_NAME="no.garvavo.diabetesdiarytailoring";

    /**
     * Despite its name, this checks whether the other build is installed. From the tailored build
     * it looks for the classic package. Presence is decided only by whether NameNotFoundException
     * is thrown.
     */
    public static boolean isTailoringPackageInstalled(Context context){
        PackageManager pm=context.getPackageManager();
        String strName;
        if(getCurrentVersion(context)==CLASSIC_VERSION){
            strName=TAILORED_VERSION_PACKAGE_NAME;
        }else{
            strName=CLASSIC_VERSION_PACKAGE_NAME;
        }
        try{
            pm.getPackageInfo(strName, PackageManager.GET_ACTIVITIES);
            return true; //The package is installed
        }
        catch(PackageManager.NameNotFoundException e){
            return false; //The package is not installed
        }
    }



    /**
     * Only the exact classic package name counts as classic. Any other package name is treated as
     * tailoring.
     */
    public static int getCurrentVersion(Context context){
        String packageName=context.getPackageName();
        if(packageName.equals(CLASSIC_VERSION_PACKAGE_NAME)){//test if the app is the classical or the tailored one
            return CLASSIC_VERSION;
        }
        else{
            return TAILORING_VERSION;
        }
    }

    /**
     * Display name of the other build, the opposite of getCurrentVersionName.
     */
    public static String getRemoteVersionName(Context context){
        String packageName=context.getPackageName();
        if(packageName.equals(CLASSIC_VERSION_PACKAGE_NAME)){//test if the app is the classical or the tailored one
            return context.getString(R.string.ipc_tailoring_version);
        }
        else{
            return context.getString(R.string.ipc_classical_version);
        }
    }

    public static String getCurrentVersionName(Context context){
        String packageName=context.getPackageName();
        if(packageName.equals(CLASSIC_VERSION_PACKAGE_NAME)){//test if the app is the classical or the tailored one
            return context.getString(R.string.ipc_classical_version);
        }
        else{
            return context.getString(R.string.ipc_tailoring_version);
        }
    }



    public static String getRemoteVersionPackageName(Context context){
        String packageName=context.getPackageName();
        if(packageName.equals(CLASSIC_VERSION_PACKAGE_NAME)){//test if the app is the classical or the tailored one
            return TAILORED_VERSION_PACKAGE_NAME;
        }
        else{
            return CLASSIC_VERSION_PACKAGE_NAME;
        }

    }


    /**
     * Shows a dialog asking the user if wants to import the other version data.
     * @param act the parent activity
     */
    public static void showDialogTailoringVersion(Activity act, FragmentManager manager){
        // Each branch sets its analytics label before trackClick. Import opens the import tool
        // dialog. Declining stores CANCELLED_BY_USER and then explains how to import later.
        DialogInterface.OnClickListener listener=new OnClickDialogListenerStats((DiabetesDiaryApplication) act.getApplication(), act.getClass().getSimpleName(), "TaloringInstalled") {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        setLabel("ImportDataFromTailoring"); //User decides to import data from the tailoring version
                        trackClick();
                        TailoringImportToolDialog.newInstance("TailoringImportToolsDialog")
                                .show(manager, "tailoring_import_tool_dialog");
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        setLabel("DoNotImportTailoringData"); //User decides not to import data from the tailoring version
                        trackClick();
                        TailoringPreferences tailoringPreferences=new TailoringPreferences(act.getApplicationContext());
                        tailoringPreferences.setTailoringDatabaseImportStatus(TailoringPreferences.TAILORING_DATABASE_IMPORT_STATE.CANCELLED_BY_USER);
                        dialog.dismiss();
                        showDialogFurtherImportInformation(act);
                        break;
                }
            }
        };

        // One listener serves both buttons. Leaving the dialog by back or an outside touch runs
        // neither branch, so nothing is stored.
        new AlertDialog.Builder(act).setMessage(act.getString(R.string.tailoring_version_detected))
                .setPositiveButton(act.getString(R.string.tailoring_import),
                        listener)
                .setNegativeButton(act.getString(R.string.tailoring_do_not_import),
                        listener
                )
                .show();

    }

    /**
     * Shows a dialog with a message of further information about the option to import data from the other app version.
     * @param activity the parent activity
     */
    public static void showDialogFurtherImportInformation(final Activity activity){
        // The OK button only closes the dialog.
        DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        };

        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.tailoring_future_database_import_help))
                .setPositiveButton(activity.getString(R.string.ok),
                        listener)
                .show();
    }

}
