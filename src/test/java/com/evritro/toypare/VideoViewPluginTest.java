/*
 * Tests the video plug-in on a 1080 by 1920 screen, playing the parts of Unity, the display and
 * the decoder. setUp makes every data source a one-second movie and records each created
 * MediaPlayer in player. start() calls Initialize, reports the surface as available and runs the
 * posted work. The helpers walk the view tree from content to the overlay (its last child), then
 * to the frame (the overlay's first child) and the TextureView (the frame's first child). Messages
 * sent to Unity are read back from the "Unity" log.
 */
package com.evritro.toypare;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * At Robolectric's default density one dp is one pixel, so the laid-out frame is 1080 pixels wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class VideoViewPluginTest {

	/**
	 * Shared with the media-info provider, so a test can schedule an error on it before start()
	 * creates the player.
	 */
	private final MediaInfo movie = new MediaInfo(1000, 0);
	private ViewGroup content;
	private MediaPlayer player;
	private VideoViewPlugin plugin = new VideoViewPlugin();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		content = activity.findViewById(android.R.id.content);
		// The decoder's part: every data source is a one second movie.
		ShadowMediaPlayer.setMediaInfoProvider(source -> movie);
		// Always keeps the most recently created MediaPlayer, so after a second start() the field
		// points at the new player.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
	}

	/** Initializes as Unity does, then plays the display's part: the surface becomes available. */
	private void start() {
		plugin.Initialize("Movie", "opening.mp4", 0, 0, 0, 0);
		// 1080 by 1920 matches the screen qualifier; the idle afterwards runs whatever the plug-in
		// posted to the main looper.
		texture().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
		shadowOf(getMainLooper()).idle();
	}

	private ViewGroup overlay() {
		return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
	}

	private ViewGroup frame() {
		return (ViewGroup) overlay().getChildAt(0);
	}

	private TextureView texture() {
		return (TextureView) frame().getChildAt(0);
	}

	private static List<String> unity() {
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private AlertDialog touch() {
		// An ACTION_DOWN at (10, 10) inside the frame brings up the skip prompt, which is then the
		// latest dialog.
		frame().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void initializeOpensAndPlaysTheAssetOverTheContent() {
		start();
		assertEquals(1, content.getChildCount());
		assertTrue(player.isPlaying());

		MediaPlayer first = player;
		// A second Initialize replaces the first overlay rather than adding one, and releases the
		// old player into the END state.
		start();
		assertEquals(1, content.getChildCount());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(player.isPlaying());
	}

	@Test
	public void pauseAndPlayDriveThePlayer() {
		start();
		plugin.Pause();
		assertFalse(player.isPlaying());
		plugin.Play();
		assertTrue(player.isPlaying());
		// Destroying the surface stops playback without any Pause call.
		texture().getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
		assertFalse(player.isPlaying());
	}

	@Test
	public void frameFillsItsParentAndVideoKeepsItsAspect() {
		start();
		// Tiny layout params are set first, so SetFullScreen(true) must itself restore
		// MATCH_PARENT in both directions.
		frame().setLayoutParams(new RelativeLayout.LayoutParams(10, 10));
		plugin.SetFullScreen(true);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame().getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame().getLayoutParams().height);

		shadowOf(getMainLooper()).idle();
		assertEquals(1080, frame().getWidth());
		((MediaPlayer.OnVideoSizeChangedListener) frame()).onVideoSizeChanged(player, 1920, 1080);
		// A 1920 by 1080 video in a 1080-wide frame keeps its aspect: 1080 × 1080 / 1920 = 607.5,
		// truncated to 607.
		assertEquals(1080, texture().getLayoutParams().width);
		assertEquals(607, texture().getLayoutParams().height);
	}

	@Test
	public void progressTextShowsThePercentOnceInitialized() {
		// The percent set before Initialize is not shown; the text is empty until the first call
		// made after start().
		plugin.SetProgressPercent(10);
		start();
		// The progress text sits at overlay child 1, then its child 1, then that view's first
		// child.
		TextView progress = (TextView) ((ViewGroup) ((ViewGroup) overlay().getChildAt(1)).getChildAt(1)).getChildAt(0);
		assertEquals("", progress.getText().toString());
		plugin.SetProgressPercent(40);
		// The text is built with two leading spaces before "Downloading".
		assertEquals("  Downloading ... 40%", progress.getText().toString());
	}

	@Test
	public void playbackEndSendsFinish() {
		start();
		// Two seconds of looper time passes the one-second end, so exactly one onVideoFinish is
		// sent.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("Movie.onVideoFinish()"), unity());
	}

	@Test
	public void playerErrorSendsErrorThenFinish() {
		// The error at 500 ms comes before the natural end; Unity gets onVideoError and then
		// onVideoFinish.
		movie.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		start();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("Movie.onVideoError()", "Movie.onVideoFinish()"), unity());
	}

	@Test
	public void touchAsksToSkipAndOnlyThePositiveButtonCancels() {
		start();
		AlertDialog dialog = touch();
		assertTrue(dialog.isShowing());
		// The negative button only dismisses the prompt; only the positive button sends
		// onVideoCancel.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(List.of(), unity());

		touch().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(List.of("Movie.onVideoCancel()"), unity());
	}

	@Test
	public void destroyRemovesEverythingAndSilencesTheEvents() {
		start();
		AlertDialog dialog = touch();
		// Destroy closes the open prompt, removes the overlay and releases the player. A later
		// click and a run past the movie's end then send nothing.
		plugin.Destroy();
		assertFalse(dialog.isShowing());
		assertEquals(0, content.getChildCount());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of(), unity());
	}
}
