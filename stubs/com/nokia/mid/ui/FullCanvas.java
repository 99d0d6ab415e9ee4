// Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui is served by no registry):
// a MIDP 2.0 Canvas in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode( true );
	}
}
