/*
 * Tests the push-notification plug-in through its static calls, as the game would make them.
 * Registration runs in the background and is awaited by queueing a marker task behind it. The
 * token lands in the package-named preferences under "devicetoken" and reaches Unity as
 * Push.onToken. The tests also cover the token being reissued after a version bump, missing Play
 * services, a refused sender, cancelling one notification ID, and the open-type value from the
 * launch intent. setUp resets the open type and the listener, because these static calls would
 * otherwise carry them from one test into the next.
 */
package com.evritro.remotepush;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {

	private Activity activity;
	private ShadowPackageManager packages;

	@Before
	public void setUp() {
		// The "remote_ud" extra "gift" is what the first getOpenType call in
		// openTypeIsReadOnceKeptSentAndCleared returns.
		activity = Robolectric.buildActivity(Activity.class, new Intent().putExtra("remote_ud", "gift")).setup().get();
		UnityPlayer.currentActivity = activity;
		packages = shadowOf(activity.getPackageManager());
		RemoteNotification.clearOpenType();
		// With an empty listener, SendUd sends nothing to Unity, so a test only sees messages it
		// set up itself.
		RemoteNotification.setListener("", "");
	}

	/**
	 * GooglePlayServicesUtil reports SUCCESS only when the package com.google.android.gms is
	 * installed; tests that skip this call get SERVICE_MISSING.
	 */
	private void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		packages.installPackage(info);
	}

	/** Registers as Unity does and waits for the background registration to end. */
	private void regist(String senderId) throws InterruptedException {
		RemoteNotification.regist(activity, senderId, "Push", "onToken");
		// SERIAL_EXECUTOR runs one task at a time in queue order, so this countdown can only run
		// after the registration task queued ahead of it has finished.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The timeout makes a stuck registration fail the test instead of hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The result is handed back on the main looper, so idling it delivers any Unity message
		// before the assertions run.
		shadowOf(getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	}

	private static List<String> unity() {
		// Each UnitySendMessage becomes one "Unity" log line of the form object.method(message),
		// kept in send order.
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void registStoresTheTokenAndSendsItToUnity() throws InterruptedException {
		installPlayServices();
		regist("1234");
		String token = prefs().getString("devicetoken", null);
		// register returns "senderId:" plus a random UUID, so the prefix "1234:" shows the token
		// came from this sender.
		assertTrue(token.startsWith("1234:"));
		assertEquals(List.of("Push.onToken(" + token + ")"), unity());
	}

	@Test
	public void storedTokenIsKeptUntilTheAppVersionGrows() throws InterruptedException {
		installPlayServices();
		regist("1234");
		String first = prefs().getString("devicetoken", null);
		// A second registration at the same app version keeps the stored token and sends nothing
		// more, so Unity still holds one message.
		regist("1234");
		assertEquals(1, unity().size());

		// Raising versionCode to 2 makes regist ask for a new token; the random UUID makes it
		// differ from the first, and Unity gets both in order.
		packages.getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
		regist("1234");
		String second = prefs().getString("devicetoken", null);
		assertNotEquals(first, second);
		assertEquals(List.of("Push.onToken(" + first + ")", "Push.onToken(" + second + ")"), unity());
	}

	@Test
	public void missingPlayServicesShowsItsDialogAndRegistersNothing() throws InterruptedException {
		regist("1234");
		// SERVICE_MISSING counts as a user-recoverable error, so the dialog from getErrorDialog is
		// shown and no token is requested.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(prefs().getString("devicetoken", null));
		assertEquals(List.of(), unity());
	}

	@Test
	public void refusedRegistrationStoresNothingAndCanBeTriedAgain() throws InterruptedException {
		installPlayServices();
		// An empty sender ID makes register throw IOException("INVALID_SENDER"), so nothing is
		// stored or sent. The later call with "1234" shows that the failure does not block a
		// retry.
		regist("");
		assertNull(prefs().getString("devicetoken", null));
		assertEquals(List.of(), unity());

		regist("1234");
		assertNotNull(prefs().getString("devicetoken", null));
	}

	@Test
	public void clearRemoteNotificationCancelsOnlyId101() {
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		// The builder needs a small icon to build; the same notification is posted under two IDs
		// so the test can check that only 101 is cancelled.
		Notification notification = new Notification.Builder(activity, "push")
				.setSmallIcon(android.R.drawable.ic_dialog_info).build();
		manager.notify(101, notification);
		manager.notify(102, notification);
		RemoteNotification.clearRemoteNotification(activity);
		assertNull(shadowOf(manager).getNotification(101));
		assertNotNull(shadowOf(manager).getNotification(102));
	}

	@Test
	public void openTypeIsReadOnceKeptSentAndCleared() {
		assertEquals("gift", RemoteNotification.getOpenType(activity));
		// With no listener, SendUd still replaces the open type, so the next read returns "stamp"
		// instead of the intent's "gift".
		RemoteNotification.SendUd("stamp");
		assertEquals(List.of(), unity());
		assertEquals("stamp", RemoteNotification.getOpenType(activity));

		RemoteNotification.setListener("Title", "onOpen");
		RemoteNotification.SendUd("shop");
		assertEquals(List.of("Title.onOpen(shop)"), unity());

		// After clearOpenType the read returns null even though the intent still carries "gift",
		// which shows the extra is taken only once.
		RemoteNotification.clearOpenType();
		assertNull(RemoteNotification.getOpenType(activity));
	}
}
