package net.obletra.imagemanipulation.brushes;

import android.graphics.Path;

/**
 * Draws a freehand line through every point of the stroke.
 */
public class PenBrush extends Brush {

    @Override
    public void mouseDown(Path path, float x, float y) {
        path.moveTo(x, y);
    }

    @Override
    public void mouseMove(Path path, float x, float y) {
        path.lineTo(x, y);
    }

    @Override
    public void mouseUp(Path path, float x, float y) {
        path.lineTo(x, y);
    }

}
