import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder art: plain boxes of the sizes the code draws, with the sprite frames and animations
 * it selects.
 *
 * Entities are drawn at the bottom-left corner of their tile (Entity.updateCache, worldToScreen),
 * so character and weapon frames put their reference point there: a frame with reference (-2, 22)
 * is drawn 2 pixels right of that corner and 22 above it.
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
		p.add( interfaceIcons() );                                    // 10 interface icons
		DataTool.Sprite icons = new DataTool.Sprite();                // 11: icon i at x = 16 i
		for( int i = 0; i < 24; ++i )
		{
			// The enemy arrows (18 up, 19 down, 20 right, 21 left) are drawn at a point clamped
			// to the window edge (GameWindow.paint): referenced on that edge, they stay inside.
			int[] ref = i == 18 ? new int[] { 8, 0 } : i == 19 ? new int[] { 8, 16 } : i == 20 ? new int[] { 16, 8 }
				: i == 21 ? new int[] { 0, 8 } : new int[] { 0, 0 };
			icons.frame( 16 * i, 0, 16, 16, 0, 0, 16, 16, ref[0], ref[1] );
		}
		p.add( icons.bytes() );
		p.add( DataTool.png( 16, 16, 0xFFC0A000 ) );                  // 12 interface ammo icons
		p.add( new DataTool.Sprite().frames( 8, 0, 0, 16, 16, 0, 0 ).bytes() );   // 13
		p.add( glyph( 0xFFFFFFFF ) );                                 // 14 white font
		p.add( glyph( 0xFF00FF00 ) );                                 // 15 green font
		p.add( glyph( 0xFFFF0000 ) );                                 // 16 red font
		p.add( glyph( 0xFF000000 ) );                                 // 17 black font
		// 18 the fonts' glyphs: every character vBitmapFont maps is a 5x7 box in an 5x8 cell
		p.add( new DataTool.Sprite().frames( 98, 0, 0, 5, 8, 0, 0 ).bytes() );
		p.add( DataTool.png( 8, 8, 0xFF000000 ) );                    // 19 preloaded, not drawn
		p.add( map() );                                               // 20 map
		p.add( pins() );                                              // 21 map pins and cursor
		p.add( pinFrames() );                                         // 22
		return p;
	}

	/** The city map, 320x320: grey streets every 64 pixels around blocks of plain colours. */
	private static byte[] map()
	{
		int size = MissionData.MAP_SIZE;
		Picture p = new Picture( size, size ).box( 0, 0, size, size, 0xFF505050 );
		int[] blocks = { 0xFF2E5A2E, 0xFF5A4A3A, 0xFF3A4A5A, 0xFF5A5A3A, 0xFF4A3A5A };
		for( int by = 0; by < 5; ++by )
			for( int bx = 0; bx < 5; ++bx )
				p.box( 64 * bx + 8, 64 * by + 8, 48, 48, blocks[( bx + 2 * by ) % blocks.length] );
		return p.png();
	}

	/**
	 * Map pin image: frames side by side, 11 pixels apart. 0 a place (yellow), 1 a crime (red), 2
	 * the precinct (blue), 3 the selection ring (white, hollow, drawn over the pin), 4 the cursor
	 * (a small white cross).
	 */
	private static byte[] pins()
	{
		Picture p = new Picture( 55, 11 );
		p.framed( 1, 1, 9, 9, 0xFFFFE000, 0xFF000000 );
		p.framed( 12, 1, 9, 9, 0xFFE02020, 0xFF000000 );
		p.framed( 23, 1, 9, 9, 0xFF2060FF, 0xFF000000 );
		p.box( 33, 0, 11, 1, 0xFFFFFFFF ).box( 33, 10, 11, 1, 0xFFFFFFFF ).box( 33, 0, 1, 11, 0xFFFFFFFF ).box( 43, 0, 1, 11, 0xFFFFFFFF );
		p.box( 44 + 5, 2, 1, 7, 0xFFFFFFFF ).box( 44 + 2, 5, 7, 1, 0xFFFFFFFF );
		return p.png();
	}

	/**
	 * Pin frames, each 11x11 with its reference in the middle. MapWindow hit-tests the cursor
	 * against frame 0's rectangle around every pin.
	 */
	private static byte[] pinFrames() throws IOException
	{
		DataTool.Sprite s = new DataTool.Sprite();
		for( int i = 0; i < 8; ++i ) s.frame( 11 * Math.min( i, 4 ), 0, 11, 11, 0, 0, 11, 11, 5, 5 );
		return s.bytes();
	}

	/**
	 * The interface icons, 24 of 16x16 side by side (GameWindow, MenuWindow): 0-11 weapons (grey,
	 * a dark bar as long as the weapon number), 14 health box, 15 health fill (red, left half),
	 * 16 armour fill (blue, right half), 17 armour frame, 18-21 arrows to enemies off screen (up,
	 * down, right, left).
	 * The HUD clips 15 and 16 from the bottom by health and armour, over 14.
	 */
	private static byte[] interfaceIcons()
	{
		Picture p = new Picture( 16 * 24, 16 );
		for( int i = 0; i < 14; ++i )
		{
			p.framed( 16 * i, 0, 16, 16, 0xFFC0C0C0, 0xFF606060 );
			if( i < 12 ) p.box( 16 * i + 2, 7, 1 + i, 3, 0xFF202020 );
		}
		p.framed( 16 * 14, 0, 16, 16, 0xFF200000, 0xFF800000 );
		p.box( 16 * 15 + 2, 2, 6, 12, 0xFFE02020 );
		p.box( 16 * 16 + 8, 2, 6, 12, 0xFF2060FF );
		p.box( 16 * 17 + 8, 1, 7, 1, 0xFF80A0FF ).box( 16 * 17 + 8, 14, 7, 1, 0xFF80A0FF ).box( 16 * 17 + 14, 1, 1, 14, 0xFF80A0FF );
		// arrows to enemies off screen, each a bar along the edge it points to, with a dot inwards
		p.box( 16 * 18 + 3, 1, 10, 3, 0xFFFFE000 ).box( 16 * 18 + 6, 4, 4, 3, 0xFFFFE000 );   // up
		p.box( 16 * 19 + 3, 12, 10, 3, 0xFFFFE000 ).box( 16 * 19 + 6, 9, 4, 3, 0xFFFFE000 );  // down
		p.box( 16 * 20 + 12, 3, 3, 10, 0xFFFFE000 ).box( 16 * 20 + 9, 6, 3, 4, 0xFFFFE000 );  // right
		p.box( 16 * 21 + 1, 3, 3, 10, 0xFFFFE000 ).box( 16 * 21 + 4, 6, 3, 4, 0xFFFFE000 );   // left
		return p.png();
	}

	/** A font image: one glyph box in the font's colour, with a clear row below it. */
	private static byte[] glyph( int argb )
	{
		int[] pixels = new int[ 5 * 8 ];
		for( int i = 0; i < 5 * 7; ++i ) pixels[i] = argb;
		return DataTool.png( 5, 8, pixels );
	}

	// ------------------------------------------------------------------
	// Images drawn from boxes

	/** An ARGB image built from filled boxes; 0 is clear. */
	static final class Picture
	{
		final int w, h;
		final int[] argb;

		Picture( int w, int h ) { this.w = w; this.h = h; argb = new int[ w * h ]; }

		Picture box( int x, int y, int bw, int bh, int c )
		{
			for( int j = y; j < y + bh; ++j )
				for( int i = x; i < x + bw; ++i ) argb[ j * w + i ] = c;
			return this;
		}

		/** A box with a one-pixel border of another colour. */
		Picture framed( int x, int y, int bw, int bh, int fill, int border )
		{
			box( x, y, bw, bh, border );
			return box( x + 1, y + 1, bw - 2, bh - 2, fill );
		}

		byte[] png() { return DataTool.png( w, h, argb ); }
	}

	/** Palette-indexed pixels (loadPackedPalPixels): index 0 is clear. */
	static final class Indexed
	{
		final int w, h;
		final byte[] index;

		Indexed( int w, int h ) { this.w = w; this.h = h; index = new byte[ w * h ]; }

		Indexed box( int x, int y, int bw, int bh, int i )
		{
			for( int j = y; j < y + bh; ++j )
				for( int k = x; k < x + bw; ++k ) index[ j * w + k ] = (byte)i;
			return this;
		}

		byte[] bytes() throws IOException { return DataTool.palPixels( w, h, index ); }
	}

	// ------------------------------------------------------------------
	// Pack 182: weapon image and data, decal image and data

	/** Offsets of a small box held in the hand, by facing (0 +x, 1 -y, 2 +y, 3 -x), as references. */
	private static final int[][] HAND = { { -13, 14 }, { -10, 18 }, { -4, 12 }, { 3, 14 } };
	/** One step further out: muzzle flash and swoosh. */
	private static final int[][] MUZZLE = { { -19, 14 }, { -10, 22 }, { -4, 8 }, { 7, 14 } };

	static List<byte[]> weaponsAndDecals() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();

		// Weapon image: gun (dark), flash (yellow), swoosh (white), sparks (cyan), grenade (black),
		// taser bolt (blue), each a box in one strip.
		Picture weapons = new Picture( 32, 6 )
			.box( 0, 0, 6, 4, 0xFF303030 )
			.box( 6, 0, 4, 4, 0xFFFFE000 )
			.box( 10, 0, 4, 4, 0xFFF0F0F0 )
			.box( 14, 0, 3, 3, 0xFF40FFFF )
			.box( 17, 0, 4, 4, 0xFF101010 )
			.box( 21, 0, 6, 2, 0xFF4060FF )
			.box( 27, 0, 2, 6, 0xFF4060FF );
		p.add( weapons.png() );

		// Frames the character renderer picks (character_onRender): 0-55 weapons by facing (6 and
		// 7 two a facing at 20-27 and 32-39), 56-59 swoosh, 60-71 muzzle flash, 72-75 taser
		// sparks, 82-93 flame swoosh (three a facing), 94-97 fist swoosh, 98/99 thrown
		// projectiles (projectile_deferredInit); 100/101 the taser bolt of animations 0/1.
		DataTool.Sprite w = new DataTool.Sprite();
		for( int i = 0; i < 98; ++i )
		{
			int facing;
			if( i >= 20 && i < 28 ) facing = ( i - 20 ) >> 1;
			else if( i >= 32 && i < 40 ) facing = ( i - 32 ) >> 1;
			else if( i >= 82 && i < 94 ) facing = ( i - 82 ) / 3;
			else facing = i & 3;
			if( i >= 56 && i < 60 || i >= 82 ) // swoosh
				w.frame( 10, 0, 4, 4, 0, 0, 4, 4, MUZZLE[facing][0], MUZZLE[facing][1] );
			else if( i >= 60 && i < 72 )         // flash
				w.frame( 6, 0, 4, 4, 0, 0, 4, 4, MUZZLE[facing][0], MUZZLE[facing][1] );
			else if( i >= 72 && i < 76 )         // taser sparks around the head
				w.frame( 14, 0, 3, 3, 0, 0, 3, 3, -2 - 3 * facing, 24 );
			else                                 // a gun in the hand
				w.frame( 0, 0, 6, 4, 0, 0, 6, 4, HAND[facing][0], HAND[facing][1] );
		}
		w.frame( 17, 0, 4, 4, 0, 0, 4, 4, 2, 2 );  // 98
		w.frame( 17, 0, 4, 4, 0, 0, 4, 4, 2, 2 );  // 99
		w.frame( 21, 0, 6, 2, 0, 0, 6, 2, 3, 1 );  // 100 bolt across
		w.frame( 27, 0, 2, 6, 0, 0, 2, 6, 1, 3 );  // 101 bolt up and down
		w.anim( 8, true, 100 );
		w.anim( 8, true, 101 );
		p.add( w.bytes() );

		// Decal image: explosion, blood, bullet spark, taser star, shadow (half-clear black),
		// bullet hole, target, flame, blood pool, device.
		Picture decals = new Picture( 64, 8 )
			.box( 0, 0, 8, 8, 0xFFFF8000 )
			.box( 8, 0, 4, 4, 0xFFC00000 )
			.box( 12, 0, 3, 3, 0xFFD0D0D0 )
			.box( 15, 0, 3, 3, 0xFF40FFFF )
			.box( 18, 0, 12, 4, 0x80000000 )
			.box( 30, 0, 2, 2, 0xFF202020 )
			.box( 32, 0, 8, 8, 0xFF00C000 ).box( 34, 2, 4, 4, 0 )
			.box( 40, 0, 6, 6, 0xFFFFA000 )
			.box( 46, 0, 10, 4, 0xFF800000 )
			.box( 56, 0, 3, 3, 0xFF2040FF );
		p.add( decals.png() );

		// Decal frames (spawnDecal): 14 shadow, 15 bullet hole, 16 target, 29 clear, 30 device.
		// Decals are drawn at the middle of their tile.
		DataTool.Sprite d = new DataTool.Sprite();
		for( int i = 0; i < 4; ++i ) d.frame( 0, 0, 8, 8, 0, 0, 8, 8, 4, 4 + 2 * i );  // 0-3 explosion
		for( int i = 0; i < 4; ++i ) d.frame( 8, 0, 4, 4, 0, 0, 4, 4, 2 - i, 2 + i );  // 4-7 blood spray
		d.frame( 12, 0, 3, 3, 0, 0, 3, 3, 1, 1 );                                     // 8 spark
		d.frame( 12, 0, 3, 3, 0, 0, 3, 3, 2, 2 );                                     // 9
		for( int i = 0; i < 4; ++i ) d.frame( 15, 0, 3, 3, 0, 0, 3, 3, 1, 1 + i );    // 10-13 taser star
		d.frame( 18, 0, 12, 4, 0, 0, 12, 4, 6, -5 );                                  // 14 shadow at the feet
		d.frame( 30, 0, 2, 2, 0, 0, 2, 2, 1, 1 );                                     // 15 bullet hole
		d.frame( 32, 0, 8, 8, 0, 0, 8, 8, 4, 4 );                                     // 16 target
		for( int i = 0; i < 4; ++i ) d.frame( 40, 0, 6, 6, 0, 0, 6, 6, 3, 3 + i );    // 17-20 flame
		for( int i = 0; i < 4; ++i ) d.frame( 46, 0, 10, 4, 0, 0, 10, 4, 5, -3 );     // 21-24 blood pool
		for( int i = 25; i < 29; ++i ) d.frame( 0, 0, 8, 8, 0, 0, 8, 8, 4, 4 );       // 25-28 spare
		d.frame( 34, 2, 1, 1, 0, 0, 1, 1, 0, 0 );                                     // 29 clear
		d.frame( 56, 0, 3, 3, 0, 0, 3, 3, 1, 1 );                                     // 30 device
		d.anim( 12, false, 0, 1, 2, 3 );      // 0 explosion (type 2)
		d.anim( 12, false, 0, 1, 2, 3 );      // 1 explosion (type 3)
		d.anim( 12, false, 4, 5, 6, 7 );      // 2 blood spray (type 0)
		d.anim( 12, false, 8, 9 );            // 3 bullet spark (type 1)
		d.anim( 8, false, 21, 22, 23, 24 );   // 4 blood pool (type 9, stays)
		d.anim( 8, true, 10, 11, 12, 13 );    // 5 taser stars (type 10, removed with the stun)
		d.anim( 12, false, 0, 1, 2, 3 );      // 6 explosion (type 11)
		d.anim( 12, false, 17, 18, 19, 20 );  // 7 flame (projectile type 2)
		d.anim( 8, true, 19, 20 );            // 8 flame burning on
		p.add( d.bytes() );
		return p;
	}

	// ------------------------------------------------------------------
	// Characters: torso and legs as palette pixels, palette and sprite data (packs 183-185)

	/** Torso pixels: 0-3 standing by facing (face mark on that side), 4 lying, 5 hands up. */
	private static byte[] torsoPixels() throws IOException
	{
		Indexed t = new Indexed( 76, 14 );
		for( int f = 0; f < 4; ++f )
		{
			int x = 12 * f;
			t.box( x, 0, 12, 14, 1 );
			switch( f )
			{
				case 0: t.box( x + 8, 2, 4, 4, 2 ); break;  // looks right
				case 1: t.box( x + 2, 0, 8, 2, 2 ); break;  // looks away
				case 2: t.box( x + 3, 2, 6, 4, 2 ); break;  // looks at the viewer
				case 3: t.box( x, 2, 4, 4, 2 ); break;      // looks left
			}
		}
		t.box( 48, 0, 16, 6, 1 ).box( 60, 1, 4, 4, 2 );
		t.box( 64, 4, 12, 10, 1 ).box( 64, 0, 3, 4, 2 ).box( 73, 0, 3, 4, 2 ).box( 67, 5, 6, 4, 2 );
		return t.bytes();
	}

	/**
	 * Torso animations are groups of four by facing (character_setAnimation adds the facing):
	 * 0 walk, 4 ranged/melee swing, 8 melee, 12 stumble, 16/20/24/28 weapon stances, 32 crouch;
	 * 36/37 death, 38 burned, 39 giving up, 40 arrested. Only the walk loops, since the states
	 * wait for the others to finish (character_isAnimationFinished).
	 */
	private static byte[] torsoData() throws IOException
	{
		DataTool.Sprite s = new DataTool.Sprite();
		for( int f = 0; f < 4; ++f ) s.frame( 12 * f, 0, 12, 14, 0, 0, 12, 14, -2, 22 );
		s.frame( 48, 0, 16, 6, 0, 0, 16, 6, 0, 6 );
		s.frame( 64, 0, 12, 14, 0, 0, 12, 14, -2, 22 );
		for( int a = 0; a < 36; ++a )
		{
			int f = a & 3;
			if( a < 4 ) s.anim( 8, true, f, f, f, f );
			else s.anim( 12, false, f, f, f, f );
		}
		s.anim( 4, false, 4 );
		s.anim( 4, false, 4 );
		s.anim( 4, false, 4 );
		s.anim( 4, false, 5 );
		s.anim( 4, false, 5 );
		return s.bytes();
	}

	/** Legs pixels: 0 standing, 1 striding, 2 clear (lying). */
	private static byte[] legsPixels() throws IOException
	{
		Indexed l = new Indexed( 26, 8 );
		l.box( 1, 0, 10, 8, 1 );
		l.box( 12, 0, 4, 8, 1 ).box( 20, 0, 4, 8, 1 );
		return l.bytes();
	}

	private static byte[] legsData() throws IOException
	{
		DataTool.Sprite s = new DataTool.Sprite();
		s.frame( 0, 0, 12, 8, 0, 0, 12, 8, -2, 8 );
		s.frame( 12, 0, 12, 8, 0, 0, 12, 8, -2, 8 );
		s.frame( 24, 0, 2, 2, 0, 0, 2, 2, 0, 2 );
		// Walk: the rest pose is frame 3 of it (character_setRestPose), standing.
		for( int a = 0; a < 36; ++a )
		{
			if( a < 4 ) s.anim( 8, true, 1, 0, 1, 0 );
			else s.anim( 12, false, 0, 0, 0, 0 );
		}
		s.anim( 4, false, 2 );
		s.anim( 4, false, 2 );
		s.anim( 4, false, 2 );
		s.anim( 4, false, 0 );
		s.anim( 4, false, 0 );
		return s.bytes();
	}

	/** Palette pixels, palette and sprite data of a torso in two 4444 colours (body, face). */
	private static void addTorso( List<byte[]> p, int body, int face ) throws IOException
	{
		p.add( torsoPixels() );
		p.add( DataTool.palette( 0x0000, body, face ) );
		p.add( torsoData() );
	}

	private static void addLegs( List<byte[]> p, int colour ) throws IOException
	{
		p.add( legsPixels() );
		p.add( DataTool.palette( 0x0000, colour ) );
		p.add( legsData() );
	}

	/**
	 * Pack 183: NPC image and data, torso 0 (Marcus: blue), legs 1 (other characters: grey),
	 * conversation bubble, boss arrow.
	 */
	static List<byte[]> characters183() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		// NPCs (npc_onRender) draw one frame per type, one tile above their tile's corner: 16
		// boxes in four colours, so that the precinct's people can be told apart.
		Picture npcs = new Picture( 48, 24 )
			.box( 0, 0, 12, 24, 0xFF4060A0 ).box( 12, 0, 12, 24, 0xFF40A060 )
			.box( 24, 0, 12, 24, 0xFFA08040 ).box( 36, 0, 12, 24, 0xFFE0E0E0 );
		p.add( npcs.png() );
		DataTool.Sprite npc = new DataTool.Sprite();
		for( int i = 0; i < 16; ++i ) npc.frame( 12 * ( i & 3 ), 0, 12, 24, 0, 0, 12, 24, -2, 8 );
		p.add( npc.bytes() );
		addTorso( p, 0xF24F, 0xFFC9 );
		addLegs( p, 0xF555 );
		p.add( new Picture( 8, 6 ).framed( 0, 0, 8, 6, 0xFFFFFFFF, 0xFF000000 ).png() );
		p.add( DataTool.png( 9, 9, 0xFFFF0000 ) );
		return p;
	}

	/** Pack 184: torso 1 (red: fist fighters, the tutorial suspect) and torso 2 (orange). */
	static List<byte[]> characters184() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		addTorso( p, 0xFD22, 0xFFC9 );
		addTorso( p, 0xFE82, 0xFFC9 );
		return p;
	}

	/** Pack 185: legs 0 (Marcus: dark blue) and torso 3 (white). */
	static List<byte[]> characters185() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		addLegs( p, 0xF127 );
		addTorso( p, 0xFEEE, 0xFFC9 );
		return p;
	}

	// ------------------------------------------------------------------
	// Pack 190: terrain images 0-20 (Game.terrainImageMap). Image 0 sets the tile size. Slots
	// 3-11, 23-25 and 27-29 block sectors (Game.doesBlockSector); their images 3-5, 17 and 18 are
	// the light walls, the rest dark floor.

	static List<byte[]> terrain()
	{
		List<byte[]> p = new ArrayList<byte[]>();
		for( int i = 0; i <= 20; ++i )
		{
			boolean wall = i >= 3 && i <= 5 || i == 17 || i == 18;
			Picture t = new Picture( TILE, TILE );
			if( wall ) t.framed( 0, 0, TILE, TILE, 0xFFA0A0A0, 0xFF606060 );
			else if( i == 10 ) t.framed( 0, 0, TILE, TILE, 0xFF306030, 0xFF60C060 );  // target overlay
			else if( i == 1 ) t.framed( 0, 0, TILE, TILE, 0xFF484038, 0xFF3C3430 );  // slot 1: indoor floor
			else if( i == 2 ) t.framed( 0, 0, TILE, TILE, 0xFF404448, 0xFF34383C );  // slot 2: concrete
			else if( i == 6 ) t.framed( 0, 0, TILE, TILE, 0xFF282830, 0xFF505058 );  // slot 12: lane
			else if( i == 7 ) t.framed( 0, 0, TILE, TILE, 0xFF806040, 0xFF403020 );  // slot 13: low wall
			else t.framed( 0, 0, TILE, TILE, 0xFF384838, 0xFF303C30 );
			p.add( t.png() );
		}
		return p;
	}

	// ------------------------------------------------------------------
	// Pack 191: object images 0-56 (object_onRender, by the frame of Game.kObjectFrames).
	// 44-47 evidence (yellow), 49-56 weapon pickups (cyan).

	static List<byte[]> objects()
	{
		List<byte[]> p = new ArrayList<byte[]>();
		for( int i = 0; i <= 56; ++i )
		{
			if( i >= 44 && i <= 47 ) p.add( new Picture( 8, 8 ).framed( 0, 0, 8, 8, 0xFFFFE040, 0xFF806000 ).png() );
			else if( i == 48 ) p.add( new Picture( 8, 8 ).framed( 0, 0, 8, 8, 0xFFF0F0F0, 0xFFE02020 ).box( 3, 1, 2, 6, 0xFFE02020 ).box( 1, 3, 6, 2, 0xFFE02020 ).png() );
			else if( i >= 49 ) p.add( new Picture( 10, 6 ).framed( 0, 0, 10, 6, 0xFF40E0E0, 0xFF206060 ).png() );
			else p.add( objectImage( i ) );
		}
		return p;
	}

	/**
	 * Object images 0-43 are drawn with their reference point (Game.m_aiObjectRefX/Y) at the
	 * bottom-left corner of the entity's tile, and their height is the bounding box height. Each
	 * is as tall as its reference height, so it stands on its tile, and wide enough to cover it.
	 */
	static final int[] OBJECT_REF_X = {
		-2, 0, 0, -1, -3, -3, 5, 0, 6, 6, 0, 0, 0, 0, 0, -2, 0, 0, 0, -6, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 24, 24, 0, -4, 2, -3, 0, 0, 0, 0, 0, -4, -1, 0, -2 };
	static final int[] OBJECT_REF_Y = {
		23, 23, 37, 25, 26, 17, 90, 34, 48, 48, 46, 26, 26, 26, 18, 33, 28, 49, 36, 17, 50,
		50, 50, 50, 12, 66, 66, 66, 45, 63, 63, 36, 27, 26, 32, 50, 50, 50, 50, 24, 43, 27, 47, 23 };

	private static byte[] objectImage( int frame )
	{
		int h = Math.max( OBJECT_REF_Y[frame], 4 );
		int w = Math.max( TILE - 2, OBJECT_REF_X[frame] + 12 );
		switch( frame )
		{
			case 6:  // lamp post: a pole with a light on top
				return new Picture( 16, h ).box( 6, 8, 4, h - 8, 0xFF707070 ).box( 2, 0, 12, 8, 0xFFFFF080 ).png();
			case 8:  // horizontal door, open: a panel standing on the swing tile
				return new Picture( 10, h ).framed( 0, 0, 10, h, 0xFFA06830, 0xFF503010 ).png();
			case 9:  // horizontal door, closed: across both doorway tiles
				return new Picture( 38, h ).framed( 0, 0, 38, h, 0xFFA06830, 0xFF503010 ).box( 18, 0, 2, h, 0xFF503010 ).png();
			case 29: // vertical door, closed
				return new Picture( 30, h ).framed( 0, 0, 30, h, 0xFF906020, 0xFF402000 ).png();
			case 30: // vertical door, open: a thin panel
				return new Picture( 30, h ).framed( 0, 0, 8, h, 0xFF906020, 0xFF402000 ).png();
			case 20: case 21: case 22: case 23:
			case 35: case 36: case 37: case 38:
				return glass( frame < 30 ? frame - 20 : frame - 35, frame < 30 ? 0xFFA0E0F0 : 0xFFB0F0C0, h );
			case 24: // floor mat (object type 20): the map exit
				return new Picture( 16, h ).framed( 0, 0, 16, h, 0xFF20C040, 0xFF106020 ).png();
			case 25: case 26: case 27: // train: end, car, front
				return new Picture( 16, h ).framed( 0, 0, 16, h, frame == 27 ? 0xFF803030 : 0xFF604040, 0xFF202020 ).png();
			case 28: // car (light object type 1, object type 35)
				return new Picture( 32, h ).framed( 0, 10, 32, h - 10, 0xFF3060C0, 0xFF102040 ).framed( 6, 0, 20, 12, 0xFF80A0E0, 0xFF102040 ).png();
			case 41: // small lamp
				return new Picture( 12, h ).box( 4, 6, 4, h - 6, 0xFF707070 ).box( 1, 0, 10, 6, 0xFFFFF080 ).png();
			case 2:  // barrel (object type 9)
				return new Picture( 14, h ).framed( 0, 0, 14, h, 0xFFD04020, 0xFF601000 ).box( 0, h / 3, 14, 2, 0xFF601000 ).png();
			case 16: // crate (object type 0)
				return new Picture( 16, h ).framed( 0, 0, 16, h, 0xFFB08040, 0xFF604020 ).box( 7, 0, 2, h, 0xFF604020 ).png();
			case 7:  // bench (object type 19)
				return new Picture( 16, h ).box( 0, h - 14, 16, 6, 0xFF806050 ).box( 1, h - 8, 2, 8, 0xFF403020 ).box( 13, h - 8, 2, 8, 0xFF403020 ).png();
			default:
				return new Picture( w, h ).framed( 0, 0, w, h, 0xFF806040, 0xFF403020 ).png();
		}
	}

	/** A glass wall pane: clear glass, with more cracks at each stage; stage 3 is the broken pane, low shards. */
	private static byte[] glass( int stage, int colour, int h )
	{
		Picture p = new Picture( 16, h );
		if( stage == 3 ) return p.box( 1, h - 4, 14, 4, colour ).png();
		p.framed( 0, 0, 16, h, colour, 0xFF406070 );
		if( stage >= 1 ) p.box( 4, 6, 1, h - 12, 0xFF203040 ).box( 4, 6, 8, 1, 0xFF203040 );
		if( stage >= 2 ) p.box( 11, 10, 1, h - 14, 0xFF203040 ).box( 2, h / 2, 12, 1, 0xFF203040 );
		return p.png();
	}
}
