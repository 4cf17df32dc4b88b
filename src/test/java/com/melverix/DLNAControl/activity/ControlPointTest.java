/*
 * Checks what the cybergarage MediaController returns when a renderer refuses a request and when a
 * device has gone away, so the players' code can rely on those values.
 */
package com.melverix.DLNAControl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.junit.Test;

import renderer.Renderer;

/** The control point's error paths: what the players' code gets from a fault and from a device that is gone. */
public class ControlPointTest extends AppTest {
    @Test
    public void faultsAndUnreachableDevicesGiveWhatTheCallersHandle() throws Exception {
        Peers.start();
        MediaController controller = new MediaController();
        Device tv = Device.load(Peers.renderer.getLocation());
        String playing = Peers.renderer.getURI();
        // A URI for a media item that does not exist is refused, so the call returns false and the
        // renderer keeps the URI it had.
        assertFalse(controller.msi_seturi(tv, "http://127.0.0.1:8200/MediaItems/404.wav"));
        assertEquals(playing, Peers.renderer.getURI());

        Renderer gone = new Renderer("Gone", "uuid:0b6c1f7e-52aa-4c1d-8e0f-3a9d7c2b1e60");
        gone.start("127.0.0.1");
        Device unreachable = Device.load(gone.getLocation());
        // The description is loaded while this renderer runs, then the renderer is stopped, so
        // each later call meets no device and must come back as false, empty text, zero or null.
        gone.stop();
        assertFalse(controller.play(unreachable));
        assertEquals("", controller.getTransport(unreachable));
        assertEquals("", controller.getduration(unreachable));
        assertEquals(0, controller.getplayvolume(unreachable));
        assertNull(controller.browse(unreachable, "0", false));
    }
}
