/*
 * Starts a jME application whose map scene comes entirely from an attached TMSAppState, built from
 * a center coordinate and two integers, with a faster fly camera and a far clip plane.
 */
package net.fenrador.tmsvec3f.test;

import com.jme3.app.SimpleApplication;

import net.fenrador.tmsvec3f.LatLon;
import net.fenrador.tmsvec3f.TMSAppState;

public class TMSAppStateTest extends SimpleApplication {

    @Override
    public void simpleInitApp() {
        flyCam.setMoveSpeed(512);
        cam.setFrustumFar(10000);
        TMSAppState tmsAppState = new TMSAppState(new LatLon(40.0, -75), 15, 10);
        this.stateManager.attach(tmsAppState);
    }
    
    public static void main(String[] args)
    {
        TMSAppStateTest app = new TMSAppStateTest();
        app.start();
    }
}
