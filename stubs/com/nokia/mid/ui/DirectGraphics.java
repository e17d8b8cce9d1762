/*
 * Stand-in for the phone maker's DirectGraphics, which no registry serves: draws arrays of 12-bit
 * RGB (format 444, opaque) or 16-bit ARGB (format 4444) pixels as an RGB image, inside the current
 * clip, mirrored left to right when manipulation is 8192. (The emulator's Graphics.drawRGB writes
 * straight into the screen, past the clip and without blending.)
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int alpha = format == 4444 ? p >> 12 & 0xF : 0xF;
                int column = manipulation == 8192 ? width - 1 - col : col;
                argb[row * width + column] = alpha * 17 << 24 | (p >> 8 & 0xF) * 0x110000
                        | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, width, height, format == 4444), x, y,
                Graphics.LEFT | Graphics.TOP);
    }
}
