/*
 * Shows a scrolling map screen: it loads map pins from a data file in ordered stages, draws them
 * over the map image, and moves a cursor with the direction keys. Press and release handlers keep
 * a bit set of held directions. onIdle turns that bit set into pixel steps, clamps the cursor,
 * scrolls the map to keep the cursor in view, and calls updateSelection to highlight the pin under
 * the cursor and show its name. The cursor position is kept on TC2App rather than here, so it
 * survives between openings of this window. Select asks the game to load the highlighted pin's
 * level and swaps back to window 1001; menu pauses and opens window 1003.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Registered under user ID 1002. paint and onIdle read the image, sprite, pins and rects that load
 * fills in, so they depend on load having finished.
 */
public final class MapWindow extends vWindow {

    /**
     * Nothing is selected until updateSelection runs, and the key labels stay cleared until load
     * stage 7 sets them.
     */
    public MapWindow(Game game, TC2App tc2) {
	super(tc2, 0);
	m_tc2 = tc2;
	m_game = game;
	m_iSelection = -1;
	m_iCurrentLocation = -1;
	m_bUpArrowVisible = true;
	m_bDownArrowVisible = true;
	m_iUserID = 1002;
	m_tc2.setKeyLabels(-1, -1);
    }

    // key flags: 1 = up, 2 = down, 4 = left, 8 = right
    public final boolean onKeyPressed(int usKey, int eAction) throws IOException {
	TC2App tc2 = m_tc2;

	switch (eAction) {
	case 32768: // left
	    m_iKeyFlags &= ~8;
	    m_iKeyFlags |= 4;
	    m_iKeyDownTime = vBaseCanvas.getAppTime();
	    break;

	case 65536: // right
	    m_iKeyFlags &= ~4;
	    m_iKeyFlags |= 8;
	    m_iKeyDownTime = vBaseCanvas.getAppTime();
	    break;

	case 131072: // up
	    m_iKeyFlags &= ~2;
	    m_iKeyFlags |= 1;
	    m_iKeyDownTime = vBaseCanvas.getAppTime();
	    break;

	case 262144: // down
	    m_iKeyFlags &= ~1;
	    m_iKeyFlags |= 2;
	    m_iKeyDownTime = vBaseCanvas.getAppTime();
	    break;

	// Does nothing unless the cursor is over a pin. The game window is opened only if it is not
	// already present, so it is never opened twice.
	case 524288:
	case 134217728: // select
	    if (m_iSelection != -1) {
		m_game.requestDeferredLoadLevel(m_pMapPins[m_iSelection].iLevel, 0);
		m_game.mapWindowClosing();

		tc2.closeWindow(this);

		vWindow pGameWindow = tc2.findWindowByUserID(1001);

		if (pGameWindow == null) {
		    tc2.openWindow(1001, true, 1);
		}

	    }
	    break;

	// Pauses before opening the options window, and skips the open if that window already exists.
	case 268435456: // menu
	    m_game.pause(true);
	    vWindow pOptionWindow = m_tc2.findWindowByUserID(1003);
	    if (pOptionWindow == null) {
		m_tc2.openWindow(1003, false, 0);
	    }
	    break;

	default:
	    break;
	}

	return true;
    }

    /**
     * Release clears only its own bit, so a diagonal that is still held keeps moving on the other
     * axis.
     */
    public final boolean onKeyReleased(int usKey, int eAction) throws IOException {
	switch (eAction) {
	case 32768:
	    m_iKeyFlags &= ~4;
	    break;
	case 65536:
	    m_iKeyFlags &= ~8;
	    break;
	case 131072:
	    m_iKeyFlags &= ~1;
	    break;
	case 262144:
	    m_iKeyFlags &= ~2;
	    break;
	default:
	    break;
	}
	return true;
    }

    /**
     * Pins and the cursor are stored in map-image coordinates, so each is offset by the map's
     * screen position. Drawing is clipped to m_mapRect, and the background is filled first where
     * the image is smaller than the view.
     */
    public final void paint(vGraphics pGraphics) {

	pGraphics.pushClipRect();

	if (pGraphics.clipRect(m_mapRect)) {

	    pGraphics.fillRect(m_mapRect, 0);

	    pGraphics.drawImage(m_mapImage, m_iCurrentMapX, m_iCurrentMapY);

	    for (int mapPinIter = 0; mapPinIter < m_iPinCount; mapPinIter++) {
		if (m_pMapPins[mapPinIter].bVisible) {
		    final int iPinFrame = m_pMapPins[mapPinIter].iFrame;
		    m_pMapPinSprite.paint(pGraphics, m_iCurrentMapX + m_pMapPins[mapPinIter].iX, m_iCurrentMapY
			    + m_pMapPins[mapPinIter].iY, iPinFrame);
		}
	    }

	    // The highlighted pin is drawn again on top with frame 3. The cursor is then drawn last,
	    // with frame 4.
	    if (m_iSelection != -1) {
		m_pMapPinSprite.paint(pGraphics, m_iCurrentMapX + m_pMapPins[m_iSelection].iX, m_iCurrentMapY
			+ m_pMapPins[m_iSelection].iY, 3);
	    }

	    // this draws the cursor
	    m_pMapPinSprite.paint(pGraphics, m_iCurrentMapX + m_tc2.m_iMapCursorX, m_iCurrentMapY
		    + m_tc2.m_iMapCursorY, 4);

	    // draw arrows
	    if (m_bUpArrowVisible) {
		pGraphics.drawImage(m_arrowU, m_iArrowU_X, m_iArrowU_Y);

	    }
	    if (m_bDownArrowVisible) {
		pGraphics.drawImage(m_arrowD, m_iArrowD_X, m_iArrowD_Y);
	    }
	}
	// restore old clip
	pGraphics.popClipRect();

	// The clip is popped first so that child elements, such as the header and the name window,
	// draw outside the map area.
	super.paint(pGraphics);
    }

    /**
     * @param iTime
     * @throws IOException
     */
    public final void onIdle(final int iTime) throws IOException {
	int fpMoveDist;
	int iDelta;
	int fpDeltaDist;
	int iDeltaY;
	int iDeltaX;
	int iCursorMinX, iCursorMaxX;
	int iCursorMinY, iCursorMaxY;

	// With no keys held, only m_iLastUpdateTime is updated at the end, so idle time is never
	// counted as movement on the next press.
	if (m_iKeyFlags != 0) {
	    final int iDeltaTime = iTime - m_iLastUpdateTime;
	    final int iTimePressed = iTime - m_iKeyDownTime;

	    if (iDeltaTime > 0) {
		// scroll faster once the key has been held for over a second
		if (iTimePressed > 1000) {
		    // The fast rate is about three times the slow one (6554 against 2185 per millisecond).
		    // Unused fixed-point distance from earlier calls is added in.
		    fpMoveDist = (6554 * iDeltaTime) + m_fpRemainingDist;
		}
		else {
		    fpMoveDist = (2185 * iDeltaTime) + m_fpRemainingDist;
		}
		// Only the whole step is applied. The fixed-point remainder is carried into the next call,
		// so short frames still add up to movement instead of being lost.
		iDelta = vBaseCanvas.toShort(fpMoveDist);
		fpDeltaDist = vBaseCanvas.intToFP(iDelta);

		if (iDelta > 0) {
		    // compute dx,dy from key flags
		    if ((m_iKeyFlags & 4) != 0) {
			iDeltaX = -iDelta;
		    }
		    else if ((m_iKeyFlags & 8) != 0) {
			iDeltaX = iDelta;
		    }
		    else {
			iDeltaX = 0;
		    }

		    if ((m_iKeyFlags & 1) != 0) {
			iDeltaY = -iDelta;
		    }
		    else if ((m_iKeyFlags & 2) != 0) {
			iDeltaY = iDelta;
		    }
		    else {
			iDeltaY = 0;
		    }

		    // move the cursor
		    m_tc2.m_iMapCursorX += iDeltaX;
		    m_tc2.m_iMapCursorY += iDeltaY;

		    // we must handle cursor bounds here since it's movement is
		    // pixel based

		    // handle the x coord...
		    iCursorMinX = Math.min(-m_mapRange.x, 0);
		    // The upper bound is at least the image width minus one, so the cursor can always
		    // reach the image's right edge.
		    iCursorMaxX = Math.max(m_mapRect.dx - m_mapRange.dx, m_mapImage.getWidth()) - 1;
		    if (m_tc2.m_iMapCursorX < iCursorMinX) {
			m_tc2.m_iMapCursorX = iCursorMinX;
		    }
		    else if (m_tc2.m_iMapCursorX > iCursorMaxX) {
			m_tc2.m_iMapCursorX = iCursorMaxX;
		    }

		    // handle the y coord...
		    iCursorMinY = Math.min(m_mapRect.y - m_mapRange.y, 0);
		    iCursorMaxY = Math.max(m_mapRect.y + m_mapRect.dy - m_mapRange.dy, m_mapImage.getHeight()) - 1;
		    if (m_tc2.m_iMapCursorY < iCursorMinY) {
			m_tc2.m_iMapCursorY = iCursorMinY;
		    }
		    else if (m_tc2.m_iMapCursorY > iCursorMaxY) {
			m_tc2.m_iMapCursorY = iCursorMaxY;
		    }

		    // reset the arrows
		    m_bUpArrowVisible = true;
		    m_bDownArrowVisible = true;

		    // compute the map position given the cursor position (note
		    // the inverse)
		    if (m_iCurrentMapX < (-m_tc2.m_iMapCursorX + m_mapRect.x)) {
			// The cursor's screen x is m_iCurrentMapX plus the cursor x, and this keeps it inside
			// the view. Example: mapRect.x 0, dx 176, cursor 300, map x -100 gives screen 200; the
			// limit is -300+176=-124, so the map moves to -124 and the cursor sits at 176.
			m_iCurrentMapX = -m_tc2.m_iMapCursorX + m_mapRect.x;
		    }
		    else if (m_iCurrentMapX > (-m_tc2.m_iMapCursorX + m_mapRect.x + m_mapRect.dx)) {
			m_iCurrentMapX = -m_tc2.m_iMapCursorX + m_mapRect.x + m_mapRect.dx;
		    }

		    if (m_iCurrentMapY < (-m_tc2.m_iMapCursorY + m_mapRect.y)) {
			m_iCurrentMapY = -m_tc2.m_iMapCursorY + m_mapRect.y;
		    }
		    else if (m_iCurrentMapY > (-m_tc2.m_iMapCursorY + m_mapRect.y + m_mapRect.dy)) {
			m_iCurrentMapY = -m_tc2.m_iMapCursorY + m_mapRect.y + m_mapRect.dy;
		    }

		    // The up arrow hides once the map's top edge is at or below the view top. The down
		    // arrow hides once the map is within one pixel of its lowest offset from stage 4.
		    if (m_iCurrentMapY >= m_mapRect.y) {
			m_bUpArrowVisible = false;
		    }
		    if (m_iCurrentMapY <= (m_mapRange.y + 1)) {
			m_bDownArrowVisible = false;
		    }

		    updateSelection();

		    // and dirty the rect.
		    repaint(m_mapRect);
		}

		// This runs even when the step was zero, so a fraction too small to move still
		// accumulates.
		m_fpRemainingDist = fpMoveDist - fpDeltaDist;
	    }
	}

	m_iLastUpdateTime = iTime;
    }

    /**
     * @throws IOException
     */
    protected final void initElement() throws IOException {
	super.initElement();
    }

    /**
     * @param loadStage
     * @throws IOException
     */
    public final int load(int loadStage) throws IOException {
	// Each stage returns a rising progress value, and 100 at stage 7 or any later stage. The
	// stages depend on earlier ones: stage 2 needs the image from stage 1, stages 5 and 6 need
	// pins and rects from stages 2 and 4, and stage 7 needs all of them.
	switch (loadStage) {
	case 0:
	    m_game.removeEntities();

	    // Load Pin DB
	    DataInputStream inputStream = m_game.getFile(186, 1);

	    // File layout: a short count and two ignored shorts, then 15 bytes per pin (short name,
	    // short level, int x, int y, short dependency, byte frame).
	    m_iPinCount = inputStream.readShort();
	    if (m_iPinCount <= 0) {
		System.out.println("VASSERT failed ::m_iPinCount > 0");
	    }
			
	    m_pMapPins = new MapWindow.MapPin[m_iPinCount];
	    if (m_pMapPins == null) {
		System.out.println("VASSERT failed ::m_pMapPins != null");
	    }
			
	    // These used to be map width and height, but now
	    //   they just get padding
	    inputStream.readShort();
	    inputStream.readShort();

	    for (int iPinIter = 0; iPinIter < m_iPinCount; ++iPinIter) {
		m_pMapPins[iPinIter] = new MapPin();
		m_pMapPins[iPinIter].iNameID = inputStream.readShort();
		m_pMapPins[iPinIter].iLevel = inputStream.readShort();
		m_pMapPins[iPinIter].fpX = inputStream.readInt();

		m_pMapPins[iPinIter].fpY = inputStream.readInt();

		m_pMapPins[iPinIter].iDependencyTable = inputStream.readShort();

		m_pMapPins[iPinIter].iFrame = inputStream.readByte();
	    }

	    return 20;

	case 1:
	    // init stuff
	    m_mapImage = vBaseCanvas.loadImage(180, 20);
	    m_arrowU = vBaseCanvas.loadImage(180, 7);
	    m_arrowD = vBaseCanvas.loadImage(180, 8);

	    m_pMapPinSprite = m_tc2.loadSprite(180, 21, -1, -1, 180, 22);
	    return 30;

	case 2:

	    // Open up the Map Window
	    vWindow pWindow = (vWindow) getChildCRC32(-243627045);
	    if (pWindow == null) {
		System.out.println("VASSERT failed ::pWindow != null");
	    }
	    pWindow.setOuterDimensions(getInnerWidth(), pWindow.getOuterHeight());

	    // setup the proper (x, y) values
	    for (int iPinIter = 0; iPinIter < m_iPinCount; ++iPinIter) {
		// fpX and fpY are 16.16 fractions of the image size. Example: fpX 32768 on a
		// 200-pixel-wide image gives iX 100.
		m_pMapPins[iPinIter].iX = (m_pMapPins[iPinIter].fpX * m_mapImage.getWidth()) >> 16;
		m_pMapPins[iPinIter].iY = (m_pMapPins[iPinIter].fpY * m_mapImage.getHeight()) >> 16;
		if (m_pMapPins[iPinIter].iDependencyTable == -1) {
		    m_pMapPins[iPinIter].bVisible = true;
		}
		else {
		    m_pMapPins[iPinIter].bVisible =
			m_game.getDependencyTable((byte) m_pMapPins[iPinIter].iDependencyTable);
		}
		// There is no break, so if several pins share the current level, the last one wins.
		if (m_pMapPins[iPinIter].iLevel == m_game.m_iCurrentLevel) {
		    m_iCurrentLocation = iPinIter;
		}
	    }
	    return 40;

	case 3:
	    // Setup current missions in the levels.dat array
	    for (int iCrimeIndex = 0; iCrimeIndex < 3; iCrimeIndex++) {
		// Up to three mission slots each relabel one pin. A slot with pin -1 is skipped.
		final int curLoc = m_game.getRandomMissionPin(iCrimeIndex);
		if (curLoc != -1) {

		    final int curMission = m_game.getRandomMissionType(iCrimeIndex);
		    m_pMapPins[curLoc].iNameID = m_game.getRandomMissionName(curMission);

		    // Mission pins get a negative level: slot 0 becomes -1, slot 1 becomes -2, slot 2
		    // becomes -3. Select passes this value on to requestDeferredLoadLevel.
		    m_pMapPins[curLoc].iLevel = ~iCrimeIndex;
		}
	    }
	    return 50;

	case 4:
	    // setup map
	    {
		// The map view takes the whole inner area below the header. m_mapRange then records the
		// lowest (x, y) and highest (dx, dy) allowed map offsets.
		final vUIElement pHeader = getChildCRC32(351066823);
		if (pHeader == null) {
		    System.out.println("VASSERT failed ::pHeader != null");
		}

		// Force the map window to be the whole window...
		m_mapRect.set(0, pHeader.getOuterHeight(), getInnerWidth(), getInnerHeight()
			- pHeader.getOuterHeight());
	  
		// Center the map in the window if there's room
		if (m_mapRect.dx > m_mapImage.getWidth()) {
		  // When the view is wider than the image, both limits equal the centred offset, so there
		  // is no horizontal scrolling. Example: view 240, image 200 gives 20 and 20.
		  m_mapRange.x = m_mapRect.x
		    + ((m_mapRect.dx - m_mapImage.getWidth()) >> 1);
		  m_mapRange.dx = m_mapRange.x;
		} else {
		  // Otherwise the map can scroll from the view width minus the image width up to
		  // mapRect.x. Example: view 176 at x 0, image 400 gives -224 to 0.
		  m_mapRange.x = m_mapRect.x + (m_mapRect.dx - m_mapImage.getWidth());
		  m_mapRange.dx = m_mapRect.x;
		}

		if (m_mapRect.dy > m_mapImage.getHeight()) {
		  m_mapRange.y = m_mapRect.y
		    + ((m_mapRect.dy - m_mapImage.getHeight()) >> 1);
		  m_mapRange.dy = m_mapRange.y;
		} else {
		  m_mapRange.y = m_mapRect.y + (m_mapRect.dy - m_mapImage.getHeight());
		  m_mapRange.dy = m_mapRect.y;
		}		  

		return 70;
	    }

	// Integer.MAX_VALUE marks a cursor that was never placed. In that case it starts on the
	// current level's pin, or at the image centre if no pin matches. Any earlier position is kept.
	case 5:
	    // compute mapCursorPosition
	    // Default to what the map pins say, only if the cursor wasn't
	    //   set before.
	    if ( m_tc2.m_iMapCursorX == Integer.MAX_VALUE ) {
		if ( m_iCurrentLocation == -1 ) {
		    m_tc2.m_iMapCursorX = m_mapImage.getWidth() >> 1;
		    m_tc2.m_iMapCursorY = m_mapImage.getHeight() >> 1;
		} else {
		    m_tc2.m_iMapCursorX = m_pMapPins[ m_iCurrentLocation ].iX;
		    m_tc2.m_iMapCursorY = m_pMapPins[ m_iCurrentLocation ].iY;
		}
	    }

	    return 80;

	case 6:
	    // Centres the cursor in the view, then clamps to the stage-4 limits. Example: cursor 300,
	    // view x 0 and dx 176 gives -212, which stays within -224..0.
	    m_iCurrentMapX = -m_tc2.m_iMapCursorX + m_mapRect.x + (m_mapRect.dx >> 1);

	    m_iCurrentMapY = -m_tc2.m_iMapCursorY + m_mapRect.y + (m_mapRect.dy >> 1);

	    // bind the limits
	    if (m_iCurrentMapX < m_mapRange.x) {
		m_iCurrentMapX = m_mapRange.x;
	    }
	    else if (m_iCurrentMapX > m_mapRange.dx) {
		m_iCurrentMapX = m_mapRange.dx;
	    }
	    if (m_iCurrentMapY < m_mapRange.y) {
		m_iCurrentMapY = m_mapRange.y;
	    }
	    else if (m_iCurrentMapY > m_mapRange.dy) {
		m_iCurrentMapY = m_mapRange.dy;
	    }
	    
	    return 90;

	case 7:
	    // Both arrows are centred on the view width. The up arrow sits at the top of the map area
	    // and the down arrow at its bottom.
	    m_iArrowU_X = (m_mapRect.dx >> 1) - (m_arrowU.getWidth() >> 1);
	    m_iArrowU_Y = m_mapRect.y;
	    m_iArrowD_X = m_iArrowU_X;
	    m_iArrowD_Y = m_mapRect.y + m_mapRect.dy - m_arrowD.getHeight();	  	    	    

	    updateSelection();
	    // Resetting the timestamps and the remainder keeps the first onIdle from seeing a large
	    // time jump and moving the cursor by it.
	    m_iStartTime = vBaseCanvas.getAppTime();
	    m_iLastUpdateTime = m_iStartTime;
	    m_fpRemainingDist = 0;

	    // check the paused state...
	    if (m_game.m_bPaused) {
		// If the game is already paused, the options window is reopened over the map.
		vWindow pOptionsWindow = m_tc2.findWindowByUserID(1003);
		if (pOptionsWindow == null) {
		    m_tc2.openWindow(1003, false, 0);
		}
	    }
	    m_tc2.setKeyLabels(147, 145);
	    return 100;

	default:
	    return 100;
	}
    }

    /**
     * @throws IOException
     */
    protected final void freeElement() throws IOException {
	// Only the images are dropped; the pins and the sprite stay referenced.
	m_mapImage = null;
	m_arrowU = null;
	m_arrowD = null;

	super.freeElement();
    }

    /**
     * @throws IOException
     */
    private void updateSelection() throws IOException {
	// Picks the first visible pin, by index, whose sprite rect contains the cursor. It relays out
	// the name window only when the selection changes.
	int iNewSelection = -1;
	int i;

	// check to see if we're over a node
	for (i = 0; i < m_iPinCount; i++) {
	    if (m_pMapPins[i].bVisible) {
		final vRect pinRect = new vRect();
		m_pMapPinSprite.getRect(pinRect, m_pMapPins[i].iX, m_pMapPins[i].iY);
		if (pinRect.contains(m_tc2.m_iMapCursorX, m_tc2.m_iMapCursorY)) {
		    iNewSelection = i;
		    break;
		}
	    }
	}

	// Returning early avoids re-sizing and repainting the text on every cursor step.
	if (m_iSelection == iNewSelection) {
	    // NOP, no change in selection
	    return;
	}

	m_iSelection = iNewSelection;

	vWindow pWindow = (vWindow) getChildCRC32(-243627045);
	if (pWindow == null) {
	    System.out.println("VASSERT failed ::pWindow != null");
	}

	vTextControl pText = (vTextControl) getChildCRC32(-1569513538);
	if (pText == null) {
	    System.out.println("VASSERT failed ::pText != null");
	}

	if (iNewSelection != -1) {
	    final int iNameID = m_pMapPins[iNewSelection].iNameID;

	    // resize the Map Window
	    pWindow = (vWindow) getChildCRC32(-243627045);
	    if (pWindow == null) {
		System.out.println("VASSERT failed ::pWindow != null");
	    }
	    // The window is widened first, the text is reset to size 0 and re-initialised so it
	    // measures its new string, and the window is then shrunk to fit. Finally the full width is
	    // restored, plus 3 pixels of height.
	    pWindow.setOuterDimensions(getOuterWidth(), getOuterHeight());

	    if (iNameID != -1) {
		pText.setText(m_game.getGlobalPropertyString(iNameID));
	    }
	    else {
		pText.setText("WTF?");
	    }

	    // Make sure the text gets sized properly
	    pText.setInnerDimensions(0, 0);
	    pText.init();

	    // got to get the text control in shape
	    pWindow.sizeToChildren();
	    pWindow.setOuterDimensions(getOuterWidth(), pWindow.getOuterHeight() + 3);

	    pText.m_bVisible = true;
	    pWindow.m_bVisible = true;
	}
	else {
	    pText.m_bVisible = false;
	    pWindow.m_bVisible = false;
	}
	pText.repaint();
	repaint(m_mapRect);

    }

    // one map pin structure
    public final class MapPin
    {
	/**
	 * Position as 16.16 fractions of the map image size, read from the file.
	 */
	int fpX;
	int fpY;
	/**
	 * Pixel position in map-image coordinates, computed in load stage 2.
	 */
	int iX;
	int iY;
	int iFrame;

	int iNameID;
	/**
	 * Level passed on select. Mission pins hold negative values from load stage 3.
	 */
	int iLevel;

	/**
	 * -1 means always visible; any other value is looked up in the game's dependency table.
	 */
	int	iDependencyTable;
	boolean	bVisible;
    }


    private TC2App	m_tc2;
    private Game	m_game;

    /**
     * Screen area the map is drawn into, below the header.
     */
    private vRect	m_mapRect	= new vRect();
    /**
     * Not a rectangle: x/y and dx/dy hold the minimum and maximum map offsets.
     */
    private vRect	m_mapRange	= new vRect();

    private int		m_iStartTime;
    private int		m_iLastUpdateTime;
    private int		m_iKeyDownTime;
  
    // This holds a fixed point value of the distance the scroller will
    // have to move the next time it updates
    private int		m_fpRemainingDist;

    private int		m_iCurrentLocation;
    /**
     * Screen position of the map image's top-left corner. It is usually negative while scrolled.
     */
    private int		m_iCurrentMapX;
    private int		m_iCurrentMapY;

    // The positions of the arrows
    private int		m_iArrowU_X;
    private int		m_iArrowU_Y;
    private int		m_iArrowD_X;
    private int		m_iArrowD_Y;
    
    // The info on the individual pins
    private int		m_iSelection;
    private int		m_iPinCount;
    private int		m_iKeyFlags;

    // Image/sprite stuff
    private Image	m_mapImage;
    private Image	m_arrowU;
    private Image	m_arrowD;
    private vSprite	m_pMapPinSprite;

    private MapPin[]	m_pMapPins;

    private boolean	m_bUpArrowVisible;
    private boolean	m_bDownArrowVisible;

};
