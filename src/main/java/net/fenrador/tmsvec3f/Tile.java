package net.fenrador.tmsvec3f;

/**
 * A slippy-map tile: x grows eastwards and y southwards at zoom z, as in the z/x/y.png layout.
 */
public class Tile {
	private int x;
	private int y;
	private int z;
	
	/**
	 * Left at 0/0/0 until the setters are called.
	 */
	public Tile(){
	}
	
	public Tile(int x, int y, int z){
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * Reads back a tile from the name given by {@link #toString()}.
	 */
	public Tile(String name){
		// Needs at least three slash-separated integers in z/x/y order, or this throws.
		String[] parts = name.split("/");
		this.z = Integer.parseInt(parts[0]);
		this.x = Integer.parseInt(parts[1]);
		this.y = Integer.parseInt(parts[2]);
	}
	
	/**
	 * The tile that holds a point at a zoom, in Web Mercator.
	 */
	public static Tile getTileNumber(LatLon latLon, int zoom){
		double n = Math.pow(2, zoom);
		double latRad = Math.toRadians(latLon.getLat());
		// Longitude 180 gives x = n, one past the last column; beyond about ±85.05 latitude, y
		// leaves 0 to n - 1.
		int x = (int) Math.floor((latLon.getLon() + 180) / 360 * n);
		int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
		return new Tile(x, y, zoom);
	}
	
	/**
	 * The tile's edges in degrees.
	 */
	public BoundingBox tile2boundingBox(){
		return new BoundingBox(tile2lat(y, z), tile2lat(y + 1, z), tile2lon(x, z), tile2lon(x + 1, z));
	}
	
	private static double tile2lon(int x, int z){
		return x / Math.pow(2, z) * 360 - 180;
	}
	
	private static double tile2lat(int y, int z){
		// y = 0 gives about 85.0511; tile y's south edge is tile y + 1's north edge.
		double n = Math.PI - 2 * Math.PI * y / Math.pow(2, z);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
	
	public int getX(){
		return x;
	}
	
	public void setX(int x){
		this.x = x;
	}
	
	public int getY(){
		return y;
	}
	
	public void setY(int y){
		this.y = y;
	}
	
	public int getZ(){
		return z;
	}
	
	public void setZ(int z){
		this.z = z;
	}
	
	@Override
	public boolean equals(Object other){
		if(!(other instanceof Tile)){
			return false;
		}
		Tile tile = (Tile) other;
		return tile.x == x && tile.y == y && tile.z == z;
	}
	
	@Override
	public int hashCode(){
		return (z * 31 + x) * 31 + y;
	}
	
	@Override
	public String toString(){
		return z + "/" + x + "/" + y;
	}
}
