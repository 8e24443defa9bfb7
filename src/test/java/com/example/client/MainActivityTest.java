package com.example.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Package-name suffixes, in button order, that the served list must give to the four buttons'
	 * store links.
	 */
	private static final String[] SERVER_APPS = {"golf", "chef", "bike", "cards"};
	private static Process server;
	/**
	 * Every line the server prints after its start-up line, collected by a reader thread;
	 * copy-on-write, so tests can read it while that thread appends.
	 */
	private static final List<String> serverOutput = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs the server source file with the same JDK that runs the tests; the path is relative,
		// so the tests have to run from the project root.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/AdServer.java").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// stderr is merged into this stream, so a bind error replaces the expected first line and
		// fails the whole class before any test runs.
		assertTrue("port 8080 taken? stop the AdServer started by hand",
				out.readLine().startsWith("AdServer listening"));
		// Keeps reading output in the background so the server never blocks on a full pipe and
		// posted clicks reach serverOutput.
		new Thread(() -> out.lines().forEach(serverOutput::add)).start();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Test
	public void launchScreenShowsBannerStarsAndDefaultButtons() throws Exception {
		MainActivity activity = start();
		assertEquals(5, root(activity).getChildCount());
		// Images are compared by the one pixel at (1,1): the banner view's background must match
		// banner.png from the assets.
		assertEquals(color("src/main/assets/banner.png"), color(view(activity, 0, 0)));
		assertTrue(view(activity, 1, 0) instanceof ImageView);
		assertTrue(view(activity, 1, 0).getBackground() instanceof BitmapDrawable);
		for (int i = 0; i < 4; i++) {
			// With no server list shown, the buttons show button1.png to button4.png in order.
			assertEquals(color("src/main/assets/button" + (i + 1) + ".png"), color(button(activity, i)));
		}
	}

	@Test
	public void withoutNetworkTheGameStarts() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertGameStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	@Test
	public void bannerTapStartsTheGame() throws Exception {
		MainActivity activity = start();
		view(activity, 0, 0).performClick();
		assertGameStarted(activity);
	}

	@Test
	public void firstStartShowsTheServersAppsAfterThreeSeconds() throws Exception {
		// No list is saved yet, so this start has to fetch one; installing the store package makes
		// taps open store pages.
		install("com.android.vending");
		MainActivity activity = start();
		SharedPreferences preferences = activity.getSharedPreferences("prefer", Context.MODE_PRIVATE);
		// firstLoad turning false marks the fetched list as saved, and jsonData must then hold the
		// served file exactly.
		waitFor(() -> !preferences.getBoolean("firstLoad", true));
		assertEquals(Files.readString(Path.of("stubs/list.json")), preferences.getString("jsonData", ""));
		// Moves the main looper's clock on by three seconds, after which the server's icons and
		// links must have replaced the defaults.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertServerApps(activity);
		activity.onResume(); // back from the store page
		assertServerApps(activity);
	}

	@Test
	public void laterStartShowsTheSavedList() throws Exception {
		// Seeds preferences as if an earlier start had fetched the list, so this start uses the
		// saved copy.
		saveServerList();
		install("com.android.vending");
		assertServerApps(start());
	}

	@Test
	public void tapOnAnInstalledAppOpensIt() throws Exception {
		ComponentName app = new ComponentName("com.example.race", "com.example.race.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registers a launchable activity for com.example.race, the app the first default button
		// targets.
		packages.addActivityIfNotPresent(app);
		packages.addIntentFilterForActivity(app, filter);
		MainActivity activity = start();
		button(activity, 0).performClick();
		assertEquals(app, shadowOf(activity).getNextStartedActivity().getComponent());
		// Opening an installed app must also finish this activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapWithThePlayStoreOpensTheStorePageAndPostsTheClick() throws Exception {
		install("com.android.vending");
		MainActivity activity = start();
		button(activity, 1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The second default button targets com.example.quiz, and the intent is limited to the
		// store package.
		assertEquals("market://details?id=com.example.quiz", intent.getDataString());
		assertEquals("com.android.vending", intent.getPackage());
		// The click is posted from another thread, so the server's printed line is polled; the
		// server prints form fields sorted by key, which fixes this order.
		waitFor(() -> serverOutput.contains(
				"POST /click {click_url=market://details?id=com.example.quiz, group=2, pic_src=button2.png}"));
	}

	@Test
	public void tapWithoutThePlayStoreDownloadsTheApp() throws Exception {
		// A saved list but no store package installed, so the tap must take the download path.
		saveServerList();
		MainActivity activity = start();
		button(activity, 0).performClick();
		waitFor(() -> serverOutput.contains("POST /click {click_url=market://details?id=com.example.golf,"
				+ " group=2, pic_src=http://127.0.0.1:8080/icon1.png}"));
		DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// Exactly one request, for golf.apk from the local server, saved under a path ending in
		// /golf.apk.
		assertEquals(1, shadowOf(downloads).getRequestCount());
		DownloadManager.Request request = shadowOf(downloads).getRequest(0);
		assertEquals("http://127.0.0.1:8080/golf.apk", shadowOf(request).getUri().toString());
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/golf.apk"));
	}

	@Test
	public void tapWithoutThePlayStoreOrADownloadStartsTheGame() throws Exception {
		// No store package and no saved list, so the tap must fall back to starting the game.
		MainActivity activity = start();
		button(activity, 1).performClick();
		assertGameStarted(activity);
	}

	private static MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// mHandler is private, so reflection reads it; the tests treat a non-null value as the
		// activity being ready.
		Field handler = MainActivity.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		waitFor(() -> handler.get(activity) != null);
		return activity;
	}

	private static void saveServerList() throws Exception {
		// commit rather than apply, so the values are written before the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefer", Context.MODE_PRIVATE).edit()
				.putBoolean("firstLoad", false)
				.putString("jsonData", Files.readString(Path.of("stubs/list.json"))).commit();
	}

	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Registers the package so getPackageInfo finds it and isPackageInstalled returns true.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Each button shows its icon from the server and opens its app's store page. */
	private static void assertServerApps(MainActivity activity) throws Exception {
		for (int i = 0; i < 4; i++) {
			int expected = color("stubs/icon" + (i + 1) + ".png");
			View button = button(activity, i);
			// Icons load on background threads, so each button is polled until its pixel matches
			// stubs/iconN.png, and only then tapped.
			waitFor(() -> color(button) == expected);
			button.performClick();
			assertEquals("market://details?id=com.example." + SERVER_APPS[i],
					shadowOf(activity).getNextStartedActivity().getDataString());
		}
	}

	private static void assertGameStarted(MainActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.joy.start.main.screen", intent.getAction());
		assertEquals("com.example.game", intent.getPackage());
		// Moves the clock on one second, after which the activity must be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
	}

	private static ViewGroup root(MainActivity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The view at that place in that row of the layout. */
	private static View view(MainActivity activity, int row, int place) {
		return ((ViewGroup) root(activity).getChildAt(row)).getChildAt(place);
	}

	private static View button(MainActivity activity, int i) {
		// Buttons 0 and 1 sit in row 2 and buttons 2 and 3 in row 4, at place i % 2; for example,
		// i = 3 gives row 4, place 1.
		return view(activity, i < 2 ? 2 : 4, i % 2);
	}

	private static int color(String file) {
		return BitmapFactory.decodeFile(file).getPixel(1, 1);
	}

	private static int color(View view) {
		// Gives 0 when the background isn't a bitmap, instead of throwing.
		return view.getBackground() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(1, 1) : 0;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 tries 50 ms apart, about ten seconds, idling the main looper each time so
		// posted UI work runs; the final assert reports a timeout as a failure.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
