/*
 * Checks that the tailoring import dialog, started from the home screen, takes the records of the
 * package named by Tools.TAILORED_VERSION_PACKAGE_NAME through IPCClientService without adding
 * duplicates. Robolectric installs that package, authorizes this package as its consumer, and
 * routes binds for its IpcService to this app's own IpcService binder. Binds for IPCClientService
 * get the client's binder. Halfway through, the test pauses and resumes the home screen after the
 * first batch has been added. It then checks that IPCClientService was started again, that the
 * import still finishes, and that no error is logged.
 */
package no.garvavo.diabetesdiary.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.HomeScreenActivity;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.bluetooth.PolymapBluetoothServerTest;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.ipc.IPCClientService;
import no.garvavo.diabetesdiary.ipc.IpcAuthorizationManager;
import no.garvavo.diabetesdiary.ipc.IpcConsumer;
import no.garvavo.diabetesdiary.ipc.IpcService;
import no.garvavo.diabetesdiary.ipc.Tools;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;

/**
 * Importing from the other build of the app: the client service gets its statistics and records
 * through IpcService (here the other build's service is this app's own, on the same database, so
 * every record it gets is one the diary has already).
 */
@RunWith(RobolectricTestRunner.class)
public class TailoringImportToolDialogTest {

    @Test
    public void importsEveryRecordOfTheOtherBuildWithoutDuplicates() throws Exception {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        SyncDBSession db = new SyncDBSession(app.getDBInstance());
        // Two glucose records and one insulin record; since the remote service reads this same
        // database, the glucose count must still be 2 at the end.
        db.addRecord(new GlucoseRecord(1700000000, 110));
        db.addRecord(new GlucoseRecord(1700003600, 140));
        db.addRecord(new InsulinRecord(1700000000, 6f));
        db.close();

        // The other build is installed, lets this one read, and is bound through its IpcService.
        PackageInfo other = new PackageInfo();
        other.packageName = Tools.TAILORED_VERSION_PACKAGE_NAME;
        // The other build must look installed for the tailoring version dialog to offer the
        // import.
        shadowOf(app.getPackageManager()).installPackage(other);
        // Registers this package as an authorized IPC consumer, so IpcService answers its
        // requests.
        new IpcAuthorizationManager(app).addAuthorization(new IpcConsumer(app, app.getPackageName(), true, false));
        ComponentName remote = new ComponentName(Tools.TAILORED_VERSION_PACKAGE_NAME, IpcService.class.getName());
        // Any bind to the other build's IpcService component gets the binder of an IpcService
        // created here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(remote), remote,
                Robolectric.buildService(IpcService.class).create().get().onBind(new Intent()));
        ServiceController<IPCClientService> client = Robolectric.buildService(IPCClientService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IPCClientService.class),
                client.get().onBind(new Intent()));

        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        FragmentActivity home = controller.get();
        Tools.showDialogTailoringVersion(home, home.getSupportFragmentManager());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the start command to the client service, with flags 0 and start id 1.
        client.startCommand(0, 1);
        // The screen is paused and resumed once the first batch has been added, before the next
        // batch arrives; the import goes on with the batches still to come.
        for (int i = 0; i < 500 && logged("AsyncRecordAdder BEGIN") == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(20);
        }
        // Then waits, without running the looper, for the END log of that same batch.
        for (int i = 0; i < 500 && logged("AsyncRecordAdder  END") == 0; i++) Thread.sleep(10);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Other started services are skipped; an IPCClientService start must follow the resume.
        do started = shadowOf(app).getNextStartedService();
        while (started != null && !IPCClientService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(IPCClientService.class.getName(), started.getComponent().getClassName());

        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("tailoring_import_tool_dialog")).getDialog();
        // The confirm upload button turns visible when the import is over.
        PolymapBluetoothServerTest.await("the import", () -> dialog.findViewById(R.id.confirm_upload_button).getVisibility() == View.VISIBLE);
        assertEquals(2, PolymapBluetoothServerTest.glucoseRecords(app).size());
        // Any ERROR log under the dialog's tag fails the test.
        assertTrue(ShadowLog.getLogsForTag("TailoringImportToolDialog").stream().noneMatch(l -> l.type == Log.ERROR));
    }

    /**
     * Counts the dialog's log lines whose message starts with the given prefix.
     */
    private static long logged(String start) {
        return ShadowLog.getLogsForTag("TailoringImportToolDialog").stream().filter(l -> l.msg.startsWith(start)).count();
    }
}
