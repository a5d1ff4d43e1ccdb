/*
 * The start: does the host's part of running RecordActivity under Robolectric. It registers a back
 * and a front camera, launches the manifest's launcher activity, shows its preview surfaces,
 * delivers frames of the picture named by -Dpicture for a few seconds at 15 fps, saves a PNG of
 * the window (-Dscreenshot) and prints what the screen shows. Run by the README's start command.
 */
package com.evredor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evredor.host.CameraHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Robolectric runner supplies the Android framework and the app's manifest, which the launcher
 * lookup below needs. The single test method is the whole start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // A missing or undecodable file leaves null here. It is turned into an error before any
        // camera is registered, so the run never starts without frames to deliver.
        Bitmap picture = BitmapFactory.decodeFile(System.getProperty("picture"));
        if (picture == null) {
            throw new IllegalArgumentException("-Dpicture must name a picture file");
        }
        // The cameras are registered before the activity is built, so they already exist when
        // setup runs.
        CameraHost.registerCameras(CameraHost.PREVIEW_SIZES, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The launcher intent names the activity class only as a string. Class.forName with
        // asSubclass turns it into the Activity type that buildActivity needs, and throws
        // ClassCastException if the class is not an Activity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evredor");
        // setup() drives the activity through its create, start and resume steps, so the window is
        // laid out before its surfaces are shown.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        // Frames are delivered only after the preview surfaces are shown.
        CameraHost.showSurfaces(activity);
        CameraHost.deliverFrames(picture, 45);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the most recent dialog is checked, and isShowing leaves out one that has already
        // been dismissed.
        boolean dialogShown = dialog != null && dialog.isShowing();
        if (dialogShown) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
            System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        View screen = activity.getWindow().getDecorView();
        describe(screen, "");

        // The shot takes the laid-out size of the activity's decor view. A dialog lives in a
        // window of its own, so it is painted separately on top.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        if (dialogShown) {
            View dialogView = dialog.getWindow().getDecorView();
            // This centres the dialog on the shot. For example, a 480x800 screen and a 300x200
            // dialog give a translation of (90, 300).
            canvas.translate((shot.getWidth() - dialogView.getWidth()) / 2f, (shot.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // Without -Dscreenshot, the path target/screen.png is resolved against the working
        // directory.
        String screenshot = System.getProperty("screenshot", "target/screen.png");
        // try-with-resources closes the stream even if compress throws. PNG is lossless, so the
        // quality of 100 does not change the output.
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + new File(screenshot).getAbsolutePath());
        // This lists the file names in FaceClips under Robolectric's external storage, or notes
        // that the folder does not exist yet.
        File clips = new File(Environment.getExternalStorageDirectory(), "FaceClips");
        System.out.println("The app writes its clips and pictures to " + clips + " "
                + (clips.exists() ? Arrays.toString(clips.list()) : "(none yet)"));
    }

    /** Prints the list's rows and the other views the screen shows. */
    private static void describe(View view, String indent) {
        // A RecyclerView is summarised rather than walked: the adapter's count covers all rows,
        // the child count only the rows laid out, and none of its children are printed.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            System.out.println(indent + "List: " + list.getAdapter().getItemCount() + " rows, "
                    + list.getChildCount() + " in view");
            return;
        }
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getId() > 0 ? " @" + view.getResources().getResourceEntryName(view.getId()) : "")
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                + " " + view.getWidth() + "x" + view.getHeight());
        // The walk is depth-first, and each level indents two more spaces than its parent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
