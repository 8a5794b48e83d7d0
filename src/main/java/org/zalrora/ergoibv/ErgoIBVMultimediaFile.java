package org.zalrora.ergoibv;

import android.graphics.Bitmap;

import java.io.File;

/**
 * One media file of a task or subtask folder, as the file grids show it.
 * Type: 0 photo, 1 video, 2 audio, 3 drawing, 4 notes.
 */
public class ErgoIBVMultimediaFile {
    private final String name;
    private final String path;
    private Bitmap thumbnail;
    private int type;
    private long size;

    public ErgoIBVMultimediaFile(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getAbsolutePath() {
        return new File(path).getAbsolutePath();
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
