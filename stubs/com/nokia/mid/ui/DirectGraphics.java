// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: image drawing with
// a mirror, written from what this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /**
     * Nokia defines FLIP_HORIZONTAL as 0x2000, not 1.
     */
    int FLIP_HORIZONTAL = 1;

    /**
     * Draws img at x, y with the MIDP anchor; FLIP_HORIZONTAL in manipulation mirrors it.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
