package net.obletra.imagemanipulation.brushes;

/**
 * Available brushes
 */
public enum BrushStyles {

    // Basic
    Pen, Circle
}
