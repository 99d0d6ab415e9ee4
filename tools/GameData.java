import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's tables, global properties, dependency table, definitions and levels, in the layouts
 * that Game.init, Engine.init, PropertyTable, Definition and Engine.initLevel read.
 */
final class GameData
{
	// ------------------------------------------------------------------
	// Pack 186: 0 tables, 1 map pins, 2 dependency table, 3 global properties, 4+L level L < 10

	static List<byte[]> tablesAndLevels() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		p.add( tables() );
		p.add( mapPins() );
		p.add( dependencyTable() );
		p.add( globalProperties() );
		return p;
	}

	/** Pack 187: level L >= 10 is entry L - 10. */
	static List<byte[]> storyLevels() throws IOException
	{
		return new ArrayList<byte[]>();
	}

	/** Pack 188: definitions, by the index Game.getDefinitionStream maps their CRC to. */
	static List<byte[]> definitions188() throws IOException
	{
		return new ArrayList<byte[]>();
	}

	/** Pack 189: the other definitions. */
	static List<byte[]> definitions189() throws IOException
	{
		return new ArrayList<byte[]>();
	}

	// ------------------------------------------------------------------
	// Tables: 64 random missions, 12 weapons, 15 level experience totals (Game.init)

	/**
	 * Weapon columns: 0 damage, 1 damage multiplier, 2 range, 3 unused, 4 projectile type, 5 speed,
	 * 6 fire delay (ms, at least 64), 7 clip size, 8 clip reload (ms), 9 max ammo, 10 burst.
	 */
	static final int[][] WEAPONS = {
		{ 10, 1, 1, 0, 0, 0, 400, 0, 0, 0, 1 },          // 0 fists
		{ 15, 1, 6, 0, 1, 8, 300, 12, 1500, 96, 1 },     // 1 pistol
		{ 20, 1, 7, 0, 1, 8, 250, 15, 1500, 120, 1 },    // 2
		{ 40, 1, 4, 0, 1, 8, 800, 6, 2000, 48, 1 },      // 3
		{ 12, 1, 7, 0, 1, 10, 100, 30, 2000, 180, 3 },   // 4
		{ 25, 1, 8, 0, 1, 10, 200, 30, 2000, 180, 1 },   // 5
		{ 60, 1, 10, 0, 1, 12, 1200, 5, 2500, 30, 1 },   // 6
		{ 80, 1, 6, 0, 2, 6, 1500, 1, 2500, 8, 1 },      // 7
		{ 30, 1, 5, 0, 2, 6, 1000, 3, 2000, 12, 1 },     // 8
		{ 30, 1, 5, 0, 2, 6, 1000, 3, 2000, 12, 1 },     // 9
		{ 5, 1, 3, 0, 3, 8, 1000, 1, 3000, 10, 1 },      // 10 taser
		{ 0, 1, 1, 0, 0, 0, 400, 0, 0, 0, 1 },           // 11 cuffs
	};

	static byte[] tables() throws IOException
	{
		DataTool.Out o = new DataTool.Out();
		for( int i = 0; i < 64; ++i )
		{
			for( int j = 0; j < 5 + 8; ++j ) o.writeInt( 0 );
			for( int j = 0; j < 8; ++j ) o.write( 0 );
		}
		for( int[] w : WEAPONS )
			for( int v : w ) o.writeInt( v );
		for( int i = 0; i < 15; ++i )
		{
			o.writeInt( i );
			o.writeInt( 100 * i * i );
		}
		return o.bytes();
	}

	// ------------------------------------------------------------------
	// Map pins (MapWindow.load): count, 2 padding shorts, then per pin name, level, x, y,
	// dependency table, frame

	static byte[] mapPins() throws IOException
	{
		DataTool.Out o = new DataTool.Out();
		o.writeShort( 0 );
		o.writeShort( 0 );
		o.writeShort( 0 );
		return o.bytes();
	}

	// ------------------------------------------------------------------
	// Dependency table (Engine.init): magic, version, flag count, table count, then per table its
	// term count, bits (0x8000 OR, bit i negates term i) and the flag index of each term.

	static final int DEPENDENCY_FLAGS = 128;

	static byte[] dependencyTable() throws IOException
	{
		DataTool.Out o = new DataTool.Out();
		o.writeShort( 0xA265 );
		o.writeShort( 1 );
		o.writeShort( DEPENDENCY_FLAGS );
		o.writeShort( 0 );
		return o.bytes();
	}

	// ------------------------------------------------------------------
	// Global properties (PropertyTable): read by index

	static byte[] globalProperties() throws IOException
	{
		int[] g = new int[48];
		g[2] = 500;             // money
		g[4] = g[5] = g[6] = 1; // stars
		g[7] = 100;             // starting health
		return propertyTable( g, "Career", "Arrest", "Bad cop" );
	}

	/** PropertyTable: magic 0x2F4F, version 1, int count, the ints, then a vDictionary. */
	static byte[] propertyTable( int[] values, String... strings ) throws IOException
	{
		DataTool.Out o = new DataTool.Out();
		o.writeShort( 0x2F4F );
		o.writeShort( 1 );
		o.writeInt( values.length );
		for( int v : values ) o.writeInt( v );
		o.write( vDictionary( strings ) );
		return o.bytes();
	}

	/**
	 * vDictionary: an int byte count, then a u16 string count, u16 start offsets (from the count),
	 * and the strings, each ending in a 0 byte.
	 */
	static byte[] vDictionary( String... strings ) throws IOException
	{
		DataTool.Out text = new DataTool.Out();
		int base = 2 + 2 * strings.length;
		int[] starts = new int[ strings.length ];
		for( int i = 0; i < strings.length; ++i )
		{
			starts[i] = base + text.size();
			text.write( strings[i].getBytes( StandardCharsets.ISO_8859_1 ) );
			text.write( 0 );
		}
		DataTool.Out o = new DataTool.Out();
		o.writeInt( base + text.size() );
		o.writeShort( strings.length );
		for( int s : starts ) o.writeShort( s );
		o.write( text.bytes() );
		return o.bytes();
	}
}
