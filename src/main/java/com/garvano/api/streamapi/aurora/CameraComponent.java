/*
 * Names the camera parts whose gain and exposure `DeviceImpl` sets; it passes the ordinal to
 * native code, so reordering shifts the values sent.
 */
package com.garvano.api.streamapi.aurora;

public enum CameraComponent {
    IRCAMERA,
    RGBCAMERA,
    LASER,
    LED,
}
