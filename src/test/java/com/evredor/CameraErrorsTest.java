/*
 * Checks how RecordActivity behaves when its camera fails. A Camera shadow built on HostCamera
 * throws from open or from setParameters, depending on two static flags. Each test sets one flag,
 * then launch() builds and sets up the activity and shows its surfaces. Before each test one back
 * camera is registered, and after each test both flags are cleared.
 */
package com.evredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.evredor.host.CameraHost;
import com.evredor.host.HostCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraErrorsTest.FaultyCamera.class)
public class CameraErrorsTest {

    /** A camera that, when asked, refuses to open or rejects its parameters. */
    @Implements(Camera.class)
    public static class FaultyCamera extends HostCamera {
        /**
         * The flags are static because the shadowed open is a static call with no shadow instance
         * to hold state. Both start false, so the camera acts like HostCamera until a test sets
         * one.
         */
        static boolean refuseOpen;
        static boolean rejectParameters;

        @Implementation
        protected static Camera open(int cameraId) {
            if (refuseOpen) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Static methods are not overridden, so the normal open is reached by naming
            // HostCamera explicitly.
            return HostCamera.open(cameraId);
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            if (rejectParameters) {
                throw new RuntimeException("setParameters failed");
            }
            // When parameters are accepted, they pass through to HostCamera's handling.
            super.setParameters(parameters);
        }
    }

    @Before
    public void registerCamera() {
        CameraHost.registerCameras(CameraHost.PREVIEW_SIZES, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @After
    public void heal() {
        // Clearing both flags after every test stops one test's failure mode from leaking into a
        // later test.
        FaultyCamera.refuseOpen = false;
        FaultyCamera.rejectParameters = false;
    }

    private RecordActivity launch() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        CameraHost.showSurfaces(activity);
        return activity;
    }

    @Test
    public void aCameraThatCannotOpenShowsTheWarningInsteadOfAPreview() {
        FaultyCamera.refuseOpen = true;
        RecordActivity activity = launch();
        // The warning has to be the first dialog shown.
        Dialog warning = ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.warning), shadowOf((AlertDialog) warning).getTitle());
        assertEquals(activity.getString(R.string.cameraerror), shadowOf((AlertDialog) warning).getMessage());
        assertEquals(activity.getString(R.string.yes), ((AlertDialog) warning).getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The activity stays open and its record control is visible. However, count finds no
        // SurfaceView anywhere in the window, so no preview was added.
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.recorder_control).isShown());
        assertEquals(0, count(activity.getWindow().getDecorView()));
    }

    @Test
    public void aCameraThatRejectsTheParametersToastsAndStillPreviews() {
        FaultyCamera.rejectParameters = true;
        RecordActivity activity = launch();
        assertEquals(activity.getString(R.string.resolutionnotsupport), ShadowToast.getTextOfLatestToast());
        // Rejected parameters produce only a toast: the camera still reaches the previewing state.
        assertTrue(shadowOf(CameraHost.camera()).isPreviewing());
    }

    private static int count(android.view.View view) {
        // Counts SurfaceViews depth-first through the view tree. A leaf that is not a surface
        // counts 0.
        int surfaces = view instanceof SurfaceView ? 1 : 0;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                surfaces += count(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        return surfaces;
    }
}
