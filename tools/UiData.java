import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Pack 181, the UI: entries 0-18 are the menus MenuWindow.openMenu loads, 19-22 the windows
 * 1000-1003 (menu, game, map, pause).
 *
 * Layout rules the code fixes:
 * - The first child in a window's list is its front one (painted last), so popups come first.
 * - Menu roots and the screens carry no fill: MenuWindow, GameWindow and MapWindow draw their own
 *   content before the children, and a fill would cover it. Only popups and bars are filled.
 * - Prompts and popups start hidden; the code shows them. Their yes/no labels are direct children,
 *   because the highlight code translates by the prompt's client origin.
 * - Menus 5, 6, 8-17 and the map use 351066823 as a header at the top: MenuWindow draws the green
 *   header box (13 px tall) at its y, and MapWindow starts the map below its height.
 * - Menus from 4 on and the game screens have 220 - 11 = 209 px above the key-label strip.
 */
final class UiData
{
	static final int WHITE = 0xFFFFFF, RED = 0xFF0000, GREEN = 0x00FF00, BLACK = 0x000000;
	/** Popup colours: black inside an orange frame, like the code's highlight boxes. */
	static final int POP_FILL = 0x000000, POP_FRAME = 0xFF5F00;
	/** vLabel.setText: the font height (8) + 3 is a label's inner height. */
	static final int LABEL_H = 11;
	static final int SCREEN_W = 176, SCREEN_H = 220, GAME_H = 209;
	static final int HEADER = 351066823;

	static List<byte[]> windows() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		p.add( menu0().bytes() );    // 0 goodbye screen, exits after 2 s
		p.add( menu1().bytes() );    // 1 publisher intro: the code draws the images
		p.add( menu2().bytes() );    // 2 second splash while the game is created
		p.add( menu3().bytes() );    // 3 title screen with the preload status line
		p.add( menu4().bytes() );    // 4 main menu with the resume and exit prompts
		p.add( menu5().bytes() );    // 5 save slots (drawn by the code) with the delete prompt
		p.add( menu6().bytes() );    // 6 name entry for a new game
		p.add( menu7().bytes() );    // 7 never opened; an empty window
		p.add( menu8().bytes() );    // 8 options: sound and difficulty
		p.add( menu9().bytes() );    // 9 help: page title and text, ten pages
		p.add( menu10().bytes() );   // 10 about text
		p.add( shop( 100 ).bytes() );  // 11 armory
		p.add( shop( 101 ).bytes() );  // 12 pawn shop
		p.add( headerOnly( 119 ).bytes() );  // 13 payroll: the code draws the pay box
		p.add( menu14().bytes() );   // 14 stats
		p.add( headerOnly( 120 ).bytes() );  // 15 training: the code draws the stat rows
		p.add( headerOnly( 121 ).bytes() );  // 16 evidence clerk: the code draws the item rows
		p.add( headerOnly( 122 ).bytes() );  // 17 evidence pawn: the code draws the item rows
		p.add( menu18().bytes() );   // 18 credits scroll
		p.add( menuWindow().bytes() );   // 19 MenuWindow (1000) with its pause popup
		p.add( gameWindow().bytes() );   // 20 GameWindow (1001): notification bar, conversation
		p.add( mapWindow().bytes() );    // 21 MapWindow (1002): header and pin-name panel
		p.add( pauseWindow().bytes() );  // 22 PauseWindow (1003): pause menu, exit prompt, failed popup
		return p;
	}

	// ------------------------------------------------------------------
	// Menus (type 0 windows; MenuWindow.openMenu places and sizes the root)

	static DataTool.El menu0()
	{
		return root().add( label( 0, 135, WHITE ).align( 2, 2 ) );
	}

	static DataTool.El menu1()
	{
		return root();
	}

	static DataTool.El menu2()
	{
		return root().add( label( 0, 137, WHITE ).align( 2, 2 ) );
	}

	/** 410066494 shows 165, then 166-172 while preloading; the logo sits in the middle. */
	static DataTool.El menu3()
	{
		return root().add( label( 410066494, 165, WHITE ).align( 2, 2 ).offset( 0, 34 ) );
	}

	/** setMenuSelection reads the five item labels; the prompts hold -1334350608 / 1117962113. */
	static DataTool.El menu4()
	{
		int[] items = { 1469927595, -829161199, -1181535865, 670540836, 1357943986 };
		int[] text = { 0, 1, 2, 3, 4 };
		DataTool.El list = stacked( id( "MainMenuItems" ), 3 );
		for( int i = 0; i < 5; ++i ) list.add( item( items[i], text[i] ) );
		fitHeight( list, 3 );
		list.align( 0, 2 );
		return root().add(
			prompt( -201790059, -1334350608, 1117962113, 19, 20, label( 0, 21, WHITE ) ),
			prompt( -604382074, -1334350608, 1117962113, 19, 20, label( 0, 22, WHITE ) ),
			list );
	}

	/** Header text is set by paintLoadMenu (16/17/18); the slots are drawn below it. */
	static DataTool.El menu5()
	{
		return root().add(
			prompt( -36056739, -1334350608, 1117962113, 19, 20, label( 0, 23, WHITE ) ),
			header( 16 ) );
	}

	/** The text entry is centred; paintEnterNameMenu draws its box around it. */
	static DataTool.El menu6()
	{
		DataTool.El entry = DataTool.El.entry( -2146921549 ).at( 0, 40 ).size( 5, LABEL_H ).align( 2, 0 );
		entry.fg = WHITE;
		entry.line = POP_FRAME;
		entry.maxLength = 10;
		entry.allowSymbols = false;
		DataTool.El hint = text( id( "NameHint" ), 139 ).at( 0, 68 ).size( 0, 50 );
		hint.justify = 1;
		hint.controlStyle = 2 | 4;
		hint.lineSpacing = 2;
		return root().add( header( 30 ), entry, hint );
	}

	static DataTool.El menu7()
	{
		return root();
	}

	/** 1469927595 (sound) and -829161199 (difficulty) are both the values and the selectable items. */
	static DataTool.El menu8()
	{
		DataTool.El sound = DataTool.El.window( id( "OptionsSound" ),
			fit( label( 0, 24, WHITE ).justify( 0 ), 0 ).at( 6, 0 ),
			fit( label( 1469927595, 141, RED ).justify( 0 ), 0 ).at( 84, 0 ) ).size( 0, 13 );
		DataTool.El difficulty = DataTool.El.window( id( "OptionsDifficulty" ),
			fit( label( 0, 26, WHITE ).justify( 0 ), 0 ).at( 6, 0 ),
			fit( label( -829161199, 143, RED ).justify( 0 ), 0 ).at( 84, 0 ) ).size( 0, 13 );
		DataTool.El body = stacked( id( "OptionsBody" ), 8 ).add( header( 1 ), sound, difficulty );
		fitHeight( body, 8 );
		return root().add( body );
	}

	/** Page 0 on entry comes from the data: title 6 and text 151, as setHelpText pages them. */
	static DataTool.El menu9()
	{
		return root().stack( 1, 2 ).add( header( 6 ), pageText( -1569513538, 151 ) );
	}

	static DataTool.El menu10()
	{
		return root().stack( 1, 2 ).add( header( 3 ), pageText( -1569513538, 133 ) );
	}

	/**
	 * Menus 11 and 12. 120710066 is the low-reputation popup: the key handler shows and hides it
	 * as pLowRep, so it must start hidden, or every FIRE/OK/BACK would only hide it; openMenu's
	 * sizeToChildren on it (the "store window" comment) just fits the popup to its text.
	 * -1399239866 is the spacer openMenu sets to 50 px: it keeps the item box clear. The shelves
	 * stack their two message labels left to right; the code sets their padding and fits them.
	 */
	static DataTool.El shop( int title )
	{
		DataTool.El spacer = DataTool.El.window( -1399239866 ).size( 0, 50 );
		DataTool.El shelf1 = DataTool.El.window( -1058772696,
			plain( 1469927595, 115, WHITE ),
			plain( -829161199, 64, RED ) ).stack( 2, 5 ).size( 100, LABEL_H ).align( 2, 0 );
		DataTool.El shelf2 = DataTool.El.window( 1508718738,
			plain( -1181535865, 116, WHITE ),
			plain( 670540836, 77, GREEN ) ).stack( 2, 5 ).size( 100, LABEL_H ).align( 2, 0 );
		DataTool.El body = stacked( id( "ShopBody" ), 2 ).add(
			header( title ),
			spacer,
			plain( 330159584, 51, WHITE ).align( 2, 0 ),
			plain( 1285410121, -1, GREEN ).align( 2, 0 ),
			shelf1,
			shelf2,
			plain( 914038074, -1, WHITE ).align( 2, 0 ) );
		fitHeight( body, 2 );
		// paintArmoryPawnShop draws a green strip behind the money label's row
		DataTool.El status = DataTool.El.window( id( "ShopStatus" ),
			plain( 0, 128, WHITE ).at( 2, 0 ),
			plain( -1719713796, -1, WHITE ).at( 24, 0 ),
			plain( -1623106112, -1, WHITE ).align( 3, 0 ).offset( -2, 0 ) )
			.size( 0, LABEL_H ).align( 0, 3 ).offset( 0, -2 );
		return root().add(
			popup( 120710066, 0, label( id( "LowRepText" ), 114, WHITE ) ),
			popup( -1157810077, 0, label( id( "LowMoneyText" ), 129, WHITE ) ),
			prompt( 894166935, -1334350608, 1117962113, 19, 20, label( 0, 130, WHITE ) ),
			body,
			status );
	}

	/** Payroll, training and the evidence menus: the code draws everything below the header. */
	static DataTool.El headerOnly( int title )
	{
		return root().add( header( title ) );
	}

	/** Five rows of a caption and a right-aligned value the code fills in. */
	static DataTool.El menu14()
	{
		int[] values = { -989894026, -1083584727, -1876010440, 507001047, 1285410121 };
		DataTool.El body = stacked( id( "StatsBody" ), 3 ).add( header( 31 ) );
		for( int i = 0; i < 5; ++i )
		{
			body.add( DataTool.El.window( id( "StatsRow" + i ),
				fit( label( 0, 123 + i, WHITE ).justify( 0 ), 0 ).at( 4, 0 ),
				fit( label( values[i], -1, GREEN ).justify( 0 ), 0 ).align( 3, 0 ).offset( -4, 0 ) ).size( 0, 13 ) );
		}
		fitHeight( body, 3 );
		return root().add( body );
	}

	/** openMenu sizes the text to the screen width and shrinks its height to the text, then scrolls it. */
	static DataTool.El menu18()
	{
		DataTool.El credits = text( -1838041901, 134 ).size( SCREEN_W, 1000 ).at( 0, 200 );
		credits.justify = 1;
		credits.controlStyle = 2 | 4;
		credits.lineSpacing = 3;
		return root().add( credits );
	}

	// ------------------------------------------------------------------
	// Screens

	/** 1073707119 is the popup shown on a system pause; any key hides it. */
	static DataTool.El menuWindow()
	{
		return new DataTool.El( 1000, id( "MenuWindow" ) ).size( SCREEN_W, SCREEN_H ).add(
			popup( 1073707119, 0, label( 0, 131, GREEN ), label( 0, 132, WHITE ) ) );
	}

	/**
	 * The notification bar must sit at (0,0) without margins or frame: GameWindow scrolls its label
	 * with setPosition(absolute x, absolute y). The conversation window is stacked (speaker, text,
	 * replies) and aligned to the bottom; showConversationWindow sizes it. Its text control shrinks
	 * to the text.
	 */
	static DataTool.El gameWindow()
	{
		DataTool.El speaker = plain( 1226127143, -1, GREEN );
		DataTool.El talk = text( -585047408, -1 ).size( 0, 30 );
		talk.controlStyle = 2;
		talk.lineSpacing = 1;
		DataTool.El replies = DataTool.El.window( 573643703 ).stack( 1, 1 ).size( 0, 0 );
		DataTool.El conversation = DataTool.El.window( 963736325, speaker, talk, replies )
			.stack( 1, 2 ).margin( 3, 2 ).box( POP_FILL, POP_FRAME ).size( 0, 60 ).align( 0, 3 ).hidden();
		DataTool.El bar = DataTool.El.window( 1327597844,
			plain( -1510518473, -1, WHITE ) )
			.size( SCREEN_W, LABEL_H ).filled( BLACK ).hidden();
		return new DataTool.El( 1001, id( "GameWindow" ) ).size( SCREEN_W, GAME_H ).add( conversation, bar );
	}

	/**
	 * 351066823 is the header the map starts below; it is a filled bar, since nothing else paints
	 * that strip. The pin-name panel and its text start hidden (updateSelection returns early when
	 * no pin is under the cursor at the start); the panel is aligned to the bottom.
	 */
	static DataTool.El mapWindow()
	{
		DataTool.El name = text( -1569513538, -1 ).size( 0, 14 ).hidden();
		name.justify = 1;
		name.controlStyle = 2 | 4;
		DataTool.El panel = DataTool.El.window( -243627045, name )
			.margin( 2, 1 ).box( POP_FILL, POP_FRAME ).size( SCREEN_W, 20 ).align( 0, 3 ).hidden();
		DataTool.El header = DataTool.El.window( HEADER, label( 0, 136, GREEN ).align( 2, 0 ) )
			.size( 0, 13 ).filled( BLACK );
		return new DataTool.El( 1002, id( "MapWindow" ) ).size( SCREEN_W, GAME_H ).add( panel, header );
	}

	/**
	 * Z-order 10 keeps it in front of the game and map windows (z 0). Its prompts use 1469927595 /
	 * -829161199 as the two options. The item labels must be direct children of the panel.
	 */
	static DataTool.El pauseWindow()
	{
		int[] items = { 1738238225, 2086329517, -1101607767, -923284952, -2082848495 };
		int[] text = { 5, 31, 1, 2, 4 };
		DataTool.El panel = DataTool.El.window( 752372800 ).stack( 1, 3 ).margin( 12, 5 )
			.box( POP_FILL, POP_FRAME ).align( 2, 2 );
		panel.add( label( id( "PauseTitle" ), 131, GREEN ).align( 2, 0 ) );
		for( int i = 0; i < 5; ++i ) panel.add( item( items[i], text[i] ) );
		fitBox( panel, 3, 60 );
		return new DataTool.El( 1003, id( "PauseWindow" ) ).size( SCREEN_W, GAME_H ).z( 10 ).add(
			panel,
			prompt( -604382074, 1469927595, -829161199, 19, 20, label( 0, 32, WHITE ) ),
			prompt( -468332175, 1469927595, -829161199, 96, 94,
				fit( label( 1998598898, 33, WHITE ), textWidth( DataTool.s_strings[138] ) ) ) );
	}

	// ------------------------------------------------------------------
	// Builders

	/** A menu root: free placement, no fill. openMenu sets its place and size. */
	static DataTool.El root()
	{
		return DataTool.El.window( 0 ).size( SCREEN_W, SCREEN_H );
	}

	/** A window that stacks its children top to bottom and takes its parent's width. */
	static DataTool.El stacked( int crc, int padding )
	{
		return DataTool.El.window( crc ).stack( 1, padding ).size( 0, 0 );
	}

	/** The menu header 351066823: a centred white label, 13 px tall like the box drawn behind it. */
	static DataTool.El header( int stringId )
	{
		return label( HEADER, stringId, WHITE ).align( 2, 0 );
	}

	/** A menu item: centred, 13 px tall so the selection box frames it. */
	static DataTool.El item( int crc, int stringId )
	{
		return label( crc, stringId, RED ).align( 2, 0 );
	}

	/** A centred label with 1 px above and below the text (13 px tall). */
	static DataTool.El label( int crc, int stringId, int color )
	{
		return fit( DataTool.El.label( crc, stringId ).color( color ).justify( 1 ).margin( 0, 1 ), 0 );
	}

	/** A left-justified label without margins (11 px tall). */
	static DataTool.El plain( int crc, int stringId, int color )
	{
		return fit( DataTool.El.label( crc, stringId ).color( color ).margin( 0, 0 ), 0 );
	}

	/**
	 * Gives a label the data size vLabel's auto-size will give it, so that windows can be fitted
	 * around it; minText leaves room for a longer text the code may put in later.
	 */
	static DataTool.El fit( DataTool.El e, int minText )
	{
		String s = e.stringId >= 0 ? DataTool.s_strings[ e.stringId ] : "";
		int w = Math.max( minText, textWidth( s ) ) + 2 + ( e.justify == 1 ? 1 : 0 );
		return e.size( w + 2 * e.marginX, LABEL_H + 2 * e.marginY );
	}

	/** A help or about page: scrolls, and takes the width and height openMenu gives it. */
	static DataTool.El pageText( int crc, int stringId )
	{
		DataTool.El t = text( crc, stringId ).size( 0, 150 );
		t.lineSpacing = 2;
		t.scrollFg = POP_FRAME;
		return t;
	}

	static DataTool.El text( int crc, int stringId )
	{
		DataTool.El t = DataTool.El.text( crc, stringId );
		t.fg = WHITE;
		return t;
	}

	/**
	 * A hidden yes/no prompt: the question lines, then the two option labels stacked and centred,
	 * as the highlight code expects (the box follows the wider label).
	 */
	static DataTool.El prompt( int crc, int yesCrc, int noCrc, int yesText, int noText, DataTool.El... lines )
	{
		DataTool.El p = DataTool.El.window( crc ).stack( 1, 2 ).margin( 8, 4 ).box( POP_FILL, POP_FRAME )
			.align( 2, 2 ).hidden();
		for( DataTool.El l : lines ) p.add( l.align( 2, 0 ) );
		p.add( item( yesCrc, yesText ), item( noCrc, noText ) );
		fitBox( p, 2, 0 );
		return p;
	}

	/** A hidden message popup. */
	static DataTool.El popup( int crc, int minWidth, DataTool.El... lines )
	{
		DataTool.El p = DataTool.El.window( crc ).stack( 1, 2 ).margin( 8, 4 ).box( POP_FILL, POP_FRAME )
			.align( 2, 2 ).hidden();
		for( DataTool.El l : lines ) p.add( l.align( 2, 0 ) );
		fitBox( p, 2, minWidth );
		return p;
	}

	/** Sizes a framed stacked window to hold its children. */
	static void fitBox( DataTool.El w, int padding, int minInner )
	{
		int inner = minInner, height = 0;
		for( DataTool.El c : w.children )
		{
			inner = Math.max( inner, c.dx );
			height += c.dy;
		}
		height += padding * ( w.children.size() - 1 );
		int frame = ( w.style & 2 ) != 0 ? 2 : 0;
		w.size( inner + 2 * w.marginX + frame, height + 2 * w.marginY + frame );
	}

	/** Sets a stacked window's height to its children's; its width stays 0 (the parent's). */
	static void fitHeight( DataTool.El w, int padding )
	{
		int height = 0;
		for( DataTool.El c : w.children ) height += c.dy;
		w.size( w.dx, height + padding * ( w.children.size() - 1 ) );
	}

	/** A stable CRC for elements no code looks up, so they never match a looked-up one. */
	static int id( String name )
	{
		CRC32 c = new CRC32();
		c.update( ( "UiData." + name ).getBytes( StandardCharsets.ISO_8859_1 ) );
		return (int)c.getValue();
	}

	/** Width of a string in the 6 px font, as vBitmapFont.measureString counts it (space 4 px). */
	static int textWidth( String s )
	{
		int w = 0;
		for( int i = 0; i < s.length(); ++i ) w += s.charAt( i ) == ' ' ? 4 : 6;
		return w;
	}
}
