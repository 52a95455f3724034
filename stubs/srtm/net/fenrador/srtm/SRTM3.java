/*
 * Stand-in for the SRTM library's SRTM3 block, which cannot be had here: only the members that
 * SRTMHeightMapGenerator calls.
 */
package net.fenrador.srtm;

import java.nio.ByteBuffer;

/**
 * One SRTM3 block: 1201 x 1201 signed 16-bit big-endian samples, rows from north to south and
 * columns from west to east, its south-west corner at lat/lon.
 */
public class SRTM3 {
	public enum Mode { NearestNeighbor }
	
	private static final int SAMPLES = 1201;
	private final int lat;
	private final int lon;
	private ByteBuffer data;
	
	public SRTM3(int lat, int lon){
		this.lat = lat;
		this.lon = lon;
	}
	
	public int getLat(){
		return lat;
	}
	
	public int getLon(){
		return lon;
	}
	
	/**
	 * Takes the block's bytes; they are read by absolute index, so the buffer needs no flip().
	 */
	public void load(ByteBuffer data){
		this.data = data;
	}
	
	public short getElevationAt(double lat, double lon, Mode mode){
		int row = (int) Math.round((this.lat + 1 - lat) * (SAMPLES - 1));
		int column = (int) Math.round((lon - this.lon) * (SAMPLES - 1));
		return data.getShort((row * SAMPLES + column) * 2);
	}
}
