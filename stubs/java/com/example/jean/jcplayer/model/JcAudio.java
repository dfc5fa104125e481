// Stand-in for the JcPlayer library (com.example.jean.jcplayer): one audio file of a playlist.
package com.example.jean.jcplayer.model;

import java.io.File;

public class JcAudio {

    private final String title;
    private final String path;

    private JcAudio(String title, String path) {
        this.title = title;
        this.path = path;
    }

    /** The title is the file name without its extension. */
    public static JcAudio createFromFilePath(String filePath) {
        String name = new File(filePath).getName();
        int dot = name.lastIndexOf('.');
        return new JcAudio(dot > 0 ? name.substring(0, dot) : name, filePath);
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
