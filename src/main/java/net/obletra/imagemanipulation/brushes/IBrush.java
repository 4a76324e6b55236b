package net.obletra.imagemanipulation.brushes;

import android.graphics.Path;

/**
 * Interface for creating custom brushes
 **/
public interface IBrush {

    /** Called on mouse down on the drawing field */
    public void mouseDown(Path path, float x, float y);

    /** Called on mouse move on the drawing field */
    public void mouseMove(Path path, float x, float y);

    /** Called on mouse up on the drawing field */
    public void mouseUp(Path path, float x, float y);

}
