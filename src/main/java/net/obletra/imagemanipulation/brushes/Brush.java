/*
 * A brush whose three touch callbacks are empty, so the given Path is never changed.
 */
package net.obletra.imagemanipulation.brushes;

import android.graphics.Path;

public class Brush implements IBrush {

    @Override
    public void mouseDown(Path path, float x, float y) {
    }

    @Override
    public void mouseMove(Path path, float x, float y) {
    }

    @Override
    public void mouseUp(Path path, float x, float y) {
    }

}
