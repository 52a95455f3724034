package net.fenrador.tmsvec3f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.asset.AssetEventListener;
import com.jme3.asset.AssetKey;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.terrain.geomipmap.TerrainQuad;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The app states on a headless application, which needs no display and no natives. */
public class AppStatesTest {
	private static final LatLon ORIGIN = new LatLon(40.0, -75);
	private static final Tile ORIGIN_TILE = Tile.getTileNumber(ORIGIN, 15);

	@Rule
	public TemporaryFolder tiles = new TemporaryFolder();

	private SimpleApplication app;
	/** How often each asset was asked for, cached or not. */
	private final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();

	@After
	public void stop() {
		if (app != null) {
			// Waits until the app has stopped, so the next test's app does not run alongside it.
			app.stop(true);
		}
	}

	private void start(final AppState state, final Vector3f camera) throws InterruptedException {
		final CountDownLatch started = new CountDownLatch(1);
		app = new SimpleApplication() {
			@Override
			public void simpleInitApp() {
				// Set before the state is attached, so the state's first frame already sees the
				// camera here.
				cam.setLocation(camera);
				assetManager.addAssetEventListener(new AssetEventListener() {
					public void assetRequested(AssetKey key) {
						// merge on a ConcurrentHashMap adds atomically, so concurrent requests are
						// all counted.
						requests.merge(key.getName(), 1, Integer::sum);
					}

					public void assetLoaded(AssetKey key) {
					}

					public void assetDependencyNotFound(AssetKey parentKey, AssetKey dependentAssetKey) {
					}
				});
				stateManager.attach(state);
				// Counted down after attach, so start returns once the state is attached but not
				// yet initialized.
				started.countDown();
			}
		};
		AppSettings settings = new AppSettings(true);
		settings.setFrameRate(60);
		app.setSettings(settings);
		app.start(JmeContext.Type.Headless);
		// Bounded so that a context that never starts fails the test instead of hanging it.
		assertTrue(started.await(30, TimeUnit.SECONDS));
	}

	private <T> T onRenderThread(Callable<T> call) throws Exception {
		// Scene graph and camera are touched only on the render thread; the future is waited on
		// for at most 10 seconds.
		return app.enqueue(call).get(10, TimeUnit.SECONDS);
	}

	private void moveCamera(final float x, final float z) throws Exception {
		onRenderThread(() -> {
			app.getCamera().setLocation(new Vector3f(x, 0, z));
			return true;
		});
	}

	/** Waits until the call answers what is expected, and returns its last answer. */
	private <T> T await(T expected, Callable<T> call) throws Exception {
		// Polls every 50 ms for up to 30 seconds; on a timeout the last answer goes back for the
		// caller's assertion to show.
		long end = System.currentTimeMillis() + 30000;
		T answer = onRenderThread(call);
		while (!expected.equals(answer) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			answer = onRenderThread(call);
		}
		return answer;
	}

	private static Set<String> tilesAround(int x, int y) {
		Set<String> names = new HashSet<String>();
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				names.add(new Tile(x + dx, y + dy, 15).toString());
			}
		}
		return names;
	}

	@Test
	public void tmsAppStateStreamsTilesAndShiftsTheOrigin() throws Exception {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		// Columns x - 1 to x + 35 and rows y - 1 to y + 1 cover every block the camera visits
		// below.
		for (int x = ORIGIN_TILE.getX() - 1; x <= ORIGIN_TILE.getX() + 35; x++) {
			for (int y = ORIGIN_TILE.getY() - 1; y <= ORIGIN_TILE.getY() + 1; y++) {
				File png = new File(tiles.getRoot(), "15/" + x + "/" + y + ".png");
				png.getParentFile().mkdirs();
				ImageIO.write(image, "png", png);
			}
		}
		System.setProperty("osm.layer.url", tiles.getRoot().toURI().toString());
		// 2100 units east is 8 tiles: on its first frame the state asks for the tiles around the origin
		// and around the camera, then moves the origin 8 tiles east and the camera 2048 units west.
		start(new TMSAppState(ORIGIN, 15, 3), new Vector3f(2100, 0, 0));
		final Callable<Set<String>> names = () -> {
			Set<String> found = new HashSet<String>();
			// The state makes its tile node when it is initialized, on the first frame after it is attached.
			Node tileNode = (Node) app.getRootNode().getChild("Tile Node");
			for (Spatial tile : tileNode == null ? new ArrayList<Spatial>() : tileNode.getChildren()) {
				found.add(tile.getName());
			}
			return found;
		};
		int x = ORIGIN_TILE.getX();
		int y = ORIGIN_TILE.getY();
		Set<String> both = tilesAround(x, y);
		both.addAll(tilesAround(x + 8, y));
		assertEquals(both, await(both, names));
		// 2100 - 8 x 256 = 52.
		assertEquals(new Vector3f(52, 0, 0), onRenderThread(() -> app.getCamera().getLocation().clone()));
		// The origin's tiles were still waiting to be attached when the origin moved.
		assertEquals(new Vector3f(-2048, 0, 0), onRenderThread(() -> app.getRootNode().getChild(ORIGIN_TILE.toString()).getLocalTranslation().clone()));

		// One tile east: only the new column is built, the tiles already there are not built again.
		moveCamera(52 + 256, 0);
		both.addAll(tilesAround(x + 9, y));
		assertEquals(both, await(both, names));
		// A count of one: tile x + 8's image was asked for only when that tile was first built.
		assertEquals(Integer.valueOf(1), requests.get("15/" + (x + 8) + "/" + y + ".png"));

		// 25 tiles further: every tile more than 20 tiles from the camera's is detached.
		moveCamera(52 + 26 * 256, 0);
		assertEquals(tilesAround(x + 34, y), await(tilesAround(x + 34, y), names));
		// Back again: the detached tiles are built anew.
		moveCamera(52 - 25 * 256, 0);
		assertEquals(tilesAround(x + 9, y), await(tilesAround(x + 9, y), names));
	}

	@Test
	public void camRegistrationShiftsTheOriginUnderTheCamera() throws Exception {
		final CamRegistrationTMSAppState state = new CamRegistrationTMSAppState(ORIGIN, 15, 3);
		start(state, new Vector3f());
		moveCamera(2100, -2100);
		Tile shifted = new Tile(ORIGIN_TILE.getX() + 8, ORIGIN_TILE.getY() - 8, 15);
		// 2100 east and 2100 north (negative z) are 8 tiles each; y falls because it grows
		// southwards.
		assertEquals(shifted, await(shifted, () -> state.getCoordinateSystem().getOriginTile()));
		assertEquals(new Vector3f(52, 0, -52), onRenderThread(() -> app.getCamera().getLocation().clone()));
	}

	@Test
	public void terrainLodRunsOnTheGivenExecutor() throws Exception {
		final CountDownLatch ran = new CountDownLatch(1);
		// beforeExecute runs as the pool starts a task, so the latch shows that LOD work reached
		// this executor.
		ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
			@Override
			protected void beforeExecute(Thread thread, Runnable task) {
				ran.countDown();
			}
		};
		TerrainQuad terrain = new TerrainQuad("terrain", 65, 257, null);
		Camera camera = new Camera(640, 480);
		PluggableExecutorTerrainQuad control = new PluggableExecutorTerrainQuad(terrain, camera, executor);
		terrain.addControl(control);
		// The first update only records where the camera is; a move makes the next one work out LOD.
		control.update(0.1f);
		camera.setLocation(new Vector3f(100, 0, 100));
		control.update(0.1f);
		assertTrue(ran.await(10, TimeUnit.SECONDS));
		// The core thread never times out, so the pool is shut down to end it.
		executor.shutdown();
	}
}
