/*
 * Drives the app end to end under Robolectric. Each test starts the Activity against a local HTTP
 * server, plays the GL thread by calling the renderer's surface and frame callbacks, and then
 * checks files under Settings.localDir, Settings.status and the touch fields. Settings is static
 * and outlives a test, so setUp clears Exit, and surface() is shown by the first test to zero
 * status. Downloads finish asynchronously, so draw() repeats frames with the main looper idled
 * between them until a condition holds or the frame budget runs out.
 */
package com.telnoro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The app through the real Activity, view and renderer, with the native renderer's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SREZActivityTest {

	private HttpServer server;
	/**
	 * Counts requests per name. It is a ConcurrentHashMap because the server's thread writes it
	 * while the test thread reads it.
	 */
	private final Map<String, Integer> requests = new ConcurrentHashMap<>();
	private SREZActivity activity;
	private SREZRenderer renderer;
	private File dir;

	@Before
	public void setUp() throws IOException {
		Settings.Exit = 0; // a killed process starts anew
		// serves "picture <name>"; missing* answers 404, chunked* has no length, broken* ends early
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The path without its leading slash is the name, so "/a.png" gives "a.png".
			String name = exchange.getRequestURI().getPath().substring(1);
			requests.merge(name, 1, Integer::sum);
			byte[] body = ("picture " + name).getBytes();
			if (name.startsWith("missing")) {
				// A length of -1 sends the 404 with no body at all.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// A length of 0 makes the reply chunked with no Content-Length. For broken* this
				// means the missing final chunk leaves the body short.
				exchange.sendResponseHeaders(200, name.startsWith("chunked") || name.startsWith("broken") ? 0 : body.length);
				exchange.getResponseBody().write(body);
				if (name.startsWith("broken")) {
					exchange.getResponseBody().flush();
					throw new IOException("cut off"); // the connection drops before the last chunk
				}
			}
			exchange.close();
		});
		server.start();
		// setup() runs create, start and resume, so localDir and srezView are set before they are
		// read below.
		activity = Robolectric.buildActivity(SREZActivity.class).setup().get();
		renderer = activity.srezView.srezRenderer;
		dir = new File(Settings.localDir);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void launchShowsTheViewAndSurfaceResetsIdsAndKeepsSize() {
		assertSame(activity.srezView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(dir.isDirectory());
		// Status 3 is set first so that the assertion below proves surface() clears it.
		Settings.status[4] = 3;
		surface();
		assertArrayEquals(new int[10], Settings.status);
		// The size comes from surface(), which always reports 480 by 800.
		assertEquals(480, Settings.width);
		assertEquals(800, Settings.height);
	}

	@Test
	public void linksReplaceTheDefaultUrlsLineByLine() throws Exception {
		// ids 3 to 5 keep their defaults, whose files are already on disk
		for (String name : new String[] { "01.jpg", "02.jpg", "03.jpg" })
			write(new File(dir, "pics/" + name), "old");
		links("a.png", "b.png", "c.png");
		surface();
		draw(250, () -> handedOver(0, 10));
		// Only the three linked files are fetched. The defaults whose files are already on disk
		// cause no request.
		assertEquals(Map.of("a.png", 1, "b.png", 1, "c.png", 1), requests);
		// loaded.txt lists the default names too, alongside the new ones.
		assertTrue(lines(new File(dir, "loaded.txt")).containsAll(List.of("01.jpg", "02.jpg", "03.jpg")));
	}

	@Test
	public void downloadsLandInPicsAndReachTheRenderer() throws Exception {
		links("a.png", "b.png", "c.png", "d.png", "e.png", "f.png");
		surface();
		draw(250, () -> handedOver(0, 10));
		// draw() gives up silently after 250 frames, so the hand-over is asserted again here.
		assertTrue(handedOver(0, 10));
		for (String name : new String[] { "a.png", "b.png", "c.png", "d.png", "e.png", "f.png" }) {
			assertEquals("picture " + name, read(new File(dir, "pics/" + name)));
			assertTrue(lines(new File(dir, "loaded.txt")).contains(name));
		}
	}

	@Test
	public void downloadRules() throws Exception {
		write(new File(dir, "pics/a.png"), "old");
		links("a.png", "missing.png", "c.png", "d.png", "e.png", "broken.png");
		surface();
		// Ids 1 and 5 never reach 3, so they are left out of the stop condition.
		draw(250, () -> Settings.status[0] == 3 && handedOver(2, 5) && handedOver(6, 10));
		// Ten more frames with a condition that never holds give a failed download the chance to
		// be retried, which makes the single-request check below meaningful.
		draw(10, () -> false);
		// a file already in pics/ is not fetched again
		assertEquals("old", read(new File(dir, "pics/a.png")));
		assertEquals(3, Settings.status[0]);
		// a failed download stays at 1, writes nothing and is not started again
		assertEquals(1, Settings.status[1]);
		assertFalse(new File(dir, "pics/missing.png").exists());
		// one cut off midway leaves no partial file either
		assertEquals(1, Settings.status[5]);
		// Only the four files that completed are in pics/.
		assertEquals(Set.of("a.png", "c.png", "d.png", "e.png"), Set.of(new File(dir, "pics").list()));
		// ids 6 to 9 have no URL and are marked done
		assertTrue(handedOver(6, 10));
		// a.png is missing from the counts because its file was already on disk.
		assertEquals(Map.of("missing.png", 1, "c.png", 1, "d.png", 1, "e.png", 1, "broken.png", 1), requests);
	}

	@Test
	public void loadedBytePercentIsWholeOrZeroWithoutLength() throws Exception {
		AsyncFileLoader whole = new AsyncFileLoader(0, url("a.png"), new File(dir, "a.png"));
		// The timed get returns the loader's result, true for a finished download.
		assertTrue(whole.execute().get(5, TimeUnit.SECONDS));
		assertEquals(100, whole.getLoadedBytePercent());
		AsyncFileLoader chunked = new AsyncFileLoader(0, url("chunked.png"), new File(dir, "chunked.png"));
		assertTrue(chunked.execute().get(5, TimeUnit.SECONDS));
		// The chunked reply gives no length, so the percent stays 0 even after success.
		assertEquals(0, chunked.getLoadedBytePercent());
	}

	@Test
	public void dragSpeedReachesTheRendererOnceAndPointersReset() {
		surface();
		SREZVIEW view = activity.srezView;
		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 500));
		// SystemClock.sleep moves Robolectric's clock, so the event times are exactly 100 ms
		// apart.
		SystemClock.sleep(100);
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 400));
		SystemClock.sleep(100);
		view.onTouchEvent(event(MotionEvent.ACTION_UP, 200, 300));
		// The value equals start y minus end y over the elapsed milliseconds: (500 - 300) / 200 =
		// 1.
		assertEquals(1f, Settings.veloY, 0.001f);
		renderer.onDrawFrame(null);
		// One frame consumes the speed and leaves it at 0.
		assertEquals(0f, Settings.veloY, 0f);

		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 300));
		SystemClock.sleep(100);
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 350));
		SystemClock.sleep(100);
		view.onTouchEvent(event(MotionEvent.ACTION_UP, 200, 400));
		// The drag runs the other way: (300 - 400) / 200 = -0.5.
		assertEquals(-0.5f, Settings.veloY, 0.001f);

		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		// The pointer index, 1, is shifted into the action bits so this reads as the second finger
		// going down.
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				100, 100, 300, 500));
		assertEquals(300f, Settings.eventX[1], 0f);
		assertEquals(500f, Settings.eventY[1], 0f);
		// both fingers move in one event
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 120, 110, 320, 520));
		assertArrayEquals(new float[] { 120, 110, 320, 520 },
				new float[] { Settings.eventX[0], Settings.eventY[0], Settings.eventX[1], Settings.eventY[1] }, 0f);
		view.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 100, 100, 300, 500));
		// A cancel zeroes the readings of both pointers.
		assertArrayEquals(new float[] { 0, 0 }, new float[] { Settings.eventX[0], Settings.eventX[1] }, 0f);
		assertArrayEquals(new float[] { 0, 0 }, new float[] { Settings.eventY[0], Settings.eventY[1] }, 0f);
	}

	@Test
	public void fingerOnBottomRightCornerWipesPictures() throws Exception {
		surface();
		write(new File(dir, "loaded.txt"), "a.png");
		write(new File(dir, "pics/a.png"), "old");
		// The point (470, 790) lies in the bottom right corner of the 480 by 800 surface.
		activity.srezView.onTouchEvent(event(MotionEvent.ACTION_DOWN, 470, 790));
		// The wipe happens during the next frame, not during the touch itself.
		renderer.onDrawFrame(null);
		assertFalse(new File(dir, "loaded.txt").exists());
		assertFalse(new File(dir, "pics").exists());
	}

	@Test
	public void fingerOnBottomLeftCornerQuits() {
		surface();
		activity.srezView.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 790));
		// The first frame only sets Exit to 1, and the second frame kills the process.
		// ShadowProcess records the kill instead of ending the JVM, which is why setUp clears
		// Exit.
		renderer.onDrawFrame(null);
		assertEquals(1, Settings.Exit);
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		renderer.onDrawFrame(null);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void dpadCenterIsConsumedOnTheGlThread() throws Exception {
		SREZVIEW view = activity.srezView;
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
		// Keys other than DPAD_CENTER are not consumed.
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// The log line appears asynchronously, so it is polled for up to about 2 seconds.
		for (int i = 0; i < 100 && !logged("DPAD_CENTER PRESSED"); i++)
			Thread.sleep(20);
		assertTrue(logged("DPAD_CENTER PRESSED"));
	}

	/**
	 * The corner tests rely on this fixed 480 by 800 size.
	 */
	private void surface() {
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
	}

	// plays the GL thread: frames until done, the main looper let run between them
	private void draw(int frames, BooleanSupplier done) throws InterruptedException {
		for (int frame = 0; frame < frames && !done.getAsBoolean(); frame++) {
			renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Checks the ids in the half-open range from inclusive to exclusive.
	 */
	private static boolean handedOver(int from, int to) {
		for (int id = from; id < to; id++)
			if (Settings.status[id] != 3)
				return false;
		return true;
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * Writes one URL per line, so line i carries the URL for picture id i.
	 */
	private void links(String... names) throws IOException {
		List<String> urls = new ArrayList<>();
		for (String name : names)
			urls.add(url(name));
		File file = new File(dir, "configs/links.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), urls);
	}

	/**
	 * Parent folders such as pics/ are created first because the app may not have made them yet.
	 */
	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	private static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	private static List<String> lines(File file) throws IOException {
		return Files.readAllLines(file.toPath());
	}

	/**
	 * Matches whole messages logged under the app's SREZ_JAVA tag.
	 */
	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SREZ_JAVA"))
			if (message.equals(item.msg))
				return true;
		return false;
	}

	// pointers 0, 1, ... at the given x, y pairs
	private static MotionEvent event(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their indexes, which the eventX and eventY slots follow.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long time = SystemClock.uptimeMillis();
		// The down time and the event time are both now. The remaining arguments give no meta or
		// button state, a precision of 1 and no device, edge flags, source or flags.
		return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
