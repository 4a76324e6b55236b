package net.obletra.imagemanipulation.utils;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The nine-patch chunk of a decoded bitmap (Bitmap.getNinePatchChunk), in the device's byte
 * order: a flag byte, the x-div, y-div and colour counts (one byte each), two 32-bit offsets, the
 * left, right, top and bottom paddings, a 32-bit offset, then the divs and colours.
 */
public class NinePatchChunk {

    public final Rect mPaddings = new Rect();

    public static NinePatchChunk deserialize(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        NinePatchChunk chunk = new NinePatchChunk();
        // flag byte and the three counts, then the x-div and y-div offsets
        byteBuffer.position(4 + 8);
        chunk.mPaddings.left = byteBuffer.getInt();
        chunk.mPaddings.right = byteBuffer.getInt();
        chunk.mPaddings.top = byteBuffer.getInt();
        chunk.mPaddings.bottom = byteBuffer.getInt();
        return chunk;
    }
}
