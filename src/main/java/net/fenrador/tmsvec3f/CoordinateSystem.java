package net.fenrador.tmsvec3f;

import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps tiles of a single zoom level to world coordinates: one tile is tileSize units, tile x runs
 * along +X and tile y along +Z, with the origin tile centred on (0,0,0).
 */
public class CoordinateSystem {
	//standard for google tiles
	private int tileSize = 256;
	//origin tile currently in memory
	private Tile originTile;
	//listeners to when the origin shifts
	private List<OriginShiftListener> originShiftListeners;
	
	public static final double EARTH_CIRCUMFERENCE = 40075016.686; 
	
	public CoordinateSystem(Tile originTile){
		this.originTile = originTile;
		originShiftListeners = new ArrayList<OriginShiftListener>();
	}
	
	/**
	 * Get the location of a tile in 3D world
	 * @param tile Tile
	 * @return Vector3f corresponding to the center of the tile in 3D world
	 * @throws IllegalArgumentException if tile's zoom level does not match this coordinate systems zoom level
	 */
	public Vector3f getTilePlacement(Tile tile) {
		// Only tiles at the origin tile's zoom can be placed; other zooms would give meaningless
		// offsets.
		if(tile.getZ() != originTile.getZ()){
			throw new IllegalArgumentException("Differing zoom levels are not yet supported");
		}
		
		int xDiff = tile.getX() - originTile.getX();
		int yDiff = tile.getY() - originTile.getY();
		
		float xLocGL = xDiff * tileSize;
		// Tile y grows southwards, so a larger y lands further along +Z.
		float yLocGL = yDiff * tileSize;
		
		//TODO: Maybe multiplying by tileSize isnt the best idea?
				
		return new Vector3f(xLocGL, 0, yLocGL);
	}
	
	/**
	 * Determines the location of a LatLon coordinate in 3D world coordinates
	 * @param latLon
	 * @return Vector3f
	 */
	public Vector3f getLatLonPlacement(LatLon latLon){
		// The tile is taken at the origin's zoom so getTilePlacement accepts it.
		Tile tile = Tile.getTileNumber(latLon, originTile.getZ());
		
		//Get LatLon coordinates for each corner of the tile
		BoundingBox bounds = tile.tile2boundingBox();
		
		//Stride (distance from one edge to the other) of the LatLon upper/lower bound
		double lonStride = bounds.getEast() - bounds.getWest();
		double latStride = bounds.getNorth() - bounds.getSouth();
		
		//Local X/Y as LatLong within the upper/lower bounds (i.e distance from western edge)
		double localLon = latLon.getLon() - bounds.getWest();
		double localLat = latLon.getLat() - bounds.getSouth();
		
		//The percentage of the tile's X/Y distance
		float percentageLon = (float) (localLon/lonStride);
		float percentageLat = (float) (localLat/latStride);
		
		//The percentage against the size of a tile in 3D world
		float toWorldLon = (percentageLon*tileSize);
		//Latitude grows northwards, which is negative Z in the world, so it is subtracted below
		float toWorldLat = (percentageLat*tileSize);
		 
		Vector3f placement = getTilePlacement(tile);
		placement.x += toWorldLon;
		// Latitude grows northwards, which is -Z here, so the fraction is subtracted.
		placement.z -= toWorldLat;
		
		//Subtract the returned placement by half the tile size (so we get it at 0,0)
		placement.x -= (tileSize/2);
		// Placement is the tile centre; moving by half a tile puts the fractions relative to the
		// south-west corner, e.g. a point at the tile's south-west edge ends at centre x-128,
		// z+128.
		placement.z += (tileSize/2);
		
		return placement;
	}
	
	/**
	 * Gets the LatLon coordinate of an object in 3D GL Coordinates
	 * @param locationInGL
	 * @return
	 */
	public LatLon getLocationCoordinate(Vector3f locationInGL){
		// Inverse of getLatLonPlacement, working within the tile that contains the location.
		Tile tile = getTileAt(locationInGL);
		
		//Get lat/lon coordinates for each corner of the tile
		BoundingBox bounds = tile.tile2boundingBox();
		
		//Determine latlon of current world xy
		Vector3f tileLocation = getTilePlacement(tile);
		
		//Distance from center of tile
		float xLocalLocation = locationInGL.x - tileLocation.x;
		float yLocalLocation = locationInGL.z - tileLocation.z;
		
		//subtract locaiton to get it at NW Corner
		xLocalLocation += (tileSize/2);
		// Shift from centre-relative to corner-relative, giving 0..256 on each axis.
		yLocalLocation += (tileSize/2);
		
		// Flip so 0 is the southern edge, matching the bounds.getSouth() base below.
		yLocalLocation = tileSize - yLocalLocation;
		
		//Distance across the bounding box measured in LatLongs
		double lonStride = bounds.getEast() - bounds.getWest();
		double latStride = bounds.getNorth() - bounds.getSouth();
		
		//How many LatLong units per pixel
		double lonPerPixel = (lonStride/tileSize);
		double latPerPixel = (latStride/tileSize);
		
		//Location on latlon at tile
		double locationLongitude = (bounds.getWest() + (lonPerPixel*xLocalLocation));
		double locationLatitude = (bounds.getSouth() + (latPerPixel*yLocalLocation));
		
		return new LatLon(locationLatitude, locationLongitude);
	}
	
	/**
	 * Gets the tile at a Vector3f location 
	 * @param location
	 * @return Tile
	 */
	public Tile getTileAt(Vector3f location){
		// Cloned so the caller's vector, often the live camera location, is left untouched.
		location = location.clone();
		//Shift to account center cooridinate system
		//if threshold to shift +/- x/z is 1/2 tile wide, we can never be that far off
		location.x += (tileSize/2);
		// World coordinates are tile centres, so adding half a tile makes each tile span [0,
		// tileSize) from its corner.
		location.z += (tileSize/2);
		
		if(location.z < 0){
			//Overshifting because negative location offset > 1 because 
			//location of a tile is defined by North-West Corner, but
			//world coordinates are defined by center of tile
			location.z -= tileSize;
		}
		
		if(location.x < 0){
			location.x -= tileSize;
		}

		int xTileDiff = (int) (location.x / tileSize);
		int yTileDiff = (int) (location.z / tileSize);
		
		int xTile = originTile.getX() + xTileDiff;
		int yTile = originTile.getY() + yTileDiff;
				
		return new Tile(xTile, yTile, originTile.getZ());
	}
	
	/**
	 * Finds meters per pixel at a coordinate
	 * @param latLon
	 * @param zoomLevel
	 * @return
	 */
	public double getMetersPerPixelAt(LatLon latLon, int zoomLevel){
		double latCos = Math.cos(Math.toRadians(latLon.getLat()));
		double result = EARTH_CIRCUMFERENCE*latCos;
		// 2^(zoom+8) is the number of 256-pixel columns across the world at that zoom.
		return (result/Math.pow(2, zoomLevel+8));
	}
	
	/**
	 * Shifts the origin, used for snapping camera, not a per-frame method
	 * @param newOriginTile
	 */
	public void shiftOrigin(Tile newOriginTile){
		int xDiff = newOriginTile.getX() - originTile.getX();
		int yDiff = newOriginTile.getY() - originTile.getY();
		int zDiff = newOriginTile.getZ() - originTile.getZ();
		
		Tile oldOriginTile = originTile;
		
		// The origin is updated before listeners run, so they see the new tile through
		// getOriginTile.
		this.originTile = newOriginTile;
		
		// Listeners run in registration order; each moves its own objects by the same tile offset.
		for(int i=0;i<originShiftListeners.size();i++){
			originShiftListeners.get(i).originShifted(xDiff, yDiff, zDiff, tileSize, oldOriginTile, newOriginTile);
		}
		
	}
	
	public Tile getOriginTile(){
		return originTile;
	}
	
	public int getTileSize(){
		return tileSize;
	}
	
	public void addOriginShiftListener(OriginShiftListener listener){
		originShiftListeners.add(listener);
	}
	
	public void removeOriginShiftListener(OriginShiftListener listener){
		originShiftListeners.remove(listener);
	}
	
	public static interface OriginShiftListener{
		public void originShifted(int xDiff, int yDiff, int zDiff, int tileSize, Tile oldOriginTile, Tile newOriginTile);
	}
}
