package net.fenrador.tmsvec3f;

import com.jme3.renderer.Camera;
import com.jme3.terrain.Terrain;
import com.jme3.terrain.geomipmap.TerrainLodControl;

import java.util.concurrent.ExecutorService;

/**
 * Terrain LOD control whose LOD executor service is passed by constructor.
 */
public class PluggableExecutorTerrainQuad extends TerrainLodControl{

	/**
	 * Replaces the LOD executor set by the superclass so many quads can share one thread.
	 */
	public PluggableExecutorTerrainQuad(Terrain terrain, Camera camera, ExecutorService lodUpdateExecutor) {
		super(terrain, camera);
		this.executor = lodUpdateExecutor;
	}


}
