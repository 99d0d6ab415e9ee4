/*
 * Drives the MIDlet through its menus with simulated key presses and reads its private state by
 * reflection through Phone to check what each key did. Every test starts from the jar named by the
 * midlet.jar property, and most reach the main menu (menu 4) through startAtMainMenu, then pick
 * items by counting DOWN taps from the first. The helpers read the canvas's front window, so they
 * hold only while the menu window is in front. Menu numbers seen here: 1 to 3 before the main
 * menu, 5 slots, 6 name entry, 8 options, 9 help, 10 about, 0 on exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * The menu jobs, played from the start of the MIDlet with the phone's keys: SOFT2 is BACK, SELECT
 * is OK, '2'/'8' and the arrows move.
 */
public class MenuTest
{
	static final String JAR = System.getProperty( "midlet.jar" );

	/** The front window: the menu window while the menus show. */
	static Object front()
	{
		return Phone.field( Phone.canvas(), "m_windowListHead" );
	}

	static int menu()
	{
		return Phone.<Integer>field( front(), "m_iMenu" );
	}

	static Object child( int crc )
	{
		// Looks the widget up by its CRC32 id in whichever menu is current at the call, so each
		// call follows menu changes.
		return Phone.call( Phone.field( front(), "m_pCurrentMenu" ), "getChildCRC32", crc );
	}

	static boolean visible( int crc )
	{
		return Phone.<Boolean>field( child( crc ), "m_bVisible" );
	}

	static void waitForMenu( int menu )
	{
		Phone.waitUntil( () -> menu() == menu, 20000 );
	}

	/** Starts the MIDlet and skips the intro screens with SELECT. */
	static void startAtMainMenu()
	{
		Phone.start( JAR );
		waitForMenu( 1 );
		Phone.tap( "SELECT" );
		// From screen 2 the next stop awaited is the main menu; screen 3 passes in between, as the
		// start test shows.
		waitForMenu( 2 );
		Phone.tap( "SELECT" );
		waitForMenu( 4 );
		// Returns only once the main menu's preload field reads 2, not merely once menu 4 shows.
		Phone.waitUntil( () -> Phone.<Integer>field( front(), "m_iPreloadResources" ) == 2, 20000 );
	}

	static Object game()
	{
		return Phone.field( Phone.canvas(), "m_game" );
	}

	@Test
	public void startShowsTheIntroScreensThenTheMainMenu()
	{
		Phone.start( JAR );
		List<Integer> seen = new ArrayList<Integer>();
		Phone.waitUntil( () -> {
			int m = menu();
			// Adds a reading only when it differs from the last one, so readings 1, 1, 2, 3, 3, 4
			// give the list [1, 2, 3, 4].
			if( seen.isEmpty() || seen.get( seen.size() - 1 ) != m ) seen.add( m );
			return m == 4;
		}, 30000 );
		assertEquals( List.of( 1, 2, 3, 4 ), seen );
		assertFalse( Phone.log(), Phone.log().contains( "VASSERT" ) );
	}

	@Test
	public void backOnAnIntroScreenExits()
	{
		Phone.start( JAR );
		waitForMenu( 1 );
		Phone.tap( "SOFT2" );
		Phone.waitUntil( Phone::ended, 5000 );
	}

	@Test
	public void optionsAreSavedOnBackAndKeptAfterARestart()
	{
		startAtMainMenu();
		// The second main menu item opens options, menu 8.
		Phone.tap( "DOWN" );
		Phone.tap( "SELECT" );
		waitForMenu( 8 );
		Phone.tap( "SELECT" );                      // sound off
		Phone.tap( "DOWN" );
		Phone.tap( "SELECT" );                      // difficulty 1
		Phone.tap( "SELECT" );                      // difficulty 2
		Phone.tap( "SOFT2" );
		waitForMenu( 4 );

		// leaving on the first intro screen, before the settings are read, must not lose them
		Phone.restart();
		waitForMenu( 1 );
		Phone.tap( "SOFT2" );
		Phone.waitUntil( Phone::ended, 5000 );

		Phone.restart();
		waitForMenu( 1 );
		// The difficulty is polled because it is read in after the start; after the two restarts
		// it must still be 2, with sound still 0.
		Object pref = Phone.field( Phone.canvas(), "m_gamePref" );
		Phone.waitUntil( () -> Phone.<Integer>field( pref, "iDifficulty" ) == 2, 10000 );
		assertEquals( 0, (int)Phone.<Integer>field( pref, "iSoundEnabled" ) );
	}

	@Test
	public void helpPagesTurnAndScrollAndTakeACheatCode()
	{
		startAtMainMenu();
		Phone.tap( "DOWN" );
		Phone.tap( "DOWN" );
		Phone.tap( "SELECT" );
		waitForMenu( 9 );
		Phone.tap( "LEFT" );
		// LEFT on the first help page wraps round to page 9, and two RIGHTs from there give page
		// 1.
		assertEquals( 9, (int)Phone.<Integer>field( front(), "m_iHelpAboutPage" ) );
		Phone.tap( "RIGHT" );
		Phone.tap( "RIGHT" );
		assertEquals( 1, (int)Phone.<Integer>field( front(), "m_iHelpAboutPage" ) );
		Object text = child( -1569513538 );
		assertTrue( "the help page scrolls", Phone.<Integer>field( text, "m_iNumLines" ) > Phone.<Integer>field( text, "m_iLinesPerPage" ) );
		Phone.tap( "DOWN" );
		assertTrue( Phone.<Integer>field( text, "m_iCurrentLine" ) > 0 );

		// The keys # 1 2 3 * set cheat flag 1 and leave the help page where it was.
		for( String key : new String[] { "#", "1", "2", "3", "*" } ) Phone.tap( key );
		Phone.waitUntil( () -> Phone.<Integer>field( game(), "m_iCheatFlags" ) == 1, 2000 );
		assertEquals( 1, (int)Phone.<Integer>field( front(), "m_iHelpAboutPage" ) );
	}

	@Test
	public void aboutShowsTheMidletVersion()
	{
		startAtMainMenu();
		for( int i = 0; i < 3; ++i ) Phone.tap( "DOWN" );
		Phone.tap( "SELECT" );
		waitForMenu( 10 );
		String text = Phone.field( child( -1569513538 ), "m_szText" );
		assertTrue( text, text.contains( "1.0.0" ) );
		// The version placeholder must have been replaced by the MIDlet's version.
		assertFalse( text, text.contains( "%version" ) );
	}

	@Test
	public void exitAsksThenSaysGoodbyeAndEnds()
	{
		startAtMainMenu();
		Phone.tap( "SOFT2" );
		// This id is the exit confirmation, shown by BACK on the main menu as well as by the Exit
		// item.
		assertTrue( visible( -604382074 ) );
		Phone.tap( "SELECT" );                      // "No" is selected first
		assertFalse( visible( -604382074 ) );
		assertEquals( 4, menu() );

		// Exit is the fifth main menu item.
		for( int i = 0; i < 4; ++i ) Phone.tap( "DOWN" );
		Phone.tap( "SELECT" );                      // item Exit
		assertTrue( visible( -604382074 ) );
		Phone.tap( "UP" );                          // "Yes"
		Phone.tap( "SELECT" );
		waitForMenu( 0 );
		Phone.waitUntil( Phone::ended, 5000 );
	}

	@Test
	public void slotsAndNameEntry()
	{
		startAtMainMenu();
		Phone.tap( "SELECT" );
		waitForMenu( 5 );
		assertEquals( 0, (int)Phone.<Integer>field( front(), "m_iSavedGames" ) );
		Phone.tap( "DOWN" );
		Phone.tap( "SELECT" );
		waitForMenu( 6 );
		Object entry = child( -2146921549 );
		Phone.tap( "2" );
		// Two taps on key 2 cycle its letters to b.
		Phone.tap( "2" );                           // b
		Phone.sleep( 1200 );                        // the letter is committed
		Phone.tap( "3" );                           // d
		Phone.waitUntil( () -> "bd".equalsIgnoreCase( Phone.field( entry, "m_szText" ) ), 3000 );
		Phone.sleep( 1200 );
		// After the second letter is committed the cursor stands at 2; LEFT moves it to 1, and
		// RIGHT brings it back to the end before deleting.
		Phone.tap( "LEFT" );
		assertEquals( 1, (int)Phone.<Integer>field( entry, "m_iCursorPos" ) );
		Phone.tap( "RIGHT" );
		Phone.tap( "SOFT2" );                       // deletes a letter
		Phone.waitUntil( () -> "b".equalsIgnoreCase( Phone.field( entry, "m_szText" ) ), 3000 );
		Phone.tap( "SOFT2" );
		Phone.waitUntil( () -> Phone.<Integer>field( entry, "m_iTextLength" ) == 0, 3000 );
		// With the name empty, BACK leaves name entry for the slot menu.
		Phone.tap( "SOFT2" );                       // back on an empty name
		waitForMenu( 5 );
	}

	@Test
	public void suspendShowsThePausePopupUntilAKey()
	{
		startAtMainMenu();
		Object app = Phone.canvas();
		Object popup = Phone.field( front(), "m_menuPausePop" );
		Phone.waitUntil( () -> Phone.<Integer>field( app, "m_iSoundState" ) == 1, 3000 );  // the menu theme
		// Suspending shows the pause popup and stops the sound at once.
		Phone.pause();
		assertTrue( Phone.<Boolean>field( popup, "m_bVisible" ) );
		assertEquals( 0, (int)Phone.<Integer>field( app, "m_iSoundState" ) );
		Phone.resume();
		// The first key after resuming only closes the popup, so the selection stays on the first
		// item.
		Phone.tap( "DOWN" );
		assertFalse( Phone.<Boolean>field( popup, "m_bVisible" ) );
		assertEquals( 0, (int)Phone.<Integer>field( front(), "m_iSelection" ) );
	}
}
