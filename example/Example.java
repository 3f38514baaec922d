// Unity's part, played under Robolectric: it sets the activity, calls both plug-in classes as the
// game's C# does, stands in for the display and the decoder, and prints what Unity receives.
// Run: mvn -q test-compile exec:exec

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.view.TextureView;
import android.view.ViewGroup;

import com.evritro.remotepush.RemoteNotification;
import com.evritro.toypare.VideoViewPlugin;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Runs the single test through JUnitCore so exec:exec can start it as a program; the exit code
	 * is 0 only if the test passed.
	 */
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Example.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws InterruptedException {
		// getOpenType later reads the "remote_ud" extra from this launch intent, as
		// RemoteNotificationTest checks with "gift".
		Activity activity = Robolectric.buildActivity(Activity.class,
				new Intent().putExtra("remote_ud", "present")).setup().get();
		// Both plug-ins find the activity through UnityPlayer.currentActivity, so it must be set
		// before their first call.
		UnityPlayer.currentActivity = activity;
		// Every data source reports a 3000 ms duration, which the four-second idle below runs
		// past.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

		VideoViewPlugin movie = new VideoViewPlugin();
		movie.Initialize("Movie", "opening.mp4", 0, 0, 0, 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The overlay is the only child of content here, so index 0 reaches it; inside it, the
		// frame holds the TextureView.
		ViewGroup overlay = (ViewGroup) content.getChildAt(0);
		TextureView texture = (TextureView) ((ViewGroup) overlay.getChildAt(0)).getChildAt(0);
		// The surface becoming available at 1080 by 1920 is what lets playback start.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
		movie.SetProgressPercent(40);
		movie.Pause();
		movie.Play();
		// Idling four seconds of looper time passes the three-second end, so onVideoFinish is
		// logged before Destroy silences events.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		movie.Destroy();

		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Without this package, regist shows the Play services dialog and requests no token.
		shadowOf(activity.getPackageManager()).installPackage(playServices);
		RemoteNotification.regist(activity, "1234567890", "Push", "onToken");
		CountDownLatch registered = new CountDownLatch(1);
		// The serial executor runs this countdown only after the queued registration task, so
		// await returns once registration has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(registered::countDown);
		registered.await();
		// Runs the token delivery posted to the main looper so that Push.onToken is logged.
		shadowOf(getMainLooper()).idle();

		// Each UnitySendMessage is logged under the tag "Unity", so this prints every message the
		// game would have received.
		for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Unity received " + message.msg);
		}
		System.out.println("getOpenType: " + RemoteNotification.getOpenType(activity));
	}
}
