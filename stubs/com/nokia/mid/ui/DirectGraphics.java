// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui is served by no registry):
// flipped images and ARGB 4444 pixel arrays, drawn with the MIDP 2.0 Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;

	private final Graphics m_g;

	DirectGraphics( Graphics g )
	{
		m_g = g;
	}

	/**
	 * Draws width x height pixels of 4444 ARGB data, starting at offset with scanlength shorts per
	 * row, flipped as manipulation asks, clipped to the clip rect. Without transparency every pixel is
	 * opaque.
	 */
	public void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength,
	                        int x, int y, int width, int height, int manipulation, int format )
	{
		int[] argb = new int[ width * height ];
		for( int row = 0; row < height; ++row )
		{
			int dstRow = ( manipulation & FLIP_VERTICAL ) != 0 ? height - 1 - row : row;
			for( int col = 0; col < width; ++col )
			{
				int dstCol = ( manipulation & FLIP_HORIZONTAL ) != 0 ? width - 1 - col : col;
				int p = pixels[ offset + row * scanlength + col ] & 0xFFFF;
				int a = transparency ? ( p >> 12 ) & 0xF : 0xF;
				argb[ dstRow * width + dstCol ] = ( ( a * 0x11 ) << 24 ) | ( ( ( p >> 8 ) & 0xF ) * 0x11 << 16 )
				                                  | ( ( ( p >> 4 ) & 0xF ) * 0x11 << 8 ) | ( ( p & 0xF ) * 0x11 );
			}
		}
		// only the part inside the clip: the MIDP drawRGB here refuses pixels off the screen
		int x0 = Math.max( x, m_g.getClipX() ), y0 = Math.max( y, m_g.getClipY() );
		int x1 = Math.min( x + width, m_g.getClipX() + m_g.getClipWidth() );
		int y1 = Math.min( y + height, m_g.getClipY() + m_g.getClipHeight() );
		if( x1 > x0 && y1 > y0 )
		{
			m_g.drawRGB( argb, ( y0 - y ) * width + x0 - x, width, x0, y0, x1 - x0, y1 - y0, true );
		}
	}

	/**
	 * Draws the whole image, mirrored left to right and/or top to bottom, in the same box.
	 */
	public void drawImage( Image img, int x, int y, int anchor, int manipulation )
	{
		int transform = Sprite.TRANS_NONE;
		switch( manipulation & ( FLIP_HORIZONTAL | FLIP_VERTICAL ) )
		{
			case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
			case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
			case FLIP_HORIZONTAL | FLIP_VERTICAL: transform = Sprite.TRANS_ROT180; break;
		}
		m_g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor );
	}
}
