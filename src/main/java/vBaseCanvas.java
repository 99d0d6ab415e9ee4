import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class vBaseCanvas extends FullCanvas implements Runnable, PlayerListener {
	// We hold a single, static instance here so other areas of the framework
	//  can find their way back to us without needing special working/starting code
	public static vBaseCanvas s_instance;

	private final Display m_display;
	public final vBaseMIDlet m_midlet;
	private vGraphics m_vGraphics;

	// client creates and initializes these fonts, use them throughout the code
	public vBitmapFont m_font;
	public vBitmapFont m_font_white;
	public vBitmapFont m_font_green;
	public vBitmapFont m_font_red;
	public vBitmapFont m_font_black;

	////////////////////////////////////////////////////////////////////////////

	public
	vBaseCanvas( vBaseMIDlet midlet, Display display, String sDictionary ) {
		System.out.println( "vBaseCanvas::ctor()" );
		// s_instance is set first because loadDictionary and the static save/load helpers reach
		// the canvas through it.
		s_instance = this;

		m_display = display;
		m_midlet  = midlet;

		initPRNG();

		m_bSoundEnabled = true;

		// App time starts here, and the same value seeds both generators, so sequences differ per
		// launch.
		m_iAppStartTime = getSysTime();
		setPRNGSeed( m_iAppStartTime );
		setSysSeed ( m_iAppStartTime );

		// handle dictionary loading
		try {
			if (sDictionary != "") {loadDictionary( sDictionary );}
		} catch (IOException ioe) {
			System.out.println( ioe.getMessage() );
			ioe.printStackTrace();
		}
	}

	//
	// Suspend/resume handlers
	//
	public final void hideNotify() { pause(); }
	public final void showNotify() {unpause();}

	private boolean m_bPaused = false;
	/**
	 * An OutOfMemoryError sets critical error 2 and any other failure sets 1; the midlet is then
	 * asked to exit.
	 */
	public final void pause(){
		try {
			handleSuspend();
		} catch( OutOfMemoryError ome ) {
			System.out.println( "Error during run\n" + ome.getMessage() );
			ome.printStackTrace();
			m_midlet.m_iCriticalError = 2;
			m_midlet.exitRequested();
		} catch( Throwable t ) {
			System.out.println( "Error during run\n" + t.getMessage() );
			t.printStackTrace();
			m_midlet.m_iCriticalError = 1;
			m_midlet.exitRequested();
		}
	}

	private boolean m_bHandleSuspend;
	private boolean m_bHandleResume;

	/**
	 * m_bPaused makes repeated calls do nothing. Sound stops before windows get the pause event
	 * (3) back to front, then onSuspend runs.
	 */
	private void handleSuspend() throws IOException {
		m_bHandleSuspend = false;
		if( m_bPaused == false ) {
			m_bPaused = true;
			pauseSound();
			for( vWindow w = m_windowListTail ; w != null ; w = getHigherWindow( w ) ) {
				w.onWindowEvent( 3 ); // pause
			}
			onSuspend();
		}
	}

	public final void unpause() { try {
		handleResume();
	} catch( OutOfMemoryError ome ) {
		System.out.println( "Error during run\n" + ome.getMessage() );
		ome.printStackTrace();
		m_midlet.m_iCriticalError = 2;
		m_midlet.exitRequested();
	} catch( Throwable t ) {
		System.out.println( "Error during run\n" + t.getMessage() );
		t.printStackTrace();
		m_midlet.m_iCriticalError = 1;
		m_midlet.exitRequested();
	}}

	/**
	 * Mirrors handleSuspend: queues a full-screen repaint, restarts a looping sound, sends unpause
	 * (4) back to front, then calls onResume.
	 */
	private void handleResume() throws IOException {
		m_bHandleResume = false;
		if( m_bPaused == true ) {
			m_bPaused = false;
			if( m_windowListHead != null ) {
				repaintWindow( null, null );
			}
			resumeSound();
			for( vWindow w = m_windowListTail ; w != null ; w = getHigherWindow( w ) ) {
				w.onWindowEvent( 4 ); // unpause
			}
			onResume();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Screen/frame handling
	//
	public final void displayErrorAlert(AlertType alertType, String sTitle, String sText, int timeout) {
		// The calling thread then sleeps for the alert timeout, so callers block while it shows.
		Alert errorAlert = new Alert(sTitle);
		errorAlert.setTimeout( timeout );
		errorAlert.setString( sText );
		errorAlert.setType( alertType );
		m_display.setCurrent( errorAlert );
		// pause briefly (while showing the alert)
		threadSleep( timeout );
	}

	public final int getScreenWidth() { return super.getWidth(); }

	/**
	 * Non-overlay key labels take their strip off the usable height; in overlay mode they draw
	 * over the full height.
	 */
	public final int getScreenHeight() {
		if (m_keyLabels!=null && !m_bKeyLabelsOverlay)
			{return super.getHeight() - m_keyLabels.getOuterHeight();}
		return super.getHeight();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Clock/timing -- must be accessed statically from elsewhere
	//
	//-- system millisecond clock since midnight, January 1, 1970 UTC, truncated to int
	private static int getSysTime() {return (int)System.currentTimeMillis();}
	private static int m_iAppStartTime;
	/**
	 * Both times are truncated to int and the subtraction wraps the same way, so the difference
	 * stays correct for about 24.8 days (2^31 ms) after start.
	 */
	public  static final int getAppTime() {return getSysTime() - m_iAppStartTime;}

	////////////////////////////////////////////////////////////////////////////
	//
	// Virtual functions (subclasses may override)
	//
	// Game thread interface functions
	public vUIElement createObject(int type) {return null;}
	protected void onService(int iServiceType) throws IOException {}
	protected void onStart() throws IOException {}
	protected void onStop() throws IOException {}
	protected void onSuspend() throws IOException {}
	protected void onResume() throws IOException {}

	/**
	 * notify wakes the main loop if it is waiting for a paint, so it is not left blocked after
	 * onStop.
	 */
	public final void onPrivateStop() throws IOException {
		synchronized (s_paintLock) {
			onStop();
			s_paintLock.notify();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	public final void startMainLoop() {
		new Thread( this ).start();
	}
	public final void quitMainLoop() {m_bQuitting = true;}
	private boolean m_bRunLoopDelay = false;

	// private variables for the threading/timing
	private boolean m_bQuitting = false;

	public final void run() {
		// while not quitting, run game
		while (true) {
			if( m_bQuitting ) {
				m_midlet.exitRequested();
				return;
			}

			// A frame runs only when a suspend or resume is pending, or the canvas is shown and
			// not paused. Otherwise the loop sleeps outside the lock.
			if( m_bHandleResume || m_bHandleSuspend || ( !m_bPaused && isShown() ) ) {

				// The whole frame runs under s_paintLock, the same lock paint() takes, so canvas
				// and window state never change while a paint is in progress.
				synchronized( s_paintLock ) { try {
					// Suspend/Resume events
					if( m_bHandleSuspend ) {
						handleSuspend();

					} else {
						if( m_bHandleResume ) {
							handleResume();
						}

						// Game Service
						onService( 2 ); // idle service
						publishKeyEvents();

						// Process Idle
						int iAppTime = vBaseCanvas.getAppTime();
						vWindow w;
						// true makes closeWindow advance the iterator toward higher windows,
						// matching this back-to-front walk, so windows may close themselves inside
						// onIdle.
						m_bSafeIterationForward = true;
						for( w = getSafeBackWindow() ; w != null ; w = getSafeHigherWindow() ) {
							w.onIdle( iAppTime );
						}
						endSafeIteration();

						// Paint queued dirty rects
						if( m_bRepaint ) {
							m_bRepaint = false;
							// request a repaint
							repaint();
							// let this thread wait for the paint thread to finish
							s_paintLock.notify();
							// wait() releases s_paintLock so paint() can take it. paint() calls
							// notify() when it finishes, which wakes this thread for the next
							// frame. The notify() before it wakes any other thread already waiting
							// on the lock.
							s_paintLock.wait();
						}

						// optional brief delay to throttle FPS
						if( m_bRunLoopDelay ) {
							threadSleep( 30 );
						}

						Thread.yield();
					}
				} catch( OutOfMemoryError ome ) {
				System.out.println( "Error during run\n" + ome.getMessage() );
				ome.printStackTrace();
				m_midlet.m_iCriticalError = 2;
				m_midlet.exitRequested();
				} catch( Throwable t ) {
				System.out.println( "Error during run\n" + t.getMessage() );
				t.printStackTrace();
				m_midlet.m_iCriticalError = 1;
				m_midlet.exitRequested();
				} }

			} else {
				// releasing the lock provided by synchronized block is
				//  necessary to allow suspend/resume notifications to occur
				threadSleep( 10 );
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//
	// Key-label window
	//
	private vLabel m_OKLabel;
	private vLabel m_BackLabel;
	private vWindow m_keyLabels;
	private boolean m_bKeyLabelsOverlay = false;

	/**
	 * Builds a bottom strip as wide as the canvas and as tall as the OK label. Overlay mode skips
	 * the filled background and leaves getScreenHeight at the full height. Must run before
	 * setKeyLabels.
	 */
	public final void createKeyLabels( int iTextColor, int iBackColor,
	                                   int iLeftOffset, int iRightOffset, boolean bOverlay ) throws IOException {

		m_bKeyLabelsOverlay = bOverlay;
		m_keyLabels = new vWindow( this, 0 );

		if( !m_bKeyLabelsOverlay ) {
			m_keyLabels.setStyleFlags( 1 ); // filled background
			m_keyLabels.m_iFillColor = iBackColor;
		}
		m_keyLabels.init();

		m_OKLabel = new vLabel( this );
		m_OKLabel.setAlignment( 1, 2 );
		m_OKLabel.setAlignmentOffset( iLeftOffset, 0 );
		m_OKLabel.setText( "", true );
		m_OKLabel.setFgColor( iTextColor );
		m_OKLabel.init();
		m_keyLabels.addToFront( m_OKLabel );

		m_BackLabel = new vLabel( this );
		m_BackLabel.setAlignment( 3, 2 );
		m_BackLabel.setAlignmentOffset( iRightOffset, 0 );
		m_BackLabel.setText( "", true );
		m_BackLabel.setFgColor( iTextColor );
		m_BackLabel.init();
		m_keyLabels.addToFront( m_BackLabel );

		m_keyLabels.setOuterDimensions( super.getWidth(), m_OKLabel.getOuterHeight() );
		m_keyLabels.setPosition( 0, super.getHeight() - m_keyLabels.getOuterHeight() );
	}

	/**
	 * In overlay mode the whole screen is queued for repaint, since the labels sit on top of
	 * window content. Failures are ignored.
	 */
	public final void setKeyLabels( int iOK, int iBack ) {
		if( m_bKeyLabelsOverlay ) repaintWindow( null, null );

		try {
		m_OKLabel.setText( iOK, true );
		m_BackLabel.setText( iBack, true );
		} catch( Exception e ) {
			// not sure if this will work if key labels aren't set up yet
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Thread-safe circular queue for handling keypresses
	//
	private int[] m_aiKeyEvents = new int[32];
	private int m_iKeyEventStart = 0;
	private int m_iKeyEventCount = 0;

	/**
	 * Circular buffer of at most 32 events. When it is full, new events are dropped rather than
	 * overwriting old ones. Callers never queue 0, because getKeyEvent returns 0 to mean empty.
	 */
	private void addKeyEvent(int iType) {
		synchronized (m_aiKeyEvents) {
			if (m_iKeyEventCount < m_aiKeyEvents.length) {
				// add item into queue
				int iIndex = m_iKeyEventStart + m_iKeyEventCount;
				if (iIndex >= m_aiKeyEvents.length) iIndex -= m_aiKeyEvents.length;
				m_aiKeyEvents[iIndex] = iType;
				++m_iKeyEventCount;
			}
		}
	}

	public final void clearKeyEvents() {
		synchronized (m_aiKeyEvents) {
			m_iKeyEventStart = 0;
			m_iKeyEventCount = 0;
		}
	}

	private int getKeyEvent() {
		synchronized (m_aiKeyEvents) {
			int iType = 0;
			if (m_iKeyEventCount > 0) {
				iType = m_aiKeyEvents[m_iKeyEventStart];
				--m_iKeyEventCount;
				++m_iKeyEventStart;
				if (m_iKeyEventStart == m_aiKeyEvents.length) m_iKeyEventStart = 0;
			}
			return iType;
		}
	}

	private void publishKeyEvents() throws IOException {
		int iType = getKeyEvent();
		while (iType != 0) {
			handleKey( iType );
			iType = getKeyEvent();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Set of Key handlers
	//
	protected final void keyPressed(int keyCode) {
		// While paused, key events are dropped, not queued.
		if( m_bPaused ) {return;}
		// convert the Nokia keycodes/enums to the vFoundation framework keycodes/enums
		int iKey = getTranslatedKey( keyCode );
		// valid (nonzero) key presses are added to the queue
		if (iKey != 0) addKeyEvent( iKey );
	}

	/**
	 * A release is queued as the same translated value with bit 0x40000000 set. No translated
	 * value uses that bit, so handleKey can strip it off again.
	 */
	protected final void keyReleased(int keyCode) {
		if( m_bPaused ) {return;}
		// convert the Nokia keycodes/enums to the vFoundation framework keycodes/enums
		int iKey = getTranslatedKey( keyCode );
		// key release values are handled as the key press value with a distinct flag bit
		// valid key releases are added to the queue
		if (iKey != 0) addKeyEvent( iKey | 0x40000000 );
	}

	/**
	 * In the result, the low 15 bits (0x7fff) name the physical key and the bits above name the
	 * game action, and handleKey splits them apart. The keyCode switch runs second and replaces
	 * the game-action value for every code it lists. Example: '2' gives 0x00020004, which is key
	 * bit 0x0004 plus the up bit 0x00020000.
	 */
	private final int getTranslatedKey( int keyCode ) {
		int iVKey = 0;
		switch( super.getGameAction( keyCode ) ) {
			// 1, 2, 5, 6, 8
			case UP : iVKey = 0x00020000;   break; // up
			case LEFT : iVKey = 0x00008000;   break; // left
			case RIGHT : iVKey = 0x00010000;   break; // right
			case DOWN : iVKey = 0x00040000;   break; // down
			case FIRE : iVKey = 0x00080000;   break; // fire
			default : iVKey = 0;            break;
		}
		switch( keyCode ) {
			case -8 : iVKey = 0x10000000;   break;
			case -7 : iVKey = 0x10002000;   break;
			case -6 : iVKey = 0x08001000;   break;
			case -5 : iVKey = 0x08000000;   break;
			case KEY_NUM0 : iVKey = 0x04000001;   break; // Nokia key '0'
			case KEY_NUM1 : iVKey = 0x00100002;   break; // Nokia key '1'
			case KEY_NUM2 : iVKey = 0x00020004;   break; // Nokia key '2'
			case KEY_NUM3 : iVKey = 0x00200008;   break; // Nokia key '3'
			case KEY_NUM4 : iVKey = 0x00008010;   break; // Nokia key '4'
			case KEY_NUM5 : iVKey = 0x00080020;   break; // Nokia key '5'
			case KEY_NUM6 : iVKey = 0x00010040;   break; // Nokia key '6'
			case KEY_NUM7 : iVKey = 0x00400080;   break; // Nokia key '7'
			case KEY_NUM8 : iVKey = 0x00040100;   break; // Nokia key '8'
			case KEY_NUM9 : iVKey = 0x00800200;   break; // Nokia key '9'
			case KEY_POUND : iVKey = 0x02000800;   break; // Nokia key '#'
			case KEY_STAR : iVKey = 0x01000400;   break; // Nokia key '*'
			default :
				break;
		}

		// Make sure to check for this last: a plain fire action is reported as enter
		if (iVKey == 0x00080000) {
			iVKey = 0x08000000;
		}

		return iVKey;
	}

	/**
	 * Offers the key to windows from front to back and stops at the first window that reports it
	 * handled. onService still runs for every key, handled or not.
	 */
	private boolean handleKey(int keyCode) throws IOException {
		boolean bHandled = false;
		boolean bRelease = (keyCode & 0x40000000) != 0;
		
		// strip off the release flag from keyCode
		keyCode &= (~0x40000000);

		// false makes closeWindow advance the iterator toward lower windows, matching this
		// front-to-back walk.
		m_bSafeIterationForward = false;
		vWindow w;
		for (w = getSafeFrontWindow(); w != null; w = getSafeLowerWindow()) {
			// Always handle the one physical key, but if the key is trapped,
			// publish whether it was from the 5-way or another key code
			if (bRelease) {
				// Example: pressing '2' passes 0x0004 as the key and 0x00020000 (up) as the action
				// bits.
				bHandled = w.onKeyReleased( keyCode & 0x00007fff, keyCode & ~0x00007fff );
			} else {
				bHandled = w.onKeyPressed( keyCode & 0x00007fff, keyCode & ~0x00007fff );
			}
			if (bHandled) {break;}
		}
		endSafeIteration();

		// call virtual game service function (0 = key released, 1 = key pressed)
		onService( bRelease ? 0 : 1 );
		return bHandled;
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// Set of paint handlers
	//
	private static Object s_paintLock = new Object();
	private Graphics m_lastG = null;

	public final void paint( Graphics g ) { try {
		// we need to prevent modification of canvas members when paint is happening
		synchronized (s_paintLock) {
			// construct the "lite" graphics interface if necessary
			if (m_lastG != g || super.getHeight() != m_vGraphics.m_iActualHeight) {
				m_vGraphics = null;
				m_lastG = g;
				m_vGraphics = new vGraphics( g, super.getWidth(), super.getHeight() );
			}

			// the actual paint routine is situation specific
			m_vGraphics.setClipRect( null );
			// While m_iLoadStatus is below 100, only the load screen is drawn and windows are not
			// painted.
			if (m_iLoadStatus < 100) {
				paintLoadScreen( m_vGraphics );

			} else {
				m_vGraphics.setClipRect( 0, 0, super.getWidth(), getScreenHeight() );
				paintWindows( m_vGraphics );

				// if there are keyLabels set
				if( m_keyLabels != null ) {
					// save a copy of the translation
					int iOriginalTranX = m_vGraphics.m_iTranslateX;
					int iOriginalTranY = m_vGraphics.m_iTranslateY;

					// store the current clip rect on stack
					m_vGraphics.pushClipRect();

					// Key labels are drawn in screen coordinates at the bottom edge, outside the
					// window clip set above; the earlier translation and clip are restored
					// afterwards.
					m_vGraphics.setTranslate( 0, 0 );
					m_keyLabels.setPosition( 0, super.getHeight() - m_keyLabels.getOuterHeight() );
					m_vGraphics.setClipRect( 0,
					                         super.getHeight() - m_keyLabels.getOuterHeight(),
											 super.getWidth(),
											 m_keyLabels.getOuterHeight() );
					m_keyLabels.paint( m_vGraphics );
					// reset the translate
					m_vGraphics.setTranslate( iOriginalTranX, iOriginalTranY );
	
					// reset the clip rect
					m_vGraphics.popClipRect();
				}

				// With visual debug on, paints alternate: one paint flashes the dirty area in
				// magenta and queues it again, and the next draws it normally, so updated regions
				// blink.
				if( m_bFlashToggle ) {
					m_bFlashToggle = false;
					// flash the dirty area and queue its repaint
					m_vGraphics.fillRect( m_vGraphics.m_dirtyRect, 0xff00ff );
					dirtyWindows( null, m_vGraphics.m_dirtyRect, false );
				} else {
					if( m_bVisualDebug ) {
						m_bFlashToggle = true;
						// sleep briefly, then repaint screen to
						// show clear
						threadSleep( 8 );
					}
				}

			}
			// clear will set dirty rect to size 0
			m_vGraphics.clearDirtyRect();
			// wake up the thread that may be waiting on s_paintLock
			s_paintLock.notify();
		}
	} catch (Exception e) {
		System.out.println( "*** Error during paint ***\n" + e.getMessage() );
		e.printStackTrace();
	} }

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//
	// Loading status screen stuff
	//
	public int m_iLoadStatus = 100;
	private vRect m_loadScreenTempRect = new vRect();
	private vLabel m_loadingLabel;
	protected static int LOADCOLOR_SCREEN_BG = 0x000000;
	protected static int LOADCOLOR_BAR_BG = 0x808080;
	protected static int LOADCOLOR_BAR_FILL = 0xFF0000;
	protected static int LOADCOLOR_BAR_HILITE = 0x3F0000;
	protected static int LOADCOLOR_BAR_BORDER = 0xFFFF00;

	public final void setLoadStatusText( String sText ) {
		try {
		if( m_loadingLabel == null ) {
			// The construction array is one shared static instance, so every slot is set here just
			// before use.
			int[] iLabelConstructInfo = vBaseCanvas.getSharedLabelConstructionInfo();
			iLabelConstructInfo[0] = 0xFFFFFF;
			iLabelConstructInfo[1] = 0;
			iLabelConstructInfo[2] = 0;
			iLabelConstructInfo[3] = 1;
			iLabelConstructInfo[4] = -1;
			iLabelConstructInfo[5] = 0;
			iLabelConstructInfo[6] = 1;
			m_loadingLabel = new vLabel( this, iLabelConstructInfo );
			m_loadingLabel.init();
		}
		m_loadingLabel.setText( sText, true );
		// Centred horizontally and placed 12 pixels below the vertical middle, under the progress
		// bar.
		m_loadingLabel.setPosition(
				( getScreenWidth() - m_loadingLabel.getOuterWidth() ) >> 1,
				( getScreenHeight() >> 1 ) + 12 );
		} catch( Exception e ) {
			// may blow up easily if there isn't a dictionary sometimes
		}
	}

	/**
	 * A value of 100 or more ends the load screen on the next paint and drops the label.
	 */
	public final void updateLoadStatus( int iComplete ) {
		m_iLoadStatus = iComplete;
		if( m_iLoadStatus >= 100 ) {
			m_loadingLabel = null;
		}
		m_bRepaint = true;
	}

	/**
	 * Draws a 102x12 frame. Inside it, m_iLoadStatus pixels are filled and the remaining 100 -
	 * m_iLoadStatus pixels get the bar background, so values are expected in 0-100. Example: 40
	 * gives 40 pixels of fill and 60 of background.
	 */
	private void paintLoadScreen( vGraphics g ) {
		g.fillRect( null, LOADCOLOR_SCREEN_BG );

		if( m_loadingLabel != null ) {
			m_loadingLabel.paint( g );
		}

		m_loadScreenTempRect.set(
				( getScreenWidth() - 102 ) >> 1,
				( ( getScreenHeight() - 12 ) >> 1 ) - 1,
				102, 12 );
		g.drawRect(  m_loadScreenTempRect, LOADCOLOR_BAR_BORDER );
		++m_loadScreenTempRect.x;
		++m_loadScreenTempRect.y;
		m_loadScreenTempRect.dy -= 2;

		m_loadScreenTempRect.dx = m_iLoadStatus;
		if( m_loadScreenTempRect.dx > 0 ) {
			g.fillRect(  m_loadScreenTempRect, LOADCOLOR_BAR_FILL );
			g.drawRect(  m_loadScreenTempRect, LOADCOLOR_BAR_HILITE );
		}
		m_loadScreenTempRect.x += m_loadScreenTempRect.dx;
		m_loadScreenTempRect.dx = 100 - m_loadScreenTempRect.dx;
		if( m_loadScreenTempRect.dx > 0 ) {
			g.fillRect(  m_loadScreenTempRect, LOADCOLOR_BAR_BG );
		}
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//
	// Dictionary for strings.
	//
	// NOTE: we store the raw bytes of the dictionary and
	//       convert to String only when used.
	private static byte[] m_abyStringData;
	/**
	 * The data starts with a table of big-endian 16-bit byte offsets into this same array, and
	 * string N runs from entry N to entry N+1. Example: ID 3 reads bytes 6-7 as the start and 8-9
	 * as the end. The offsets limit the data to 65535 bytes, and the bytes are decoded with the
	 * platform default encoding. loadDictionary must have run first.
	 */
	public static final String getString( int iStringID ) {
		int iBase, iStringStart, iStringEnd;
		iBase = iStringID << 1;
		iStringStart = (( ( m_abyStringData[ iBase + 0 ] << 8 ) & 0xff00 )
		                | ( m_abyStringData[ iBase + 1 ] & 0xff ) );
		iStringEnd = (( ( m_abyStringData[ iBase + 2 ] << 8 ) & 0xff00 )
		                | ( m_abyStringData[ iBase + 3 ] & 0xff ) );
		return new String( m_abyStringData,
		                   iStringStart, iStringEnd - iStringStart );
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//
	// Dirty window/rect manager and support functions
	//    These handle the administration of all windows once they are opened, including:
	//       * queueing dirty rectangles for onscreen updates
	//       * propagating events to windows (including key presses and idle time)
	//
	private boolean m_bRepaint = false;
	private boolean m_bVisualDebug = false;
	private boolean m_bFlashToggle = false;

	private vRect m_tempScreenRect = new vRect();
	private vRect m_tempLocalRect = new vRect();    // window's local coordinate: origin at window's base
	private vRect m_tempGlobalRect = new vRect();   // global rect, window base adjusted
	private vRect m_tempGlobalRect2 = new vRect();  // global rect, window base adjusted

	/**
	 * Keeps the list sorted by descending m_iZOrder. The scan stops at the first window whose
	 * z-order is not greater, so a new window goes in front of existing windows with equal
	 * z-order. The window that ends up at the head gets the active event (0), and a displaced
	 * front window gets the deactivate event (1).
	 */
	public final synchronized void openWindow(vWindow window) {
		vWindow oldFront;
		vWindow onTopOf = oldFront = m_windowListHead;
		window.m_next = null;
		window.m_previous = null;
		if (onTopOf != null) {
			// insert window in prioritized (descending z-order) linked list
			while (onTopOf != null && onTopOf.m_iZOrder > window.m_iZOrder) {
				onTopOf = getLowerWindow( onTopOf );
			}

			// Every open window has a higher z-order, so the new one becomes the tail.
			if (onTopOf == null) {  // if fell off the list, place on back/tail
				m_windowListTail.m_next = window;
				window.m_previous = m_windowListTail;
				m_windowListTail = window;
			} else {                // found the link to place window above
				if (m_windowListHead == onTopOf) {
					m_windowListHead = window;
					m_windowListHead.m_previous = null;
				} else {
					onTopOf.m_previous.m_next = window;
				}
				window.m_previous = onTopOf.m_previous;
				window.m_next = onTopOf;
				onTopOf.m_previous = window;
			}
		} else {
			// list is empty
			m_windowListHead = window;
			m_windowListTail = window;
		}

		// Adjust windows in the context of the windowMgr
		window.m_bIsOpen = true;
		window.m_wndMgrDirtyRect.dx = 0;          // reset dirty rect
		window.m_wndMgrLocalWindowRect.set( 0, 0, window.getOuterWidth(), window.getOuterHeight() );
		invalidateWindow( window, null );  // mark full window dirty

		// Call window's onActiveEvent
		try {
			if (oldFront != null && oldFront != m_windowListHead) {
				oldFront.onWindowEvent( 1 ); // deactive
			}
			if (window == m_windowListHead) {
				window.onWindowEvent( 0 ); // active
			}
		} catch (IOException ioe) {
			System.out.println( "ERROR :: it's illegal to throw an exception for an active or deactive event." );
		}
	}

	/**
	 * The window's screen area is captured before unlinking so that area can be invalidated
	 * afterwards. The window must currently be in the list. A new front window gets the active
	 * event.
	 */
	public final void closeWindow(vWindow window) {
		vWindow oldFront = m_windowListHead;
		window.localToGlobal( m_tempGlobalRect, window.m_wndMgrLocalWindowRect );
		window.m_bIsOpen = false;

		// remove window
		if (m_windowListHead == window) {
			m_windowListHead = ( vWindow )( window.m_next );
			if (m_windowListHead != null) {
				m_windowListHead.m_previous = null;
			}
		} else {
			window.m_previous.m_next = window.m_next;
		}
		if (m_windowListTail == window) {
			m_windowListTail = ( vWindow )( window.m_previous );
			if (m_windowListTail != null) {
				m_windowListTail.m_next = null;
			}
		} else {
			window.m_next.m_previous = window.m_previous;
		}
		window.m_previous = null;
		window.m_next = null;

		if (m_windowListHead != null && m_windowListHead.m_previous != null) {
			System.out.println( "VASSERT failed ::m_windowListHead.getPrevious() == null" );
		}
		if (m_windowListTail != null && m_windowListTail.m_next != null) {
			System.out.println( "VASSERT failed ::m_windowListTail.getNext() == null" );
		}
		invalidateWindow( null, m_tempGlobalRect );

		// Call window's onActiveEvent
		vWindow newFront;
		if ((newFront = m_windowListHead) != null && newFront != oldFront) {
			try {
				newFront.onWindowEvent( 0 ); // active
			} catch (IOException ioe) {
				System.out.println( "ERROR :: it's illegal to throw an exception on an active event." );
			}
		}

		// If closing window pointed to by our iterator, advance the iterator pointer
		if (m_safeWindow != null && m_safeWindow == window) {
			if (m_bSafeIterationForward) {
				m_safeWindow = getHigherWindow( window );
			} else {
				m_safeWindow = getLowerWindow( window );
			}
		}
	}

	public final void windowResized(vWindow window) {
		window.localToGlobal( m_tempGlobalRect, window.m_wndMgrLocalWindowRect );
		// Compares the rect recorded by the window manager with the window's current outer rect.
		// If it moved or resized, the old area is invalidated and the new one, clipped to the
		// screen, is repainted.
		if (m_tempGlobalRect.x != window.getOuterX() ||
		        m_tempGlobalRect.y != window.getOuterY() ||
		        m_tempGlobalRect.dx != window.getOuterWidth() ||
		        m_tempGlobalRect.dy != window.getOuterHeight()) {
			// invalidate old rect
			invalidateWindow( null, m_tempGlobalRect );

			// determine the new clip rect, which may be truncated due to display edge
			m_tempScreenRect.set( 0, 0, getScreenWidth(), getScreenHeight() );
			m_tempGlobalRect2.set( window.getOuterX(), window.getOuterY(),
			                       window.getOuterWidth(), window.getOuterHeight() );
			m_tempGlobalRect2.intersect( m_tempScreenRect );
			window.globalToLocal( window.m_wndMgrLocalWindowRect, m_tempGlobalRect2 );
			repaintWindow( window, null );
		}
	}

	/**
	 * Converts the area to global coordinates: clipped to the window's own rect when a window is
	 * given, or the whole screen when window and rect are both null.
	 */
	private void dirtyWindows(vWindow window, vRect localRect, boolean bInvalidate) {
		if (window != null) {
			// make sure we are a valid window
			if (!isWindowOpen( window )) {
				System.out.println( "VASSERT failed ::isWindowOpen( window )" );
			}
			// if localRect is valid, get global coordinate
			if (localRect != null) {
				// intersect localRect with window's bounding rect
				m_tempLocalRect.set( localRect );
				// A rect that misses the window entirely marks nothing dirty.
				if (!m_tempLocalRect.intersect( window.m_wndMgrLocalWindowRect )) {
					return;
				}
				// convert the clipped rect from local to global coordinate
				window.localToGlobal( m_tempGlobalRect, m_tempLocalRect );
			} else {
				window.localToGlobal( m_tempGlobalRect, window.m_wndMgrLocalWindowRect );
			}
		} else {
			if (localRect != null) {
				m_tempGlobalRect.set( localRect );
			} else {
				m_tempGlobalRect.set( 0, 0, getScreenWidth(), getScreenHeight() );
			}
		}

		// If invalidating, notify every window touching the dirty area,
		// starting with the lowest window and working up.
		if( bInvalidate ) {
			vWindow w;
			for( w = m_windowListTail ; w != null ; w = getHigherWindow( w ) ) {
				w.globalToLocal( m_tempLocalRect, m_tempGlobalRect );
				if( m_tempLocalRect.intersect( w.m_wndMgrLocalWindowRect ) ) {
					try {
						w.onWindowEvent( 2 ); // invalidate
					} catch (IOException ioe) {
						System.out.println( "ERROR :: it's illegal to throw an exception on an invalidate event." );
					}
				}
			}
		}

		// tag the windows that touch the dirty area
		vWindow w;
		// Windows are walked back to front, and the global area grows to include each touched
		// window's dirty rect, so windows above cover everything redrawn beneath them. A dirty
		// rect with dx == 0 counts as empty and is replaced rather than unioned.
		for (w = m_windowListTail; w != null; w = getHigherWindow( w )) {
			w.globalToLocal( m_tempLocalRect, m_tempGlobalRect );
			if (m_tempLocalRect.intersect( w.m_wndMgrLocalWindowRect )) {
				if( w.m_wndMgrDirtyRect.dx == 0 ) {
					w.m_wndMgrDirtyRect.set( m_tempLocalRect );
				} else {
					w.m_wndMgrDirtyRect.unionRect( m_tempLocalRect );
				}

				w.localToGlobal( m_tempGlobalRect2, w.m_wndMgrDirtyRect );
				m_tempGlobalRect.unionRect( m_tempGlobalRect2 );
			}
		}

		// delay rendering until next run loop occurs
		m_bRepaint = true;
	}

	/**
	 * Windows paint back to front so higher ones draw over lower ones, each clipped to its own
	 * dirty rect. The dirty rect is cleared before paint, so anything a window dirties while
	 * painting waits for the next frame.
	 */
	private void paintWindows( vGraphics g ) {
		// save copy of the translation
		int iOriginalTranX = g.m_iTranslateX;
		int iOriginalTranY = g.m_iTranslateY;

		// store the current clip rect on stack
		g.pushClipRect();

		// reset translate to avoid interference
		g.setTranslate( 0, 0 );

		vWindow w;
		for (w = m_windowListTail; w != null; w = getHigherWindow( w )) {
			// process dirty areas
			if( w.m_wndMgrDirtyRect.dx > 0 ) {
				// convert dirty local rect to a global rect
				w.localToGlobal( m_tempGlobalRect, w.m_wndMgrDirtyRect );
				// clip to the rect's intersection with the clipRect
				g.setClippedClipRect( m_tempGlobalRect );
				// reset dirty rect
				w.m_wndMgrDirtyRect.dx = 0;
				// call paint
				w.paint( g );
			}
		}

		// reset the translate
		g.setTranslate( iOriginalTranX, iOriginalTranY );
		// reset the clip rect
		g.popClipRect();
	}

	/**
	 * m_safeWindow is the position of the one active safe iteration. closeWindow moves it past a
	 * window being closed so the loop never follows a detached link. Each iteration ends with
	 * endSafeIteration.
	 */
	private vWindow m_safeWindow;
	/**
	 * The head is the front window (highest z-order) and the tail is the back. m_previous points
	 * to the next higher window and m_next to the next lower one.
	 */
	public vWindow m_windowListHead;
	public vWindow m_windowListTail;
	private boolean m_bSafeIterationForward;

	private void endSafeIteration() {m_safeWindow = null;}
	private vWindow getSafeFrontWindow() {m_safeWindow = m_windowListHead; return m_safeWindow;}
	private vWindow getSafeBackWindow() {m_safeWindow = m_windowListTail; return m_safeWindow;}
	private vWindow getSafeHigherWindow()  {if( m_safeWindow != null )m_safeWindow=getHigherWindow(m_safeWindow); return m_safeWindow;}
	private vWindow getSafeLowerWindow()   {if( m_safeWindow != null )m_safeWindow=getLowerWindow( m_safeWindow); return m_safeWindow;}

	private static vWindow getHigherWindow(vWindow w)     {return ( vWindow )( w.m_previous );}
	private static vWindow getLowerWindow(vWindow w)      {return ( vWindow )( w.m_next );}

	private static boolean isWindowOpen(vWindow w) {
		return w.m_bIsOpen;
	}

	public final void invalidateWindow(vWindow window, vRect localRect) {
		dirtyWindows( window, localRect, true );
	}
	public final void repaintWindow(vWindow window, vRect localRect) {
		dirtyWindows( window, localRect, false );
	}

	//--search from front of the windows UI stack for the 1st instance of the given windowID
	public final vWindow findWindowByUserID(int eUserID) {
		vWindow w = m_windowListHead;
		while (w != null) {
			if (w.m_iUserID == eUserID) {return w;}
			w = getLowerWindow( w );
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//
	// Pseudo Random Number Generators
	//
	// 1. A system prng, available across the entire application
	private Random m_sysRandGen = new Random();

	// 2. A seeded gameplay prng
	private void initPRNG() { // marks the generator as not yet seeded
		// 625 is the unseeded marker that getRandom checks.
		m_mti = 625;
		m_iMag01[0] = 0x0;
		m_iMag01[1] = 0x9908b0df;
	}

	/**
	 * Leaves m_mti at 624, so the first getRandom call regenerates the state.
	 */
	private void setPRNGSeed( int iSeed ) {
		m_iMT[0] = iSeed;
		for( m_mti = 1; m_mti < 624; ++m_mti ) {
			m_iMT[m_mti] = ( 1812433253 * (m_iMT[m_mti-1] ^ ( m_iMT[m_mti-1] >> 30 ) ) ) + m_mti;
		}
	}

	/*
	 * Mersenne Twister algorithm (good properties)
	 */

	protected int m_mti;                      // m_mti==N+1 means m_iMT[N] is not initialized
	protected int[] m_iMag01 = new int[2];
	protected int[] m_iMT = new int[624 /*GAME_PRNG_SIZE*/];

	/**
	 * Returns the next value from the 624-word state, regenerating all 624 words when they run
	 * out. m_mti of 625 means unseeded; 624 means seeded but not yet generated.
	 */
	private int getRandom() {
		int y;

		// generate m_iMT[] block of numbers to output, if we have no m_iMT[] block left over
		if (m_mti >= 624 /*GAME_PRNG_SIZE*/)  {
			int kk;
			if( m_mti == 624 /*GAME_PRNG_SIZE*/ + 1 ) {        // if setPRNGSeed() has not been called,
				System.out.println( "VASSERT_MSG failed ::m_mti != N + 1 | vPRNG::getRandom -- you have not seeded the PRNG." );
			}

			for( kk = 0 ; kk < 624 /*GAME_PRNG_SIZE*/ - 397 /*GAME_PRNG_PERIOD*/ ; kk++ ) {
				y = ( m_iMT[kk] & 0x80000000 ) | ( m_iMT[kk+1] & 0x7fffffff );
				m_iMT[kk] = m_iMT[ kk + 397 /*GAME_PRNG_PERIOD*/ ] ^ ( y >> 1 ) ^ m_iMag01[ y & 0x1 ];
			}
			for( ; kk < 624 /*GAME_PRNG_SIZE*/ - 1 ; kk++ ) {
				y = ( m_iMT[kk] & 0x80000000 ) | ( m_iMT[kk+1] & 0x7fffffff );
				m_iMT[kk] = m_iMT[ kk + ( 397 /*GAME_PRNG_PERIOD*/ - 624 /*GAME_PRNG_SIZE*/ ) ] ^ ( y >> 1 ) ^ m_iMag01[ y & 0x1 ];
				// n, m are constant ints = 624, 397
			}

			y = ( m_iMT[ 624 /*GAME_PRNG_SIZE*/ - 1 ] & 0x80000000 ) | ( m_iMT[0] & 0x7fffffff );
			m_iMT[ 624 /*GAME_PRNG_SIZE*/ - 1] = m_iMT[ 397 /*GAME_PRNG_PERIOD*/ - 1 ] ^ ( y >> 1 ) ^ m_iMag01[ y & 0x1 ];

			m_mti = 0;
		}

		// array is non-empty, so return the next number
		y = m_iMT[m_mti++];

		y ^= ( y >> 11 );
		y ^= ( ( y << 7 ) & 0x9d2c5680 );
		y ^= ( ( y << 15 ) & 0xefc60000 );
		y ^= ( y >> 18 );

		return y;
	}

	/**
	 * Example: a raw value of -5 masks to 2147483643, and with iMax 10 the result is 3. An iMax of
	 * 0 prints the message and then throws ArithmeticException.
	 */
	public final int getRandom(int iMax) {
		if (iMax <= 0) {
			System.out.println( "VASSERT failed ::iMax > 0" );
		}
		// mask the sign bit so the result stays within [0, iMax)
		return ( getRandom() & 0x7fffffff ) % iMax;
	}

	// SysRand interface
	private void setSysSeed(int seed) {
		m_sysRandGen.setSeed( seed );
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//
	// Data file handling - save/load
    //
    protected void onReadGameData(DataInputStream in) throws IOException {}
    protected void onWriteGameData(DataOutputStream out) throws IOException {}

	/**
	 * All data lives in record 1 of the named store. With bActuallyLoad false, this only reports
	 * whether that record exists. Any failure, including a missing store or an exception in
	 * onReadGameData, returns false.
	 */
	public static boolean loadData( String sDataFile, boolean bActuallyLoad ) {
	  boolean bSuccess = false;
      ByteArrayInputStream bs = null;
      DataInputStream ds = null;
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore(
		    	sDataFile,false );
        if( rs == null ) {
           // no existing saved data
           return bSuccess;
        } else {
          byte[] record = rs.getRecord( 1 );
          if( bActuallyLoad ) {
	          bs = new ByteArrayInputStream( record );
	          ds = new DataInputStream( bs );
              s_instance.onReadGameData( ds );
              bSuccess = true;
          } else {
              bSuccess = record != null;
          }
        }
      } catch (Exception e) {
      } finally {
        try { if( rs != null ) rs.closeRecordStore(); }
        catch( RecordStoreException e ) {}
        closeInputStream( ds );
        closeInputStream( bs );
      }
	  return bSuccess;
	}

	/**
	 * Writes everything onWriteGameData produces into record 1. On a new store, setRecord throws
	 * InvalidRecordIDException and addRecord creates the record, which gets ID 1 as the store's
	 * first record. With bCreateNew false, a missing store returns false.
	 */
	public static boolean saveData( String sDataFile, boolean bCreateNew ) {
	  boolean bSuccess = false;
      RecordStore rs = null;
      ByteArrayOutputStream bs = null;
      DataOutputStream ds = null;
      try {
        rs = RecordStore.openRecordStore(
		    	sDataFile, bCreateNew );
	    bs = new ByteArrayOutputStream();
	    ds = new DataOutputStream( bs );
        s_instance.onWriteGameData( ds );
        byte[] aBytes = bs.toByteArray();
        System.out.println( "output record size == " + aBytes.length );
        // a callback that writes nothing leaves the record as it was
        if( aBytes.length == 0 ) return false;
      try {
        rs.setRecord( 1 ,
          aBytes, 0, aBytes.length );
          bSuccess = true;
      } catch( InvalidRecordIDException e ) {
        rs.addRecord( aBytes, 0, aBytes.length );
          bSuccess = true;
      } } catch( RecordStoreException e ) {
      } catch( IOException e ) {
      } finally {
        try { if( rs != null ) rs.closeRecordStore(); }
        catch( RecordStoreException e ) {}
        closeOutputStream( ds );
        closeOutputStream( bs );
      }
	  return bSuccess;
	}

	public static void deleteData( String sDataFile ) {
	  try {
	    RecordStore.deleteRecordStore( sDataFile );
      } catch( Exception exc ) {
        System.out.println( "deleteData(" + sDataFile + ") -- exception: " + exc.toString() );
      }
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Resource handling -- manage loading of resource data into runtime objects
	//
	private static Hashtable m_imageTable = new Hashtable();
	private static Hashtable m_spriteDataTable = new Hashtable();

	private static Hashtable m_nokiaPixelsTable = new Hashtable();
	public static byte[] m_readBuffer = new byte[ 58300 ];
	private static int m_iLastResFile = -1;
	private static int m_iLastPackedResourceReadSize = 0;

	/**
	 * Size of the entry found by the most recent loadPackedResource call. Read it before the next
	 * call replaces it.
	 */
	private static int getLastPackedResourceReadSize() {return m_iLastPackedResourceReadSize;}

	//-- load spriteData items from the serialized spritedata bin file
	private static vSpriteData loadPackedSpriteData( int iFile, int iIndex )
	                    			  	  throws IOException {
		DataInputStream ds = null;
		vSpriteData spriteData = null;
		try {
			ds = loadPackedResource(iFile, iIndex);
			spriteData = new vSpriteData( ds );
		} finally {
			closeInputStream( ds );
		}
		return spriteData;
	}

	public final vSpriteData loadSpriteData( int iDataFile, int iDataIndex )
	                    			  	  throws IOException {
		// look for sprite data in the hashtable
		Integer key = new Integer( (iDataFile << 8) + iDataIndex + 1 );
		vSpriteData spriteData = ( vSpriteData )m_spriteDataTable.get( key );
		if (spriteData == null) {
			spriteData = loadPackedSpriteData( iDataFile, iDataIndex );
			if (spriteData != null) {
				m_spriteDataTable.put( key, spriteData );
			}
		}
		return spriteData;
	}

	/**
	 * A palette file and index that are both 0 or more select a paletted image. An iDataFile below
	 * 0 builds a sprite without data; otherwise null is returned when the image or its sprite data
	 * is missing.
	 */
	public final vSprite loadSprite( int iFile, int iIndex,
			int iPalFile, int iPalIndex,
	  		int iDataFile, int iDataIndex )
	                    			  	  throws IOException {
		Image image;
		if (iPalFile >= 0 && iPalIndex >= 0) {
			image = loadPalImage( iFile, iIndex, iPalFile, iPalIndex );
		} else {
			image = loadImage( iFile, iIndex );
		}
		if (image == null) {return null;}
		if (iDataFile < 0) {return new vSprite( image, null );}
		vSpriteData data = loadSpriteData( iDataFile, iDataIndex );
		if (data != null) {return new vSprite( image, data );}
		return null;
	}

	//---- loading resource data, storing images and caching pixel data
	public static Image loadImage( int iFile, int iIndex )
	                    		   throws IOException {
		// look for image in the hashtable
		Integer key = new Integer( (iFile << 8) + iIndex + 1 );
		Image image = ( Image )m_imageTable.get( key );
		if (image == null) {
			image = loadPackedImage( iFile, iIndex );
			if (image != null) {
				m_imageTable.put( key, image );
			}
		}
		return image;
	}

	private static Image loadPalImage( int iFile, int iIndex, int iPalFile, int iPalIndex )
	                    							   throws IOException {
		// paletted images must have key generated from
		//  more values, since there may be color variants
		//  of the same image
		Integer key = new Integer( (iPalFile << 24) + (iPalIndex << 16) + (iFile << 8) + iIndex + 1);
		Image image = ( Image )m_imageTable.get( key );
		if (image == null) {
			image = loadPackedPalImage( iFile, iIndex, iPalFile, iPalIndex );
			if (image != null) {
				m_imageTable.put( key, image );
			}
		}
		return image;
	}

	//-- load a packed resource directly into a byte array
    public static byte[] loadPackedResourceAsArray(int iFile, int iIndex) throws IOException {
        DataInputStream ds = null;
        byte[] byteArray = null;
        try {
        	ds = loadPackedResource(iFile, iIndex);
        	int iSize = getLastPackedResourceReadSize();
        	if( iSize <= 0 ) System.out.println( "VASSERT failed ::iSize > 0" );
            byteArray = new byte[iSize];
            ds.read(byteArray);
        } finally {
            closeInputStream(ds);
        }
        return byteArray;
    }

    //-- returns a DataInputStream for the given resource file and index.
    //   throws an IOException if the given index is not in the file.
    private static DataInputStream loadPackedResource(int iFile, int iIndex)
            throws IOException {
        InputStream is = null;
        DataInputStream ds = null;
        ByteArrayInputStream bs = null;

        try {
            // if we need to pull a different file, load the file
            if (iFile != m_iLastResFile) {
                // iFile is a dictionary string ID that names the resource path.
                String sFile = getString(iFile);

                try {
                    is = sFile.getClass().getResourceAsStream(sFile);

                    int iBytes = 0;
                    int iOffset = 0;

                    // A file larger than m_readBuffer fills it; read then returns 0 and the load
                    // fails.
                    while ((iBytes = is.read(m_readBuffer,
                            iOffset,
                            m_readBuffer.length - iOffset)) != -1) {
                        if (iBytes == 0)throw new IOException("File read exceeding buffer size");
                        iOffset += iBytes;
                    }
                } finally {
                    closeInputStream( is );
                }
                m_iLastResFile = iFile;
            }

            // return the resource from the memory buffer
            bs = new ByteArrayInputStream( m_readBuffer );
            ds = new DataInputStream( bs );

            // header: file count, total size, then one start offset per file
            int iNumFiles = ds.readInt();
            if( iIndex >= iNumFiles ) {
                System.out.println( "loadPackedResource( " + iFile + " , " + iIndex
                        + " ) -> " + getString( iFile ) + " == NumFiles( " + iNumFiles + " );" );
                throw new IOException("PackRat: Index > NumFiles");
            }

            int iFileSize = ds.readInt();
            int iOffset = 0;
            int iNextOffset = 0;

            // find the start offsets of this file and the next one
            for (int i = 0; i < iNumFiles; ++i) {
                int iFileOffset = ds.readInt();
                if (i == iIndex) iOffset = iFileOffset;
                else if (i == iIndex + 1) iNextOffset = iFileOffset;
            }

            // A next offset of 0 means iIndex is the last entry, which ends at the total file
            // size.
            if( iNextOffset == 0 ) iNextOffset = iFileSize;
            // save off the size of the read for use by the caller
            m_iLastPackedResourceReadSize = iNextOffset - iOffset;

			// skip to correct spot in stream
			int iSkip = iOffset - (8 + 4 * iNumFiles);
			if( iSkip > 0 ) ds.skipBytes( iSkip );
		} finally {
			// Closing a ByteArrayInputStream has no effect, so the returned stream stays readable.
			closeInputStream( bs );
		}
        return ds;
    }

	////////////////////////////////////////////////////////////////////////////
	// load paletted pixel data for sprites
	public final vSprite loadSpritePixels( int iFile, int iIndex,
			int iPalFile, int iPalIndex,
	  		int iDataFile, int iDataIndex )
	                    	   throws IOException {
		short[] pixels = loadPalPixels( iFile, iIndex,
				iPalFile, iPalIndex );
		if( pixels == null ) {
			return null;
		}
		if( iDataFile < 0 ) {
			return new vSprite( pixels, null );
		}

		vSpriteData imageData = loadSpriteData( iDataFile, iDataIndex );
		if( imageData != null ) {
			return new vSprite( pixels, imageData );
		}

		return null;
	}

	public static short[] loadPalPixels( int iFile, int iIndex, int iPalFile, int iPalIndex )
	                    							   throws IOException {
		// paletted images must have key generated from
		//  more values, since there may be color variants
		//  of the same image
		Integer key = new Integer( (iPalFile << 24) + (iPalIndex << 16) + (iFile << 8) + iIndex + 1);
		short[] data = ( short[] )m_nokiaPixelsTable.get( key );
		if (data == null) {
			data = loadPackedPalPixels( iFile, iIndex, iPalFile, iPalIndex );
			if (data != null) {
				m_nokiaPixelsTable.put( key, data );
			}
		}
		return data;
	}

	/**
	 * The palette entry is a short count followed by that many 16-bit colours. The image entry is
	 * a short width, a short height, then one unsigned byte per pixel that indexes the palette.
	 * The result holds the colours in file order with width and height appended; e.g. a 4x3 image
	 * gives 14 shorts, with [12]=4 and [13]=3.
	 */
	private static short[] loadPackedPalPixels( int iImageFile, int iImageIndex,
			int iPalFile, int iPalIndex )
	                    			  	  throws IOException {
		DataInputStream ds = null;
		short[] aPalette = null;
		try {
			ds = loadPackedResource( iPalFile, iPalIndex );
			int iCount = ds.readShort();
			aPalette = new short[iCount];
			for (int i = 0; i < iCount; ++i) {
				aPalette[i] = ds.readShort();
			}
		} finally {
			closeInputStream( ds );
		}

		short[] aPixels = null;
		try {
			ds = loadPackedResource( iImageFile, iImageIndex );
			int iWidth = ds.readShort();
			int iHeight = ds.readShort();
			int iCount = iWidth * iHeight;
			aPixels = new short[iCount + 2];
			aPixels[aPixels.length - 2] = (short)iWidth;
			aPixels[aPixels.length - 1] = (short)iHeight;
			short color;
			for (int i = 0; i < iCount; ++i) {
				color = ds.readByte();
				// Byte values 128-255 are read as negative; adding 256 restores the unsigned
				// palette index.
				if (color < 0) {
					color += 256;
				}
				aPixels[i] = aPalette[color];
			}
		} finally {
			closeInputStream( ds );
		}
		return aPixels;
	}

	////////////////////////////////////////////////////////////////////////////
	// Loading PNG images from packed resources
	private static int m_iPNGCount = 0;

	/**
	 * Any failure, including a PNG the platform rejects, is rethrown as IOException naming the
	 * file and index.
	 */
	private static final Image loadPackedImage( int iFile, int iIndex )
	                    			  	  throws IOException {
		byte[] data = null;
		try {
			data = loadPackedResourceAsArray(iFile, iIndex);
			m_iPNGCount++;
			return Image.createImage(data, 0, data.length);
		} catch( Exception e ) {
            if( data != null ) throw new IOException( "iFile/iIndex= " + iFile + "/" + iIndex + " data_len=" + data.length + " e=" + e.toString() );
            else throw new IOException( "iFile/iIndex= " + iFile + "/" + iIndex + " e=" + e.toString() );
        }
	}

	private static final Image loadPackedPalImage( int iImageFile, int iImageIndex,
			int iPalFile, int iPalIndex )
	                    			  	  throws IOException {
		DataInputStream imageDS = null;
		DataInputStream paletteDS = null;
		Image i = null;
		try {
			// A copy, since loading the palette may refill the shared read buffer
			imageDS = new DataInputStream( new ByteArrayInputStream( loadPackedResourceAsArray( iImageFile, iImageIndex ) ) );
			paletteDS = loadPackedResource( iPalFile, iPalIndex );
			int paletteSize = getLastPackedResourceReadSize();
			i = createPngImage( imageDS, paletteDS, paletteSize );
		} finally {
			closeInputStream( imageDS );
			closeInputStream( paletteDS );
		}
		return i;
	}

	/*
	 * The following combines an image file and a palette file
	 *   to create a single PNG
	 */
	private static final Image createPngImage( DataInputStream dsImage, DataInputStream dsPalette, int paletteSize )
	                        		throws IOException {
		// create output stream
		ByteArrayOutputStream bs = null;
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		byte[] aBytes = null;
		try {
			bs = new ByteArrayOutputStream();

			// copy the 33-byte png header as-is
			byte[] abyHeader = new byte[33];
			dsImage.read( abyHeader );
			bs.write( abyHeader );

			// insert palette data from palette file
			byte[] abyPalette = new byte[paletteSize];
			dsPalette.read( abyPalette );
			bs.write( abyPalette );

			// Now, copy the remaining chunks of the image one by one
			//   (length, type, data, crc) to the output stream
			int iLen, iType;
			do {
				// read the size
				iLen = dsImage.readInt();
				// read the type of the chunk
				iType = dsImage.readInt();
				// buffer the chunk in its own byte array
				bos = new ByteArrayOutputStream( iLen + 12 );
				// Each chunk is buffered whole (iLen + 12 bytes: length, type, data, CRC) so that
				// a PLTE chunk can be dropped after it is read.
				dos = new DataOutputStream( bos );
				// add data size
				dos.writeInt( iLen );
				// add chunk type
				dos.writeInt( iType );

				// read any data associated with this chunk and output it
				if( iLen > 0 ) {
					// write the chunk data
					byte[] aBytes2 = new byte[iLen];

					dsImage.read( aBytes2 );
					bos.write( aBytes2 );
				}

				// write crc to new output stream
				dos.writeInt( dsImage.readInt() );

				// skip the image's own "PLTE" chunk; the palette was already inserted
				if( iType != 0x504c5445 ) {
					// write output stream data to the byte array stream
					bs.write( bos.toByteArray() );
				}
				// loop until "IEND" chunk
			} while( iType != 0x49454e44 );

			aBytes = bs.toByteArray();
		} finally {
			closeOutputStream( dos );
			closeOutputStream( bos );
			closeOutputStream( bs );
		}

		m_iPNGCount++;
		System.out.println( "loading PNG image " + m_iPNGCount );

		// Generate and return the image
		return Image.createImage( aBytes, 0, aBytes.length );
	}

	public final static void closeInputStream( InputStream is ) {
		try {
			if( is != null ) {is.close();}
		} catch( Exception e ) {
		}
	}
	private static void closeOutputStream( OutputStream os ) {
		try {
			if( os != null ) {os.close();}
		} catch( Exception e ) {
		}
	}
	/**
	 * The file starts with a 4-byte int that counts itself plus the string data, and the remaining
	 * iLenName - 4 bytes become m_abyStringData. Example: 1004 reads 1000 bytes.
	 */
	private static void loadDictionary( String sDictFile )
			throws IOException {
		DataInputStream dis = null;
		InputStream is = null;
		try {
			is = s_instance.getClass().getResourceAsStream( sDictFile );
			dis = new DataInputStream( is );
			int iLenName = dis.readInt();
			m_abyStringData = new byte[iLenName - 4];
			dis.readFully( m_abyStringData );
		} finally {
			closeInputStream( dis );
			closeInputStream( is );
		}
	}

	/**
	 * The entry starts with a short object type for createObject. A null result, which the base
	 * createObject always gives, leaves the rest unread and returns null.
	 */
	public final vWindow loadUIFile( int iFile, int iIndex ) throws IOException {
		vWindow window = null;
		DataInputStream ds = null;
		try {
			ds = loadPackedResource( iFile, iIndex );
			window = ( vWindow )createObject( ds.readShort() );
			if( window != null ) {
				window.read( ds );
			}
		} finally {
			closeInputStream( ds );
		}
		return window;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//
	// Sound handling
	//
	// sound states: 0 = idle, 1 = playing
	private byte[][] m_sounds = new byte[32][];
	public int m_iSoundState = 0;
	public int m_iCurrentSoundID = -1;
	private String[] m_mmapiFormat = new String[32];
	private int m_iLoopCount = 0;
	private int m_iLastSoundID = -1;
	private int m_iCurrentLoop = 0;
	private Player m_soundPlayer;
	boolean m_bSoundEnabled = true;

	/**
	 * m_iLoopCount counts the remaining ends of media, and reaching an end at 0 returns the state
	 * to idle. A negative count never reaches 0, so a looping sound stays in state 1.
	 */
	public final void playerUpdate( Player player, String event, Object eventData ) {
		if( event == PlayerListener.END_OF_MEDIA ) {
			if( m_iLoopCount == 0 ) {
				m_iSoundState = 0;
				return;
			} else if( m_iLoopCount > 0 ) {
				--m_iLoopCount;
			}
		}
	}

	public final void loadSound( int iFile, int iIndex, int iSound,
	                             Object format ) throws IOException {
		// Slots run 0-31. An out-of-range slot or one already filled is left unchanged. format
		// must be a String content type for Manager.createPlayer.
		if( iSound < 0 || iSound >= 32
		|| m_sounds[iSound] != null ) {
			return;
		}
		m_sounds[iSound] = loadPackedResourceAsArray( iFile, iIndex );
		m_mmapiFormat[iSound] = ( String )format;
	}

	public final boolean isSoundLoaded( int iSound ) {
		if (m_sounds[iSound] != null) return true;
		else return false;
	}

	/**
	 * Closes any previous player and realizes a new one for iSound. Does nothing when iSound is
	 * already the current sound or a sound is playing.
	 */
	public final void prefetch( int iSound ) {
		// preload only if there is a new sound to load, and nothing is presently playing
		if( m_iCurrentSoundID == iSound
		||  m_iSoundState != 0 ) {
			return;
		}
		// preload sound before playback to minimize "lag time"
		try {
			if( m_soundPlayer != null ) {
				m_soundPlayer.close();
				m_soundPlayer = null;
			}
		} catch( Exception e ) {
			System.out.println( "Error closing sound\n" + e.getMessage() );
			e.printStackTrace();
		}
		ByteArrayInputStream bs = null;
		try {
			bs = new ByteArrayInputStream( m_sounds[iSound] );
			m_soundPlayer = Manager.createPlayer( bs, m_mmapiFormat[iSound] );
			m_soundPlayer.addPlayerListener( this );
			m_soundPlayer.realize();
			m_iCurrentSoundID = iSound;
		} catch( Exception e ) {
			System.out.println( "Error creating sound\n" + e.getMessage() );
			e.printStackTrace();
			m_iCurrentSoundID = -1;
			m_iSoundState = 0;
			if( m_soundPlayer != null ) {
				m_soundPlayer.close();
				m_soundPlayer = null;
			}
		} finally {
			closeInputStream( bs );
		}
	}

	public final void playSound( int iSound, int iLoop ) {
		// this allows games to turn off sound globally, if desired
		if( m_bSoundEnabled && iSound != -1 ) {
			if( m_sounds[iSound] == null ) {return;}
			if( m_iCurrentSoundID != iSound ) {
				// Clearing the current ID and state first lets prefetch build a new player even
				// while another sound is playing.
				m_iCurrentSoundID = -1;
				m_iSoundState = 0;
				prefetch( iSound );
				m_iCurrentLoop = iLoop;
			} else {
				// reset player, so sound is recalled
				try {
					try {
						m_soundPlayer.stop();
					} catch( Exception e ) {
						System.out.println( "Error stopping sound\n" + e.getMessage() );
						e.printStackTrace();
					}
					m_soundPlayer.setMediaTime( 1L );
				} catch( Exception e ) {
					System.out.println( "Error resetting time\n" + e.getMessage() );
					e.printStackTrace();
				}
			}
			try {
				// repeat play if loop
				m_iLoopCount = iLoop;
				// setLoopCount counts total plays while iLoop counts repeats, so 2 gives 3 plays.
				// -1 stays -1, which MMAPI treats as looping forever.
				if( iLoop != -1 ) {++iLoop;}
				m_soundPlayer.setLoopCount( iLoop );
				m_soundPlayer.start();
				m_iSoundState = 1;
			} catch( Exception e ) {
				System.out.println( "Error playing sound\n" + e.getMessage() );
				e.printStackTrace();
				m_iCurrentSoundID = -1;
				m_iSoundState = 0;
				if( m_soundPlayer != null ) {
					m_soundPlayer.close();
					m_soundPlayer = null;
				}
			}
		}
	}

	/**
	 * Remembers the current sound only if it is playing, so resumeSound can restart it. The player
	 * is closed either way.
	 */
	private void pauseSound() {
		if( m_iSoundState == 1 ) {
			m_iLastSoundID = m_iCurrentSoundID;
		} else {
			m_iLastSoundID = -1;
		}
		stopAllSounds();
	}

	public void resumeSound() {
		// Only sounds with a negative loop count are restarted after a pause; finite sounds stay
		// stopped.
		if (m_iLastSoundID != -1 && m_iLoopCount < 0) {
			playSound( m_iLastSoundID, m_iCurrentLoop );
		}
	}

	public final void stopAllSounds() {
		try {
			if( m_soundPlayer != null ) {
				m_soundPlayer.close();
			}
		} catch( Exception e ) {
			System.out.println( "Error stopping sound\n" + e.getMessage() );
			e.printStackTrace();
		} finally {
			m_iCurrentSoundID = -1;
			m_iSoundState = 0;
			m_soundPlayer = null;
		}
	}

	public final void unloadSoundResources() {
		stopAllSounds();
		for( int i = 0; i < 32; i++ ) {
			m_sounds[i] = null;
		}
	}

	public final void enableSound(boolean b) {
		if( !b ) {
			stopAllSounds();
		}
		m_bSoundEnabled = b;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Convenience functions for conversion & math
	//
	//---------------------------------------
	public static final int toInt( int x ) {
		if( x >= 0 ) {
			return ( x >> 16 );
		}
		return ( ( x + 0xffff ) >> 16 );
	}

	public static final short toShort( int x ) {
		return ( short )( toInt( x ) );
	}

	//---------------------------------------
	public static final int intToFP( int x ) {
		return ( x << 16 );
	}

	//---------------------------------------
	public static final int mul( int x, int y ) {
		// Values are 16.16 fixed point, and the 64-bit product keeps the high bits. Example: 1.5
		// (0x18000) * 2.0 (0x20000) = 0x300000000, and >> 16 gives 0x30000 (3.0).
		long z = ( long )x * ( long )y;
		return ( int )( z >> 16 );
	}

	//---------------------------------------
	public static final int div( int x, int y ) {
		// Example: 3.0 / 2.0 = (0x30000 << 16) / 0x20000 = 0x18000 (1.5). A y of 0 prints the
		// message and the division then throws ArithmeticException.
		if (y == 0) System.out.println( "VASSERT failed ::y != 0" );
		long z = ( ( long )x << 16 );
		return ( int )( z / y );
	}

	//---------------------------------------
	public static final int length3( int x, int y, int z ) {
		// Square root by eight Newton steps, starting from (n + 1.0) / 2. Example: (3.0, 4.0, 0)
		// gives n = 25.0 and a first guess of 13.0, converging to 5.0 (0x50000).
		long n = (
		                 ( long )x * ( long )x +
		                 ( long )y * ( long )y +
		                 ( long )z * ( long )z
		              ) >> 16;
		long s = ( n + ( long )( 0x10000 ) ) >> 1;
		n <<= 16;
		for( int i = 0; i < 8; ++i ) {
			s = ( s + ( n / s ) ) >> 1;
		}
		return ( int )s;
	}

	//---------------------------------------
	public static final int normalize3( int x, int y, int z, int[] out ) {
		// Writes the unit vector to out, which needs at least 3 slots, and returns the original
		// length in 16.16. The zero vector yields zeros and returns 0. Scaling the largest
		// component into 1.0-2.0 keeps the squares in length3 small, and iMagShift undoes that
		// scale on the returned length.
		if (x == 0 && y == 0 && z == 0) {
			out[0] = 0;
			out[1] = 0;
			out[2] = 0;
			return 0;
		}

		// get abs x,y,z
		int signx = (x < 0 ? -1 : 1);
		int signy = (y < 0 ? -1 : 1);
		int signz = (z < 0 ? -1 : 1);
		x *= signx;
		y *= signy;
		z *= signz;

		// bring the largest vector element into the range 1.0 .. 2.0 (16.16 fixed point)
		int iMagShift = 0;
		while (x > 0x20000 ||
		        y > 0x20000 ||
		        z > 0x20000) {
			x >>= 1;
			y >>= 1;
			z >>= 1;
			++iMagShift;
		}
		while (x < 0x10000 &&
		        y < 0x10000 &&
		        z < 0x10000) {
			x <<= 1;
			y <<= 1;
			z <<= 1;
			--iMagShift;
		}

		// restore signs
		x *= signx;
		y *= signy;
		z *= signz;

		// get corrected magnitude and normalize
		int fpMag = length3( x, y, z );
		x = div( x, fpMag );
		y = div( y, fpMag );
		z = div( z, fpMag );

		// restore normalized vector
		out[0] = x;
		out[1] = y;
		out[2] = z;

		// restore magnitude post-iMagShift
		if (iMagShift < 0) {
			return fpMag >> -iMagShift;
		} else {
			return fpMag << iMagShift;
		}
	}

	//-- sleep, ignoring interruptions
	private static void threadSleep( int iTime ) {
		try {
			Thread.currentThread().sleep( iTime );
		} catch( InterruptedException ie ) {
		}
	}

	private static int[] m_iSharedLabelConstructionInfo = new int[7];

	public static int[] getSharedLabelConstructionInfo() {
		return m_iSharedLabelConstructionInfo;
	}

	public static int clamp(int val, int lo, int hi) {
		if (val <= lo) return lo;
		else if (val >= hi) return hi;
		else return val;
	}

	/**
	 * Swaps the two bytes; e.g. 0x1234 becomes 0x3412.
	 */
	public static short flip_word(short x) {
		int hi = (x & 0xff) << 8;
		int lo = (x & 0xff00) >> 8;
		return (short)(hi | lo);
	}
}
