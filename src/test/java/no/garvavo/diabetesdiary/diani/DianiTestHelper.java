package no.garvavo.diabetesdiary.diani;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

import standin.DeploymentStandIn;
import standin.ODataStandIn;
import standin.UploadStandIn;

/** What the Diani tests share: the stand-ins of the deployment, upload and OData services, and waiting on them. */
public final class DianiTestHelper {

    private DianiTestHelper() {
    }

    /** Starts the stand-ins of the deployment, upload and OData services. */
    public static void startStandIns() throws Exception {
        DeploymentStandIn.start();
        UploadStandIn.start();
        ODataStandIn.start();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
