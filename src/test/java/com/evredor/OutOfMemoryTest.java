package com.evredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;

import com.evredor.host.CameraHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** In a JVM of its own (surefire reuses no fork): the ring it fails to allocate is not freed. */
@RunWith(RobolectricTestRunner.class)
public class OutOfMemoryTest {

    @Test
    public void runningOutOfMemoryForTheRingToastsAndDoesNotRecord() {
        // 225 frames of 4000x3000 need more memory than the JVM may take.
        CameraHost.registerCameras(new int[][] {{4000, 3000}}, Camera.CameraInfo.CAMERA_FACING_BACK);
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        CameraHost.showSurfaces(activity);
        activity.findViewById(R.id.recorder_control).performClick();
        assertEquals(activity.getString(R.string.outofmemory), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.recording);
        assertEquals(R.drawable.dot_large_live, shadowOf(activity.recordButton.getDrawable()).getCreatedFromResId());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "FaceClips").exists());
    }
}
