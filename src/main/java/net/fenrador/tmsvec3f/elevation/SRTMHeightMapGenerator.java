/*
 * Builds a square grid of elevation samples for a latitude/longitude box from SRTM3 blocks that
 * are downloaded as zip archives. getRealHeights first makes sure every one-degree block the box
 * touches is in a cache list kept for the object's lifetime. It then samples each grid point by
 * nearest neighbour from the cached block that covers it. Blocks are found by a linear scan of
 * that list on their integer latitude and longitude. The base location comes from the
 * srtm.location system property, falling back to a built-in default.
 */
package net.fenrador.tmsvec3f.elevation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import net.fenrador.srtm.SRTM3;
import net.fenrador.srtm.SRTMUtil;
import net.fenrador.tmsvec3f.BoundingBox;

public class SRTMHeightMapGenerator implements HeightMapGenerator
{
    /**
     * Blocks are only ever added here, so memory grows with every distinct block any call touches.
     */
    private List<SRTM3> elevationDataCache = new ArrayList<SRTM3>();
    /**
     * A block's address is this location's text plus "/" plus the block file name.
     */
    private URL srtmLocation;

    public SRTMHeightMapGenerator()
    {
        try
        {
            // Setting the srtm.location system property points the generator at another mirror or
            // a local copy.
            srtmLocation = new URL(System.getProperty("srtm.location",
                    "http://dds.cr.usgs.gov/srtm/version2_1/SRTM3/North_America/"));
        }
        catch (MalformedURLException ex)
        {
            Logger.getLogger(SRTMHeightMapGenerator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public float[] getRealHeights(BoundingBox bounds, int resolution)
    {
        // Filled row-major at index y*resolution + x, with row 0 at the southern edge; a
        // resolution of 0 gives an empty array.
        float heights[] = new float[resolution*resolution];
        
        //Load all the relevant blocks
        int south = (int)Math.floor(bounds.getSouth());
        // Blocks are named by their south-west corner, so the bounds are floored: a longitude
        // such as -74.3 lies in block -75.
        int north = (int)Math.floor(bounds.getNorth());
        int west = (int)Math.floor(bounds.getWest());
        int east = (int)Math.floor(bounds.getEast());
        // Both loops are inclusive of the eastern and northern block; for example, west -74.3 and
        // east -73.2 visit longitudes -75 and -74.
        for(int x = west; x < east + 1; x++)
        {
            for(int y = south; y < north + 1; y++)
            {
                // The cache is keyed latitude first, so y is passed before x.
                SRTM3 elevationBlock = this.getElevationBlockFromCache(y, x);
                if(elevationBlock == null)
                {
                    ZipInputStream zis = null;
                    try
                    {
                        String dataName = SRTMUtil.generateBlockName(y, x);
                        URL blockUrl = new URL(srtmLocation.toString() + "/" + dataName);
                        zis = new ZipInputStream(blockUrl.openStream());
                        // This moves to the first entry, and readAllBytes then reads only that
                        // entry's data, so only one file in the archive is used.
                        zis.getNextEntry();
                        byte[] bytes = zis.readAllBytes();
                        System.out.println("loaded " + bytes.length);
                        SRTM3 srtm = new SRTM3(y, x);
                        ByteBuffer data = ByteBuffer.allocate(bytes.length);
                        data.put(bytes);
                        srtm.load(data);
                        // Only a fully loaded block is cached, so one that fails is fetched again
                        // on the next call.
                        elevationDataCache.add(srtm);
                        elevationBlock = srtm;
                    }
                    catch(IOException ex)
                    {
                        Logger.getLogger(SRTMHeightMapGenerator.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    finally
                    {
                        try
                        {
                            // Null when the block could not be opened.
                            if(zis != null)
                                zis.close();
                        }
                        catch (IOException ex)
                        {
                            Logger.getLogger(SRTMHeightMapGenerator.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        }
        
        double latDiff = bounds.getNorth() - bounds.getSouth();
        double lonDiff = bounds.getEast() - bounds.getWest();
        // With south 40, north 41 and resolution 4 the step is 0.25, so rows sample 40, 40.25,
        // 40.5 and 40.75, and the last row lies one step short of the northern edge.
        double latIncrement = latDiff/resolution;
        double lonIncrement = lonDiff/resolution;
        for(int y = 0; y < resolution; y++)
        {
            double lat = bounds.getSouth() + latIncrement*y;
            for(int x = 0; x < resolution; x++)
            {
                double lon = bounds.getWest() + lonIncrement*x;
                // The block is chosen with the same flooring used when loading, so the lookup
                // keys match.
                SRTM3 elevationBlock = this.getElevationBlockFromCache((int)Math.floor(lat), (int)Math.floor(lon));
                // A block that could not be loaded, such as one over open sea that SRTM3 leaves
                // out, reads as height 0; the next call tries to load it again.
                short height = elevationBlock == null ? 0 : elevationBlock.getElevationAt(lat, lon, SRTM3.Mode.NearestNeighbor);
                heights[y*resolution + x] = height;
            }
        }
        return heights;
    }
    
    /**
     * Returns the first block whose corner matches exactly, or null when that block was never
     * loaded.
     */
    private SRTM3 getElevationBlockFromCache(int lat, int lon)
    {
        for(int i = 0; i < elevationDataCache.size(); i++)
        {
            SRTM3 block = elevationDataCache.get(i);
            if(block.getLat() == lat && block.getLon() == lon)
                return block;
        }
        return null;
    }
    
}
