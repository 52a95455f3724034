/*
 * Checks Tile's Web Mercator numbering, its edges, its z/x/y name and its equality. Also checks
 * that Spiral visits each offset of a grid once, in unit steps from the centre.
 */
package net.fenrador.tmsvec3f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class TileTest {
	@Test
	public void numbersTilesInWebMercator() {
		assertEquals(new Tile(38594, 49272, 17), Tile.getTileNumber(new LatLon(40.7295, -73.9966), 17));
		// Zoom 0 has a single tile, so any point falls in 0/0/0.
		assertEquals(new Tile(0, 0, 0), Tile.getTileNumber(new LatLon(-33.9, 151.2), 0));
		// South of the equator and east of Greenwich lie in the lower right quarter at zoom 1.
		assertEquals(new Tile(1, 1, 1), Tile.getTileNumber(new LatLon(-33.9, 151.2), 1));
	}

	@Test
	public void boundsHoldThePointAndMeetTheNeighbours() {
		Tile tile = Tile.getTileNumber(new LatLon(40.7295, -73.9966), 17);
		BoundingBox bounds = tile.tile2boundingBox();
		assertTrue(bounds.getSouth() < 40.7295 && 40.7295 < bounds.getNorth());
		assertTrue(bounds.getWest() < -73.9966 && -73.9966 < bounds.getEast());
		// Neighbouring edges must coincide. The next x shares this tile's east edge, and the next
		// y, further south, shares its south edge.
		assertEquals(bounds.getEast(), new Tile(38595, 49272, 17).tile2boundingBox().getWest(), 1e-12);
		assertEquals(bounds.getSouth(), new Tile(38594, 49273, 17).tile2boundingBox().getNorth(), 1e-12);

		BoundingBox world = new Tile(0, 0, 0).tile2boundingBox();
		// The world tile reaches atan(sinh π) ≈ 85.0511° north and south, the Web Mercator
		// latitude limit.
		assertEquals(85.0511, world.getNorth(), 1e-4);
		assertEquals(-85.0511, world.getSouth(), 1e-4);
		assertEquals(-180, world.getWest(), 0);
		assertEquals(180, world.getEast(), 0);
	}

	@Test
	public void nameReadsBackAndEqualityIsOnAllThree() {
		Tile tile = new Tile(38594, 49272, 17);
		// The name here is 17/38594/49272, so parsing has to read z first.
		assertEquals(tile, new Tile(tile.toString()));
		assertEquals(tile.hashCode(), new Tile(tile.toString()).hashCode());
		assertNotEquals(tile, null);
		// Changing only the zoom, or swapping x and y, must give a different tile.
		assertNotEquals(tile, new Tile(38594, 49272, 16));
		assertNotEquals(tile, new Tile(49272, 38594, 17));
	}

	@Test
	public void spiralWindsOutFromTheOriginOverEveryOffset() {
		List<Point> small = new Spiral(3, 3).spiral();
		Set<Point> offsets = new HashSet<Point>();
		for (int x = -1; x <= 1; x++) {
			for (int y = -1; y <= 1; y++) {
				offsets.add(new Point(x, y));
			}
		}
		assertEquals(9, small.size());
		assertEquals(offsets, new HashSet<Point>(small));

		List<Point> large = new Spiral(10, 10).spiral();
		// The walk takes max(width, height) squared steps. For a square grid every step is kept,
		// giving 100 points.
		assertEquals(100, large.size());
		assertEquals(100, new HashSet<Point>(large).size());
		assertEquals(new Point(0, 0), large.get(0));
		for (int i = 1; i < large.size(); i++) {
			Point step = large.get(i);
			// Each step moves exactly one unit along x or y.
			assertEquals(1, Math.abs(step.x - large.get(i - 1).x) + Math.abs(step.y - large.get(i - 1).y));
			// Offsets run from -4 to 5 because an even width keeps one more column on the positive
			// side.
			assertTrue(step.x >= -4 && step.x <= 5 && step.y >= -4 && step.y <= 5);
		}
	}
}
