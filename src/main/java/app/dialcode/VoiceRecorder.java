package app.dialcode;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Records a voice message from the microphone into one file. While it records it keeps the screen
 * on and scales the given view with the input level.
 */
public class VoiceRecorder {
  private static final long LEVEL_INTERVAL_MS = 100;

  private final View levelView;
  private final Activity activity;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaRecorder recorder;
  private String outputPath;
  private boolean active;
  private boolean recording;

  private final Runnable levelUpdater = new Runnable() {
    @Override
    public void run() {
      if (!active || !recording || recorder == null) {
        return;
      }
      float level = recorder.getMaxAmplitude() / 32767f;
      if (levelView != null) {
        levelView.setScaleX(1f + level * 0.6f);
        levelView.setScaleY(1f + level * 0.6f);
      }
      handler.postDelayed(this, LEVEL_INTERVAL_MS);
    }
  };

  private VoiceRecorder(View levelView, Activity activity) {
    this.levelView = levelView;
    this.activity = activity;
  }

  public static VoiceRecorder create(View levelView, Activity activity) {
    return new VoiceRecorder(levelView, activity);
  }

  public void setOutputPath(String path) {
    this.outputPath = path;
  }

  /** Sets up the microphone recorder for the output path; a failure is logged and nothing records. */
  public void prepare() {
    recorder = new MediaRecorder();
    try {
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setOutputFile(outputPath);
      recorder.prepare();
    } catch (IOException e) {
      ChatUtils.logException(e);
      recorder.release();
      recorder = null;
    }
  }

  public void setActive(boolean active) {
    this.active = active;
    if (activity != null && activity.getWindow() != null) {
      if (active) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
    handler.removeCallbacks(levelUpdater);
    if (active && recording) {
      handler.post(levelUpdater);
    }
  }

  public void start() {
    if (recorder == null) {
      return;
    }
    recorder.start();
    recording = true;
    handler.post(levelUpdater);
  }

  /** Stops writing; a take too short to hold any audio makes the recorder throw, which is logged. */
  public void stop() {
    handler.removeCallbacks(levelUpdater);
    if (recorder == null || !recording) {
      return;
    }
    recording = false;
    try {
      recorder.stop();
    } catch (RuntimeException e) {
      ChatUtils.logException(e);
    }
  }

  public void release() {
    stop();
    setActive(false);
    if (recorder != null) {
      recorder.release();
      recorder = null;
    }
  }
}
