package com.mibevex.pocketlibrary.storage;

/**
 * Contains the types of image types that this app supports
 */
public enum ImageFormat {
    JPEG(".jpg"),
    PNG(".png");

    private final String extension;
    ImageFormat(String extension) {
        this.extension = extension;
    }

    @Override
    public String toString() {
        return extension;
    }
}
