/*
 * Turns a stroke into separate dots: on touch-down, on each move and on touch-up it appends a
 * clockwise circle of radius 10 around the point to the given path, with no line joining them.
 */
package net.obletra.imagemanipulation.brushes;

import android.graphics.Path;

/**
 * Adds a circle at every point of the stroke.
 */
public class CircleBrush extends Brush {

    private static final float RADIUS = 10;

    @Override
    public void mouseDown(Path path, float x, float y) {
        path.addCircle(x, y, RADIUS, Path.Direction.CW);
    }

    @Override
    public void mouseMove(Path path, float x, float y) {
        path.addCircle(x, y, RADIUS, Path.Direction.CW);
    }

    @Override
    public void mouseUp(Path path, float x, float y) {
        path.addCircle(x, y, RADIUS, Path.Direction.CW);
    }

}
