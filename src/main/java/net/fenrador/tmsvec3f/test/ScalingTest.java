/*
 * Prints the metres-per-pixel scale at one fixed coordinate, using a coordinate system whose
 * origin is the zoom-5 tile containing that coordinate.
 */
package net.fenrador.tmsvec3f.test;

import net.fenrador.tmsvec3f.CoordinateSystem;
import net.fenrador.tmsvec3f.LatLon;
import net.fenrador.tmsvec3f.Tile;

public class ScalingTest {
    
    public static void main(String[] args)
    {
        LatLon coordinate = new LatLon(20.715745, -74);
        CoordinateSystem cs = new CoordinateSystem(Tile.getTileNumber(coordinate, 5));
        
        System.out.println(cs.getMetersPerPixelAt(coordinate, cs.getOriginTile().getZ()));
    }
    
}
