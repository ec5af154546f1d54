package no.garvavo.diabetesdiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import standin.DataServerStandIn;
import standin.DeploymentStandIn;
import standin.IdServerStandIn;
import standin.ODataStandIn;
import standin.PebbleAppStoreStandIn;
import standin.ResearchServerStandIn;
import standin.RunKeeperStandIn;
import standin.ShareLiveStandIn;
import standin.UploadStandIn;

/**
 * The start command (README): starts the stand-in servers, then the app as Android would (manifest,
 * application, launcher activity), follows each activity the app starts, and prints the screen it
 * lands on (activity, title, visible texts and controls) and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        DeploymentStandIn.start();
        UploadStandIn.start();
        ODataStandIn.start();
        IdServerStandIn.start();
        DataServerStandIn.start();
        ResearchServerStandIn.start();
        ShareLiveStandIn.start();
        RunKeeperStandIn.start();
        PebbleAppStoreStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        // With no launcher activity this is null: the loop is skipped and activity stays null,
        // failing at the print below.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            System.out.println("start: " + intent.getComponent().getClassName());
            // setup() drives create, start and resume, and visible() attaches the window so views
            // report as shown. Passing the intent keeps its extras.
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().visible().get();
            // Runs main-thread work the activity posted, so activities it starts from callbacks
            // are recorded before the check below.
            ShadowLooper.idleMainLooper();
            // Null ends the loop, leaving activity as the screen the app settles on.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        // Measures exactly at the 480×800 size the bitmap uses, so layout and drawing agree.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        print(root);
        // Real pixels depend on the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written relative to the working directory; a missing target directory makes the stream
        // fail to open.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so returning here skips the
        // whole hidden subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // EditText and CompoundButton are TextViews, so they are tested first. Only other
            // clickable TextViews count as buttons.
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "check"
                    : view.isClickable() ? "button" : "text";
            // An empty field prints its hint. Other TextViews print their text even when empty.
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            // Reads as (non-empty text) or clickable, so a clickable view without text still
            // prints, as "button: " with nothing after it.
            if (shown != null && shown.length() > 0 || view.isClickable())
                System.out.println("  " + kind + ": " + shown);
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println("  button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
