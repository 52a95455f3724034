package net.fenrador.tmsvec3f.elevation;

import net.fenrador.tmsvec3f.BoundingBox;

/**
 * Supplies height values for a bounding box, sampled on a square grid of resolution by resolution
 * points.
 */
public interface HeightMapGenerator
{

    /**
     * Returns a grayscale height map for the given bounds and resolution for use with a
     * com.jme3.terrain.geomipmap.TerrainQuad
     *
     * @param bounds The bounds for the terrain
     * @param resolution The resolution of the terrain
     * @return float array of height values.
     */
    public float[] getRealHeights(BoundingBox bounds, int resolution);
}
