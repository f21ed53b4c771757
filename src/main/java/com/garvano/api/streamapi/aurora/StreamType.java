package com.garvano.api.streamapi.aurora;

/**
 * define stream type
 * UNKNOWN is the default status.
 * IR is infrared data
 * RGB is visible light RGB image data
 * DEPTH is the depth map
 * RGBD is RGB and depth data
 * RGBD_IR is RGB, depth, infrared data
 */
public enum StreamType {
    /**
     * UNKNOWN is the starting value of a stream's type field.
     */
    UNKNOWN,
    RGB,
    IR,
    DEPTH,
    RGBD,
    RGBD_IR
}
