import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The project's data tool. It writes the string dictionary /s.v and the pack files the game reads,
 * whose paths are dictionary strings 180-192, into the build's class output, so that the MIDlet jar
 * carries them. The Maven build runs it as: java DataTool <tools dir> <output dir>.
 *
 * Input: tools/strings.txt holds the dictionary, one string per line in ID order (Latin-1). The
 * other data is plain Java in UiData (pack 181), ArtData (art packs) and GameData (tables,
 * definitions and levels). This file holds the formats that the game's readers fix.
 */
public final class DataTool
{
	/** Size of vBaseCanvas.m_readBuffer: a pack file must be smaller. */
	static final int PACK_LIMIT = 58300;

	static String[] s_strings;

	public static void main( String[] args ) throws IOException
	{
		Path tools = Paths.get( args[0] );
		Path out = Paths.get( args[1] );
		Files.createDirectories( out );
		s_strings = Files.readAllLines( tools.resolve( "strings.txt" ), StandardCharsets.ISO_8859_1 ).toArray( new String[0] );
		Files.write( out.resolve( "s.v" ), dictionary( s_strings ) );

		pack( out, 180, ArtData.interfaceArt() );
		pack( out, 181, UiData.windows() );
		pack( out, 182, ArtData.weaponsAndDecals() );
		pack( out, 183, ArtData.characters183() );
		pack( out, 184, ArtData.characters184() );
		pack( out, 185, ArtData.characters185() );
		pack( out, 186, GameData.tablesAndLevels() );
		pack( out, 187, GameData.storyLevels() );
		pack( out, 188, GameData.definitions188() );
		pack( out, 189, GameData.definitions189() );
		pack( out, 190, ArtData.terrain() );
		pack( out, 191, ArtData.objects() );
		pack( out, 192, sounds() );
	}

	// ------------------------------------------------------------------
	// Containers

	/**
	 * vBaseCanvas.loadDictionary/getString: an int that counts itself and the data, then the data:
	 * a table of 16-bit offsets, one per string plus one that ends the last, then the strings.
	 */
	static byte[] dictionary( String[] strings ) throws IOException
	{
		Out text = new Out();
		int[] offsets = new int[ strings.length + 1 ];
		int base = offsets.length * 2;
		for( int i = 0; i < strings.length; ++i )
		{
			offsets[i] = base + text.size();
			text.write( strings[i].getBytes( StandardCharsets.ISO_8859_1 ) );
		}
		offsets[ strings.length ] = base + text.size();
		check( offsets[ strings.length ] <= 0xFFFF, "dictionary over 64 KB" );
		Out o = new Out();
		o.writeInt( 4 + offsets[ strings.length ] );
		for( int off : offsets ) o.writeShort( off );
		o.write( text.bytes() );
		return o.bytes();
	}

	/**
	 * vBaseCanvas.loadPackedResource: entry count, total size, the absolute offset of each entry,
	 * then the entries. The path is the pack's dictionary string.
	 */
	static void pack( Path out, int id, List<byte[]> entries ) throws IOException
	{
		Out o = new Out();
		int offset = 8 + 4 * entries.size();
		int total = offset;
		for( byte[] e : entries ) total += e.length;
		o.writeInt( entries.size() );
		o.writeInt( total );
		for( byte[] e : entries )
		{
			o.writeInt( offset );
			offset += e.length;
		}
		for( byte[] e : entries ) o.write( e );
		check( o.size() < PACK_LIMIT, "pack " + id + " is " + o.size() + " bytes, over the read buffer" );
		check( s_strings[id].startsWith( "/" ), "pack path " + id + " must be absolute" );
		Files.write( out.resolve( s_strings[id].substring( 1 ) ), o.bytes() );
	}

	// ------------------------------------------------------------------
	// Images, sprites, palettes, sounds

	/** A PNG of w x h pixels, every pixel the given ARGB colour. */
	static byte[] png( int w, int h, int argb )
	{
		int[] pixels = new int[ w * h ];
		java.util.Arrays.fill( pixels, argb );
		return png( w, h, pixels );
	}

	/** A truecolour PNG with alpha of w x h ARGB pixels. */
	static byte[] png( int w, int h, int[] argb )
	{
		try
		{
			Out raw = new Out();
			for( int y = 0; y < h; ++y )
			{
				raw.write( 0 );
				for( int x = 0; x < w; ++x )
				{
					int p = argb[ y * w + x ];
					raw.write( p >> 16 );
					raw.write( p >> 8 );
					raw.write( p );
					raw.write( p >>> 24 );
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput( raw.bytes() );
			deflater.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while( !deflater.finished() ) z.write( buf, 0, deflater.deflate( buf ) );

			Out o = new Out();
			o.write( new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 } );
			Out ihdr = new Out();
			ihdr.writeInt( w );
			ihdr.writeInt( h );
			ihdr.write( new byte[] { 8, 6, 0, 0, 0 } );
			chunk( o, "IHDR", ihdr.bytes() );
			chunk( o, "IDAT", z.toByteArray() );
			chunk( o, "IEND", new byte[0] );
			return o.bytes();
		}
		catch( IOException e ) { throw new IllegalStateException( e ); }
	}

	private static void chunk( Out o, String type, byte[] data ) throws IOException
	{
		byte[] t = type.getBytes( StandardCharsets.ISO_8859_1 );
		CRC32 crc = new CRC32();
		crc.update( t );
		crc.update( data );
		o.writeInt( data.length );
		o.write( t );
		o.write( data );
		o.writeInt( (int)crc.getValue() );
	}

	/** vBaseCanvas.loadPackedPalPixels palette: a count, then 16-bit ARGB 4444 colours. */
	static byte[] palette( int... argb4444 ) throws IOException
	{
		Out o = new Out();
		o.writeShort( argb4444.length );
		for( int c : argb4444 ) o.writeShort( c );
		return o.bytes();
	}

	/** vBaseCanvas.loadPackedPalPixels pixels: width, height, then one palette index a pixel. */
	static byte[] palPixels( int w, int h, byte[] indices ) throws IOException
	{
		Out o = new Out();
		o.writeShort( w );
		o.writeShort( h );
		o.write( indices );
		return o.bytes();
	}

	/**
	 * Sprite data as vSpriteData reads it (big-endian, version 117). Frames are added with frame();
	 * animations with anim(), which take frame indices.
	 */
	static final class Sprite
	{
		final List<short[]> frames = new ArrayList<short[]>();
		final List<int[]> anims = new ArrayList<int[]>();
		final List<byte[][]> animFrames = new ArrayList<byte[][]>();

		/** Source rect in the image, the frame's trim offset and logical size, and its reference point. */
		Sprite frame( int sx, int sy, int sw, int sh, int fx, int fy, int fw, int fh, int refX, int refY )
		{
			frames.add( new short[] { (short)sx, (short)sy, (short)sw, (short)sh, (short)fx, (short)fy,
			                          (short)fw, (short)fh, (short)refX, (short)refY } );
			return this;
		}

		/** A frame of the whole source rect, referenced at its top-left. */
		Sprite frame( int sx, int sy, int sw, int sh )
		{
			return frame( sx, sy, sw, sh, 0, 0, sw, sh, 0, 0 );
		}

		/** n copies of one frame. */
		Sprite frames( int n, int sx, int sy, int sw, int sh, int refX, int refY )
		{
			for( int i = 0; i < n; ++i ) frame( sx, sy, sw, sh, 0, 0, sw, sh, refX, refY );
			return this;
		}

		/**
		 * An animation of the given image frames at fps frames a second (1-63), looping or not. Its
		 * size and reference come from its first frame.
		 */
		Sprite anim( int fps, boolean loop, int... frameIds )
		{
			short[] f = frames.get( frameIds[0] );
			anims.add( new int[] { f[6], f[7], f[8], f[9], frameIds.length, ( fps & 0x3F ) | ( loop ? 0x40 : 0 ) } );
			byte[][] per = new byte[4][ frameIds.length ];
			for( int i = 0; i < frameIds.length; ++i ) per[0][i] = (byte)frameIds[i];
			animFrames.add( per );
			return this;
		}

		byte[] bytes() throws IOException
		{
			check( frames.size() < 128 && anims.size() < 128, "sprite data holds at most 127 frames and animations" );
			Out o = new Out();
			o.write( new byte[] { 'V', 'S', 117, 1, (byte)frames.size(), (byte)anims.size() } );
			for( int field = 0; field < 10; ++field )
				for( short[] f : frames ) o.writeShort( f[field] );
			if( !anims.isEmpty() )
			{
				for( int field = 0; field < 4; ++field )
					for( int[] a : anims ) o.writeShort( a[field] );
				for( int[] a : anims ) o.write( a[4] );
				for( int[] a : anims ) o.write( a[5] );
				for( byte[][] per : animFrames )
					for( byte[] values : per ) o.write( values );
			}
			return o.bytes();
		}
	}

	/** Sound 0 is a short silent MIDI file (the menu theme), sound 1 a short silent WAV clip. */
	static List<byte[]> sounds() throws IOException
	{
		List<byte[]> entries = new ArrayList<byte[]>();

		Out midi = new Out();
		midi.write( "MThd".getBytes( StandardCharsets.ISO_8859_1 ) );
		midi.writeInt( 6 );
		midi.writeShort( 0 );
		midi.writeShort( 1 );
		midi.writeShort( 96 );
		byte[] track = { 0x00, (byte)0xFF, 0x51, 0x03, 0x07, (byte)0xA1, 0x20,  // tempo
		                 0x60, (byte)0xFF, 0x2F, 0x00 };                           // end of track a beat later
		midi.write( "MTrk".getBytes( StandardCharsets.ISO_8859_1 ) );
		midi.writeInt( track.length );
		midi.write( track );
		entries.add( midi.bytes() );

		int samples = 800;  // 0.1 s of 8 kHz, 8-bit mono silence
		Out wav = new Out();
		wav.write( "RIFF".getBytes( StandardCharsets.ISO_8859_1 ) );
		wav.writeInt( Integer.reverseBytes( 36 + samples ) );
		wav.write( "WAVEfmt ".getBytes( StandardCharsets.ISO_8859_1 ) );
		wav.writeInt( Integer.reverseBytes( 16 ) );
		wav.writeShort( Short.reverseBytes( (short)1 ) );
		wav.writeShort( Short.reverseBytes( (short)1 ) );
		wav.writeInt( Integer.reverseBytes( 8000 ) );
		wav.writeInt( Integer.reverseBytes( 8000 ) );
		wav.writeShort( Short.reverseBytes( (short)1 ) );
		wav.writeShort( Short.reverseBytes( (short)8 ) );
		wav.write( "data".getBytes( StandardCharsets.ISO_8859_1 ) );
		wav.writeInt( Integer.reverseBytes( samples ) );
		for( int i = 0; i < samples; ++i ) wav.write( 0x80 );
		entries.add( wav.bytes() );
		return entries;
	}

	// ------------------------------------------------------------------
	// UI layouts

	/**
	 * One UI element as vBaseCanvas.loadUIFile and vUIElement.read read it: a short class type
	 * (TC2App.createObject), the common header, then the class body. Built fluently; sizes are
	 * outer sizes, and the inner size is derived from the margins and the frame.
	 */
	static final class El
	{
		static final int WINDOW = 0, LABEL = 1, SPRITE = 2, TEXT = 4, ENTRY = 8;

		final int type;
		int crc, x, y, dx, dy, marginX, marginY, style, fill, frameColor, z;
		boolean visible = true, autoInit = true;
		int alignH, alignV, anchorH, anchorV, offX, offY;
		// vWindow params and children (types 0, 4, 8, 1000-1003)
		int layout, padding;
		final List<El> children = new ArrayList<El>();
		// vLabel, vTextControl, vTextEntry bodies
		int fg = 0xFFFFFF, line, textStyle, justify, stringId = -1, font, controlStyle, scrollFg = 0xFFFFFF,
		    scrollBg = 0x3F3F3F, lineSpacing, maxLength = 8, cursorPeriod = 500, entryStyle;
		boolean autoSize = true, showCursor = true, numeric, allowSpace = true, allowSymbols;
		// vUISprite body
		int spriteFile, spriteIndex, dataFile = -1, dataIndex, spriteFrame;

		El( int type, int crc ) { this.type = type; this.crc = crc; }

		static El window( int crc, El... children ) { return new El( WINDOW, crc ).add( children ); }
		static El label( int crc, int stringId ) { El e = new El( LABEL, crc ); e.stringId = stringId; return e; }
		static El text( int crc, int stringId ) { El e = new El( TEXT, crc ); e.stringId = stringId; return e; }
		static El entry( int crc ) { return new El( ENTRY, crc ); }

		El add( El... more ) { for( El e : more ) children.add( e ); return this; }
		El at( int x, int y ) { this.x = x; this.y = y; return this; }
		El size( int dx, int dy ) { this.dx = dx; this.dy = dy; return this; }
		El margin( int mx, int my ) { marginX = mx; marginY = my; return this; }
		/** Style bit 0 fills with fill, bit 1 frames with frameColor. */
		El box( int fill, int frameColor ) { style = 3; this.fill = fill; this.frameColor = frameColor; return this; }
		El filled( int fill ) { style = 1; this.fill = fill; return this; }
		El z( int z ) { this.z = z; return this; }
		El hidden() { visible = false; return this; }
		/** Align: 0 none, 1 near, 2 centre, 3 far, 4-6 from the previous sibling. */
		El align( int h, int v ) { alignH = h; alignV = v; return this; }
		El offset( int ox, int oy ) { offX = ox; offY = oy; return this; }
		/** Window layout: 0 free, 1 stacked top to bottom, 2 stacked left to right. */
		El stack( int layout, int padding ) { this.layout = layout; this.padding = padding; return this; }
		El color( int fg ) { this.fg = fg; return this; }
		El justify( int j ) { justify = j; return this; }

		void write( Out o ) throws IOException
		{
			o.writeShort( type );
			o.writeInt( crc );
			o.writeShort( x );
			o.writeShort( y );
			o.writeShort( dx );
			o.writeShort( dy );
			int frame = ( style & 2 ) != 0 ? 2 : 0;
			o.writeShort( Math.max( 0, dx - 2 * marginX - frame ) );
			o.writeShort( Math.max( 0, dy - 2 * marginY - frame ) );
			o.writeShort( marginX );
			o.writeShort( marginY );
			o.writeInt( style );
			o.writeInt( fill );
			o.writeInt( frameColor );
			o.writeInt( z );
			o.writeBoolean( visible );
			o.writeShort( alignH );
			o.writeShort( alignV );
			o.writeShort( anchorH );
			o.writeShort( anchorV );
			o.writeShort( offX );
			o.writeShort( offY );
			o.writeBoolean( autoInit );
			switch( type )
			{
				case LABEL:
					o.writeInt( fg );
					o.writeInt( line );
					o.writeInt( textStyle );
					o.writeShort( justify );
					o.writeShort( stringId );
					o.writeShort( font );
					o.writeBoolean( autoSize );
					break;
				case SPRITE:
					o.writeShort( spriteFile );
					o.writeShort( spriteIndex );
					o.writeShort( dataFile );
					o.writeShort( dataIndex );
					o.writeShort( spriteFrame );
					break;
				case TEXT:
					o.writeShort( layout );
					o.writeShort( padding );
					o.writeShort( font );
					o.writeInt( textStyle );
					o.writeInt( controlStyle );
					o.writeShort( justify );
					o.writeInt( fg );
					o.writeInt( line );
					o.writeInt( scrollFg );
					o.writeInt( scrollBg );
					o.writeShort( stringId );
					o.writeShort( lineSpacing );
					break;
				case ENTRY:
					o.writeShort( layout );
					o.writeShort( padding );
					o.writeInt( fg );
					o.writeInt( line );
					o.writeInt( textStyle );
					o.writeShort( font );
					o.writeShort( maxLength );
					o.writeInt( cursorPeriod );
					o.writeBoolean( showCursor );
					o.writeBoolean( numeric );
					o.writeBoolean( allowSpace );
					o.writeBoolean( allowSymbols );
					o.writeShort( entryStyle );
					break;
				default:  // vWindow and the screens
					o.writeShort( layout );
					o.writeShort( padding );
					o.writeShort( children.size() );
					for( El c : children ) c.write( o );
					break;
			}
		}

		byte[] bytes() throws IOException
		{
			Out o = new Out();
			write( o );
			return o.bytes();
		}
	}

	// ------------------------------------------------------------------
	// Helpers

	/** A big-endian byte buffer. */
	static final class Out extends DataOutputStream
	{
		Out() { super( new ByteArrayOutputStream() ); }

		byte[] bytes() { return ((ByteArrayOutputStream)out).toByteArray(); }
	}

	static void check( boolean ok, String message )
	{
		if( !ok ) throw new IllegalStateException( message );
	}
}
