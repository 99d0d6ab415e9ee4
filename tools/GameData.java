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
		for( int level = 0; level < 10; ++level ) p.add( level( level ) );
		return p;
	}

	/** The highest level number: 22, the prison (Game.beginLevel). */
	static final int LAST_LEVEL = 22;

	/** Pack 187: level L >= 10 is entry L - 10; level 19 is the intro that Game.newGame starts. */
	static List<byte[]> storyLevels() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		for( int level = 10; level <= LAST_LEVEL; ++level ) p.add( level( level ) );
		return p;
	}

	// ------------------------------------------------------------------
	// Definition CRCs (Game.getDefinitionStream maps each to a pack entry)

	static final int MARCUS = -869587791;
	static final int DECAL = -291974428;
	static final int PROJECTILE = 2146321141;
	static final int SPAWN_POINT = 1422597005;
	static final int DISPATCH = 886354394;
	static final int NARRATOR = 1095923720;
	/** An enemy type that mission01_miniBoss_Taken and character_onHit list; the tutorial perp. */
	static final int PERP = -47247768;
	/** Evidence drops of types 0-3 (character_dropEvidence), object types 30-33. */
	static final int[] EVIDENCE = { 1461910943, 1844882245, 857940342, -332776709 };
	/** Weapon drops (character_dropWeapon) by weapon, with their object pickup type. */
	static final int[][] WEAPON_DROPS = {
		{ -1590976273, 1, 36 }, { -86486997, 2, 38 }, { 714078572, 3, 41 }, { 1353306893, 4, 37 },
		{ 1886762783, 5, 43 }, { -723033251, 8, 39 }, { 131387852, 9, 40 }, { -1378696033, 10, 42 },
	};

	/** Templates the code tests (character_isCharacter, projectile and object paths). */
	static final int TEMPLATE_CHARACTER = -520539526;
	static final int TEMPLATE_OBJECT = 231135088;

	/** Instance names the code looks up. */
	static final int NAME_EVIDENCE = 1172548802;  // onLevelInit_Intro, tutorial_boss_beaten
	static final int NAME_PERP = -859950581;      // checkTutorialPerpSurrender

	/** Global property strings (the dictionary of (186,3)), by index. */
	static final int STR_DISPATCH = 0, STR_NARRATOR = 1, STR_MARCUS = 2, STR_SUSPECT = 3, STR_EVIDENCE = 4,
		STR_WEAPON = 5;

	/** The entries of pack 188, by index (Game.getDefinitionStream). */
	static final int[] PACK_188 = {
		1369025886, -869587791, -995070609, -2124883900, -1054913993, -47247768, 1680236498, -852606780,
		-652737603, -709570442, 150034435, 1903537310, -2100702537, -475418655, 881027093, 229101261,
		-1815913618, 2110601794, 1303881929, 989846864, -66404678, 1360806094, 45912063, 1130659174,
		-92099633, -287236885, 519411657, 1167148290, -1037415179, 2146321141, -861241617, 351396284,
		-1797241655, -593761524, -413974393, -1125470992, -1288748182, -1505037684, -291974428, 824219192,
		1727775035, -1152854882, 574719268, 1430697394, -886956015, 1422597005,
	};

	/** The entries of pack 189, by index. */
	static final int[] PACK_189 = {
		-2020480308, 1787985042, -153710867, -2036358685, -1092928400, -1309469864, 802968516, -228189689,
		-163952752, 1170496976, 1239926968, 856764515, 746574969, -1012610909, -1949789749, -1973727327,
		119327103, 1461910943, 1844882245, 857940342, -332776709, -711651846, -1087246963, -386032406,
		514988460, 328704975, 1936622897, 573883395, -386962727, -1590976273, 1353306893, 131387852,
		-723033251, -86486997, -1378696033, 714078572, 1886762783, 1095923720, 886354394, 986060119,
		-1468054223, 189275240, -1539030588, 1044304463, -81686917,
	};

	/** Pack 188: definitions, by the index Game.getDefinitionStream maps their CRC to. */
	static List<byte[]> definitions188() throws IOException
	{
		return definitionPack( PACK_188 );
	}

	/** Pack 189: the other definitions. */
	static List<byte[]> definitions189() throws IOException
	{
		return definitionPack( PACK_189 );
	}

	private static List<byte[]> definitionPack( int[] crcs ) throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		for( int crc : crcs )
		{
			byte[] d = definition( crc );
			p.add( d != null ? d : placeholderDefinition( crc ) );
		}
		return p;
	}

	/** The definitions written so far; null for those that are still placeholders. */
	static byte[] definition( int crc ) throws IOException
	{
		switch( crc )
		{
			case MARCUS: return marcus();
			case PERP: return perp();
			case DECAL: return decal();
			case PROJECTILE: return projectile();
			case SPAWN_POINT: return new Def( 0, SPAWN_POINT ).bytes();
			case DISPATCH: return dispatch();
			case NARRATOR: return narrator();
			default: break;
		}
		for( int i = 0; i < EVIDENCE.length; ++i )
			if( crc == EVIDENCE[i] ) return pickup( crc, 30 + i, STR_EVIDENCE );
		for( int[] w : WEAPON_DROPS )
			if( crc == w[0] ) return pickup( crc, w[2], STR_WEAPON );
		byte[] d = StoryData.definition( crc );
		if( d == null ) d = MissionData.definition( crc );
		return d != null ? d : PrecinctData.definition( crc );
	}

	/** Level L: the intro, a mission, precinct or story level. */
	static byte[] level( int level ) throws IOException
	{
		if( level == 19 ) return introLevel();
		byte[] l = MissionData.level( level );
		if( l == null ) l = PrecinctData.level( level );
		if( l == null ) l = StoryData.level( level );
		DataTool.check( l != null, "level " + level + " is written" );
		return l;
	}

	/** A definition that only carries its own CRC: no handlers, no properties, not drawn. */
	static byte[] placeholderDefinition( int crc ) throws IOException
	{
		return new Def( 0, crc ).bytes();
	}

	// ------------------------------------------------------------------
	// Definition layout (Definition.init), magic 0xC393 version 7

	/** Entity flags (Definition / Entity). */
	static final int VISIBLE = 0x01, COLLIDABLE = 0x02, OCCUPIES = 0x10, MOVABLE = 0x20, CONVERSATION = 0x80;
	/** User flags: 0x10000 takes melee hits (character_doMeleeAttack), 0x20000 stops projectiles. */
	static final int MELEE_TARGET = 0x10000, PROJECTILE_TARGET = 0x20000;

	static final class Def
	{
		final int template, crc;
		int width = 1, height = 1, flags;
		int onInit = -1, onShutdown = -1, onProcess = -1, onRender = -1, onEvent = -1;
		int friendlyName = -1, facing;
		int[] props = new int[0];
		final List<Snippet> snippets = new ArrayList<Snippet>();

		Def( int template, int crc ) { this.template = template; this.crc = crc; }

		Def handlers( int init, int shutdown, int process, int render, int event )
		{
			onInit = init; onShutdown = shutdown; onProcess = process; onRender = render; onEvent = event;
			return this;
		}

		Snippet say( int speaker, String text )
		{
			Snippet s = new Snippet( speaker, text );
			snippets.add( s );
			return s;
		}

		byte[] bytes() throws IOException
		{
			DataTool.check( ( flags & CONVERSATION ) != 0 || snippets.isEmpty(), "snippets need the conversation flag" );
			DataTool.Out o = new DataTool.Out();
			o.writeShort( 0xC393 );
			o.writeShort( 7 );
			o.writeInt( template );
			o.writeInt( crc );
			o.write( width );
			o.write( height );
			o.writeInt( flags );
			o.writeInt( onInit );
			o.writeInt( onShutdown );
			o.writeInt( onProcess );
			o.writeInt( onRender );
			o.writeInt( onEvent );
			o.writeInt( friendlyName );
			if( ( flags & MOVABLE ) != 0 ) o.write( facing );
			o.writeShort( props.length );
			for( int v : props ) o.writeInt( v );
			if( ( flags & CONVERSATION ) != 0 )
			{
				o.write( snippets.size() );
				o.write( 0 );  // no snippet collections
				if( !snippets.isEmpty() )
				{
					List<String> text = new ArrayList<String>();
					for( Snippet s : snippets ) s.write( o, text );
					o.write( vDictionary( text.toArray( new String[0] ) ) );
				}
			}
			return o.bytes();
		}
	}

	/** ConversationSnippet: magic 0x04ED version 1, speaker CRC, text, responses (at least one). */
	static final class Snippet
	{
		final int speaker;
		final String text;
		final List<Object[]> responses = new ArrayList<Object[]>();

		Snippet( int speaker, String text ) { this.speaker = speaker; this.text = text; }

		/**
		 * A reply: its text, the snippet it leads to (-1 none), its dependency table condition (-1
		 * always), a trigger index and argument (-1 none), and whether it ends the conversation.
		 */
		Snippet reply( String text, int next, int condition, int trigger, int argument, boolean end )
		{
			responses.add( new Object[] { text, next, condition, trigger, argument, end } );
			return this;
		}

		/** A reply that only ends the conversation. */
		Snippet end( String text ) { return reply( text, -1, -1, -1, 0, true ); }

		void write( DataTool.Out o, List<String> dictionary ) throws IOException
		{
			DataTool.check( !responses.isEmpty(), "a snippet needs a response" );
			o.writeShort( 0x04ED );
			o.writeShort( 1 );
			o.writeInt( speaker );
			o.writeShort( dictionary.size() );
			dictionary.add( text );
			o.write( responses.size() );
			for( Object[] r : responses )
			{
				boolean end = (Boolean)r[5];
				DataTool.check( end || (Integer)r[1] >= 0, "a reply that goes on needs a next snippet" );
				o.writeShort( 0x1415 );
				o.writeShort( 2 );
				o.writeShort( dictionary.size() );
				dictionary.add( (String)r[0] );
				o.writeShort( (Integer)r[1] );
				o.writeShort( (Integer)r[2] );
				o.writeInt( (Integer)r[3] );
				o.writeInt( (Integer)r[4] );
				o.writeBoolean( end );
			}
		}
	}

	// ------------------------------------------------------------------
	// Characters: template -520539526, 85 properties (the highest index the code reads is 84)

	/** Trigger indices (Game.callTriggerByIndex) and function indices (Game.callFunctionByIndex). */
	static final int TRIGGER_SET_DEPENDENCY = 0, TRIGGER_TUTORIAL_BOSS_BEATEN = 69;

	/**
	 * Default character properties. 0 conversation ID (none), 1 aim, 2 power, 3/4 health and its
	 * maximum (character_onInit: 78 + 77 * 100), 5 weapon bits, 6 weapon, 7 surrender threshold
	 * (16.16 share of the maximum), 8/9 state and its time, 11/12 AI state and its time, 13 next
	 * melee time, 14 muzzle flash until, 15 input bits, 16 strafe, 17 turn delay, 18 speed (16.16
	 * tiles a second), 19 hostile, 20 surrendered, 21 melee rate, 22 AI fire delay, 23 stun time,
	 * 24/25 draw offset, 26-37 reserve ammo, 38-49 clips (-1 none), 50-61 next fire times, 62
	 * crouch, 63/64/65 armour, 66 arrested, 67 armed, 68 hit landed, 69 thought string (-1 none), 70
	 * stealth, 71-73 waypoint state, 74/75, 76 flee tile, 77 health stars, 78 base health, 79 team,
	 * 80/81 target and its time, 82 shots left (-1 no limit), 83 saved weapon, 84 last hit time.
	 */
	static int[] characterProperties()
	{
		int[] p = new int[85];
		p[0] = -1;
		p[7] = 0x4000;
		p[18] = 0x30000;
		p[21] = 500;
		p[22] = 600;
		for( int w = 0; w < 12; ++w ) p[38 + w] = -1;
		p[69] = -1;
		p[78] = 100;
		p[80] = -1;
		p[82] = -1;
		p[84] = -10000;
		return p;
	}

	/**
	 * Marcus, the player: handlers 47 init, 49 shutdown, 48 process, 4 render, 46 event. Not flag
	 * 0x40, because property 5 holds his weapons; his conversation ID stays -1 in property 0. His
	 * snippets are the story's (StoryData.marcusLines).
	 * Weapons, ammo, health, armour and stars come from the global properties in marcus_onInit.
	 */
	static byte[] marcus() throws IOException
	{
		Def d = new Def( TEMPLATE_CHARACTER, MARCUS );
		d.flags = VISIBLE | COLLIDABLE | OCCUPIES | MOVABLE | CONVERSATION | MELEE_TARGET | PROJECTILE_TARGET;
		d.handlers( 47, 49, 48, 4, 46 );
		d.friendlyName = STR_MARCUS;
		d.facing = 1;
		d.props = characterProperties();
		d.props[78] = 0;  // maximum health = 100 per health star (global 6)
		StoryData.marcusLines( d );
		return d.bytes();
	}

	/**
	 * The tutorial perp's type, an unarmed enemy: handlers 13 init (torso 1, legs 1), 27 process
	 * (AI and character), 4 render, 25 event. Not hostile until hit; fists only, so he gives up
	 * instead of dying (character_onDamage) and can be cuffed.
	 */
	static byte[] perp() throws IOException
	{
		Def d = new Def( TEMPLATE_CHARACTER, PERP );
		d.flags = VISIBLE | COLLIDABLE | OCCUPIES | MOVABLE | CONVERSATION | MELEE_TARGET | PROJECTILE_TARGET;
		d.handlers( 13, -1, 27, 4, 25 );
		d.friendlyName = STR_SUSPECT;
		d.facing = 3;
		d.props = characterProperties();
		d.props[5] = 1;     // fists
		d.props[18] = 0x20000;
		d.props[21] = 900;
		d.props[78] = 30;   // three punches
		d.props[79] = 1;    // another team than Marcus
		return d.bytes();
	}

	/**
	 * Decals (spawnDecal): handlers 6 init, 7 process, 8 render. Properties 0 type, 1/2 pixel
	 * offset, 3 remove when the animation ends.
	 */
	static byte[] decal() throws IOException
	{
		Def d = new Def( 0, DECAL );
		d.flags = VISIBLE;
		d.handlers( 6, -1, 7, 8, -1 );
		d.props = new int[4];
		return d.bytes();
	}

	/**
	 * Projectiles (projectile_fire): template and definition 2146321141, handlers 59 init, 60
	 * process, 61 render. Properties 0 type, 1/2 speed, 3 weapon, 4/5 origin, 6 range squared, 7
	 * passed a stack, 8 vertical speed, 9 spawn time. Hidden until projectile_deferredInit shows it.
	 */
	static byte[] projectile() throws IOException
	{
		Def d = new Def( PROJECTILE, PROJECTILE );
		d.handlers( 59, -1, 60, 61, -1 );
		d.props = new int[10];
		return d.bytes();
	}

	/**
	 * A pickup object (object_onEvent, event 4 from Marcus walking onto it): handlers 54 init, 57
	 * shutdown, 56 render, 53 event. Property 0 is the object type (30-33 evidence, 36-43
	 * weapons), 1 the image frame that object_onInit sets.
	 */
	static byte[] pickup( int crc, int type, int name ) throws IOException
	{
		Def d = new Def( TEMPLATE_OBJECT, crc );
		d.flags = VISIBLE | COLLIDABLE;
		d.handlers( 54, 57, -1, 56, 53 );
		d.friendlyName = name;
		d.props = new int[] { type, 0, 0, 0 };
		return d.bytes();
	}

	/** A conversation-only speaker, not drawn (it stands in a wall corner, in no sector). */
	static Def speaker( int crc, int name )
	{
		Def d = new Def( 0, crc );
		d.flags = CONVERSATION;
		d.friendlyName = name;
		d.props = new int[] { -1 };
		return d;
	}

	/** The dispatcher: conversation only, not drawn. onLevelInit_Intro begins its snippet 0. */
	static byte[] dispatch() throws IOException
	{
		Def d = speaker( DISPATCH, STR_DISPATCH );
		d.say( DISPATCH, "Officer, a suspect is loose in the yard. Walk with 2 4 6 8 and punch with 5 until he gives up." )
			.end( "On my way." )
			.end( "Copy that." )
			.end( "Roger." );
		MissionData.briefings( d );  // snippets 1-16, one per random-mission kind
		return d.bytes();
	}

	/**
	 * The narrator: conversation only, not drawn. Snippet 2 follows the perp's surrender
	 * (checkTutorialPerpSurrender, while table 91 is false), 8 his arrest (tutorial_boss_beaten,
	 * while table 92 is false); their replies set flags 91 and 92, and snippet 9's sets flag 90,
	 * which gives the camera back to the player (onDependencyUpdate). Other IDs are short notes.
	 */
	static byte[] narrator() throws IOException
	{
		Def d = speaker( NARRATOR, STR_NARRATOR );
		for( int i = 0; i < 10; ++i )
		{
			switch( i )
			{
				case 2:
					d.say( NARRATOR, "He gives up. Stand by him, face him and hold # to cuff him." )
						.reply( "OK", -1, -1, TRIGGER_SET_DEPENDENCY, 91, true );
					break;
				case 8:
					d.say( NARRATOR, "Well done. He is under arrest." )
						.reply( "Next", 9, -1, TRIGGER_SET_DEPENDENCY, 92, false );
					break;
				case 9:
					d.say( NARRATOR, "He left evidence. Walk over it to pick it up." )
						.reply( "OK", -1, -1, TRIGGER_SET_DEPENDENCY, 90, true );
					break;
				default:
					d.say( NARRATOR, "Keep going, officer." ).end( "OK" );
					break;
			}
		}
		return d.bytes();
	}

	// ------------------------------------------------------------------
	// Levels (Engine.initLevel), magic 0xA9FA version 9

	/**
	 * Tile info (terrain slot in bits 0-4, 0x20 occupied, 0x40 drawn under entities; entry i has
	 * slot i): 0-2 floors, 3-11 walls (occupied, they block sectors and sight), 12 a lane and 13 a
	 * low wall (occupied, shots pass).
	 */
	static final int[] TILE_INFO = new int[14];
	static
	{
		for( int i = 0; i < TILE_INFO.length; ++i ) TILE_INFO[i] = i | 0x20;
		TILE_INFO[0] = 0x40;
		TILE_INFO[1] = 0x41;
		TILE_INFO[2] = 0x42;
		TILE_INFO[12] = 0x40 | 0x20 | 12;
		TILE_INFO[13] = 0x40 | 0x20 | 13;
	}

	/** Map characters: '#' wall, '.' ',' ':' floors, '=' lane (vehicles only), '~' low wall (counter). */
	static int tileType( char c )
	{
		switch( c )
		{
			case '#': return 3;
			case ',': return 1;
			case ':': return 2;
			case '=': return 12;
			case '~': return 13;
			default: return 0;
		}
	}

	/** A level as Engine.initLevel reads it; the definitions it lists are those of its entities. */
	static class Level
	{
		final String[] map;
		/** Level properties: 1 enemy stars, 2 evidence drop type (-1 none, 4 any). */
		int[] properties = { 0, 0, -1 };
		final List<Integer> definitions = new ArrayList<Integer>();
		final DataTool.Out entities = new DataTool.Out();
		int entityCount;

		Level( String... map )
		{
			this.map = map;
			for( String row : map ) DataTool.check( row.length() == map[0].length(), "map rows must be the same length" );
		}

		/** An entity: definition, instance name, tile, events as {type, table, trigger, argument}. */
		Level entity( int def, int name, int x, int y, int[]... events ) throws IOException
		{
			return put( def, name, x, y, events, new int[0][] );
		}

		/**
		 * An entity: definition, instance name, tile, events as {type, dependency table (-1
		 * none), trigger, argument, trigger, argument, ...}, waypoints as {x, y, wait ms}.
		 */
		Level put( int def, int name, int x, int y, int[][] events, int[][] waypoints ) throws IOException
		{
			DataTool.check( x >= 0 && y >= 0 && x < map[0].length() && y < map.length, "entity off the map" );
			DataTool.check( waypoints.length < 0x80, "a waypoint count of 0x80 or more breaks the level" );
			if( !definitions.contains( def ) ) definitions.add( def );
			entities.writeInt( def );
			entities.writeInt( name );
			entities.write( x );
			entities.write( y );
			entities.write( events.length );
			int previous = Integer.MIN_VALUE;
			for( int[] e : events )
			{
				DataTool.check( e[0] > previous, "events must be sorted by type" );
				previous = e[0];
				entities.writeShort( e[0] );
				entities.writeShort( e[1] );
				entities.write( ( e.length - 2 ) / 2 );
				for( int i = 2; i + 1 < e.length; i += 2 )
				{
					entities.writeInt( e[i] );
					entities.writeInt( e[i + 1] );
				}
			}
			entities.write( waypoints.length );
			for( int[] w : waypoints )
			{
				entities.write( w[0] );
				entities.write( w[1] );
				entities.writeInt( w[2] );
			}
			++entityCount;
			return this;
		}

		/** Several entities of one definition, unnamed, at {x, y} pairs. */
		Level putAll( int def, int... xy ) throws IOException
		{
			for( int i = 0; i + 1 < xy.length; i += 2 ) put( def, 0, xy[i], xy[i + 1], new int[0][], new int[0][] );
			return this;
		}

		/**
		 * The header, the tile info, each row as runs of one tile type, the definitions (with
		 * those the code spawns in every level: the player, his shadow and his shots), then the
		 * entities.
		 */
		byte[] bytes() throws IOException
		{
			int w = map[0].length(), h = map.length;
			for( int d : new int[] { MARCUS, DECAL, PROJECTILE } )
				if( !definitions.contains( d ) ) definitions.add( d );
			DataTool.Out o = new DataTool.Out();
			o.writeShort( 0xA9FA );
			o.writeShort( 9 );
			o.writeInt( w );
			o.writeInt( h );
			o.writeShort( 0 );  // no asset CRCs
			o.write( propertyTable( properties ) );
			o.writeShort( TILE_INFO.length );
			for( int t : TILE_INFO ) o.write( t );
			for( int y = 0; y < h; ++y )
			{
				int x = 0;
				while( x < w )
				{
					char c = map[y].charAt( x );
					int n = 1;
					while( x + n < w && map[y].charAt( x + n ) == c ) ++n;
					o.writeShort( tileType( c ) | ( n << 7 ) );
					o.write( x );
					o.write( y );
					x += n;
				}
			}
			o.writeShort( 0 );  // end of runs
			o.write( 0 );       // no single tiles
			o.writeShort( definitions.size() );
			for( int d : definitions ) o.writeInt( d );
			o.writeShort( entityCount );
			o.write( entities.bytes() );
			return o.bytes();
		}
	}

	/**
	 * Level 19, the intro: a walled yard with two short inner walls. Marcus starts at the spawn
	 * point (bottom left); the suspect stands at the top right next to the evidence, which
	 * onLevelInit_Intro makes untouchable until the arrest. A pistol lies on the way. The
	 * dispatcher and the narrator stand in the wall corners (no sector), since they only talk.
	 * The exit mat at the bottom right opens the map once the tutorial is over.
	 *
	 * The yard is 13 x 10 tiles so that it always fits the 176 x 209 view: the camera then
	 * hardly moves.
	 */
	static byte[] introLevel() throws IOException
	{
		Level l = new Level(
			"#############",
			"#...........#",
			"#...........#",
			"#..###......#",
			"#...........#",
			"#.......##..#",
			"#.......##..#",
			"#...........#",
			"#...........#",
			"#############" );
		l.entity( SPAWN_POINT, SPAWN_POINT, 3, 8 );
		l.entity( DISPATCH, 0, 0, 0 );
		l.entity( NARRATOR, 0, 12, 0 );
		// Arrested (event 13): the tutorial ends with the narrator (tutorial_boss_beaten).
		l.entity( PERP, NAME_PERP, 9, 2, new int[] { 13, -1, TRIGGER_TUTORIAL_BOSS_BEATEN, 0 } );
		l.entity( EVIDENCE[0], NAME_EVIDENCE, 10, 1 );
		l.entity( WEAPON_DROPS[0][0], 0, 2, 5 );
		// The way out: an exit mat (mapTransition_onEvent opens the map), dead until the tutorial
		// is over (table 90: the narrator's last reply sets flag 90).
		l.entity( MissionData.MAP_EXIT, 0, 11, 8, new int[] { 4, 90, -1, 0 } );
		return l.bytes();
	}

	// ------------------------------------------------------------------
	// Tables: 64 random missions, 12 weapons, 15 level experience totals (Game.init)

	/**
	 * Weapon columns: 0 damage, 1 damage multiplier, 2 range (tiles), 3 unused, 4 projectile type, 5
	 * speed (16.16 tiles a second, as projectile_onTimeSlice multiplies it by the elapsed time), 6
	 * fire delay (ms, at least 64), 7 clip size, 8 clip reload (ms), 9 max ammo, 10 burst.
	 * Damage 0 tasers (character_onHit), below 0 does nothing: the cuffs must not hurt.
	 */
	static final int[][] WEAPONS = {
		{ 10, 1, 1, 0, 0, 0, 400, 0, 0, 0, 1 },                  // 0 fists
		{ 15, 1, 6, 0, 1, 8 << 16, 300, 12, 1500, 96, 1 },       // 1 pistol
		{ 20, 1, 4, 0, 2, 6 << 16, 250, 15, 1500, 120, 1 },      // 2 flamer
		{ 40, 1, 4, 0, 1, 8 << 16, 800, 6, 2000, 48, 1 },        // 3 shotgun
		{ 12, 1, 7, 0, 1, 10 << 16, 100, 30, 2000, 180, 3 },     // 4 SMG (spread of five)
		{ 25, 1, 8, 0, 1, 10 << 16, 200, 30, 2000, 180, 1 },     // 5 rifle
		{ 60, 1, 1, 0, 0, 0, 600, 0, 0, 0, 1 },                  // 6 baton
		{ 20, 1, 1, 0, 0, 0, 500, 0, 0, 0, 1 },                  // 7 bat
		{ 80, 1, 5, 0, 3, 6 << 16, 1500, 1, 2500, 8, 1 },        // 8 gas grenade
		{ 30, 1, 5, 0, 4, 6 << 16, 1000, 1, 2000, 12, 1 },       // 9 grenade
		{ 0, 0, 4, 0, 5, 8 << 16, 1000, 1, 3000, 10, 1 },        // 10 taser
		{ -1, 0, 1, 0, 0, 0, 400, 0, 0, 0, 1 },                  // 11 cuffs
	};

	static byte[] tables() throws IOException
	{
		DataTool.Out o = new DataTool.Out();
		MissionData.missions( o );  // the 64 random missions
		for( int[] w : WEAPONS )
			for( int v : w ) o.writeInt( v );
		// career points to reach level i (the sum of the three stars, 3 at the start)
		for( int i = 0; i < 15; ++i )
		{
			o.writeInt( i );
			o.writeInt( i < 3 ? 0 : 10 * ( i - 2 ) * ( i - 2 ) );
		}
		return o.bytes();
	}

	// ------------------------------------------------------------------
	// Map pins (MapWindow.load): count, 2 padding shorts, then per pin name, level, x, y,
	// dependency table, frame

	static byte[] mapPins() throws IOException
	{
		return MissionData.mapPins();
	}

	// ------------------------------------------------------------------
	// Dependency table (Engine.init): magic, version, flag count, table count, then per table its
	// term count, bits (0x8000 OR, bit i negates term i) and the flag index of each term.

	/** Flags the code sets and reads go up to 93; map pins use 33-52. */
	static final int DEPENDENCY_FLAGS = 128;
	/** Tables the code reads go up to 100 (Game.showMapWindow); 101-112 are the data's own. */
	static final int DEPENDENCY_TABLES = 113;

	/**
	 * Table i is true while flag i is set, except 100 (random missions: flag 90 or 93) and 101
	 * (flag 101 clear), see MissionData, 102 (flag 17 clear), see PrecinctData, and the story's,
	 * see StoryData.table.
	 */
	static byte[] dependencyTable() throws IOException
	{
		DataTool.Out o = new DataTool.Out();
		o.writeShort( 0xA265 );
		o.writeShort( 1 );
		o.writeShort( DEPENDENCY_FLAGS );
		o.writeShort( DEPENDENCY_TABLES );
		for( int i = 0; i < DEPENDENCY_TABLES; ++i )
		{
			int[] t = i == 100 ? MissionData.TABLE_RANDOM_MISSIONS : i == 101 ? MissionData.TABLE_NOTE_UNREAD
				: i == 102 ? PrecinctData.TABLE_WELCOME_UNHEARD : StoryData.table( i );
			if( t == null ) t = new int[] { 0, i };
			o.write( t.length - 1 );
			o.writeShort( t[0] );
			for( int j = 1; j < t.length; ++j ) o.writeShort( t[j] );
		}
		return o.bytes();
	}

	// ------------------------------------------------------------------
	// Global properties (PropertyTable): read by index

	/**
	 * Ints: 1 weapon bits (newGame sets 2177), 2 money, 3 starting weapon, 4/5/6 aim, power and
	 * health stars, 7 starting health (must be above 0), 8-19 ammo per weapon (-1 none), 33/34/35
	 * armour, 45 mission failed. Strings: speaker and object names, 13/14/15 the point labels,
	 * 18/19 a surrendering suspect's thought, 69-72 a fleeing one's.
	 */
	static byte[] globalProperties() throws IOException
	{
		int[] g = new int[48];
		g[1] = 2177;
		g[2] = 500;             // money
		g[3] = 0;               // fists
		g[4] = g[5] = g[6] = 1; // stars
		g[7] = 100;             // starting health
		for( int w = 0; w < 12; ++w ) g[8 + w] = WEAPONS[w][7] > 0 ? 0 : -1;
		g[33] = 50;             // armour
		g[34] = 100;            // armour maximum
		// strings 100-199 are the missions' and the map's, 200-299 the precinct's, 300-399 the story's
		String[] s = new String[400];
		java.util.Arrays.fill( s, "" );
		s[STR_DISPATCH] = "Dispatch";
		s[STR_NARRATOR] = "Narrator";
		s[STR_MARCUS] = "Marcus";
		s[STR_SUSPECT] = "Suspect";
		s[STR_EVIDENCE] = "Evidence";
		s[STR_WEAPON] = "Weapon";
		s[13] = "Good";
		s[14] = "Bad";
		s[15] = "Career";
		s[16] = "Help!";        // a citizen in a mission (beginRandomMission), 16 or 73
		s[73] = "Save me!";
		s[74] = "Thank you!";   // a citizen after a won mission, 74-76
		s[75] = "My hero!";
		s[76] = "Thanks!";
		s[18] = "I give up!";
		s[19] = "Don't hit me!";
		s[69] = "Help!";
		s[70] = "Not me!";
		s[71] = "Leave me!";
		s[72] = "Run!";
		MissionData.globals( g, s );
		PrecinctData.globals( g, s );
		StoryData.globals( g, s );
		return propertyTable( g, s );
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
