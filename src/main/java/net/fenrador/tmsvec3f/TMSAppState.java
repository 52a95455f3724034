package net.fenrador.tmsvec3f;

import com.jme3.app.Application;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.asset.AssetManager;
import com.jme3.asset.plugins.UrlLocator;
import com.jme3.material.Material;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.terrain.geomipmap.TerrainQuad;
import com.jme3.texture.Texture;

import java.awt.Point;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.fenrador.tmsvec3f.elevation.HeightMapGenerator;
import net.fenrador.tmsvec3f.elevation.SRTMHeightMapGenerator;

/**
 * App state that streams flat OpenStreetMap-textured terrain tiles around the camera and shifts
 * the world origin to keep coordinates small.
 */
public class TMSAppState extends AbstractAppState {
	/**
	 * TMS Layer URL: the system property osm.layer.url, standard OpenStreetMap by default.
	 */
	public final String OSM_LAYER_URL = System.getProperty("osm.layer.url", "http://tile.openstreetmap.org/"); 
	//Patch size of each terrain quad
	private int tileResolution = 64;
	//OSM tile size in world
	private int tileSizeInWorld = 256;
	//Tolerance for straying from origin (2048 units)
	private int cameraOriginStrayTolerance = 2048;
	//Detach tiles outside this far out
	private int tileCullDistance = 20;
	//Coordinate system
	private CoordinateSystem coordinateSystem;
	//Node that holds terrain quads
	private Node tileNode;
	//How far tiles should regenerate around origin
	private int tileCount;
	//LOD executor
	private ExecutorService lodExecutor;
	//Tile executor
	private ExecutorService tileExecutor;
	private Camera camera;
	private AssetManager assetManager;
	private Application app;
	//Current tile (mutates once per frame thread)
	private Tile currentCameraTile;
	//Names of the tiles built or waiting to be attached, until they are detached
	private Set<String> requestedTiles = ConcurrentHashMap.newKeySet();
	private HeightMapGenerator generator = new SRTMHeightMapGenerator();
	
	/**
	 * 
	 * @param origin LatLon of the origin
	 * @param zoom Zoom for origin point and all loaded tiles
	 * @param tileCount number of tiles in each direction that will spawn around origin point
	 */
	public TMSAppState(LatLon origin, int zoom, int tileCount){
		this.tileCount = tileCount;
		
		if(zoom < 0){
			zoom = 0;
		}else if(zoom > 17){
			zoom = 17;
		}
		
		// Zoom is clamped to 0..17 before deriving the origin tile; every loaded tile uses this
		// zoom.
		coordinateSystem = new CoordinateSystem(Tile.getTileNumber(origin, zoom));
		
		//Single daemon thread for terrain LOD updates
		lodExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread th = new Thread(r);
				th.setName("jME Terrain Thread");
				th.setDaemon(true);
				return th;
			}
		});
		
		// Single daemon thread so tile generation runs in order and never keeps the JVM alive.
		tileExecutor = Executors.newFixedThreadPool(1, new ThreadFactory(){
			public Thread newThread(Runnable r) {
				Thread th = new Thread(r);
				th.setName("Tile Generation Thread");
				th.setDaemon(true);
				return th;
			}
		});
	}
	
	@Override
	public void initialize(AppStateManager stateManager, Application app) {
		this.app = app;
		this.camera = app.getCamera();
		this.assetManager = app.getAssetManager();
		
		coordinateSystem.addOriginShiftListener(new CoordinateSystem.OriginShiftListener() {
			
			@Override
			public void originShifted(int xDiff, int yDiff,int zDiff, int tileSize, Tile oldOriginTile,
					Tile newOriginTile) {
				//Update cam location so that it stays in place relative to the shifted origin
				Vector3f camLocation = camera.getLocation();
				// Moves the camera back by the shift so it stays over the same map location.
				camLocation.setX(camLocation.getX() - (xDiff*tileSize));
				camLocation.setZ(camLocation.getZ() - (yDiff*tileSize));
			}
		});
		
		//Get handle to rootNode.
		Node rootNode = (Node) app.getViewPort().getScenes().get(0);
		
		tileNode = new Node("Tile Node");
		
		rootNode.attachChild(tileNode);
		
		// Texture paths from createTileGeometry are resolved against this URL, so they must follow
		// the z/x/y.png layout.
		assetManager.registerLocator(OSM_LAYER_URL, UrlLocator.class);
		
		//Create inital tiles
		generateTiles(coordinateSystem.getOriginTile());
		
		// Registered after the initial tiles are requested; tiles attached later through the
		// render queue are positioned against the origin current when they are attached.
		coordinateSystem.addOriginShiftListener(new CoordinateSystem.OriginShiftListener() {
			
			//Move every tile opposite to the origin shift
			@Override
			public void originShifted(int xDiff, int yDiff, int zDiff,
					int tileSize, Tile oldOriginTile, Tile newOriginTile) {
				for(int i=0;i<tileNode.getQuantity();i++){
					Spatial tile = tileNode.getChild(i);
					// Tiles move opposite to the origin shift, keeping their place relative to the
					// camera.
					tile.move((-1) * (xDiff*tileSize), 0, (-1) * (yDiff*tileSize));
				}
			}
		});
		
		coordinateSystem.addOriginShiftListener(new CoordinateSystem.OriginShiftListener() {
			
			@Override
			public void originShifted(int xDiff, int yDiff, int zDiff,
					int tileSize, Tile oldOriginTile, Tile newOriginTile) {
				
			}
		});
	}
	
	
	
	/**
	 * Generates tiles anchored at a position
	 * @param anchorTile Tile to anchor on (0, 0) in 2d space
	 */
	private void generateTiles(Tile anchorTile){
		Spiral spiral = new Spiral(tileCount, tileCount);
		List<Point> points = spiral.spiral();
		
		System.out.println("Created " + points.size() + "points");
		
		for(Point point : points){
			final Tile tile = new Tile();
			tile.setX(anchorTile.getX() + point.x);
			tile.setY(anchorTile.getY() + point.y);
			tile.setZ(anchorTile.getZ());
			 
			// A tile is named by its Tile.toString(), so a name already requested means it is
			// loaded or on its way and is skipped.
			if(requestedTiles.add(tile.toString())){
				final Spatial tileGeometry = createTileGeometry(tile);		
				// Geometry is built on the generation thread, but attaching to the scene graph is
				// queued onto the render thread.
				app.enqueue(new Callable<Integer>() {

					@Override
					public Integer call() throws Exception {
						// Placed against the origin in force now, which may have shifted since the
						// tile was built.
						tileGeometry.setLocalTranslation(coordinateSystem.getTilePlacement(tile));
						tileNode.attachChild(tileGeometry);
						return 0;
					}
					
				});
			}
		}
	}
	
	private Spatial createTileGeometry(Tile tile){
		//Get texture from tile coordinates
		Texture texture = assetManager.loadTexture(tile.getZ()+"/"+tile.getX()+"/"+tile.getY()+".png");
		
		//No height data, the tile is flat
		float[] heightData = null;
		
		//Create geometry
		TerrainQuad tileGeometry = new TerrainQuad(tile.toString(),
				tileResolution,	tileResolution + 1, heightData);
		
		//scale to tile size in world 
		tileGeometry.scale(tileSizeInWorld / tileResolution);
		
		//enable LOD processing
		tileGeometry.addControl(new PluggableExecutorTerrainQuad(tileGeometry, camera, lodExecutor));
		
		//Create a new material
		Material material = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
		material.setTexture("ColorMap", texture);
		
		tileGeometry.setMaterial(material);
		
		return tileGeometry;
	}
	
	
	
	
	
	public void update(float tpf){
		Vector3f camLocation = camera.getLocation();
		
		//If we are at a new tile, spawn new tiles here
		final Tile tileThisFrame = coordinateSystem.getTileAt(camLocation);
		// New tiles are requested only when the camera crosses into a different tile, including
		// the first frame when currentCameraTile is null.
		if(!tileThisFrame.equals(currentCameraTile)){
			tileExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					generateTiles(tileThisFrame);
				}
			});
		}
		
		if(camLocation.x > cameraOriginStrayTolerance
				|| camLocation.z > cameraOriginStrayTolerance
				|| camLocation.x < cameraOriginStrayTolerance * -1
				|| camLocation.z < cameraOriginStrayTolerance * -1){
			// The tile is recomputed because the camera may differ after the shift listeners run.
			coordinateSystem.shiftOrigin(coordinateSystem.getTileAt(camLocation));
		}
		
		//TODO Running every frame, maybe this isnt ideal (calculate when we need to rather than every frame?)
		clearFarTiles(tileThisFrame, tileCullDistance);
		
		currentCameraTile = tileThisFrame;
	}
	
	
	/**
	 * Checks tiles for tiles outside cull distance
	 * @param anchor tile the distance is measured from
	 * @param cullDistance distance in tiles outside of which to detach
	 */
	private void clearFarTiles(Tile anchor, int cullDistance){
		for(int i=tileNode.getQuantity()-1;i>=0;i--){
			Spatial tileObject = tileNode.getChild(i);
			// The tile coordinates are parsed back from the child's name, so names must stay in
			// Tile.toString() form.
			Tile tile = new Tile(tileObject.getName());
			
			int xDiff = tile.getX() - anchor.getX();
			int yDiff = tile.getY() - anchor.getY();
			
			// Distance is per axis, a square of 2*cullDistance+1 tiles around the anchor.
			if(xDiff > cullDistance || xDiff < cullDistance * -1 
					|| yDiff > cullDistance || yDiff < cullDistance * -1){
				tileObject.removeFromParent();
				requestedTiles.remove(tileObject.getName());
			}
		}
	}
}
