import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder art: plain boxes of the sizes the code draws, with the sprite frames and animations
 * it selects.
 */
final class ArtData
{
	static final int TILE = 16;

	/** Pack 180: menu and interface art, the fonts and the map. */
	static List<byte[]> interfaceArt() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		p.add( DataTool.png( 8, 8, 0xFF000000 ) );                    // 0 preloaded, not drawn
		p.add( DataTool.png( 120, 24, 0xFF404080 ) );                 // 1 intro logo
		p.add( DataTool.png( 100, 12, 0xFF8080C0 ) );                 // 2 intro category line
		p.add( DataTool.png( 140, 28, 0xFF800000 ) );                 // 3 game logo (menu header)
		p.add( DataTool.png( 36, 72, 0xFF505050 ) );                  // 4 statue
		p.add( DataTool.png( 7, 11, 0xFFFF5F00 ) );                   // 5 left arrow
		p.add( DataTool.png( 7, 11, 0xFFFF5F00 ) );                   // 6 right arrow
		p.add( DataTool.png( 11, 7, 0xFFFF5F00 ) );                   // 7 map up arrow
		p.add( DataTool.png( 11, 7, 0xFFFF5F00 ) );                   // 8 map down arrow
		p.add( DataTool.png( 12, 12, 0xFF808080 ) );                  // 9 trash
		p.add( DataTool.png( 16, 16, 0xFFC0C0C0 ) );                  // 10 interface icons
		p.add( new DataTool.Sprite().frames( 24, 0, 0, 16, 16, 0, 0 ).bytes() );  // 11
		p.add( DataTool.png( 16, 16, 0xFFC0A000 ) );                  // 12 interface ammo icons
		p.add( new DataTool.Sprite().frames( 8, 0, 0, 16, 16, 0, 0 ).bytes() );   // 13
		p.add( glyph( 0xFFFFFFFF ) );                                 // 14 white font
		p.add( glyph( 0xFF00FF00 ) );                                 // 15 green font
		p.add( glyph( 0xFFFF0000 ) );                                 // 16 red font
		p.add( glyph( 0xFF000000 ) );                                 // 17 black font
		// 18 the fonts' glyphs: every character vBitmapFont maps is a 5x7 box in an 5x8 cell
		p.add( new DataTool.Sprite().frames( 98, 0, 0, 5, 8, 0, 0 ).bytes() );
		p.add( DataTool.png( 8, 8, 0xFF000000 ) );                    // 19 preloaded, not drawn
		p.add( DataTool.png( 320, 320, 0xFF204020 ) );                // 20 map
		p.add( DataTool.png( 9, 9, 0xFFFFFF00 ) );                    // 21 map pins and cursor
		p.add( new DataTool.Sprite().frames( 8, 0, 0, 9, 9, 4, 4 ).bytes() );     // 22
		return p;
	}

	/** A font image: one glyph box in the font's colour, with a clear row below it. */
	private static byte[] glyph( int argb )
	{
		int[] pixels = new int[ 5 * 8 ];
		for( int i = 0; i < 5 * 7; ++i ) pixels[i] = argb;
		return DataTool.png( 5, 8, pixels );
	}

	/** Pack 182: weapon image and data, decal image and data. */
	static List<byte[]> weaponsAndDecals() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		p.add( DataTool.png( 8, 8, 0xFF303030 ) );
		p.add( new DataTool.Sprite().frames( 32, 0, 0, 8, 8, 4, 4 ).bytes() );
		p.add( DataTool.png( 16, 8, 0x80000000 ) );
		p.add( new DataTool.Sprite().frames( 32, 0, 0, 16, 8, 8, 4 ).bytes() );
		return p;
	}

	/** Pack 183: NPC image and data, torso 0 and legs 1 (pixels, palette, data), bubble, boss arrow. */
	static List<byte[]> characters183() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		p.add( DataTool.png( 16, 24, 0xFF4060A0 ) );
		p.add( new DataTool.Sprite().frames( 16, 0, 0, 16, 24, 8, 22 ).bytes() );
		addCharacterSprite( p, 0xF36C );
		addCharacterSprite( p, 0xF335 );
		p.add( DataTool.png( 12, 10, 0xFFFFFFFF ) );
		p.add( DataTool.png( 9, 9, 0xFFFF0000 ) );
		return p;
	}

	/** Pack 184: torso 1 and torso 2. */
	static List<byte[]> characters184() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		addCharacterSprite( p, 0xF6A3 );
		addCharacterSprite( p, 0xF963 );
		return p;
	}

	/** Pack 185: legs 0 and torso 3. */
	static List<byte[]> characters185() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		addCharacterSprite( p, 0xF335 );
		addCharacterSprite( p, 0xF888 );
		return p;
	}

	/** Palette pixels, palette and sprite data of a character part: one box of a 4444 colour. */
	private static void addCharacterSprite( List<byte[]> p, int argb4444 ) throws IOException
	{
		byte[] indices = new byte[ 12 * 14 ];
		java.util.Arrays.fill( indices, (byte)1 );
		p.add( DataTool.palPixels( 12, 14, indices ) );
		p.add( DataTool.palette( 0x0000, argb4444 ) );
		p.add( new DataTool.Sprite().frames( 16, 0, 0, 12, 14, 6, 12 ).bytes() );
	}

	/** Pack 190: terrain images 0-20; image 0 sets the tile size. */
	static List<byte[]> terrain()
	{
		List<byte[]> p = new ArrayList<byte[]>();
		for( int i = 0; i <= 20; ++i )
		{
			boolean wall = i >= 3 && i <= 11 || i == 17 || i == 18;
			p.add( DataTool.png( TILE, TILE, wall ? 0xFF606060 : 0xFF283828 ) );
		}
		return p;
	}

	/** Pack 191: object images 0-56. */
	static List<byte[]> objects()
	{
		List<byte[]> p = new ArrayList<byte[]>();
		for( int i = 0; i <= 56; ++i ) p.add( DataTool.png( TILE, TILE, 0xFF806040 ) );
		return p;
	}
}
