/*
 * Keeps the camera close to the world origin. Each frame, once the camera passes 2048 units from
 * the origin on x or z, the coordinate system's origin moves to the tile under the camera. A
 * listener registered in initialize then pulls the camera back by the same tile offset. initialize
 * must run before update, since update reads the camera that initialize sets.
 */
package net.fenrador.tmsvec3f;

import com.jme3.app.Application;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.asset.AssetManager;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;

public final class CamRegistrationTMSAppState extends AbstractAppState {
	//Tolerance for straying from origin (2048 units)
	private int cameraOriginStrayTolerance = 2048;
	//Coordinate system
	private CoordinateSystem coordinateSystem;
	private Camera camera;
	private AssetManager assetManager;
	private Application app;
	//Current tile (mutates once per frame thread)
	private Tile currentCameraTile;
	
	public CamRegistrationTMSAppState(LatLon origin, int zoom, int tileCount){
		// Zoom is clamped to 0..17, so 20 becomes 17 and -1 becomes 0.
		if(zoom < 0){
			zoom = 0;
		}else if(zoom > 17){
			zoom = 17;
		}
		coordinateSystem = new CoordinateSystem(Tile.getTileNumber(origin, zoom));
	}
	
	@Override
	public void initialize(AppStateManager stateManager, Application app) {
		this.app = app;
		this.camera = app.getCamera();
		this.assetManager = app.getAssetManager();
		
		getCoordinateSystem().addOriginShiftListener(new CoordinateSystem.OriginShiftListener() {
			
			@Override
			public void originShifted(int xDiff, int yDiff,int zDiff, int tileSize, Tile oldOriginTile,
					Tile newOriginTile) {
				//Update cam location so that it stays in place relative to the shifted origin
				Vector3f camLocation = camera.getLocation();
				// Tile offsets are scaled by tileSize, so a shift with xDiff 8 and tileSize 256
				// lowers x by 2048, keeping the camera's place on the map.
				camLocation.setX(camLocation.getX() - (xDiff*tileSize));
				camLocation.setZ(camLocation.getZ() - (yDiff*tileSize));
			}
		});
	}
	
	public void update(float tpf){
		Vector3f camLocation = camera.getLocation();
		
		Tile tileThisFrame = getCoordinateSystem().getTileAt(camLocation);
		
		if(camLocation.x > cameraOriginStrayTolerance
				|| camLocation.z > cameraOriginStrayTolerance
				|| camLocation.x < cameraOriginStrayTolerance * -1
				|| camLocation.z < cameraOriginStrayTolerance * -1){
			getCoordinateSystem().shiftOrigin(getCoordinateSystem().getTileAt(camLocation));
		}
		
		currentCameraTile = tileThisFrame;
	}

	public CoordinateSystem getCoordinateSystem(){
		return coordinateSystem;
	}
}
