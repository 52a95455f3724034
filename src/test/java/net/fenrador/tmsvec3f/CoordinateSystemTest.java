/*
 * Checks how CoordinateSystem works around an origin tile at zoom 17. It places tiles 256 units
 * apart, finds the tile under a scene point, converts scene points to latitude/longitude and back,
 * and tells listeners when the origin moves. JUnit makes a new test instance for each method, so
 * the shift in one test does not reach the others.
 */
package net.fenrador.tmsvec3f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CoordinateSystemTest {
	private final Tile origin = new Tile(38594, 49272, 17);
	private final CoordinateSystem coordinateSystem = new CoordinateSystem(origin);

	@Test
	public void placesTilesByTheirOffsetFromTheOrigin() {
		assertEquals(new Vector3f(0, 0, 0), coordinateSystem.getTilePlacement(origin));
		// The second tile lies two tiles east and one tile north of the origin. Scene x grows with
		// tile x and z grows with tile y, so north is negative z.
		assertEquals(new Vector3f(512, 0, -256), coordinateSystem.getTilePlacement(new Tile(38596, 49271, 17)));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesATileOfAnotherZoom() {
		coordinateSystem.getTilePlacement(new Tile(19297, 24636, 16));
	}

	@Test
	public void findsTheTileOnBothSidesOfTheOrigin() {
		// Each tile covers 128 units either side of its placement. So 127 stays on the origin and
		// 129 moves one tile. -700 lies nearest -768, which is three tiles west.
		assertEquals(origin, coordinateSystem.getTileAt(new Vector3f(127, 0, -127)));
		assertEquals(new Tile(38595, 49273, 17), coordinateSystem.getTileAt(new Vector3f(129, 0, 300)));
		assertEquals(new Tile(38593, 49271, 17), coordinateSystem.getTileAt(new Vector3f(-129, 0, -129)));
		Vector3f camera = new Vector3f(-700, 0, 0);
		assertEquals(new Tile(38591, 49272, 17), coordinateSystem.getTileAt(camera));
		// getTileAt must leave the vector it is given unchanged.
		assertEquals(new Vector3f(-700, 0, 0), camera);
	}

	@Test
	public void latLonOfTheCameraAndBack() {
		// MainTest's camera, over its origin tile.
		Vector3f camera = new Vector3f(45, 45, 10);
		LatLon latLon = coordinateSystem.getLocationCoordinate(camera);
		// These are the coordinates that TileTest numbers into the origin tile at zoom 17.
		assertEquals(40.7295, latLon.getLat(), 1e-4);
		assertEquals(-73.9966, latLon.getLon(), 1e-4);
		Vector3f back = coordinateSystem.getLatLonPlacement(latLon);
		assertEquals(45, back.x, 1e-2);
		assertEquals(10, back.z, 1e-2);

		// North-west of the origin tile: north of its north edge, west of its west edge.
		Vector3f farCorner = new Vector3f(-300, 0, -300);
		LatLon northWest = coordinateSystem.getLocationCoordinate(farCorner);
		BoundingBox originBounds = origin.tile2boundingBox();
		// Negative x and z lie west and north, beyond the origin tile's edges.
		assertTrue(northWest.getLat() > originBounds.getNorth());
		assertTrue(northWest.getLon() < originBounds.getWest());
		back = coordinateSystem.getLatLonPlacement(northWest);
		assertEquals(-300, back.x, 1e-2);
		assertEquals(-300, back.z, 1e-2);
	}

	@Test
	public void shiftingTheOriginHandsListenersTheDifferences() {
		final List<int[]> calls = new ArrayList<int[]>();
		final Tile newOrigin = new Tile(38602, 49264, 17);
		coordinateSystem.addOriginShiftListener(new CoordinateSystem.OriginShiftListener() {
			@Override
			public void originShifted(int xDiff, int yDiff, int zDiff, int tileSize, Tile oldOriginTile, Tile newOriginTile) {
				assertSame(origin, oldOriginTile);
				assertSame(newOrigin, newOriginTile);
				// The origin has already been replaced by the time listeners are called.
				assertSame(newOrigin, coordinateSystem.getOriginTile());
				calls.add(new int[] { xDiff, yDiff, zDiff, tileSize });
			}
		});
		coordinateSystem.shiftOrigin(newOrigin);
		assertEquals(1, calls.size());
		// Differences are new minus old, with the tile size last: 38602 - 38594 = 8 and 49264 -
		// 49272 = -8.
		assertEquals("[8, -8, 0, 256]", Arrays.toString(calls.get(0)));
		assertEquals(new Vector3f(0, 0, 0), coordinateSystem.getTilePlacement(newOrigin));
	}

	@Test
	public void metresPerPixelAsScalingTestPrintsThem() {
		LatLon coordinate = new LatLon(20.715745, -74);
		CoordinateSystem cs = new CoordinateSystem(Tile.getTileNumber(coordinate, 5));
		assertEquals(4575.69, cs.getMetersPerPixelAt(coordinate, cs.getOriginTile().getZ()), 0.01);
		// At the equator and zoom 0 a pixel spans about 156543 m. At zoom 5 and 20.7157° this
		// becomes 156543.03 × cos 20.7157° ÷ 32 ≈ 4575.7.
		assertEquals(156543.03, cs.getMetersPerPixelAt(new LatLon(0, 0), 0), 0.01);
	}
}
