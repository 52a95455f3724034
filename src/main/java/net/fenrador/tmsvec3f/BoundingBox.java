package net.fenrador.tmsvec3f;

/**
 * The edges of an area in degrees: north and south latitudes, west and east longitudes.
 */
public class BoundingBox {
	private final double north;
	private final double south;
	private final double west;
	private final double east;
	
	/**
	 * Order is north, south, west, east; values are kept as given, with no check that north lies
	 * above south.
	 */
	public BoundingBox(double north, double south, double west, double east){
		this.north = north;
		this.south = south;
		this.west = west;
		this.east = east;
	}
	
	public double getNorth(){
		return north;
	}
	
	public double getSouth(){
		return south;
	}
	
	public double getWest(){
		return west;
	}
	
	public double getEast(){
		return east;
	}
}
