// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: a Canvas that
// takes the whole screen, written from what this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
