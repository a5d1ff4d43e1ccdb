/*
 * Drives RecordActivity end to end under Robolectric. setUp feeds AudioRecord a synthetic tone and
 * launches the activity with a back and a front camera. The tests then tap controls, push picture
 * frames through CameraHost, and inspect the activity's recording flag, its videoFrames ring and
 * videoFrameIndex. They also check the files in FaceClips, decoding clips with FFmpegFrameGrabber.
 * Because each overlay draws in a known flat colour, pixel, box and near can find it in a frame
 * and measure where it landed.
 */
package com.evredor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evredor.host.CameraHost;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    /**
     * The facing constants are passed to registerCameras. The flip tests expect the first
     * registered facing at camera id 0 and the second at id 1.
     */
    private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /** The overlay drawables' placeholder colours, in list order. */
    private static final int[] OVERLAY_COLOURS = {0xFF8B4513, 0xFFFF00FF, 0xFF202020, 0xFFFF4060, 0xFFC00020,
        0xFFFF8000, 0xFFF0E060, 0xFF604020, 0xFF00C0C0, 0xFF404080, 0xFF0000FF, 0xFF00A000, 0xFF800080,
        0xFF008080, 0xFFFFD700};

    /**
     * The controller is kept so that tests can drive the activity through pause, stop and destroy.
     */
    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;
    /**
     * This is the face picture loaded from the test classpath, which the detector finds landmarks
     * in.
     */
    private Bitmap face;

    @Before
    public void setUp() {
        face = BitmapFactory.decodeStream(getClass().getResourceAsStream("/face.png"));
        // The microphone: a 440 Hz tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    // Each sample is 8000 × sin(2π·440·i/44100). For example, i = 25 gives
                    // sin(1.567) ≈ 1, so about 8000, which is the peak the loudness check relies
                    // on.
                    audio[offset + i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
                }
                try {
                    Thread.sleep(2); // real time: SystemClock.sleep would move Android's clock
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Every read is reported as fully satisfied.
                return size;
            }
        });
        launch(CameraHost.PREVIEW_SIZES, BACK, FRONT);
    }

    /**
     * Tests may call this again mid-test to relaunch with other cameras. It re-registers the
     * cameras and replaces controller and activity with the new ones.
     */
    private void launch(int[][] previewSizes, int... facings) {
        CameraHost.registerCameras(previewSizes, facings);
        controller = Robolectric.buildActivity(RecordActivity.class).setup();
        activity = controller.get();
        CameraHost.showSurfaces(activity);
    }

    @Test
    public void launchShowsTheLicenceTheOverlayListAndTheControls() {
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.licensetitle), shadowOf(licence).getTitle());
        assertEquals(activity.getString(R.string.license), shadowOf(licence).getMessage());
        // Clicking posts the dismissal, so the main looper has to idle before isShowing turns
        // false.
        licence.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(licence.isShowing());

        RecyclerView list = activity.findViewById(R.id.rv);
        assertEquals(15, list.getAdapter().getItemCount());
        for (int row = 0; row < 15; row++) {
            // Each of the 15 rows is bound by hand through the adapter, so the check does not
            // depend on which rows are laid out.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, row);
            assertNotNull(((ImageView) holder.itemView.findViewById(R.id.back_image)).getDrawable());
        }
        assertTrue(buttonShows(R.drawable.dot_large_live));
        assertTrue(shadowOf(CameraHost.camera()).isPreviewing());

        // The app goes to the background and back: Android destroys the preview surface and makes
        // it anew, and the preview's frames are stored again.
        View buttons = (View) activity.recordButton.getParent();
        // The buttons' parent is the control bar. The bar's parent holds the preview SurfaceView
        // at index 1, the same view used in the layout check of the recording test.
        SurfaceView preview = (SurfaceView) ((ViewGroup) buttons.getParent().getParent()).getChildAt(1);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied first, so the loop is unaffected if a callback changes the
        // holder's list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            // After creation, surfaceChanged reports the preview's own size, as a real surface
            // would.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        }
        record(face, 1);
        // A stored frame shows that the preview still feeds the ring after its surface was made
        // anew.
        assertTrue(activity.videoFrameIndex > 0);
    }

    @Test
    public void recordWritesTheFramesWithTheOverlayAndFifteenSecondsOfMicrophone() throws Exception {
        tap(R.id.recorder_control);
        assertTrue(buttonShows(R.drawable.stoplive));
        // This is 30 frames, two seconds at the 15 frames a second the later test counts on.
        CameraHost.deliverFrames(face, 30);
        // The preview paints from its top margin down while recording: the control bar fits above.
        View buttons = (View) activity.recordButton.getParent(), bar = (View) buttons.getParent();
        // While recording, the preview's top sits at or below the bottom of the control buttons.
        assertTrue(buttons.getBottom() <= ((ViewGroup) bar.getParent()).getChildAt(1).getTop());
        tap(R.id.recorder_control);

        assertEquals(activity.getString(R.string.finishrecordfunny), ShadowToast.getTextOfLatestToast());
        assertTrue(buttonShows(R.drawable.dot_large_live));
        assertFalse(activity.recording);
        Frame first = activity.videoFrames[0];
        // Corner (2,2) is expected to stay white and (150,101) to lie inside the first overlay.
        // (160,186) is a pixel of the picture itself, checked with a looser tolerance of 30 per
        // channel.
        assertNear(Color.WHITE, pixel(first, 2, 2), 10);
        assertNear(OVERLAY_COLOURS[0], pixel(first, 150, 101), 10);
        assertNear(0xFFE0A070, pixel(first, 160, 186), 30);
        try (FFmpegFrameGrabber clip = new FFmpegFrameGrabber(onlyFile(".mp4"))) {
            clip.start();
            assertEquals(320, clip.getImageWidth());
            assertEquals(240, clip.getImageHeight());
            List<Frame> frames = images(clip);
            // One video frame is written per stored frame, which holds while the ring has not
            // wrapped.
            assertEquals(activity.videoFrameIndex, frames.size());
            // Every 8th pixel in each direction is compared. The tolerance of 48 per channel
            // absorbs lossy encoding and colour conversion.
            for (int y = 0; y < 240; y += 8) {
                for (int x = 0; x < 320; x += 8) {
                    assertNear(pixel(first, x, y), pixel(frames.get(0), x, y), 48);
                }
            }
            // Reading the images consumed the stream, so restart rewinds it before the audio is
            // read.
            clip.restart();
            double samples = 0;
            int loudest = 0;
            for (Frame audio; (audio = clip.grabSamples()) != null; ) {
                ShortBuffer chunk = (ShortBuffer) audio.samples[0];
                // Only the first sample buffer of each audio frame is counted.
                samples += chunk.remaining();
                while (chunk.hasRemaining()) {
                    loudest = Math.max(loudest, Math.abs(chunk.get()));
                }
            }
            // The clip must hold strictly more than 15 seconds and less than 15.5. For example,
            // 669,000 samples is 15.17 s and passes, while exactly 661,500 samples is 15.0 s and
            // fails.
            assertTrue("audio seconds " + samples / 44100, samples / 44100 > 15 && samples / 44100 < 15.5);
            // The tone peaks near 8000, so a clip that had lost the audio or left it silent would
            // fail this check.
            assertTrue(loudest > 6000);
        }
    }

    @Test
    public void pickingARowDrawsThatOverlayAtItsLandmark() {
        Map<Integer, PointF> marks = new HashMap<>();
        // The detector runs on the face picture itself, so the expected positions come from the
        // same landmarks of the first face.
        for (Landmark mark : new FaceDetector.Builder(activity).build()
                .detect(new com.google.android.gms.vision.Frame.Builder().setBitmap(face).build()).valueAt(0).getLandmarks()) {
            marks.put(mark.getType(), mark.getPosition());
        }
        PointF rightEye = marks.get(Landmark.RIGHT_EYE), leftEye = marks.get(Landmark.LEFT_EYE);
        PointF nose = marks.get(Landmark.NOSE_BASE), mouth = marks.get(Landmark.BOTTOM_MOUTH);
        // The eye distance is positive when the subject's left eye lies further right in the
        // image.
        float eyes = leftEye.x - rightEye.x;
        // Per code: anchor, multiple of the eye distance, then left, top, right, bottom as pixels
        // plus units of scale.
        Object[][] placements = {
            {rightEye, 4, 10, -80, -5, -80, 10, 80, -5, 80},
            {rightEye, 12, -5, -6, 0, -8, leftEye.x - rightEye.x, 8, 10, 6},
            {mouth, 12, 0, -23, 0, -13, 0, 20, 0, -2},
            {mouth, 12, -10, -10, 0, -15, 0, 18, 20, 20},
            {mouth, 12, -5, -6, -5, -5, 15, 6, 15, 0},
            {mouth, 12, -15, -8, -25, -5, 20, 8, 45, 0},
            {rightEye, 12, -5, -21, -10, -43, 0, 46, 0, 37},
            {mouth, 12, 0, -35, 0, -55, 0, 42, 0, 65},
            {nose, 9, 0, -5, 0, -5, 0, 5, -10, 5},
            {mouth, 12, 0, -24, 0, -13, 0, 20, 0, -2},
            {rightEye, 12, -25, -4, 0, -12, 0, 50, 5, 12},
            {rightEye, 12, -25, -4, 0, -12, 0, 50, 5, 12},
            {rightEye, 12, -25, -4, 0, -12, 0, 50, 5, 12},
            {rightEye, 12, -25, -4, 0, -12, 0, 50, 5, 12},
            {rightEye, 12, 0, -20, 0, -44, 0, 51, 0, 18},
        };
        // Recording starts first, because overlays are checked in the frames stored in the ring.
        tap(R.id.recorder_control);
        CameraHost.deliverFrames(face, 1);
        for (int code = 0; code < 15; code++) {
            tapRow(code);
            CameraHost.deliverFrames(face, 1);
            // The newest frame sits at videoFrameIndex - 1. This holds because only 16 frames are
            // stored here, far short of wrapping the ring.
            Frame frame = activity.videoFrames[activity.videoFrameIndex - 1];
            Object[] p = placements[code];
            PointF at = (PointF) p[0];
            // Worked example for row 0: eyes = 40 px and multiple 4 give scale 40·4/160 = 1. The
            // left side is then at.x + 10 - 80 = at.x - 70, and the top is at.y - 5 - 80 = at.y -
            // 85.
            float scale = eyes * (Integer) p[1] / 160f;
            // p[2] and p[6] are read as Number because one row holds the float eye distance there;
            // every other entry is an Integer.
            float[] expected = {
                at.x + ((Number) p[2]).floatValue() + (Integer) p[3] * scale,
                at.y + (Integer) p[4] + (Integer) p[5] * scale,
                at.x + ((Number) p[6]).floatValue() + (Integer) p[7] * scale,
                at.y + (Integer) p[8] + (Integer) p[9] * scale};
            // The box covers every pixel within 8 per channel of the overlay's colour.
            int[] box = box(frame, OVERLAY_COLOURS[code]);
            for (int side = 0; side < 4; side++) {
                // Even sides (left, right) are clamped to 0..319 and odd sides (top, bottom) to
                // 0..239, since the visible box cannot leave the 320x240 frame. Each side must
                // then match within 3 px.
                float clipped = Math.max(0, Math.min(side % 2 == 0 ? 319 : 239, expected[side]));
                assertEquals("overlay " + code + " side " + side, clipped, box[side], 3);
            }
        }
        // The last tap stops the recording.
        tap(R.id.recorder_control);
    }

    @Test
    public void savePicturesTogglesAndWritesEachRecordedFrameAsAJpeg() {
        // The toggle's alpha shows its state: 1 when picture saving is on, 0.3 when it is off.
        View toggle = activity.findViewById(R.id.facepb);
        toggle.performClick();
        assertEquals(1f, toggle.getAlpha(), 0.001);
        assertEquals(activity.getString(R.string.savepics) + " " + activity.getString(R.string.on), ShadowToast.getTextOfLatestToast());
        record(face, 10);
        File[] pictures = files(".jpg");
        assertTrue(activity.videoFrameIndex > 1);
        // Exactly one JPEG is written per stored frame.
        assertEquals(activity.videoFrameIndex, pictures.length);
        Bitmap saved = BitmapFactory.decodeFile(pictures[0].getPath());
        assertNear(Color.WHITE, saved.getPixel(2, 2), 10);
        assertNear(OVERLAY_COLOURS[0], saved.getPixel(150, 101), 10);
        // The pictures are deleted, so the second half counts only files written after saving is
        // turned off.
        for (File picture : pictures) {
            picture.delete();
        }

        toggle.performClick();
        assertEquals(0.3f, toggle.getAlpha(), 0.001);
        assertEquals(activity.getString(R.string.savepics) + " " + activity.getString(R.string.off), ShadowToast.getTextOfLatestToast());
        record(face, 3);
        assertEquals(0, files(".jpg").length);
    }

    @Test
    public void aRecordingStopsItselfAfterSixteenSecondsKeepingTheLastFifteenInOrder() throws Exception {
        // Stopped before a frame is stored, then a new recording two seconds later: it runs its own
        // full time.
        tap(R.id.recorder_control);
        // The immediate stop still leaves exactly one mp4. It is deleted so that the later
        // onlyFile finds only the second recording's clip.
        tap(R.id.recorder_control);
        assertTrue(buttonShows(R.drawable.dot_large_live));
        onlyFile(".mp4").delete();
        // Android's clock moves on two seconds between the two recordings.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tap(R.id.recorder_control);
        int delivered = 0;
        // The loop ends when the activity stops recording by itself. The cap of 300 frames ends it
        // if it never does.
        while (activity.recording && delivered < 300) {
            // Plain greys, a step of 8 a frame, so that the frames of the ring tell apart.
            Bitmap grey = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            // The grey level steps by 8 a frame and wraps at 256. For example, frame 33 gives 264
            // % 256 = 8, so the levels repeat every 32 frames.
            grey.eraseColor(Color.rgb(delivered * 8 % 256, delivered * 8 % 256, delivered * 8 % 256));
            CameraHost.deliverFrames(grey, 1);
            delivered++;
        }
        // 1 s + 15 s at 15 frames a second.
        assertEquals(16 * 15, delivered, 4);
        assertTrue(buttonShows(R.drawable.dot_large_live));
        // More than 225 stored frames means the ring has wrapped at least once.
        assertTrue(activity.videoFrameIndex > 225);
        try (FFmpegFrameGrabber clip = new FFmpegFrameGrabber(onlyFile(".mp4"))) {
            clip.start();
            List<Frame> frames = images(clip);
            assertEquals(225, frames.size());
            // Oldest first: the slot after the newest, round the ring.
            for (int i = 0; i < 225; i++) {
                // Worked example: with videoFrameIndex 240, the newest frame is in slot 239 % 225
                // = 14 and the oldest in slot 240 % 225 = 15, which is where i = 0 starts.
                Frame stored = activity.videoFrames[(activity.videoFrameIndex + i) % 225];
                // The frames are plain grey, so the ring frame's corner and the clip frame's
                // centre can be compared on the red channel alone.
                assertEquals(Color.red(pixel(stored, 0, 0)), Color.red(pixel(frames.get(i), 160, 120)), 3);
            }
        }
    }

    @Test
    public void flipCameraSwitchesToTheFrontCameraAndBack() {
        tap(R.id.flip_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The newly opened camera needs its surfaces shown again before it previews.
        CameraHost.showSurfaces(activity);
        assertTrue(shadowOf(CameraHost.camera()).isPreviewing());
        // ToggleCamera returns the id of the camera it opens; the refusal tests below expect -1.
        assertEquals(0, activity.ToggleCamera(null));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flipCameraRefusesWhileRecordingAndWithoutAFrontCamera() {
        tap(R.id.recorder_control);
        // The flip is refused while recording.
        assertEquals(-1, activity.ToggleCamera(null));
        deliverUntilStored(face);
        tap(R.id.recorder_control);
        // After the refused flip and the stop, the back camera, id 0, was the last one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The relaunch registers only a back camera, so the flip is refused and the preview keeps
        // running.
        launch(CameraHost.PREVIEW_SIZES, BACK);
        assertEquals(-1, activity.ToggleCamera(null));
        assertTrue(shadowOf(CameraHost.camera()).isPreviewing());
    }

    @Test
    public void aChosenResolutionSizesThePreviewAndTheNextClip() throws Exception {
        AlertDialog dialog = openResolutions();
        assertEquals(activity.getString(R.string.selectresolution), shadowOf(dialog).getTitle());
        // 640 is wider than Robolectric's 320 px screen.
        assertArrayEquals(new CharSequence[] {"176x144", "320x240"}, shadowOf(dialog).getItems());
        // Item 0 is 176x144. The surfaces are shown again so the preview runs at the new size.
        shadowOf(dialog).clickOnItem(0);
        CameraHost.showSurfaces(activity);
        assertPreviewSize(176, 144);
        record(face, 5);
        try (FFmpegFrameGrabber clip = new FFmpegFrameGrabber(onlyFile(".mp4"))) {
            clip.start();
            assertEquals(176, clip.getImageWidth());
            assertEquals(144, clip.getImageHeight());
        }
    }

    @Test
    public void aResolutionPickedWhileRecordingLeavesTheRecordedFramesWhole() {
        tap(R.id.recorder_control);
        deliverUntilStored(face);
        shadowOf(openResolutions()).clickOnItem(0);
        CameraHost.showSurfaces(activity);
        CameraHost.deliverFrames(face, 3);
        // A frame stored after the pick still carries the overlay where it was in the full frame,
        // and the preview stays at 320x240.
        assertNear(OVERLAY_COLOURS[0], pixel(activity.videoFrames[activity.videoFrameIndex - 1], 150, 101), 10);
        assertPreviewSize(320, 240);
        tap(R.id.recorder_control);
    }

    @Test
    @Config(qualifiers = "w400dp")
    public void displaysWiderThan330PixelsListSizesUpTo330Wide() {
        // With a 400dp-wide screen, sizes up to 325 wide are listed and 640x480 is still left out.
        launch(new int[][] {{176, 144}, {320, 240}, {325, 244}, {640, 480}}, BACK);
        assertArrayEquals(new CharSequence[] {"176x144", "320x240", "325x244"}, shadowOf(openResolutions()).getItems());
    }

    @Test
    public void thePreviewSnapsToTheSmallestSizeAtLeastAsLargeElseTheLargest() {
        // Against the 320 px screen, the first set snaps to 352x288, the smallest size at least
        // that wide. In the second set every size is narrower, so the largest, 176x144, is used.
        launch(new int[][] {{640, 480}, {176, 144}, {352, 288}}, BACK);
        assertPreviewSize(352, 288);
        launch(new int[][] {{160, 120}, {176, 144}}, BACK);
        assertPreviewSize(176, 144);
    }

    @Test
    public void leavingStopsThePreviewAndReleasesTheCamera() {
        Camera camera = CameraHost.camera();
        // Going through every step down to destroy must leave the camera both stopped and
        // released.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void leavingWhileRecordingEndsTheMicrophoneAndClosesTheClip() throws Exception {
        tap(R.id.recorder_control);
        deliverUntilStored(face);
        controller.pause().stop().destroy();
        // The activity's keepRunning flag ends up false, and the clip holds every stored frame.
        assertFalse(activity.keepRunning);
        try (FFmpegFrameGrabber clip = new FFmpegFrameGrabber(onlyFile(".mp4"))) {
            clip.start();
            assertEquals(activity.videoFrameIndex, images(clip).size());
        }
    }

    @Test
    public void threeFacesAreEachOverlaid() {
        // The private detector is replaced by one that reports the real face three times, under
        // ids 0 to 2. Each copy lies in the same place, so the first overlay is still found at
        // (150,101).
        ReflectionHelpers.setField(activity, "faceDetector", new FaceDetector() {
            @Override
            public SparseArray<Face> detect(com.google.android.gms.vision.Frame frame) {
                Face face = super.detect(frame).valueAt(0);
                SparseArray<Face> faces = new SparseArray<>();
                for (int id = 0; id < 3; id++) {
                    faces.put(id, face);
                }
                return faces;
            }
        });
        record(face, 1);
        assertTrue(activity.videoFrameIndex > 0);
        assertNear(OVERLAY_COLOURS[0], pixel(activity.videoFrames[0], 150, 101), 10);
    }

    private AlertDialog openResolutions() {
        ViewGroup controls = (ViewGroup) activity.findViewById(R.id.recorder_control).getParent();
        // The resolution button is the last child of the row that holds the record control.
        controls.getChildAt(controls.getChildCount() - 1).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertPreviewSize(int width, int height) {
        Camera.Size size = CameraHost.camera().getParameters().getPreviewSize();
        // The size is compared as a "WxH" string, so a failure shows both dimensions.
        assertEquals(width + "x" + height, size.width + "x" + size.height);
    }

    /** Taps record, delivers frames of the picture until some are stored, then taps stop. */
    private void record(Bitmap picture, int frames) {
        tap(R.id.recorder_control);
        // The requested frames go first, then more are added until one is stored, since frames
        // delivered before the audio thread records never reach the ring.
        CameraHost.deliverFrames(picture, frames);
        deliverUntilStored(picture);
        tap(R.id.recorder_control);
    }

    /** Frames reach the ring once the audio thread records; waits for that with more frames. */
    private void deliverUntilStored(Bitmap picture) {
        // At most 60 extra frames are delivered, stopping as soon as a frame is stored.
        for (int i = 0; i < 60 && activity.videoFrameIndex == 0; i++) {
            CameraHost.deliverFrames(picture, 1);
        }
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean buttonShows(int drawable) {
        // This compares the resource id that the button's current drawable was created from.
        return shadowOf(activity.recordButton.getDrawable()).getCreatedFromResId() == drawable;
    }

    private void tapRow(int row) {
        // Taps less than 300 ms apart would make a double tap.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        RecyclerView list = activity.findViewById(R.id.rv);
        // The row is scrolled into view and the looper idled so that findViewByPosition finds a
        // laid-out view.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        View item = list.getLayoutManager().findViewByPosition(row);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 10 ms apart at the row's centre form a single tap for the list's touch
        // handling.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static File[] files(String suffix) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "FaceClips").listFiles((dir, name) -> name.endsWith(suffix));
        // listFiles returns null when FaceClips does not exist, which is turned into an empty
        // array here.
        return files == null ? new File[0] : files;
    }

    private static File onlyFile(String suffix) {
        File[] files = files(suffix);
        // Exactly one file with the suffix must exist.
        assertEquals(1, files.length);
        return files[0];
    }

    private static List<Frame> images(FFmpegFrameGrabber clip) throws Exception {
        List<Frame> frames = new ArrayList<>();
        for (Frame frame; (frame = clip.grabImage()) != null; ) {
            // The grabber reuses its Frame for the next grab, so each frame is cloned before it is
            // kept.
            frames.add(frame.clone());
        }
        return frames;
    }

    /** A pixel of a ring frame (RGBA) or of a grabbed frame (BGR). */
    private static int pixel(Frame frame, int x, int y) {
        ByteBuffer image = (ByteBuffer) frame.image[0];
        // The offset is the row stride plus channels per pixel. For example, with stride 1280 (320
        // × 4 bytes), pixel (2,2) starts at byte 2568.
        int at = y * frame.imageStride + x * frame.imageChannels;
        int first = image.get(at) & 255, second = image.get(at + 1) & 255, third = image.get(at + 2) & 255;
        // Four channels are read in R, G, B order; three channels are read in reverse, as B, G, R.
        return frame.imageChannels == 4 ? Color.rgb(first, second, third) : Color.rgb(third, second, first);
    }

    /** Left, top, right, bottom of the pixels of a colour in a ring frame. */
    private static int[] box(Frame frame, int colour) {
        // The box starts inverted, so the first match sets all four sides. If the colour is never
        // found, it stays {width, height, -1, -1}.
        int[] box = {frame.imageWidth, frame.imageHeight, -1, -1};
        for (int y = 0; y < frame.imageHeight; y++) {
            for (int x = 0; x < frame.imageWidth; x++) {
                if (near(colour, pixel(frame, x, y), 8)) {
                    box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        return box;
    }

    private static boolean near(int expected, int actual, int tolerance) {
        // Only red, green and blue are compared; alpha is ignored.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
    }

    private static void assertNear(int expected, int actual, int tolerance) {
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected), near(expected, actual, tolerance));
    }
}
