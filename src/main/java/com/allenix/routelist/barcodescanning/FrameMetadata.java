package com.allenix.routelist.barcodescanning;

/**
 * Size of a camera frame and the clockwise turn (0, 90, 180, 270 degrees) that makes it upright.
 */
public class FrameMetadata {

    private final int width;
    private final int height;
    private final int rotation;

    public FrameMetadata(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getRotation() {
        return rotation;
    }
}
