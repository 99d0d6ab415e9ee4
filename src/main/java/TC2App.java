/*
 * Builds the game's canvas. It loads four bitmap-font sprites, preloads resources in numbered
 * stages that each report a running percentage, and opens windows through a deferred request that
 * onService carries out one step per call. openMenu and openWindow can push the current window
 * onto a 16-entry return stack before recording a request, and returnToPrevious pops it.
 * Preferences and game saves go through loadData/saveData, with m_iCallbackType set first so that
 * onReadGameData and onWriteGameData, which switch on it, send the stream to the matching reader
 * or writer.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;

public final class TC2App extends vBaseCanvas
{
	TC2App( TC2MIDlet app, Display display )
	{
		super( app, display, "/s.v" );
		
		m_bInMenuFromGame = false;

		try
		{
			vSprite spr;
			
			// Each font takes a sprite from group 180 with its own index (14, 16, 15, 17), and all
			// share the trailing pair 180, 18; preloadImages stage 6 loads those same indices as
			// images and 180,18 as sprite data.
			spr = loadSprite( 180, 14, -1, -1, 180, 18 );
			m_font_white = new vBitmapFont();
			m_font_white.m_sprite = spr;

			spr = loadSprite( 180, 16, -1, -1, 180, 18 );
			m_font_red = new vBitmapFont();
			m_font_red.m_sprite = spr;

			spr = loadSprite( 180, 15, -1, -1, 180, 18 );
			m_font_green = new vBitmapFont();
			m_font_green.m_sprite = spr;

			spr = loadSprite( 180, 17, -1, -1, 180, 18 );
			m_font_black = new vBitmapFont();
			m_font_black.m_sprite = spr;

			// This runs only after all four fonts have loaded; an IOException jumps past it,
			// leaving m_font and any later fonts unset.
			m_font = m_font_white;
		}
		catch( IOException e ) { System.out.println( "exception loading font sprite" ); }

		// These colours are set outside the try, so they are assigned even when a font load fails.
		LOADCOLOR_SCREEN_BG = 0x000000;
		LOADCOLOR_BAR_BG    = 0x3F3F3F;
		LOADCOLOR_BAR_FILL  = 0xFF0000;
		LOADCOLOR_BAR_HILITE= 0x003F00;
		LOADCOLOR_BAR_BORDER= 0x00003F;
	}
	
	protected final void onStart() throws IOException
	{
		System.out.println( "TC2App.onStart" );

		createKeyLabels( 0xFF0000, 0x4E0000, 0, 0, true );
		setKeyLabels( -1, -1 );

		// ****************************************
		// HACK!!! -- force jvm to init these classes
		try
		{
			// The first name that cannot be found throws, and the empty catch then skips every
			// name after it.
			Class.forName( "TC2App" );
			Class.forName( "ConversationResponse" );
			Class.forName( "ConversationSnippet" );
			Class.forName( "ConversationSnippetCollection" );
			Class.forName( "Definition" );
			Class.forName( "Engine" );
			Class.forName( "Game" );
			Class.forName( "GameWindow" );
			Class.forName( "KDTree2D" );
			Class.forName( "MapWindow" );
			Class.forName( "MenuWindow" );
			Class.forName( "PauseWindow" );
			Class.forName( "PropertyTable" );
			Class.forName( "Sector" );
			Class.forName( "vDictionary" );
			Class.forName( "vLinkedList" );
			Class.forName( "vNode" );
			Class.forName( "vVector3" );
			Class.forName( "vBitmapFont" );
			Class.forName( "vGraphics" );
			Class.forName( "vLabel" );
			Class.forName( "vRect" );
			Class.forName( "vSprite" );
			Class.forName( "vSpriteData" );
			Class.forName( "vTextControl" );
			Class.forName( "vTextEntry" );
			Class.forName( "vUIElement" );
			Class.forName( "vUISprite" );
			Class.forName( "vWindow" );
		}
		catch( ClassNotFoundException e ) {}
		// ****************************************
				
		m_bInMenuFromGame = false;
		// stackOP 2 empties the return stack, so this first menu has nothing to return to.
		openMenu( 1, false, 2 );
	}
	
	/**
	 * Replaces m_game, which createObject hands to game windows and which the slot and auto save
	 * callbacks use; only onStop shuts a Game down.
	 */
	public final Game createGame() throws IOException
	{
		m_game = new Game();
		m_game.init( this );
		return m_game;
	}
	
	protected final void onStop() throws IOException
	{
		System.out.println( "TC2App.onStop" );
		
		// Preferences are saved before the game is shut down and dropped; a null m_game is
		// skipped.
		saveGamePref();
		
		if( m_game != null )
		{
			m_game.shutdown();
			m_game = null; 
		}
	}

	protected final void onSuspend() throws IOException
	{
		System.out.println( "TC2App.onSuspend" );
	}

	protected final void onResume() throws IOException
	{
		System.out.println( "TC2App.onResume" );
		clearKeyEvents();
	}

	public final void resumeSound()
	{
	}

	/**
	 * Each call loads one stage and returns the cumulative percentage: stages 0 to 6 give 10, 20,
	 * 30, 60, 80, 90 and 100, and any other stage also returns 100. Stage 4 loads indices 0 to 20
	 * of file 190, and stage 5 loads indices 0 to 56 of file 191.
	 */
	public final int preloadImages( int iStage ) throws IOException
	{
		switch( iStage )
		{
			case 0:
			{
				loadPalPixels( 183,2, 183,3 );
				loadPalPixels( 183,5, 183,6 );
				loadImage( 183,0 );
				loadImage( 183,8 );
				loadImage( 183,9 );
				loadSpriteData( 183,1 );
				loadSpriteData( 183,4 );
				loadSpriteData( 183,7 );
			
				return 10;
			}
			case 1:
			{
				loadPalPixels( 184,3, 184,4 );
				loadPalPixels( 184,0, 184,1 );
				loadSpriteData( 184,5 );
				loadSpriteData( 184,2 );
					
				return 20;
			}
			case 2:
			{
				loadPalPixels( 185,0, 185,1 );
				loadPalPixels( 185,3, 185,4 );
				loadSpriteData( 185,2 );
				loadSpriteData( 185,5 );
				
				return 30;
			}
			case 3:
			{
				loadImage( 182,2 );
				loadImage( 182,0 );
				loadSpriteData( 182,3 );
				loadSpriteData( 182,1 );
				
				return 60;
			}
			case 4:
			{
				loadImage( 190,0 );
				loadImage( 190,1 );
				loadImage( 190,2 );
				loadImage( 190,3 );
				loadImage( 190,4 );
				loadImage( 190,5 );
				loadImage( 190,6 );
				loadImage( 190,7 );
				loadImage( 190,8 );
				loadImage( 190,9 );
				loadImage( 190,10 );
				loadImage( 190,11 );
				loadImage( 190,12 );
				loadImage( 190,13 );
				loadImage( 190,14 );
				loadImage( 190,15 );
				loadImage( 190,16 );
				loadImage( 190,17 );
				loadImage( 190,18 );
				loadImage( 190,19 );
				loadImage( 190,20 );
				
				return 80;
			}
			case 5:
			{
				loadImage( 191,0 );
				loadImage( 191,1 );
				loadImage( 191,2 );
				loadImage( 191,3 );
				loadImage( 191,4 );
				loadImage( 191,5 );
				loadImage( 191,6 );
				loadImage( 191,7 );
				loadImage( 191,8 );
				loadImage( 191,9 );
				loadImage( 191,10 );
				loadImage( 191,11 );
				loadImage( 191,12 );
				loadImage( 191,13 );
				loadImage( 191,14 );
				loadImage( 191,15 );
				loadImage( 191,16 );
				loadImage( 191,17 );
				loadImage( 191,18 );
				loadImage( 191,19 );
				loadImage( 191,20 );
				loadImage( 191,21 );
				loadImage( 191,22 );
				loadImage( 191,23 );
				loadImage( 191,24 );
				loadImage( 191,25 );
				loadImage( 191,26 );
				loadImage( 191,27 );
				loadImage( 191,28 );
				loadImage( 191,29 );
				loadImage( 191,30 );
				loadImage( 191,31 );
				loadImage( 191,32 );
				loadImage( 191,33 );
				loadImage( 191,34 );
				loadImage( 191,35 );
				loadImage( 191,36 );
				loadImage( 191,37 );
				loadImage( 191,38 );
				loadImage( 191,39 );
				loadImage( 191,40 );
				loadImage( 191,41 );
				loadImage( 191,42 );
				loadImage( 191,43 );
				loadImage( 191,44 );
				loadImage( 191,45 );
				loadImage( 191,46 );
				loadImage( 191,47 );
				loadImage( 191,48 );
				loadImage( 191,49 );
				loadImage( 191,50 );
				loadImage( 191,51 );
				loadImage( 191,52 );
				loadImage( 191,53 );
				loadImage( 191,54 );
				loadImage( 191,55 );
				loadImage( 191,56 );
				
				return 90;
			}
			case 6:
			{
				loadImage( 180,20 );
				loadImage( 180,10 );
				loadImage( 180,12 );
				loadImage( 180,3 );
				loadImage( 180,0 );
				loadImage( 180,19 );
				loadImage( 180,4 );
				loadImage( 180,14 );
				loadImage( 180,15 );
				loadImage( 180,16 );
				loadImage( 180,17 );
				loadImage( 180,2 );
				loadImage( 180,5 );
				loadImage( 180,6 );
				loadImage( 180,7 );
				loadImage( 180,8 );
				loadImage( 180,9 );
				loadImage( 180,1 );
				loadImage( 180,21 );
				
				loadSpriteData( 180,11 );
				loadSpriteData( 180,18 );
				loadSpriteData( 180,13 );
				loadSpriteData( 180,22 );
				
				return 100;
			}
		}
		
		return 100;
	}

	protected final void initData()
	{
		System.out.println( "initData" );
		loadGamePref();
		// The flag is set only after loadGamePref, so if the save that loadGamePref makes for a
		// missing store reaches savePrefsCallback, that callback writes nothing.
		m_bDataInitialized = true;
	}
	
	// ------------------------------------------------
	// GAME PREFERENCES RECORD STORE
	// ------------------------------------------------
	private void loadPrefsCallback( DataInputStream istream ) throws IOException
	{
		m_gamePref.iVersion = istream.readInt();
		// A version other than 4 stops reading and leaves the other two fields as they were;
		// loadGamePref then resets all three to defaults.
		if( m_gamePref.iVersion != 4 )
			return;
		
		m_gamePref.iSoundEnabled = istream.readInt();
		m_gamePref.iDifficulty = istream.readInt();
	}

	private void savePrefsCallback( DataOutputStream ostream ) throws IOException
	{
		if( !m_bDataInitialized )
		{
			// init data must occur before anything
			// writes the record store.
			// don't write blank data to record store!
			return;
		}
		
		// The write order (version, sound, difficulty) must match the read order in
		// loadPrefsCallback.
		ostream.writeInt( m_gamePref.iVersion );
		ostream.writeInt( m_gamePref.iSoundEnabled );
		ostream.writeInt( m_gamePref.iDifficulty );
	}
	// ------------------------------------------------
	
	protected final void onReadGameData( DataInputStream istream ) throws IOException
	{
		// loadRecordStore or saveRecordStore sets the type just before the stream is opened: 0 is
		// preferences, 1 a slot and 2 the auto save. Types 1 and 2 need m_game to exist.
		switch( m_iCallbackType )
		{
			case 0: loadPrefsCallback( istream ); break;
			case 1: m_game.loadSlotCallback( istream ); break;
			case 2: m_game.loadAutoCallback( istream ); break;
			default: System.out.println( "VASSERT failed ::false" ); break;
		}
	}
	
	protected final void onWriteGameData( DataOutputStream ostream ) throws IOException
	{
		switch( m_iCallbackType )
		{
			case 0: savePrefsCallback( ostream ); break;
			case 1: m_game.saveSlotCallback( ostream ); break;
			case 2: m_game.saveAutoCallback( ostream ); break;
			default: System.out.println( "VASSERT failed ::false" ); break;
		}
	}

	/**
	 * Codes 0, 1, 2, 4 and 8 build generic UI elements, and 1000 to 1003 build game windows bound
	 * to the current m_game; these are the same IDs that onService maps to UI file indices. An
	 * unknown code prints a message and returns null.
	 */
	public final vUIElement createObject( int iType )
	{
		switch( iType )
		{
			case 0: return new vWindow( this, 0 );
			case 1: return new vLabel( this );
			case 2: return new vUISprite( this );
			case 4: return new vTextControl( this );
			case 8: return new vTextEntry( this );
			
			// game specific
			case 1000: return new MenuWindow( m_game, this );
			case 1001: return new GameWindow( m_game, this );
			case 1002: return new MapWindow( m_game, this );
			case 1003: return new PauseWindow( m_game, this );
			
			default: System.out.println( "VASSERT_MSG failed ::false | TC2App.createObject -- unknown type" ); return null;
		}
	}
	
	public final void onService( int iServiceType ) throws IOException
	{
		// Only service type 2 does work. Each call takes one step: it either starts a pending
		// request or advances the window being loaded by one stage.
		switch( iServiceType )
		{
			case 2:
			{
				if( m_iDeferedOpenWindowID != -1 )
				{
					// A DEFERED OPEN WINDOW REQUEST IS IN PROGRESS...
					
					System.out.println( "Servicing defered window request..." + 
										m_iDeferedOpenWindowID );
					
					if( m_bDeferedClosePrevious )
					{
						vWindow wnd;
						// The head of the window list is the window that gets closed and
						// destroyed.
						if( (wnd = m_windowListHead) != null )
						{
							closeWindow( wnd );
							wnd.destructor();
						}
						
						m_bDeferedClosePrevious = false;
					}
					
					int iIndex = 0;
					int iOldWndID = m_iDeferedOpenWindowID;
					
					// Mapping from window ID to UI file index: 1000 gives 19, 1001 gives 20, 1002
					// gives 21 and 1003 gives 22. Any other ID leaves iIndex at 0.
					switch( m_iDeferedOpenWindowID )
					{
						case 1000:
							iIndex = 19;
							break;
						case 1001:
							iIndex = 20;
							break;
						case 1002:
							iIndex = 21;
							break;
						case 1003:
							iIndex = 22;
							break;
						default:
							System.out.println( "VASSERT_MSG failed ::false | TC2App.onService -- unknown window id." );
							System.out.println( "m_iDeferedOpenWindowID == " + m_iDeferedOpenWindowID );
							break;
					}
					
					// reset to default in case a window open request
					// comes in as a result of this window being opened
					m_iDeferedOpenWindowID = -1;
					
					vWindow wnd = loadUIFile( 181, iIndex );
					if( wnd != null )
					{
						wnd.init();
						m_deferedWindow = wnd;
						m_iDeferedLoadStage = 0;
						// The string index is 173 plus the ID's offset from 1000; for example, ID
						// 1002 gives string 175.
						setLoadStatusText( getString( 173 + (iOldWndID - 1000) ));
					}
				}
				else if( m_deferedWindow != null )
				{
					// WE ARE LOADING A WINDOW...
					int iPercentLoaded = 0;
					
					// the first menus are reported as fully loaded without calling load()
					if( m_iDeferedOpenMenuID != -1 && m_iDeferedOpenMenuID < 3 )
					{
						// Startup's menu 1 takes this branch, so it opens on the service step
						// right after its file is loaded.
						iPercentLoaded = 100;
						
						updateLoadStatus( iPercentLoaded );
					}
					else
					{
						// The post-increment passes the current stage and then advances it, so
						// stages 0, 1, 2 and so on are requested on successive calls.
						iPercentLoaded = m_deferedWindow.load( m_iDeferedLoadStage++ );
						updateLoadStatus( iPercentLoaded );
					}
					
					// Only exactly 100 counts as finished. The menu is chosen before the window
					// opens, and its ID is cleared.
					if( iPercentLoaded == 100 )
					{
						// window has loaded
						if( m_iDeferedOpenMenuID != -1 )
						{
							((MenuWindow)m_deferedWindow).openMenu( m_iDeferedOpenMenuID );
							m_iDeferedOpenMenuID = -1;
						}
						
						// now open the window
						openWindow( m_deferedWindow );
						
						// now reset
						m_deferedWindow = null;
					}
				}
			}
			break;
		}
	}
	
	/**
	 * stackOP 1 pushes the tail window's ID, plus its current menu if it is the menu window;
	 * stackOP 2 empties the stack, and any other value, such as the 0 from returnToPrevious,
	 * leaves it alone. If the tail is already window 1000, the menu switches at once and
	 * bClosePrevious is not used. Otherwise a deferred open is requested.
	 */
	public final void openMenu( int iMenu, boolean bClosePrevious, int stackOP ) throws IOException
	{
		vWindow wnd = m_windowListTail;
		
		if( stackOP == 1 && wnd != null )
		{
			if( m_iReturnStackSize >= 16 )
				System.out.println( "VASSERT failed ::m_iReturnStackSize < kReturnStackSize" );

			m_iReturnWindowID[ m_iReturnStackSize ] = wnd.m_iUserID;
			if( wnd.m_iUserID == 1000 )
				m_iReturnMenuID[ m_iReturnStackSize ] = ((MenuWindow)wnd).m_iMenu;

			++m_iReturnStackSize;
		}
		else if( stackOP == 2 )
		{
			clearReturnStack();
		}
		
		if( wnd != null && 1000 == wnd.m_iUserID )
		{
			// menu window is already open, switch menus directly
			((MenuWindow)wnd).openMenu( iMenu );
		}
		else
		{
			requestDeferedOpenMenu( iMenu, bClosePrevious );
		}
	}
	
	/**
	 * Handles the stack as openMenu does, but reads the head window rather than the tail. The open
	 * is always deferred to onService.
	 */
	public final void openWindow( int iWindowID, boolean bClosePrevious, int stackOP )
	{
		vWindow wnd = m_windowListHead;

		if( stackOP == 1 && wnd != null )
		{
			if( m_iReturnStackSize >= 16 )
				System.out.println( "VASSERT failed ::m_iReturnStackSize < kReturnStackSize" );

			m_iReturnWindowID[ m_iReturnStackSize ] = wnd.m_iUserID;
			if( wnd.m_iUserID == 1000 )
				m_iReturnMenuID[ m_iReturnStackSize ] = ((MenuWindow)wnd).m_iMenu;

			++m_iReturnStackSize;
		}
		else if( stackOP == 2 )
		{
			clearReturnStack();
		}

		requestDeferedOpenWindow( iWindowID, bClosePrevious );
	}
	
	/**
	 * The request is stored as window 1000 with a menu ID, which onService passes to
	 * MenuWindow.openMenu once loading ends. A second request made before servicing overwrites the
	 * first.
	 */
	private void requestDeferedOpenMenu( int iMenuID, boolean bClosePrevious )
	{
		System.out.println( "Requested defered open menu..." + iMenuID );
		
		m_iDeferedOpenWindowID = 1000;
		m_iDeferedOpenMenuID = iMenuID;
		m_bDeferedClosePrevious = bClosePrevious;
	}

	private void requestDeferedOpenWindow( int iWindowID, boolean bClosePrevious )
	{
		System.out.println( "Requested defered open window... " + iWindowID );		
		
		m_iDeferedOpenWindowID = iWindowID;
		// Clearing the menu ID stops onService from treating a plain window as a menu.
		m_iDeferedOpenMenuID = -1;
		m_bDeferedClosePrevious = bClosePrevious;
	}
	
	public final vWindow getUIFile( int iFile, int iWindowIndex ) throws IOException
	{
		return loadUIFile( iFile, iWindowIndex );
	}
	
	private void initGamePref()
	{
		m_gamePref.iVersion = 4;
		m_gamePref.iSoundEnabled = 1;
		m_gamePref.iDifficulty = 0;
	}
	
	/**
	 * Sounds are stopped and preferences saved before the main loop is asked to quit.
	 */
	public final void exit()
	{
		stopAllSounds();
		saveGamePref();
		quitMainLoop();
	}

	/**
	 * With no store, the defaults are used and a new store is created. With a stored version other
	 * than 4, the defaults are used but the store is not rewritten here. With version 4, the
	 * stored values are kept.
	 */
	private void loadGamePref()
	{
		boolean bLoaded = loadRecordStore( "gamePref.dat", 0 );
		if( !bLoaded || m_gamePref.iVersion != 4 )
		{
			// error loading or invalid version found
			initGamePref();
		}
		
		if( !bLoaded )
		{
			// need to create the record store
			saveRecordStore( "gamePref.dat", true, 0 );
		}
	}
	
	public final void saveGamePref()
	{
		saveRecordStore( "gamePref.dat", false, 0 );
	}
	
	/**
	 * Pops the newest entry and reopens it with bClosePrevious true and stackOP 0, so the reopen
	 * is not pushed again. The stack must be non-empty.
	 */
	public final void returnToPrevious() throws IOException
	{
		m_iReturnStackSize--;
		if( m_iReturnWindowID[ m_iReturnStackSize ] == 1000 )
			openMenu( m_iReturnMenuID[ m_iReturnStackSize ], true, 0 );
		else
			openWindow( m_iReturnWindowID[ m_iReturnStackSize ], true, 0 );
	}
	
	private void clearReturnStack()
	{
		m_iReturnStackSize = 0;
	}
	
	/**
	 * The callback type has to be set before loadData runs, because onReadGameData dispatches on
	 * it.
	 */
	public final boolean loadRecordStore( String sFileName, int iCallbackType )
	{
		m_iCallbackType = iCallbackType;
		return loadData( sFileName, true );
	}
	
	public final boolean saveRecordStore( String sFileName, boolean bCreateNew, int iCallbackType )
	{
		m_iCallbackType = iCallbackType;
		return saveData( sFileName, bCreateNew );
	}
	
	// ************************************
	//  Data Members
	// ************************************
	public GamePref m_gamePref = new GamePref();
	
	private vWindow m_deferedWindow = null;
	/**
	 * Stage number passed to the loading window's load(); it is reset to 0 for each window.
	 */
	private int m_iDeferedLoadStage = 0;
	/**
	 * -1 means no open request is pending.
	 */
	private int m_iDeferedOpenWindowID = -1;
	private int m_iDeferedOpenMenuID = -1;
	private boolean m_bDeferedClosePrevious = false;
	/**
	 * These are parallel arrays indexed by m_iReturnStackSize; a menu entry matters only where the
	 * window entry is 1000.
	 */
	private int[] m_iReturnWindowID = new int[ 16 ];
	private int[] m_iReturnMenuID = new int[ 16 ];
	private int m_iReturnStackSize;
	private boolean m_bDataInitialized = false;
	
	private Game m_game;
	private int m_iCallbackType;

	public int m_iDeferedSlotIndex;
	public String m_sDeferedSlotName;

	public boolean m_bInMenuFromGame;

	public int m_iMapCursorX = Integer.MAX_VALUE;
	public int m_iMapCursorY = Integer.MAX_VALUE;
}
