/*
 * Records a short face-overlay video clip from the camera preview. While recording, each NV21
 * preview frame is turned into a bitmap and run through the face detector. The selected overlay is
 * drawn at facial landmarks, and the result is copied into a fixed ring of frames. Meanwhile
 * RecordingTask fills a parallel ring of microphone buffers on its own thread. stopRecording joins
 * that thread and writes the rings, with video trimmed to the last bufferSeconds, to a timestamped
 * mp4 through FFmpegFrameRecorder. initRecorder must run (via startRecording) before frames are
 * stored, and onPreviewFrame stores nothing until the audio thread's AudioRecord is capturing.
 */
package com.evredor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import unnamed.FeedImageAdapter;
import unnamed.RecyclerItemClickListener;

public class RecordActivity extends Activity {

  private PreviewView previewView;
  private RelativeLayout rootLayout;
  ImageView recordButton;
  ImageView flipCameraButton;

  /**
   * Runnable for the audio thread; created in initRecorder and cleared by stopRecording once the
   * thread has been joined.
   */
  private RecordingTask recordingTask;
  
  /**
   * Display size in pixels, read once in initViews; used for the full-screen layout params and to
   * scale the preview's top margin.
   */
  private int screenWidth,screenHeight;
    
  private final int refControlOffset = 232;
  private final int topMarginRef = 128; //top margin of the preview at the reference screen height of 715
  private final int refPreviewWidth = 700; //preview width in reference screen
  private final int refPreviewHeight = 500; //preview height in reference screen
  private final int refScreenWidth = 1123; //reference screen width
  private final int refScreenHeight = 715; //reference screen height
  private final int refVideoWidth = 640; //reference video width
  private final int refVideoHeight = 480; //reference video height

  /**
   * Layout params shared by every PreviewView added later. initViews replaces the first instance,
   * used for the control bar, with one that carries the scaled top margin, so recreatePreview and
   * ToggleCamera place new previews under that margin.
   */
  private RelativeLayout.LayoutParams overlayLayoutParams = null;
    
  /**
   * The single open camera; ToggleCamera releases it before opening another, and onDestroy
   * releases it last.
   */
  private Camera camera;
  /**
   * Audio thread: built in initRecorder, started in startRecording, joined and cleared in
   * stopRecording, so each recording gets a fresh thread.
   */
  private Thread recordingThread;

  /**
   * Created and released by RecordingTask on the audio thread; onPreviewFrame stores frames only
   * while this reports RECORDSTATE_RECORDING.
   */
  private AudioRecord audioRecord;
  
  private ImageView savePicsButton;   // Switch of saving pics

  /**
   * Ring of frameRate * bufferSeconds video frames (225 with the defaults), each frameWidth x
   * frameHeight with 4 unsigned-byte channels; once full, the oldest slot is overwritten.
   */
  Frame[] videoFrames;
  /**
   * Microsecond offset of each ring slot from recordStartTime; -1 marks a slot not yet written.
   */
  long    [] frameTimestamps;
  /**
   * Ring of microphone sample buffers filled by RecordingTask, each limited to the samples
   * actually read into it.
   */
  ShortBuffer[] audioBuffers;
  /**
   * Count of frames stored in this recording, not a slot number; slot = count %
   * videoFrames.length, which lets stopRecording find the oldest and newest slots.
   */
  int videoFrameIndex;
  /**
   * Same counting scheme as videoFrameIndex, for audioBuffers; written on the audio thread and
   * read by stopRecording only after join.
   */
  int audioBufferIndex;
  
  private FeedImageAdapter faceAdapter;
  private RecyclerView snapsRecycler;

  /**
   * Display names for the overlay picker; their positions are the codes passed to applyOverlay.
   */
  public List<String> overlayNames = new ArrayList<String>();

  /**
   * Working image of the current frame. It is created at the preview size in surfaceChanged,
   * replaced by each decoded frame and then by its overlaid copy, and finally copied into the ring
   * frame.
   */
  private Bitmap previewBitmap;
  /**
   * Overlay image and its natural size, loaded by applyOverlay; the width is the divisor in every
   * overlayScale.
   */
  private Bitmap overlayBitmap;
  private int overlayWidth;
  private int overlayHeight;
  /**
   * Selected overlay code; onPreviewFrame switches on it for every frame.
   */
  private int overlayType;
  
  /**
   * Face detector rebuilt in each surfaceChanged; null until the first surface change.
   */
  private FaceDetector faceDetector;

  /**
   * Ratio of frame size to previewBitmap size, set by detectFaces; only overlayMonkeyHead
   * multiplies coordinates by these.
   */
  private float scaleX;
  private float scaleY;
  /**
   * Scratch value overwritten for each face by each overlay method: eye distance times a
   * per-overlay factor, divided by overlayWidth.
   */
  private float overlayScale;

  // true while the front camera is in use
  private boolean usingFrontCamera = false;

  /**
   * Result of the latest successful detection; a detection that throws IllegalArgumentException
   * leaves the previous faces in place.
   */
  SparseArray<Face> faces =  new SparseArray<Face>(2);
  private Face primaryFace = null;

  private PointF[] landmarkPositions = new PointF[2];
  /**
   * Eye distance per face, indexed by position in faces rather than by face id; detectFaces grows
   * it when more faces appear than slots, and it never shrinks.
   */
  private float[] eyeDistances = new float[2];

  /**
   * Paint passed to every overlay drawBitmap call.
   */
  private Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  
  /**
   * Recorder for the current clip; started in startRecording, then stopped, released and cleared
   * in stopRecording.
   */
  private FFmpegFrameRecorder recorder;

  /**
   * Replaced by initRecorder with a timestamped path under FaceClips for each recording.
   */
  private String outputPath = "/mnt/sdcard/stream.mp4";

  /**
   * Set when initRecorder runs out of memory or recorder.start throws; startRecording resets it
   * first.
   */
  private boolean recordingFailed = false;

  /**
   * Shared time base with two units. While capturing it holds wall-clock milliseconds, which
   * onPreviewFrame keeps resetting until audio starts. stopRecording then reuses it as the
   * microsecond start of the written window.
   */
  long recordStartTime = 0;
  
  /**
   * True from recorder start until stopRecording writes the clip; blocks resolution and camera
   * changes and gates frame storage and onDraw.
   */
  boolean recording = false;

  /**
   * Kept on the activity, so the flag carries over between PreviewView instances and between
   * cameras.
   */
  private boolean previewRunning = false;
  
  /**
   * Sample rate used both for AudioRecord and for the recorder.
   */
  private int audioSampleRate = 44100;
  
  /**
   * Requested capture size. surfaceChanged overwrites it with the supported preview size actually
   * chosen, and initRecorder sizes the ring frames and the recorder from it.
   */
  private int frameWidth = 320;
  private int frameHeight = 240;
  private int frameRate = 15; //frame rate requested in the camera params

  private boolean faceDataReady = false;

  /**
   * Volatile so the audio loop sees stopRecording's write; set true in initRecorder before the
   * thread starts.
   */
  volatile boolean keepRunning = true;
   
  /**
   * Length in seconds of both rings and of the video window stopRecording writes.
   */
  final int bufferSeconds = 15;

 /**
  * When true each processed frame is also saved as a JPEG; toggled by the save-pics button.
  */
 private boolean savePictures = false; 
  
/**
 * Ring slot for the frame being processed in onPreviewFrame.
 */
private Frame currentFrame = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
   // Window features must be requested before any content view is set, so this precedes
   // super.onCreate and setContentView.
   requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    // Permits every operation on the main thread for SDK 17 and up; the preview callbacks, which
    // write JPEG files, arrive on this thread because the camera is opened from it.
    if (android.os.Build.VERSION.SDK_INT > 16) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }
    // This layout is replaced at once: initViews sets a RelativeLayout built in code as the
    // content view.
    setContentView(R.layout.main);

    initViews();
  
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(0xFFFF0000);
    
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(0xFFFF0000);
  
    overlayPaint.setStyle(Paint.Style.STROKE); 

    // Loads the first overlay so overlayBitmap and overlayWidth are set before any frame is
    // processed.
    applyOverlay(0);
	
    setupSavePicsToggle();
        
    // The licence dialog text depends on the platform level; both dialogs offer only a close
    // button.
    if (isMarshmallowOrLater()){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(getString(R.string.license));
        builder1.setNegativeButton(getString(R.string.closebutton),
                new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
          });
        AlertDialog alert1 = builder1.create();
        alert1.setTitle(getString(R.string.licensetitle));
        alert1.show();
        }
    else
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(getString(R.string.licensenoperms));
        builder1.setNegativeButton(getString(R.string.closebutton),
                new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
          });
        AlertDialog alert1 = builder1.create();
        alert1.setTitle(getString(R.string.licensetitle));
        alert1.show();
        }
      
  }

	/** Check whether the device runs Marshmallow or later */
	private boolean isMarshmallowOrLater() {
		// True for SDK 23 and above.
		return (android.os.Build.VERSION.SDK_INT > 22);
	}
  
    /**
     * Offers supported preview sizes no wider than 330 pixels, or no wider than the display on
     * displays narrower than 330, and applies the chosen one. On a 1080-pixel-wide display with
     * sizes 176x144, 320x240 and 640x480, the first two are offered. A display exactly 330 wide
     * matches neither branch, so the list is empty. Any exception, such as a null camera, ends the
     * method without a dialog.
     */
    public void setVideoclosesresolution(View paramView)
  {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int dwidth = dm.widthPixels;        

       try {
       Camera.Parameters params = camera.getParameters();
       if (params.getSupportedPreviewSizes() != null) {
	List<String> sizeNames = new ArrayList<String>();
       final List<Size> matchedSizes = new ArrayList<Size>();
       List<Size> sizes = params.getSupportedPreviewSizes();
       
	for (int i = 0; i < sizes.size(); i++) {
       if (dwidth<330) {
       if ((sizes.get(i).width <= dwidth)) {
	matchedSizes.add(sizes.get(i));
		}} else if (dwidth>330 && sizes.get(i).width <= 330) {
		matchedSizes.add(sizes.get(i));
		}
	}	
       
              for (int i = 0; i < matchedSizes.size(); i++) {
 	sizeNames.add(String.valueOf(matchedSizes.get(i).width)  +"x"+String.valueOf(matchedSizes.get(i).height));
       		}
		// Labels are WxH strings index-aligned with matchedSizes, so the clicked position maps
		// straight back to its size.
		CharSequence[] sizeLabels = sizeNames.toArray(new CharSequence[matchedSizes.size()]);
                for (int i = 0; i < matchedSizes.size(); i++) {
                sizeLabels[i]=String.valueOf(matchedSizes.get(i).width)  +"x"+String.valueOf(matchedSizes.get(i).height);
	               }
                

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.selectresolution));
		// The chosen size is only a request: recreatePreview leads to surfaceChanged, which picks
		// the smallest supported size at least this large.
		builder.setItems(sizeLabels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
    				// While recording, the ring's frames keep the size they were made with.
    				if (recording) return;
    				frameWidth=matchedSizes.get(which).width;
   				frameHeight=matchedSizes.get(which).height;
                                recreatePreview();
		
			}
		});
		builder.show();
       }
		}
     catch (Exception e)
      {}
   }

    
    /**
     * A running recording is stopped and written, then the preview and the camera are released.
     */
    @Override
    protected void onDestroy() {
        // A recording in progress is written out first, so closing the activity still saves the
        // clip; only then is the preview stopped and the camera released.
        super.onDestroy();
        if (recording) stopRecording();
        recording=false;
        
        if (previewView != null) {
        	previewView.stopPreview();
        }
        
        if(camera!=null){
	        // camera.stopPreview is called directly as well, because previewView.stopPreview acts
	        // only while the shared previewRunning flag is set.
	        camera.stopPreview();
	        camera.release();
	        camera=null;
        }
    }

    /**
     * Replaces the preview view with a new one on the same camera. The new view takes over the
     * preview callback in its constructor, and its surfaceChanged reapplies frameWidth and
     * frameHeight and rebuilds previewBitmap and the face detector.
     */
    private void recreatePreview() {
    
    rootLayout.removeView(previewView);
    
    previewView = new PreviewView(RecordActivity.this, camera);
    
		rootLayout.addView(previewView,overlayLayoutParams);
	
    }
    
    /**
     * The button's alpha mirrors savePictures, fully opaque when on and 0.3 when off;
     * onPreviewFrame reads the flag on every frame.
     */
    private void setupSavePicsToggle(){
        
        savePicsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {     
                savePictures = !savePictures;
                
 			if (savePictures) {
            savePicsButton.setAlpha(1f);
            	}
            else {
            savePicsButton.setAlpha(0.3f);                
            }           
                
                Toast.makeText(getApplicationContext(),getString(R.string.savepics)+" "+(savePictures?getString(R.string.on):getString(R.string.off)), Toast.LENGTH_LONG).show();
            }
        });
    }
    
  /**
   * Builds the screen in code: a RelativeLayout root holding the inflated control bar and, below a
   * scaled top margin, the camera preview. The camera is opened here, so the overlay list is set
   * up only when that succeeds.
   */
  private void initViews() {
	      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Deprecated Display getters give the screen size in pixels.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		LayoutInflater myInflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);

		LinearLayoutManager layoutManager
            = new LinearLayoutManager(RecordActivity.this, LinearLayoutManager.HORIZONTAL, false);
        
		LinearLayout controlBar = (LinearLayout) myInflate.inflate(
		    R.layout.recycler_snaps, null);
                    
        	snapsRecycler = controlBar.findViewById(R.id.rv);
		recordButton = controlBar.findViewById(R.id.recorder_control);    
		flipCameraButton = controlBar.findViewById(R.id.flip_camera);  
	      savePicsButton = controlBar.findViewById(R.id.facepb);
            
      // One button toggles recording; startRecording reports failure through recordingFailed,
      // which decides the icon shown.
      recordButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {				
					if (!recording) {
						startRecording(); 
						if (!recordingFailed) {
							recordButton.setImageResource(R.drawable.stoplive);
						} else {
							recordButton.setImageResource(R.drawable.dot_large_live);
						}
					} else {
						stopRecording();
						recordButton.setImageResource(R.drawable.dot_large_live);
					}
				}
      });

      snapsRecycler.setLayoutManager(layoutManager);
    
      overlayLayoutParams = new RelativeLayout.LayoutParams(
          screenWidth,		
          screenHeight
          );
		
	  // The control bar gets full-screen params without a top margin; the variable is then
	  // reassigned, so later preview views use different params.
	  rootLayout.addView(controlBar,overlayLayoutParams);
    
      //work out preview size
      int display_width_d = (int)((1.0 * refPreviewWidth * screenWidth)/refScreenWidth);
      int display_height_d = (int)((1.0 * refPreviewHeight * screenHeight)/refScreenHeight);
      int preview_width = display_width_d;
      int preview_height = display_height_d;
      if (((1.0 * display_width_d) / display_height_d) > ((1.0 * refVideoWidth)/refVideoHeight))
      {
        preview_width = (int)((1.0 * preview_height * refVideoWidth)/refVideoHeight);
      }
      else
      {
        preview_height = (int)((1.0 * preview_width * refVideoHeight)/refVideoWidth);
      }

        overlayLayoutParams= new RelativeLayout.LayoutParams(
          screenWidth,		
          screenHeight
          );
        // The top margin scales the reference 128 pixels by screen height: on a 1080-pixel-high
        // screen, 128 * 1080 / 715 = 193.
        overlayLayoutParams.topMargin=(int)((1.0 * topMarginRef*(screenHeight))/refScreenHeight);
        
        
       
        try {
		// Camera.open with no id opens the first back-facing camera, which matches
		// usingFrontCamera starting false.
		camera = Camera.open();
		previewView = new PreviewView(RecordActivity.this, camera);
		rootLayout.addView(previewView, overlayLayoutParams);
        // Reached only when the camera opened, so the overlay picker stays empty after a camera
        // error.
        setupSnapList();
		}
	catch (Exception e) {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning)
		.setMessage(R.string.cameraerror)
		.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { }
					}).show();
	}

  }


  /**
   * Switches between the first front-facing and the first back-facing camera, and only while not
   * recording. Returns the id of the camera opened, or -1. It returns -1 when recording or when no
   * camera faces the other way, and in that case the current camera stays open.
   */
  public int ToggleCamera(View v)
{
        int cameraId=-1;
        if (!recording) {
          int cameraCount = 0;
          Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
          cameraCount = Camera.getNumberOfCameras();
          for ( int camIdx = 0; camIdx < cameraCount; camIdx++ )
          {
            Camera.getCameraInfo( camIdx, cameraInfo );
            // usingFrontCamera decides the target: when false the first front-facing camera is
            // opened, when true the first back-facing one.
            if (!usingFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                usingFrontCamera = true;
                cameraId=camIdx;
                rootLayout.removeView(previewView);
                // The old camera is stopped and released before Camera.open, since a camera can be
                // held by only one client at a time.
                camera.stopPreview();
	try {camera.reconnect();} catch (Exception e) {
        	}
                camera.release();
                camera = Camera.open( camIdx ); 
                // The new PreviewView binds the preview callback to the new camera; its
                // surfaceChanged chooses a size that camera supports.
                previewView = new PreviewView(RecordActivity.this, camera);
                rootLayout.addView( previewView,overlayLayoutParams);
                        break;
                }
                        
            else if (usingFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                usingFrontCamera = false;
                cameraId=camIdx;
                rootLayout.removeView(previewView);
                camera.stopPreview();
	try {camera.reconnect();} catch (Exception e) {
	         	}
                camera.release();
                camera = Camera.open( camIdx ); 
                previewView = new PreviewView(RecordActivity.this, camera);
                rootLayout.addView( previewView,overlayLayoutParams);
                        break;
                }  
          }
    return cameraId;
        }
        return -1;
}

/**
 * Prepares one recording. It allocates the video ring, creates the output folder and file name,
 * and builds the FFmpegFrameRecorder. It also creates a fresh audio task and thread, which
 * startRecording starts.
 */
private void initRecorder() {
   Log.w("RecordActivity","init recorder");
   try{
      videoFrameIndex = 0;
      // Frames are allocated up front at the current frameWidth x frameHeight: at 320x240 that is
      // 225 x 307,200 bytes, about 69 MB, which the OutOfMemoryError handler below covers.
      videoFrames = new Frame[frameRate * bufferSeconds];
      frameTimestamps = new long[videoFrames.length];
      for (int i=0; i<videoFrames.length; i++) {
         videoFrames[i]=new Frame(frameWidth, frameHeight, Frame.DEPTH_UBYTE, 4);
         // -1 marks the slot as never written, so stopRecording's timestamps are never read from
         // it.
         frameTimestamps[i]=-1L;
      }
   } 
    catch(OutOfMemoryError ome) {
        // On failure recordingFailed tells startRecording not to start the recorder; no recorder
        // or thread is created.
        Toast.makeText(getApplicationContext(),getString(R.string.outofmemory), Toast.LENGTH_LONG).show();
        recordingFailed=true;
      return;
   }

   String newFolder = Environment.getExternalStorageDirectory().toString() + "/FaceClips";
   try { 
        File directory = new File(newFolder);
        if (!directory.exists()) {
            directory.mkdir();
        }
        
   } catch (Exception e) { e.printStackTrace(); }
    
   // Each clip gets a file name stamped with its start time to the second.
   outputPath = newFolder + "/FaceClip_" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new java.util.Date()) + ".mp4";

   // One audio channel, matching the mono capture in RecordingTask.
   try { recorder = new FFmpegFrameRecorder(outputPath, frameWidth, frameHeight, 1); }
   catch(Exception e) {
   recorder = new FFmpegFrameRecorder(outputPath, frameWidth, frameHeight, 1);      
   }
   
   
      // Format, sample rate and frame rate are set here, before recorder.start in startRecording.
      recorder.setFormat("mp4");
      recorder.setSampleRate(audioSampleRate);
      recorder.setFrameRate(frameRate);

      // Create audio recording thread
      recordingTask = new RecordingTask();
      recordingThread = new Thread(recordingTask);
      // Set before the thread starts so its loop runs; stopRecording clears it.
      keepRunning = true;
   }

    /**
     * Fills the overlay picker. A tap passes the item position straight to applyOverlay, so this
     * list order must match the cases there and in onPreviewFrame.
     */
    private void setupSnapList() {
    //load the overlay names into the horizontal recycler view
    overlayNames.add("monkey_head");
    overlayNames.add("stkrs_0002");
    overlayNames.add("moustache2");
    overlayNames.add("toung2");
    overlayNames.add("lips2");
    overlayNames.add("lips4");
    overlayNames.add("bald6");
    overlayNames.add("beard3");
    overlayNames.add("nose1");
    overlayNames.add("moustache3");
    overlayNames.add("glasses2");
    overlayNames.add("glasses3");
    overlayNames.add("glasses4");
    overlayNames.add("glasses1");
    overlayNames.add("wig2");
    
    faceAdapter = new FeedImageAdapter(this, overlayNames);
    snapsRecycler.setAdapter(faceAdapter);
    snapsRecycler.addOnItemTouchListener(
            new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    applyOverlay(position);
                }
            })
    );
    }

  /**
   * Decodes the overlay drawable for the code and caches its size; codes 0 to 14 each load one
   * drawable. Any other code changes overlayType but keeps the previous bitmap, and onPreviewFrame
   * then matches no case and stores frames without an overlay.
   */
  private void applyOverlay(int overlayCode){
    
    overlayType = overlayCode;
    switch(overlayType){
case 0: //monkey_head
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.monkey_head);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
	        }
	  break;
case 1: //stkrs_0002
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stkrs_0002);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
	        }
	  break;
case 2: // moustache2
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.moustache2);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
	        }
	  break;
case 3: // toung2
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.toung2);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
	        }
	  break;
case 4: // lips2
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lips2);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
	        }
	  break;
case 5: // lips4
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lips4);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
	        }
	  break;
case 6: // bald6
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bald6);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
	        }
	  break;
case 7: // beard3
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beard3);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
	        }
	  break;
case 8: // nose1
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nose1);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
	        }
	  break;
case 9: // moustache3
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.moustache3);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
	        }
	  break;
case 10: // glasses2
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.glasses2);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
  	}
	  break;
case 11: // glasses3
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.glasses3);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
  	        }
	  break;
case 12: // glasses4
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.glasses4);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
  	        }
	  break;
  case 13: // glasses 1
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.glasses1);
        overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
  	}
	  break;
case 14: // wig2
	{
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wig2);
       overlayWidth = overlayBitmap.getWidth(); overlayHeight = overlayBitmap.getHeight();
  	}
	  break;
	}
  }
  
  /**
   * Order matters: initRecorder allocates the ring and thread, then the recorder is started, then
   * the clock and recording flag are set, and only then does the audio thread start.
   * onPreviewFrame waits for that thread's AudioRecord, so the first stored frame follows audio
   * start.
   */
  public void startRecording() {
 
  recordingFailed=false;

  initRecorder();
	
  if (recordingFailed ) {
	  recordButton.setImageResource(R.drawable.dot_large_live);
	  } else {
    
    try {
      recorder.start();
      // Captured so the timer can tell whether the recording it was armed for is still the current
      // one.
      final FFmpegFrameRecorder started = recorder;
        //after one second, start a 15 second timer that stops this recording if still running
               	Handler handler = new Handler();
				// Auto-stop: one second after start a 15-second countdown begins, so an untouched
				// recording ends about 16 seconds after start. The recorder == started check keeps
				// a timer from an earlier recording from stopping a later one.
				handler.postDelayed(new Runnable(){
     			public void run() {  
                                new CountDownTimer(15000,1000) {
  					public void onTick(long millisUntilFinished) {
  					}
  					public void onFinish() {     
    					if (recording && recorder == started){
    					stopRecording();
                                        recordButton.setImageResource(R.drawable.dot_large_live);
    					}}}.start();
                                        
				}
	            },1000);
        // Millisecond wall clock; onPreviewFrame keeps resetting it until audio capture runs.
        recordStartTime = System.currentTimeMillis();
      recording = true;
      recordingThread.start();
    } catch (FFmpegFrameRecorder.Exception e) {
	  recordButton.setImageResource(R.drawable.dot_large_live);
      recordingFailed=true;
      e.printStackTrace();
    }
  }
}

  /**
   * Stops the audio thread, then replays both rings into the recorder, oldest entry first, and
   * finalises the file. Clearing keepRunning ends the audio loop after its current read. join
   * waits for that and also makes the audio thread's writes to audioBuffers and audioBufferIndex
   * visible here.
   */
  public void stopRecording() {
    keepRunning = false;

    try {
      recordingThread.join();
    } catch (InterruptedException ie) {
      // If interrupted, the method returns with recording still true and the recorder still open.
      Thread.currentThread().interrupt();
      return;
    }
   
    recordingTask=null;	
    recordingThread=null;
     
    if (recorder != null && recording) {
         try {
            // Once the ring has wrapped, the oldest slot is the next one to be written and the
            // newest is the one before it. With 225 slots and 300 frames stored, first is 75 and
            // last is 74, shifted below to 299, so slots 75..224 then 0..74 are written. Before
            // wrapping, slots 0..count-1 are used; with no frames last is -1.
            int firstIndex = videoFrameIndex % videoFrames.length;
            int lastIndex = (videoFrameIndex - 1) % videoFrames.length;
            if (videoFrameIndex <= videoFrames.length) {
                firstIndex = 0; lastIndex = videoFrameIndex - 1;
            }
            
            // timestamps are in microseconds; keep only the last buffer period
            recordStartTime = lastIndex < 0 ? 0 : frameTimestamps[lastIndex]-(bufferSeconds*1000000L);  
            // Clamped so recordings shorter than the window keep all frames; with no frame stored
            // lastIndex is -1 and no video is written.
            if (recordStartTime<0) {recordStartTime = 0;} 

            // Unwraps the range so a single ascending loop covers it; each slot is then taken
            // modulo the ring length.
            if (lastIndex < firstIndex) { lastIndex += videoFrames.length; }

            for (int i=firstIndex; i<=lastIndex; i++) {
                // Example: a newest timestamp of 20,000,000 gives a start of 5,000,000. A frame at
                // 4,800,000 then gets t < 0 and is skipped, and one at 6,000,000 is written at
                // 1,000,000.
                long t = frameTimestamps[i % frameTimestamps.length]-recordStartTime;
                if (t>=0) {
                    // The recorder's timestamp is only ever moved forward, so it stays monotonic.
                    if (t>recorder.getTimestamp()) {
                        recorder.setTimestamp(t);
                    }
                    recorder.record(videoFrames[i % videoFrames.length]);
                }
            }
            // Audio uses the same ring arithmetic but no time trimming: every stored buffer is
            // written, and the ring size limits that to about bufferSeconds of samples.
            firstIndex = audioBufferIndex % audioBuffers.length;
            lastIndex = (audioBufferIndex - 1) % audioBuffers.length;
            if (audioBufferIndex <= audioBuffers.length) {
                firstIndex = 0; lastIndex = audioBufferIndex - 1;
            }

            if (lastIndex < firstIndex) { lastIndex += audioBuffers.length; }

            for (int i=firstIndex; i<=lastIndex; i++) {
                recorder.recordSamples(audioBuffers[i % audioBuffers.length]);
            }
           
         } catch (FFmpegFrameRecorder.Exception e) {
            
            Log.v("RecordActivity",e.getMessage());
            e.printStackTrace();
         }
         // recording is cleared inside this branch, which stops onDraw and unlocks the resolution
         // and camera controls.
         recording = false;
      Toast.makeText(getApplicationContext(),getString(R.string.finishrecordfunny), Toast.LENGTH_LONG).show();
   try {
         // stop finalises the mp4 and release frees the recorder; recorder is then cleared, so the
         // auto-stop timer's identity check fails.
         recorder.stop();
         recorder.release();
   } catch (FFmpegFrameRecorder.Exception e) {
      e.printStackTrace();
   }
      recorder=null;

    }
  }

    /**
     * Runs on recordingThread. It opens mono 16-bit microphone capture at audioSampleRate,
     * allocates the audio ring, and reads into successive slots until keepRunning is cleared. Then
     * it stops and releases the AudioRecord.
     */
    class RecordingTask implements Runnable {
 
	public void run() {
  		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Minimum buffer size in bytes; each slot holds half as many 16-bit samples.
        final int bufferSize = AudioRecord.getMinBufferSize(audioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, audioSampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        
        //initialise audio buffer
        audioBufferIndex = 0;
        // Sized to about bufferSeconds of audio: bytes per second times seconds, divided by bytes
        // per read, plus one. With a 3584-byte buffer, 44100 * 15 * 2 / 3584 = 369, plus 1 gives
        // 370 slots of 1792 samples. That is 663,040 samples, about 15.03 s.
        audioBuffers = new ShortBuffer[audioSampleRate * bufferSeconds * 2 / bufferSize + 1];
        for (int i=0; i<audioBuffers.length; i++) {
            audioBuffers[i] = ShortBuffer.allocate(bufferSize / 2);
        }

        // Once capture starts, onPreviewFrame sees RECORDSTATE_RECORDING and begins storing
        // frames.
        audioRecord.startRecording();

        // fill the ring of audio buffers until stopped
        while (keepRunning) {
            
            // The counter advances before the read, so after join it equals the number of slots
            // used.
            ShortBuffer audioData = audioBuffers[(audioBufferIndex++) % audioBuffers.length];
            // Position and limit are reset, then the limit is set to the count read, so
            // recordSamples writes only the samples from this read.
            audioData.position(0).limit(0);
            int bufferReadResult = audioRecord.read(audioData.array(), 0, audioData.capacity());
            audioData.limit(bufferReadResult);
	       }
        if(audioRecord != null){
            // Stopped and released on the audio thread itself after the loop ends, before join
            // returns in stopRecording.
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            }
        }
    }



  /**
   * Surface that owns the camera's preview display and receives its frames; it chooses the preview
   * size when the surface changes and does all per-frame work in onPreviewFrame.
   */
  class PreviewView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback  {

    private SurfaceHolder holder;
    private Camera camera;  

    public PreviewView(Context context, Camera camera) {
      super(context);
      this.camera = camera;
      holder = getHolder();
      holder.addCallback(this);
      holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

      // Registering here means the newest PreviewView on a camera receives its frames.
      this.camera.setPreviewCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      try {
        // The preview is stopped before the display is rebound; surfaceChanged restarts it.
        stopPreview();
        camera.setPreviewDisplay(holder);
      } catch (IOException exception) {
      }
      try {
          // Clears the SurfaceView's default no-draw flag, so onDraw runs after invalidate.
          setWillNotDraw(false);
      } catch (Exception e) {}  
    }

    /**
     * Stops the preview, picks and applies a preview size and frame rate, and restarts the
     * preview. It then rebuilds previewBitmap at the chosen size and creates a new face detector.
     * A RuntimeException from the camera shows the camera error dialog.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {    
        stopPreview();

        try {
            Camera.Parameters camParams = camera.getParameters();
            List<Camera.Size> sizes = camParams.getSupportedPreviewSizes();

            // Sorted by pixel area, ascending.
            Collections.sort(sizes, new Comparator<Size>(){
                public int compare(Camera.Size c1, Camera.Size c2) {
                    return c1.width*c1.height - c2.width*c2.height;
                }
            });
            
            // pick the smallest size at least as large as the requested one, else the largest
            for (int i=0; i<sizes.size(); i++){
                // Example: a request of 320x240 with sizes 176x144, 320x240 and 640x480 picks
                // 320x240; a request of 800x600 reaches the last entry and picks 640x480.
                if ((sizes.get(i).width >= frameWidth) && (sizes.get(i).height >= frameHeight)
                    || i==(sizes.size()-1)) {
                    frameWidth = sizes.get(i).width;
                    frameHeight = sizes.get(i).height;
                    break;
                }
            }    

            camParams.setPreviewSize(frameWidth, frameHeight);
            // initRecorder's ring holds frameRate * bufferSeconds frames, so it spans
            // bufferSeconds only when frames arrive at this rate; stopRecording still trims by
            // timestamp.
            camParams.setPreviewFrameRate(frameRate);
            
            try { 
                // A rejected size or rate shows a toast, but the preview still restarts and
                // previewBitmap is still built at the chosen size.
                camera.setParameters(camParams);
            }
            catch (Exception e) {                
                Toast.makeText(getApplicationContext(),getString(R.string.resolutionnotsupport), Toast.LENGTH_LONG).show();
            }
                
            try {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                startPreview();
            } catch (Exception exception) {
            }
            // Built at the chosen preview size, which onPreviewFrame uses as the NV21 frame
            // dimensions.
            previewBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);

            try {
                // The old detector is released before it is replaced. Tracking, all landmarks and
                // all faces are enabled, because the overlays anchor on eye, mouth and nose
                // landmarks of every face.
                if (faceDetector != null) faceDetector.release();
                faceDetector = new FaceDetector.Builder(getApplicationContext()).setTrackingEnabled(true)
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS).setProminentFaceOnly(false).build();
            } 
            catch (Exception e) {
            }
        }
        catch (RuntimeException ex){
            new AlertDialog.Builder(RecordActivity.this)
            .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning)
            .setMessage(R.string.cameraerror)
            .setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                        }).show();
        }

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
          // Detaches the preview callback so no frame arrives for a surface that is gone; this view
          // stays a holder callback, so a recreated surface restarts the preview in surfaceChanged.
          camera.setPreviewCallback(null);
        } catch (RuntimeException e) {}
    }

    /**
     * previewRunning makes start and stop idempotent, so repeated surface callbacks neither
     * double-start nor double-stop the camera.
     */
    public void startPreview() {
        if (!previewRunning && camera != null) {
            previewRunning = true;
            camera.startPreview();
        }
    }

    public void stopPreview() {
        if (previewRunning && camera != null) {
            previewRunning = false;
            camera.stopPreview();
        }        
    }

    /**
     * Fills eyeDistances from the eye landmarks of each detected face and computes the
     * frame-to-bitmap scale used by overlayMonkeyHead.
     */
    private void detectFaces() {
       // Both scales are 1 while previewBitmap stays at the preview size set in surfaceChanged.
       scaleX=1.0f*frameWidth/previewBitmap.getWidth();
        scaleY=1.0f*frameHeight/previewBitmap.getHeight();

	  // With 3 faces and 2 slots the array grows to 3, keeping the earlier values.
	  if (eyeDistances.length < faces.size()) eyeDistances = Arrays.copyOf(eyeDistances, faces.size());
	  for (int i = 0; i < faces.size(); i++) {
	    Face face = faces.valueAt(i);
	    float leftEyeX = 0; //x of the left-eye landmark, on the image's right
	    float rightEyeX = 0; //x of the right-eye landmark, on the image's left

	    //set occurs for each eye as they are treated as separate landmarks
	    for (Landmark landmark : face.getLandmarks()) {
	    	switch (landmark.getType()) {
	        case Landmark.LEFT_EYE:
	        	leftEyeX = landmark.getPosition().x;
	          break;
	        case Landmark.RIGHT_EYE:
	        	rightEyeX = landmark.getPosition().x;
	          break;
	      }
	      
	    // A face without both eye x values, or with the left-eye x not greater than the right-eye
	    // x, keeps its distance from an earlier frame, or 0. Example: left eye at x 180 and right
	    // eye at 140 give 40. The check runs after each landmark, so the value is written once
	    // both eyes are seen.
	    if (leftEyeX!=0 && rightEyeX!=0)  {
	    	
            if (leftEyeX>rightEyeX) {eyeDistances[i]=(leftEyeX - rightEyeX);}
	    }
	  }
	}
	  faceDataReady = true;
    }

    /**
     * Source and target sizes are both frameWidth x frameHeight, so scale is always 1.
     * previewBitmap is drawn over the top-left frameWidth x frameHeight area, stretched if its own
     * size differs.
     */
    private double drawPreview(Canvas canvas) { //draws the preview and works out preview scale
        double scale;
        double sw = frameWidth;
        double sh = frameHeight;
        double cw = frameWidth;
        double ch = frameHeight;
        scale = Math.min(sw / cw, sh / ch);
        Rect dst = new Rect(0, 0, (int)(frameWidth * scale), (int)(frameHeight * scale)); // for canvas
        canvas.drawBitmap(previewBitmap, null, dst, null);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn while not recording; onPreviewFrame's invalidate triggers this.
        if(previewBitmap == null || faces==null || !recording)
            return;


        drawPreview(canvas);
    }	

    /**
     * Pattern shared by every overlay method: copy previewBitmap to a mutable ARGB_8888 bitmap and
     * redraw the frame on it. Then draw overlayBitmap into a rectangle anchored on one landmark of
     * each face, sized from that face's eye distance. This one anchors on the right eye.
     */
    private Bitmap overlayMonkeyHead() {

        Bitmap bitmapdraw = Bitmap.createBitmap(previewBitmap);
        Bitmap mutableBitmap = bitmapdraw.copy(Bitmap.Config.ARGB_8888, true);
        Canvas frameCanvas = new Canvas(mutableBitmap);       
        if (previewBitmap != null) {
            drawPreview(frameCanvas);

            for (int i=0; i<faces.size(); i++) // loop over each face
            {
                Face face = faces.valueAt(i);
                boolean faceok = false;

                for(Landmark landmark : face.getLandmarks()) 
                {
               	 switch (landmark.getType())
               		 {
               	  	 case Landmark.RIGHT_EYE:
               	  		{
                             //rescale based on eye separation
                             overlayScale = eyeDistances[i] *4/(float)overlayWidth;
                             // Example: eye distance 40 and overlayWidth 200 give scale 0.8, so
                             // the head is drawn 160 wide, four eye distances whatever the
                             // drawable's width. The box is centred 10 right of and 5 above the
                             // right eye, then multiplied by scaleX and scaleY.
                             float landmarkcompensation=10.0f;
                                //scales both x and y coordinates of rectangle
                             RectF overlayRect=new RectF(
                                     (landmark.getPosition().x+landmarkcompensation-(overlayWidth * overlayScale)/2)*scaleX, 
                                     (landmark.getPosition().y-landmarkcompensation/2-(overlayHeight * overlayScale)/2)*scaleY, 
                                     (landmark.getPosition().x+landmarkcompensation+(overlayWidth * overlayScale)/2)*scaleX,
                                     (landmark.getPosition().y-landmarkcompensation/2+(overlayHeight * overlayScale)/2)*scaleY);
                             frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);
                    	
                             faceok = true;
               	  			}
                   
               	  		break;
               	  	}
               	 // faceok ends the landmark loop after the first drawn landmark, so each face gets
               	 // one overlay.
               	 if(faceok) break;
                } 
            }
        }
        else {mutableBitmap=null;}
        return mutableBitmap;
    
    }
 

    /**
     * Anchored on the mouth's bottom landmark with scale = eye distance * 12 / overlayWidth. The
     * box reaches 35 units left, 42 right, 55 up and 65 down; eye distance 40 and overlayWidth 480
     * give scale 1 and a 77 x 120 box. Coordinates are not multiplied by scaleX or scaleY.
     */
    private Bitmap overlayBeard() {

        Bitmap bitmapdraw = Bitmap.createBitmap(previewBitmap);
        Bitmap mutableBitmap = bitmapdraw.copy(Bitmap.Config.ARGB_8888, true);
        Canvas frameCanvas = new Canvas(mutableBitmap);       

        if (previewBitmap != null) {
            drawPreview(frameCanvas);

            for (int i=0; i<faces.size(); i++) // loop over each face
            {
                Face face = faces.valueAt(i);
                boolean faceok = false;
                for(Landmark landmark : face.getLandmarks()) 
                {
               	 switch (landmark.getType())
               		 {
               	  	 case Landmark.BOTTOM_MOUTH:
               	  		{
                             //rescale based on eye separation
                             overlayScale = eyeDistances[i] *12/(float)overlayWidth;
                             RectF overlayRect = new RectF(
                                 (landmark.getPosition().x + 0f - (35 * overlayScale)), 
                                 (landmark.getPosition().y - 0f  - (55 * overlayScale)),
                                 (landmark.getPosition().x + 0f + (42 * overlayScale)),
                                 (landmark.getPosition().y - 0f + (65 * overlayScale)));
                             
                             frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);
                             faceok = true;
               	  		}
         
                   
               	  		break;
               	  	}
               	 if(faceok) break;
                } 
            }
        }
        else {mutableBitmap=null;}
        return mutableBitmap;
    }

    /**
     * Anchored on the right eye. The box reaches 5 pixels plus 21 units left, 46 units right, 10
     * pixels plus 43 units up and 37 units down, so at scale 1 it is 72 x 90.
     */
    private Bitmap overlayBald() {

        Bitmap bitmapdraw = Bitmap.createBitmap(previewBitmap);
        Bitmap mutableBitmap = bitmapdraw.copy(Bitmap.Config.ARGB_8888, true);
        Canvas frameCanvas = new Canvas(mutableBitmap);       

        if (previewBitmap != null) {
            drawPreview(frameCanvas);

            for (int i=0; i<faces.size(); i++) // loop over each face
            {
                Face face = faces.valueAt(i);
                boolean faceok = false;

                for(Landmark landmark : face.getLandmarks()) 
                {
               	 switch (landmark.getType())
               		 {
                   	  	 case Landmark.RIGHT_EYE:
                   	  		{
                                 //rescale based on eye separation
                                 overlayScale = eyeDistances[i] *12/(float)overlayWidth;
                                 RectF overlayRect = new RectF(
                                     (landmark.getPosition().x - 5f - (21 * overlayScale)), 
                                     (landmark.getPosition().y - 10f - (43 * overlayScale)),
                                     (landmark.getPosition().x + (46 * overlayScale)),
                                     (landmark.getPosition().y + (37 * overlayScale)));
                                 
                                 frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);
                                 faceok=true;
                   	  			}
                       
                   	  		break;
	               	  	}
               	 if(faceok) break;
                } 
            }
        }
        else {mutableBitmap=null;}
        return mutableBitmap;
    }


    /**
     * Same right-eye anchor as overlayBald, with a box 71 by 62 scale units that reaches 44 units
     * above the eye and 18 below.
     */
    private Bitmap overlayWig() {

        Bitmap bitmapdraw = Bitmap.createBitmap(previewBitmap);
        Bitmap mutableBitmap = bitmapdraw.copy(Bitmap.Config.ARGB_8888, true);
        Canvas frameCanvas = new Canvas(mutableBitmap);       

        if (previewBitmap != null) {
            drawPreview(frameCanvas);

            for (int i=0; i<faces.size(); i++) // loop over each face
            {
                Face face = faces.valueAt(i);
                boolean faceok = false;

                for(Landmark landmark : face.getLandmarks()) 
                {
               	 switch (landmark.getType())
               		 {
                   	  	 case Landmark.RIGHT_EYE:
                   	  		{
                                 //rescale based on eye separation
                                 overlayScale = eyeDistances[i] *12/(float)overlayWidth;
                                 RectF overlayRect = new RectF(
                                     (landmark.getPosition().x - (20 * overlayScale)), 
                                     (landmark.getPosition().y - (44 * overlayScale)),
                                     (landmark.getPosition().x + (51 * overlayScale)),
                                     (landmark.getPosition().y + (18 * overlayScale)));
                                 
                                 frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);
                                 faceok=true;
                   	  			}
                       
                   	  		break;
	               	  	}
               	 if(faceok) break;
                } 
            }
        }
        else {mutableBitmap=null;}
        return mutableBitmap;
    } 

    /**
     * Drawn in a band above the mouth's bottom landmark, from 13 to 2 scale units up and 43 units
     * wide, so at scale 1 the image is squeezed into 43 x 11.
     */
    private Bitmap overlayMoustache2() {

        Bitmap bitmapdraw = Bitmap.createBitmap(previewBitmap);
        Bitmap mutableBitmap = bitmapdraw.copy(Bitmap.Config.ARGB_8888, true);
        Canvas frameCanvas = new Canvas(mutableBitmap);       

        if (previewBitmap != null) {
            drawPreview(frameCanvas);

            for (int i=0; i<faces.size(); i++) // loop over each face
            {
                Face face = faces.valueAt(i);
                boolean faceok = false;

                for(Landmark landmark : face.getLandmarks()) 
                {
               	 switch (landmark.getType())
               		 {
               	  	 case Landmark.BOTTOM_MOUTH:
               	  		{
                             //rescale based on eye separation
                             overlayScale = eyeDistances[i] *12/(float)overlayWidth;
                             RectF overlayRect = new RectF(
                                 (landmark.getPosition().x - (23 * overlayScale)), 
                                 (landmark.getPosition().y - (13 * overlayScale)),
                                 (landmark.getPosition().x + (20 * overlayScale)),
                                 (landmark.getPosition().y - (2 * overlayScale)));
                             
                             frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);
                             faceok = true;
               	  			}
                   
                   	  		break;
	               	  	}
               	 if(faceok) break;
                } 
            }
        }
        else {mutableBitmap=null;}
        
        return mutableBitmap;
    }

    /**
     * Same band as overlayMoustache2, one scale unit wider on the left.
     */
    private Bitmap overlayMoustache3() {

        Bitmap bitmapdraw = Bitmap.createBitmap(previewBitmap);
        Bitmap mutableBitmap = bitmapdraw.copy(Bitmap.Config.ARGB_8888, true);
        Canvas frameCanvas = new Canvas(mutableBitmap);       

        if (previewBitmap != null) {
            drawPreview(frameCanvas);

            for (int i=0; i<faces.size(); i++) // loop over each face
            {
                Face face = faces.valueAt(i);
                boolean faceok = false;
                
                for(Landmark landmark : face.getLandmarks()) 
                {
               	 switch (landmark.getType())
               		 {
               	  	 case Landmark.BOTTOM_MOUTH:
               	  		{
                             //rescale based on eye separation
                             overlayScale = eyeDistances[i] *12/(float)overlayWidth;
                             RectF overlayRect = new RectF(
                                     (landmark.getPosition().x - (24 * overlayScale)), 
                                     (landmark.getPosition().y - (13 * overlayScale)),
                                     (landmark.getPosition().x + (20 * overlayScale)),
                                     (landmark.getPosition().y - (2 * overlayScale)));
                                 
                                 frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);
                                 faceok = true;
               	  			}
                   
                   	  		break;
               	  	}
               	 if(faceok) break;
                } 
            }
        }
        else {mutableBitmap=null;}
        
        return mutableBitmap;
    }

    /**
     * Uses a factor of 9 and the nose-base landmark. The box is 10 units wide and 10 units minus
     * 10 pixels tall, its bottom raised by 10. Example: eye distance 40 and overlayWidth 60 give
     * scale 6, a 60 x 50 box centred horizontally on the nose base.
     */
    private Bitmap overlayNose() {

        Bitmap bitmapdraw = Bitmap.createBitmap(previewBitmap);
        Bitmap mutableBitmap = bitmapdraw.copy(Bitmap.Config.ARGB_8888, true);
        Canvas frameCanvas = new Canvas(mutableBitmap);       

        if (previewBitmap != null) {
            drawPreview(frameCanvas);

            for (int i=0; i<faces.size(); i++) // loop over each face
            {
                Face face = faces.valueAt(i);
                boolean faceok = false;
                
                for(Landmark landmark : face.getLandmarks()) 
                {
               	 switch (landmark.getType())
               		 {
               	  	 case Landmark.NOSE_BASE:
               	  		{
                             //rescale based on eye separation
                             overlayScale = eyeDistances[i] *9/(float)overlayWidth;
                             RectF overlayRect = new RectF(
                                     (landmark.getPosition().x - (5 * overlayScale)), 
                                     (landmark.getPosition().y - (5 * overlayScale)),
                                     (landmark.getPosition().x + (5 * overlayScale)),
                                     (landmark.getPosition().y - 10f + (5 * overlayScale)));
                                 
                                 frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);
                                 faceok = true;
               	  			}
                   
                   	  		break;
               	  	}
               	 if(faceok) break;
                } 
            }
        }
        else {mutableBitmap=null;}
        
        return mutableBitmap;
    }

    /**
     * Anchored on the mouth bottom. The box is 10 pixels plus 28 units wide and 20 pixels plus 35
     * units tall, reaching further below the landmark than above it.
     */
    private Bitmap overlayTongue() {

        Bitmap bitmapdraw = Bitmap.createBitmap(previewBitmap);
        Bitmap mutableBitmap = bitmapdraw.copy(Bitmap.Config.ARGB_8888, true);
        Canvas frameCanvas = new Canvas(mutableBitmap);       

        if (previewBitmap != null) {
            drawPreview(frameCanvas);

            for (int i=0; i<faces.size(); i++) // loop over each face
            {
                Face face = faces.valueAt(i);
                boolean faceok = false;
                
                for(Landmark landmark : face.getLandmarks()) 
                {
               	 switch (landmark.getType())
               		 {
               	  	 case Landmark.BOTTOM_MOUTH:
               	  		{
                             //rescale based on eye separation
                             overlayScale = eyeDistances[i] *12/(float)overlayWidth;
                             RectF overlayRect = new RectF(
                                     (landmark.getPosition().x - 10f - (10 * overlayScale)), 
                                     (landmark.getPosition().y - (15 * overlayScale)),
                                     (landmark.getPosition().x + (18 * overlayScale)),
                                     (landmark.getPosition().y + 20f + (20 * overlayScale)));
                                 
                                 frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);
                                 faceok = true;
               	  			}
                   
                   	  		break;
               	  	}
               	 if(faceok) break;
                } 
            }
        }
        else {mutableBitmap=null;}
        return mutableBitmap;
    }

    /**
     * Mixes fixed pixel offsets with scale: the box is 20 pixels plus 12 units wide. It runs from
     * 5 pixels plus 5 units above the landmark to a fixed 15 pixels below, so only the top edge
     * moves with face size.
     */
    private Bitmap overlayLips2() {

        Bitmap bitmapdraw = Bitmap.createBitmap(previewBitmap);
        Bitmap mutableBitmap = bitmapdraw.copy(Bitmap.Config.ARGB_8888, true);
        Canvas frameCanvas = new Canvas(mutableBitmap);       

        if (previewBitmap != null) {
            drawPreview(frameCanvas);

            for (int i=0; i<faces.size(); i++) // loop over each face
            {
                Face face = faces.valueAt(i);
                boolean faceok = false;
                
                for(Landmark landmark : face.getLandmarks()) 
                {
               	 switch (landmark.getType())
               		 {
               	  	 case Landmark.BOTTOM_MOUTH:
               	  		{
                             //rescale based on eye separation
                             overlayScale = eyeDistances[i] *12/(float)overlayWidth;
                             RectF overlayRect = new RectF(
                                     (landmark.getPosition().x - 5f - (6 * overlayScale)), 
                                     (landmark.getPosition().y - 5f - (5 * overlayScale)),
                                     (landmark.getPosition().x + 15f + (6 * overlayScale)),
                                     (landmark.getPosition().y + 15f));
                                 
                                 frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);
                                 faceok = true;
               	  			}
                   
                   	  		break;
               	  	}
               	 if(faceok) break;
                } 
            }
        }
        else {mutableBitmap=null;}
        return mutableBitmap;
    }

    /**
     * Larger variant of overlayLips2: 35 pixels plus 16 units wide, running from 25 pixels plus 5
     * units above the landmark to a fixed 45 pixels below.
     */
    private Bitmap overlayLips4() {

        Bitmap bitmapdraw = Bitmap.createBitmap(previewBitmap);
        Bitmap mutableBitmap = bitmapdraw.copy(Bitmap.Config.ARGB_8888, true);
        Canvas frameCanvas = new Canvas(mutableBitmap);       

        if (previewBitmap != null) {
            drawPreview(frameCanvas);

            for (int i=0; i<faces.size(); i++) // loop over each face
            {
                Face face = faces.valueAt(i);
                boolean faceok = false;
                
                for(Landmark landmark : face.getLandmarks()) 
                {
               	 switch (landmark.getType())
               		 {
                  	  	 case Landmark.BOTTOM_MOUTH:
                  	  		{
                                //rescale based on eye separation
                                overlayScale = eyeDistances[i] *12/(float)overlayWidth;
                                RectF overlayRect = new RectF(
                                        (landmark.getPosition().x - 15f  - (8 * overlayScale)), 
                                        (landmark.getPosition().y - 25f - (5 * overlayScale)),
                                        (landmark.getPosition().x + 20f + (8 * overlayScale)),
                                        (landmark.getPosition().y + 45f ));
                                    
                                    frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);
                                    faceok = true;
                                    }
                      
                      	  		break;
                  	  	}
               	 if(faceok) break;
                } 
            }
        }
        else {mutableBitmap=null;}
        
        return mutableBitmap;
    }

/**
 * No faceok break, so both eyes of every face get the same sticker box, 5 pixels plus 14 units
 * wide and 10 pixels plus 14 units tall, placed relative to each eye landmark.
 */
protected Bitmap overlayStickers() {

    Bitmap bitmapdraw = Bitmap.createBitmap(previewBitmap);
    Bitmap mutableBitmap = bitmapdraw.copy(Bitmap.Config.ARGB_8888, true);
    Canvas frameCanvas = new Canvas(mutableBitmap);    

    if (previewBitmap != null) {
        drawPreview(frameCanvas);

        for (int i=0; i<faces.size(); i++) // loop over each face
        {
            Face face = faces.valueAt(i);

            for(Landmark landmark : face.getLandmarks()) // loop over each landmark
            {
           	 switch (landmark.getType())
           		 {
           	  	 case Landmark.LEFT_EYE:
           	  		{
                         //rescale based on eye separation
                         overlayScale = eyeDistances[i] *12/(float)overlayWidth;
                         RectF overlayRect = new RectF(
                                 (landmark.getPosition().x - 5f  - (6 * overlayScale)), 
                                 (landmark.getPosition().y - (8 * overlayScale)),
                                 (landmark.getPosition().x + (8 * overlayScale)),
                                 (landmark.getPosition().y + 10f + (6 * overlayScale)));
                             
                             frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);
	       	  			}	    		   
       	  			break;
       	  		case Landmark.RIGHT_EYE:
       	  			{
                         //rescale based on eye separation
                         overlayScale = eyeDistances[i] *12/(float)overlayWidth;
                             
                             RectF overlayRect = new RectF(
                                     (landmark.getPosition().x - 5f  - (6 * overlayScale)), 
                                     (landmark.getPosition().y - (8 * overlayScale)),
                                     (landmark.getPosition().x + (8 * overlayScale)),
                                     (landmark.getPosition().y + 10f + (6 * overlayScale)));
                         
                             frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);

       	  			}
       	  			break;
           		}
            }
        }
    }
    else {mutableBitmap=null;}
    return mutableBitmap;
}

/**
 * One box per face on the right-eye landmark, 25 pixels plus 54 units wide and 5 pixels plus 24
 * units tall. Codes 10 to 13 all use this method, so those four drawables share one placement.
 */
protected Bitmap overlayGlasses() {

    Bitmap bitmapdraw = Bitmap.createBitmap(previewBitmap);
    Bitmap mutableBitmap = bitmapdraw.copy(Bitmap.Config.ARGB_8888, true);
    Canvas frameCanvas = new Canvas(mutableBitmap);    

    if (previewBitmap != null) {
        drawPreview(frameCanvas);

        for (int i=0; i<faces.size(); i++) // loop over each face
        {
            Face face = faces.valueAt(i);

            for(Landmark landmark : face.getLandmarks()) 
            {
           	 switch (landmark.getType())
           		 {
       	  		case Landmark.RIGHT_EYE:
       	  			{
                         //rescale based on eye separation
                         overlayScale = eyeDistances[i] *12/(float)overlayWidth;
                             
                             RectF overlayRect = new RectF(
                                     (landmark.getPosition().x - 25f  - (4 * overlayScale)), 
                                     (landmark.getPosition().y - (12 * overlayScale)),
                                     (landmark.getPosition().x + (50 * overlayScale)),
                                     (landmark.getPosition().y + 5f + (12 * overlayScale)));
                         
                             frameCanvas.drawBitmap(overlayBitmap, null, overlayRect, overlayPaint);

       	  			}
       	  			break;
           		}
            }
        }
    }
    else {mutableBitmap=null;}
    return mutableBitmap;
}


/**
 * Per-frame pipeline while recording. It claims the next ring slot and timestamps it, then turns
 * the NV21 data into previewBitmap through a JPEG round trip. It then detects faces, draws the
 * selected overlay, optionally saves a JPEG, and finally copies the pixels into the slot's frame.
 */
@Override
public void onPreviewFrame(byte[] data, Camera camera) {

  faceDataReady = false;

  // Until the audio thread is capturing, frames are dropped and recordStartTime follows the wall
  // clock, so stored timestamps count from about when audio began.
  if (audioRecord == null || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
     recordStartTime = System.currentTimeMillis();
     return;
  }
	
  //store the current frame in the ring of recorded frames
  int n = videoFrameIndex++ % videoFrames.length;
  currentFrame=videoFrames[n];
  // Microseconds since the time base: a frame 2.5 s in gets 2,500,000. The slot's timestamp is set
  // before its image is replaced.
  frameTimestamps[n] = 1000*(System.currentTimeMillis() - recordStartTime);
	
	if (currentFrame!=null && recording) {
                // The NV21 data is read at previewBitmap's size, which surfaceChanged set to the
                // preview size. It is compressed at quality 100 and decoded as RGB_565 into a
                // bitmap the detector and Canvas can use.
                YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21,previewBitmap.getWidth(), previewBitmap.getHeight(), null); 
                Rect rect = new Rect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight()); 
                ByteArrayOutputStream baout = new ByteArrayOutputStream(); 
                yuvimage.compressToJpeg(rect, 100, baout);
                    
                BitmapFactory.Options bfo=new BitmapFactory.Options(); 
                bfo.inPreferredConfig= Bitmap.Config.RGB_565; 
                previewBitmap=BitmapFactory.decodeStream(new ByteArrayInputStream(baout.toByteArray()),null,bfo); 
               
                 try {
                     if (faceDetector != null) {
                         Arrays.fill(landmarkPositions, null);
	                    com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder()
	                			.setBitmap(previewBitmap).build();
        					// On IllegalArgumentException, faces keeps the previous result and
        					// detectFaces is skipped for this frame.
        					faces = faceDetector.detect(frame);
          			    detectFaces();
                    }
				} catch (java.lang.IllegalArgumentException e) {
				}
                
    // Schedules onDraw to show the new frame.
    invalidate();

            Bitmap bmp = null;

    // Codes follow the list order in setupSnapList.
    switch (overlayType) { //type of overlay to apply
        case 0:
                     bmp = overlayMonkeyHead();
            break;
        case 1:
                    bmp = overlayStickers();
            break;
	case 2:
                    bmp = overlayMoustache2();
            break;
	case 3:
                    bmp = overlayTongue();
            break;
        	case 4:
           		bmp = overlayLips2();
                break;
            case 5:
                    bmp = overlayLips4();
	        break;
            case 6:
                    bmp = overlayBald();
                break;
           case 7:
           		bmp = overlayBeard();
            break;
        	case 8:
                bmp = overlayNose();
            break;
        	case 9:
           		bmp = overlayMoustache3();
            break;
           case 10:
                    bmp = overlayGlasses();
            break;
         case 11:
                       bmp = overlayGlasses();
             break;
         case 12:
           		bmp = overlayGlasses();
             break;
         case 13:
           		bmp = overlayGlasses();
             break;
         case 14:
                    bmp = overlayWig();
                break;
           }
                 
               // Overlay methods return ARGB_8888 bitmaps; when no case applies, previewBitmap
               // stays the RGB_565 decode, which has half the bytes per pixel.
               if(bmp!=null)
               {
                   	 previewBitmap=bmp.copy(bmp.getConfig(), true);                       
               }

               // if savePictures ON save previewframe to sdcard
               if (savePictures) {
                   // Each saved frame gets a millisecond-stamped name in the same FaceClips folder
                   // as the clips; any failure is only logged.
                   String newFolder = Environment.getExternalStorageDirectory().toString() + "/FaceClips";
                   try { 
                        File directory = new File(newFolder);
                        if (!directory.exists()) {
                            directory.mkdir();
                        }
                        FileOutputStream outSnapBack = new FileOutputStream(newFolder + "/FaceClip_"+ new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(new java.util.Date()) + ".jpg");
                        try {
                            previewBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outSnapBack);
                        } finally {
                            // The stream is closed even when compress throws.
                            outSnapBack.close();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            
               // Sized to the bitmap's exact pixel bytes: a 320x240 ARGB_8888 bitmap gives 1280 *
               // 240 = 307,200, the same as the frame's 4-channel buffer. The frame buffer is
               // rewound to 0 before the put, so each frame overwrites the slot from its start.
               ByteBuffer buffer = ByteBuffer.allocate(previewBitmap.getRowBytes() * previewBitmap.getHeight());
               previewBitmap.copyPixelsToBuffer(buffer);
               ((ByteBuffer) currentFrame.image[0].position(0)).put(buffer.array());
           }

    }
}

}
