/*
 * Stand-in for the SRTM library's SRTMUtil, which cannot be had here: only the member that
 * SRTMHeightMapGenerator calls.
 */
package net.fenrador.srtm;

public class SRTMUtil {
	/**
	 * The file name of the one-degree block whose south-west corner is lat/lon, e.g. N40W075.hgt.zip.
	 */
	public static String generateBlockName(int lat, int lon){
		return String.format("%s%02d%s%03d.hgt.zip", lat < 0 ? "S" : "N", Math.abs(lat),
				lon < 0 ? "W" : "E", Math.abs(lon));
	}
}
