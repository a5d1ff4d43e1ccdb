/*
 * Host stand-in for the device's camera, on top of Robolectric's ShadowCamera: it keeps the camera
 * last opened so that the host can deliver preview frames to it. Registered for every run by
 * shadows= in robolectric.properties.
 */
package com.evredor.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

    static Camera lastOpened;

    @Implementation
    protected static Camera open() {
        return Camera.open(0); // through the shadow in force, which may extend this one
    }

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }
}
