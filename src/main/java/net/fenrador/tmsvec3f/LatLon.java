package net.fenrador.tmsvec3f;

/**
 * A point on the Earth in degrees: latitude north, longitude east.
 */
public class LatLon {
	private final double lat;
	private final double lon;
	
	/**
	 * Values are kept as given: latitude is not limited to ±90, nor is longitude wrapped.
	 */
	public LatLon(double lat, double lon){
		this.lat = lat;
		this.lon = lon;
	}
	
	public double getLat(){
		return lat;
	}
	
	public double getLon(){
		return lon;
	}
	
	@Override
	public String toString(){
		return "Lat: " + lat + " Lon: " + lon;
	}
}
