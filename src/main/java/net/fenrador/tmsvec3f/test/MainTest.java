/*
 * Shows a spiral of flat map tiles laid out around a fixed origin tile, each textured with a PNG
 * fetched from a tile server, plus on-screen readouts of the camera position. simpleInitApp builds
 * the text labels, the scene nodes, the camera marker and one TerrainQuad per spiral point, named
 * by its tile so it can be looked up later. Every 30 frames simpleUpdate moves the marker under
 * the camera, shows the tile under the camera in wireframe, and converts the camera position to
 * latitude/longitude and back for the labels. The CoordinateSystem built from the origin tile is
 * shared by tile placement and these conversions.
 */
package net.fenrador.tmsvec3f.test;

import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.asset.plugins.UrlLocator;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.terrain.geomipmap.TerrainQuad;
import com.jme3.texture.Texture;

import java.awt.Point;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.fenrador.tmsvec3f.CoordinateSystem;
import net.fenrador.tmsvec3f.LatLon;
import net.fenrador.tmsvec3f.PluggableExecutorTerrainQuad;
import net.fenrador.tmsvec3f.Spiral;
import net.fenrador.tmsvec3f.Tile;

public class MainTest extends SimpleApplication
{
    private CoordinateSystem coordinateSystem;
    private Geometry cameraLocationMarker;
    private Node tileNode, markerNode;
    private BitmapText latLonText, vec3fText;
    private ExecutorService lodExecutor;
    
    public MainTest()
    {
        // One daemon thread runs the level-of-detail work for all tiles, and being a daemon it
        // does not keep the JVM running after the window closes.
        lodExecutor = Executors.newFixedThreadPool(1, new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                Thread th = new Thread(r);
                th.setName("jME Terrain Thread");
                th.setDaemon(true);
                return th;
            }
        });
    }
    
    public void simpleInitApp()
    {
        StatsAppState statsState = stateManager.getState(StatsAppState.class);
        statsState.setDisplayFps(false);
        statsState.setDisplayStatView(false);
        
        BitmapFont font = assetManager.loadFont("Interface/Fonts/Default.fnt");
        ColorRGBA textColor = ColorRGBA.Magenta;
        vec3fText = new BitmapText(font, true);
        vec3fText.setColor(textColor);
        vec3fText.setSize(font.getCharSet().getRenderedSize());
        vec3fText.setText("GL Space Information");
        // Placing the top of the text one line height up puts this label on the bottom edge of the
        // screen.
        vec3fText.setLocalTranslation(0, vec3fText.getLineHeight(), 0);
        this.guiNode.attachChild(vec3fText);

        
        latLonText = new BitmapText(font, true);
        latLonText.setColor(textColor);
        latLonText.setSize(font.getCharSet().getRenderedSize());
        latLonText.setText("Coordinate Information");
        // Stacked directly above the first label, with a 5-pixel gap.
        latLonText.setLocalTranslation(0, vec3fText.getLineHeight() + 5 + latLonText.getLineHeight(), 0);
        this.guiNode.attachChild(latLonText);
        
        tileNode = new Node("tileNode");
        rootNode.attachChild(tileNode);
        
        markerNode = new Node("markerNode");
        rootNode.attachChild(markerNode);
        
        // The far plane is pushed out so tiles several hundred units away are not clipped.
        cam.setFrustumFar(10000);
        cam.setLocation(new Vector3f(45f, 45f, 10));
        
        // Registering the tile server as a URL locator lets loadTexture resolve the relative
        // "z/x/y.png" paths below against it; the osm.layer.url property swaps the server.
        assetManager.registerLocator(System.getProperty("osm.layer.url", "http://tile.openstreetmap.org/"), UrlLocator.class);

        flyCam.setMoveSpeed(300);

        // The origin tile fixes where world position zero lies; every tile is placed relative to
        // it.
        Tile originTile = new Tile(38594, 49272, 17);
        coordinateSystem = new CoordinateSystem(originTile);
        Spiral spiral = new Spiral(10, 10); //create the model for the spiral
        List<Point> points = spiral.spiral(); //create the spiral and assign to a list of point objects

        //Add location marker
        Box markerBox = new Box(4, 1, 4);
        cameraLocationMarker = new Geometry("cameraLocationMarker", markerBox);
        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", ColorRGBA.Red);
        cameraLocationMarker.setMaterial(mat);
        rootNode.attachChild(cameraLocationMarker);

        System.out.println("Created " + points.size() + "points");
        // Each point is an offset in tile units added to the origin tile's x and y at the same
        // zoom.
        for (Point point : points)
        {
            
            Tile tile = new Tile();
            tile.setX(originTile.getX() + point.x);
            tile.setY(originTile.getY() + point.y);
            tile.setZ(originTile.getZ());
            Texture texture = assetManager.loadTexture(tile.getZ() + "/" + tile.getX() + "/" + tile.getY() + ".png");
            Vector3f location = coordinateSystem.getTilePlacement(tile);

            // The quad is named by tile.toString() so simpleUpdate can find it with getChild; no
            // height map is given.
            TerrainQuad tileGeometry = new TerrainQuad(tile.toString(), 256, 257, null);
            // Every tile hands its LOD work to the single shared executor.
            tileGeometry.addControl(new PluggableExecutorTerrainQuad(tileGeometry, cam, lodExecutor));
            // A new Material per tile is needed because simpleUpdate toggles wireframe per
            // material, and a shared one would highlight every tile at once.
            mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setTexture("ColorMap", texture);
            tileGeometry.setMaterial(mat);
            System.out.println("putting at " + location);
            tileGeometry.setLocalTranslation(location);
            tileNode.attachChild(tileGeometry);
        }
        
        this.createDirectionMarkers();
    }
    
    private void createDirectionMarkers()
    {
        // One mesh is shared by four coloured boxes placed 256 units along +X, +Z, -X and -Z,
        // marking the axis directions.
        Box markerBox = new Box(16, 16, 16);
        Geometry blueBox = new Geometry("blue", markerBox);
        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", ColorRGBA.Blue);
        blueBox.setMaterial(mat);
        
        Geometry greenBox = new Geometry("green", markerBox);
        mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", ColorRGBA.Green);
        greenBox.setMaterial(mat);
        
        Geometry orangeBox = new Geometry("orange", markerBox);
        mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", ColorRGBA.Orange);
        orangeBox.setMaterial(mat);
        
        Geometry magentaBox = new Geometry("magenta", markerBox);
        mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", ColorRGBA.Magenta);
        magentaBox.setMaterial(mat);
        
        blueBox.setLocalTranslation(256, 0, 0);
        greenBox.setLocalTranslation(0, 0, 256);
        orangeBox.setLocalTranslation(-256, 0, 0);
        magentaBox.setLocalTranslation(0, 0, -256);
        
        markerNode.attachChild(blueBox);
        markerNode.attachChild(greenBox);
        markerNode.attachChild(orangeBox);
        markerNode.attachChild(magentaBox);
    }
    
    /**
     * Counts frames between label refreshes; it is reset each time it reaches 30.
     */
    private int frameCount = 0;

    public void simpleUpdate(float tpf)
    {
        frameCount++;
        //Every 30 frames, we update our labels, if needed.
        if (frameCount % 30 == 0)
        {
            frameCount = 0;
            Vector3f cameraLocation = cam.getLocation();
            // The height is pinned at 5, so the marker sits on the ground directly below the
            // camera.
            cameraLocationMarker.setLocalTranslation(cameraLocation.getX(), 5, cameraLocation.getZ());
            Tile tileHere = coordinateSystem.getTileAt(cameraLocation);
            // Every tile is cleared first so only the one under the camera stays highlighted; the
            // cast holds because only TerrainQuads are attached to tileNode.
            for (int i = 0; i < tileNode.getChildren().size(); i++)
            {
                ((TerrainQuad) tileNode.getChild(i)).getMaterial().getAdditionalRenderState().setWireframe(false);
            }

            // Null when the camera is outside the laid-out spiral, in which case nothing is
            // highlighted.
            Spatial tileGeometry = tileNode.getChild(tileHere.toString());
            if (tileGeometry != null)
            {
                ((TerrainQuad) tileGeometry).getMaterial().getAdditionalRenderState().setWireframe(true);
            }
            LatLon glToLatLon = coordinateSystem.getLocationCoordinate(cameraLocation);
            latLonText.setText("Lat: " + glToLatLon.getLat() + "\tLon: " + glToLatLon.getLon());
            // Converting back to world space lets the label compare raw and round-tripped camera
            // positions, exposing any drift in the conversion.
            Vector3f convertedCamera = coordinateSystem.getLatLonPlacement(glToLatLon);
            vec3fText.setText("Raw Camera: (" + cameraLocation.x + "," + cameraLocation.z + ")"
                    +"\tConverted Camera: (" + convertedCamera.x + "," + convertedCamera.z+")");
            System.out.println(glToLatLon + "\t(" + cameraLocation.x + "," + cameraLocation.z + ")");
        }

    }

    public static void main(String[] args)
    {
        MainTest test = new MainTest();
        test.start();
    }
}
