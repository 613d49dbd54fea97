/*
 * Describes one image asset by a fixed id, file name, folder and size. It also has a bitmap slot
 * that stays null until setBitmap fills it and can be replaced later.
 */
package com.lansosdk.LanSongAe;

import android.graphics.Bitmap;

/**
 * An image asset of the animation: its id, file name and folder, and its size.
 */
public class LSOAeImage {
    private final String id;
    private final String fileName;
    private final String dirName;
    private final int width;
    private final int height;
    /**
     * The only mutable field. The width and height stay the declared size whatever bitmap is set
     * here.
     */
    private Bitmap bitmap;

    public LSOAeImage(String id, String fileName, String dirName, int width, int height) {
        this.id = id;
        this.fileName = fileName;
        this.dirName = dirName;
        this.width = width;
        this.height = height;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirName() {
        return dirName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return "LSOAeImage id:" + id + " name:" + fileName + " size:" + width + "x" + height;
    }
}
