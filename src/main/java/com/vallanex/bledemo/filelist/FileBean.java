/*
 * Holds a file's name, path and byte size, all read once at construction, and formats the size for
 * display.
 */
package com.vallanex.bledemo.filelist;

import java.io.File;
import java.io.FileInputStream;

public class FileBean {
    public String name;
    public String path;
    public long size;
    public File mFile;

    public FileBean(File file) {
        mFile = file;
        this.path = file.getPath();
        this.name = file.getName();
        this.size = getFileSize(file);
    }

    @Override
    public boolean equals(Object o) {
        // Comparing with a File matches on path and name; any other object, including another
        // FileBean, falls back to identity.
        if (o instanceof File) {
            File file2 = (File) o;
            return this.path.equals(file2.getPath()) && name.equals(file2.getName());
        }
        return super.equals(o);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSize() {
        // Units step by 1024: 512 gives "512B", 1536 gives "1.50K", 3145728 gives "3.00M".
        if (size < 1024) {
            return String.format("%dB", size);
        } else if (size < 1024 * 1024) {
            return String.format("%.2fK", size / 1024.0);
        } else
            return String.format("%.2fM", size / (1024.0 * 1024.0));
    }

    private long getFileSize(File f) {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis;
            try {
                fis = new FileInputStream(f);
                // The size is what available() reports on a fresh stream; it stays 0 when the file
                // is missing or opening fails.
                size = fis.available();
                fis.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return size;
    }
}
