package app.ui;

import android.graphics.Outline;
import android.graphics.Path;

public abstract class OutlineHelper {
    /**
     * The outline takes the shape of whatever path is passed in, unchanged.
     */
    public static void setOutlinePath(Outline outline, Path path) {
        outline.setPath(path);
    }
}
