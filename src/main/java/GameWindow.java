/*
 * Runs the in-game screen. load brings in level resources step by step and sets up the viewport
 * once it reports 100. onIdle, on each tick, carries out any deferred save-slot load or new game,
 * lets the game mark a region to repaint, and steps the notification banner through its delay,
 * scroll and linger phases. paint draws the game and then a HUD on top: off-screen enemy arrows,
 * the health and armor gauge, rising point text, the weapon panel, the arrest bar, objective and
 * mission texts, and the mode text. Key presses page the conversation window that
 * showConversationWindow builds from a snippet. Most state is shared through public fields on
 * Game, and the arrow and point-text buffers are filled by addEnemyArrow and showPoints and then
 * read by paint.
 */
import java.io.IOException;

public final class GameWindow extends vWindow
{
	// constructor
	public GameWindow( Game game, TC2App tc2 )
	{	super( tc2, 0 );
		m_tc2 = tc2;
		m_game = game;
		m_iUserID = 1001;
		m_game.m_bLevelLoadedInitialized = false;
		
		m_tc2.setKeyLabels( -1, -1 );
	}

	/**
	 * Must run before paint, because every HUD draw goes through m_interfaceSprite and m_font,
	 * which stay null until now. Stamping m_iConversationStartTime also makes onKeyPressed ignore
	 * keys for the first 500 ms after init.
	 */
	public final void initElement() throws IOException
	{
		super.initElement();

		// load the interface sprite
		m_interfaceSprite = m_tc2.loadSprite( 180, 10, -1, -1, 180, 11 );
		
		// preload the sound
		m_tc2.loadSound( 192, 1, 1, "audio/x-wav" );
		m_tc2.prefetch( 1 );
		
		m_iConversationStartTime = vBaseCanvas.getAppTime();
		
		// HUD strings are always measured with this font, even when they are drawn in the red or
		// green font.
		m_font = m_tc2.m_font_white;
	}

	/**
	 * Sound resources are released first, then the game's temporary level resources, then the base
	 * window.
	 */
	public final void destructor() throws IOException
	{
		m_tc2.unloadSoundResources();
		m_game.unloadTempResources();
		super.destructor();
	}

	/**
	 * Called repeatedly with increasing stages. A return of 100 marks completion, and only then is
	 * the rest of the setup done. The value is kept in m_iAssetsLoaded, which onWindowEvent checks
	 * before pausing or clearing look-ahead.
	 */
	public final int load( int iStage ) throws IOException
	{
		int iAssets;
		
		iAssets = m_game.loadTempResources( iStage );
		
		m_iAssetsLoaded = iAssets;
		
		if ( iAssets == 100 )
		{
			vRect r = new vRect( 0, 0, getInnerWidth(), getInnerHeight() );
			m_game.setViewport( r );
			
			// A game that was already paused when loading finished gets its conversation (if any)
			// and the pause dialog (user ID 1003) shown again. The ID check keeps a second dialog
			// from opening.
			if ( m_game.m_bPaused )
			{
				if ( m_game.m_pSnippet != null )
				{
					showConversationWindow( m_game.m_pSnippet );
				}
				
				if ( m_tc2.findWindowByUserID( 1003 ) == null )
					m_tc2.openWindow( 1003, false, 0 );
			}

			// Drops arrows queued before the level was ready, so the first paint draws none.
			m_iEnemyArrowCount 	= 0;

			// hide the inventory menu (just in case)
			m_game.closeInventory();
		}
		
		return iAssets;
	}

	/**
	 * Per-tick driver. Pending slot work runs first, then the game's own tick; the tick may end
	 * the method early when the game asks to exit. The notification banner is updated last.
	 */
	public final void onIdle( int iTime ) throws IOException
	{
		// The index is captured before it is overwritten, because 3 is the value that means
		// nothing is pending. With it saved, both the log line and loadSlot still get the
		// requested slot.
		int iSlot = m_tc2.m_iDeferedSlotIndex;
		
	   if ( m_tc2.m_iDeferedSlotIndex != 3 )
	    {	
    			// mark the deferred slot as handled
    			m_tc2.m_iDeferedSlotIndex = 3;
    			// A null slot name means an existing slot is loaded. A non-null name starts a new
    			// game that is given that name.
    			if ( m_tc2.m_sDeferedSlotName == null )
    			{
    				// reset game state
    				System.out.println( "GameWindow::onIdle -- loadSlot "+iSlot );
    				m_game.loadSlot( iSlot, false );
    				
    				// slot -1 also gets its saved data deleted
    				if ( iSlot == -1 )
    					m_game.deleteSavedDataForSlot( -1 );
    			}
    			else
    			{
    				// this is a new game; init the game.
    				System.out.println( "GameWindow::onIdle -- newGame "+iSlot );
    				m_game.newGame( iSlot, m_tc2.m_sDeferedSlotName );
    			}
	     }

		 // Zero width means nothing is dirty. The game's onIdle marks an area by setting a
		 // positive width; if it leaves the width at 0, nothing is repainted.
		 m_repaintRect.dx = 0;

		 m_game.onIdle( iTime, m_repaintRect );
		 // Check if exiting game
		 if (m_game.m_bExit)
		 {
			 return;
		 }
		 if ( m_repaintRect.dx > 0 )
		 	repaint( m_repaintRect );
		 
		 // While an inventory selection is active, the whole left strip is repainted every tick,
		 // because paintWeapons stacks the weapon list there.
		 if ( m_game.m_iCurrentInventorySelection != -1 )
		 {
			 m_repaintRect.set( 0, 0, m_interfaceSprite.getWidth()+72 /*hack*/, getInnerHeight() );
			 repaint( m_repaintRect );
		 }
		 
		 // wipe the point text when the game asks for it
		 
		 if ( m_game.m_bResetPointText )
		 {
			 for ( int i=0; i<6; i++ )
			 {
				 m_PointText_type[i] = 0;
				 m_PointText_value[i] = 0;
				 m_PointText_time[i] = 0;
			 }
			 m_game.m_bResetPointText = false;
		 }
		 
		 // notification window
		 vWindow pWindow;
		 // The banner works as a small state machine driven by m_iDisplayNotificationTime. A value
		 // of -1 means nothing is being shown; otherwise it holds the tick of the last phase
		 // change or scroll step, not the time the banner first appeared.
		 if ( ( pWindow = (vWindow)getChildCRC32( 1327597844 ) ) == null )
			 System.out.println( "VASSERT failed ::pWindow != null" );
		 
		 // Starts a new banner: an ID is queued but its timestamp is still -1.
		 if ( m_game.getCurrentNotificationID() != -1 && m_game.m_iDisplayNotificationTime == -1 )
		 {
			 m_game.m_iDisplayNotificationTime = iTime;

				// resize the notification window to match the new text
				pWindow.setOuterDimensions( getOuterWidth(), getOuterHeight() );

				// get the label
				vLabel pLabel;
				if ( ( pLabel = (vLabel)getChildCRC32( -1510518473 ) ) == null )
					System.out.println( "VASSERT failed ::pLabel != null" );
				
				pLabel.setText( m_game.getCurrentNotificationID(), true );

				// stretch the window to fit the label (and the height of the 1st liner)
				pWindow.sizeToChildren();
				// sizeToChildren fits the height to the label, but the width is then reset to the
				// full window width.
				pWindow.setOuterDimensions( getOuterWidth(), pWindow.getOuterHeight() );
				
				int iY = pLabel.getAbsolutePositionY();

				// now move the label to the left side of the window
				pLabel.setPosition( 0, iY );

				// scrolling states: 0 = initial delay, 1 = scrolling, 2 = waiting
				// check if the text is larger than the window size
				if ( pLabel.getOuterWidth() > getOuterWidth() )
				{
					m_game.m_iScrollingState = 0;
				}
				else
				{
					m_game.m_iScrollingState = 2;
				}
				
				pWindow.m_bVisible = true;
				pWindow.repaint();
		 }
		 else if ( m_game.m_iDisplayNotificationTime != -1 && 
					 ( iTime - m_game.m_iDisplayNotificationTime < 2000 || m_game.m_iScrollingState != 2 ) )
		 {
			 int iNotifyTime = iTime - m_game.m_iDisplayNotificationTime;
			 
				vLabel pLabel;
				if ( ( pLabel = (vLabel)getChildCRC32( -1510518473 ) ) == null )
					System.out.println( "VASSERT failed ::pLabel != null" );
				
				if ( m_game.m_iScrollingState != 2 )
				{
					int iX = pLabel.getAbsolutePositionX();
					int iY = pLabel.getAbsolutePositionY();
					
					if ( m_game.m_iScrollingState == 0 )
					{
						// hold the label at the left edge
						pLabel.setPosition( 0, iY );


						// State 0 holds the label at the left edge for 1000 ms, then switches to
						// scrolling and restarts the timer.
						if ( iNotifyTime >= 1000 )
						{
							m_game.m_iDisplayNotificationTime = iTime;
							m_game.m_iScrollingState = 1;
						}
					}
					else if ( m_game.m_iScrollingState == 1 )
					{
						// Moves one pixel left at most once per 40 ms, so about 25 px per second.
						// The 300 px label in a 240 px window needs iX to reach -61, which takes
						// 61 steps, at least about 2.4 s.
						if ( iNotifyTime >= 40 )
						{
							iX--;
							pLabel.setPosition( iX, iY );
							m_game.m_iDisplayNotificationTime = iTime;
						}
						
						// Checked on every tick, even one with no step. Once the right end of the
						// label is inside the window, the timestamp resets, so the text lingers a
						// full 2000 ms.
						if ( iX + pLabel.getOuterWidth() < getOuterWidth() )
						{
							// we've seen the whole text; linger a little while
							m_game.m_iScrollingState = 2;
							m_game.m_iDisplayNotificationTime = iTime;
						}
					}
					
				}
				
				pWindow.repaint();
		 }
		 else if ( m_game.m_iDisplayNotificationTime != -1 && iTime - m_game.m_iDisplayNotificationTime >= 2000 )
		 {
			// increment the notification ID to the next slot
			m_game.incrementNotificationID();
			m_game.m_iDisplayNotificationTime = -1;
			
			if ( m_game.getCurrentNotificationID() == -1 )
			{
				// no more notifications; hide the notification window
				pWindow.m_bVisible = false;
			}
		 }
		 
		 // The game can ask to hide the banner at any time. The flag is consumed here so the
		 // request applies once.
		 if ( m_game.m_bHideNotificationWindow )
		 {
			 pWindow.m_bVisible = false;
			 m_game.m_bHideNotificationWindow = false;
		 }
	}

    /**
     * Reused on each paint as the black backing behind the mission success or failure text.
     */
    vRect m_missionSuccessRect = new vRect();

    protected TC2App m_tc2;

	/**
	 * Translating to the inner origin lets the game and HUD draw in inner coordinates. Both
	 * translations are undone in reverse before super.paint draws the child windows. An
	 * IOException from the game's paint is printed, and the HUD is still drawn.
	 */
	public final void paint( final vGraphics pGraphics )
	{
		pGraphics.translate( getOuterX(), getOuterY() );
		
		pGraphics.translate( getInnerX(), getInnerY() );

		try
		{
			m_game.paint( pGraphics );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		
		int 	iArrowX = 0,
				iArrowY = 0;
		
		int	iScreenWidth	= getInnerWidth(),
				iScreenHeight	= getInnerHeight();
		
		// enemy location block
		for ( int i = 0; i < m_iEnemyArrowCount; i++ )
		{
			// (0,0) entries are skipped. Every entry is zeroed after drawing and the count is
			// reset to 0, so arrows must be added again before each paint.
			if ( m_enemyArrows[i][0] == 0 && m_enemyArrows[i][1] == 0 )
				continue;

			iArrowX = Math.max( m_enemyArrows[i][0], 0 );
			iArrowX = Math.min( iArrowX, iScreenWidth );
			iArrowY = Math.max( m_enemyArrows[i][1], 0 );
			iArrowY = Math.min( iArrowY, iScreenHeight );

			// indicator frames: 21 left, 20 right, 18 up, 19 down
			if ( m_enemyArrows[i][0] < 0 )
			{
				m_interfaceSprite.paint( pGraphics, iArrowX, iArrowY, 21 );
			}
			else if ( m_enemyArrows[i][0] > iScreenWidth )
			{
				m_interfaceSprite.paint( pGraphics, iArrowX, iArrowY, 20 );
			}
			else if ( m_enemyArrows[i][1] < 0 )
			{
				m_interfaceSprite.paint( pGraphics, iArrowX, iArrowY, 18 );
			}
			else if ( m_enemyArrows[i][1] > iScreenHeight )
			{
				m_interfaceSprite.paint( pGraphics, iArrowX, iArrowY, 19 );
			}
			
			m_enemyArrows[ i ][ 1 ] 	= 
				m_enemyArrows[ i ][ 0 ] 	= 0;
		}
		m_iEnemyArrowCount = 0;

		// health and weapon block
		
		Entity pPlayer;
		if ( ( pPlayer = m_game.m_pPlayerEntity ) != null )
		{
			int iIconWidth		= 0,
				iIconHeight		= 0,
				iHealth			= 0,
				iHealthMax		= 0,
				iArmorHP		= 0,
				iArmorMaxHP		= 0,
				iX				= 0,
				iY				= 0;
			
			// health
			// draw the icon to the lower right corner
			iIconWidth		= m_interfaceSprite.getWidth( 14 );
			iIconHeight		= m_interfaceSprite.getHeight( 14 );
			iHealth 		= pPlayer.getProperty( 3 );
			iHealthMax 		= pPlayer.getProperty( 4 );
			
			// The gauge is anchored 2 px in from the bottom-right corner of the window's outer
			// size.
			iX = getOuterWidth() - iIconWidth - 2;
			iY = getOuterHeight() - iIconHeight - 2;
			
			m_interfaceSprite.paint( pGraphics, iX, iY, 14 );

			// Partial health shows only the bottom part of frame 15. With health 30 of 100 and a
			// 40 px frame, iHealthHeight is 1200/100 = 12, and the clip starts 28 px down. The
			// gauge drains from the top, and push/pop restore the clip afterwards.
			if ( iHealth > 0 )
			{
				if ( iHealth == iHealthMax )
					m_interfaceSprite.paint( pGraphics, iX, iY, 15 );
				else
				{
					vSpriteData pSpriteData = null;
					int iHealthHeight;

					m_tempRect.x = iX;
					m_tempRect.y = iY;
					m_tempRect.dx = m_interfaceSprite.getWidth( 15 );
					m_tempRect.dy = m_interfaceSprite.getHeight( 15 );

					iHealthHeight = iHealth * m_tempRect.dy / iHealthMax;
					m_tempRect.y += m_tempRect.dy - iHealthHeight;
					m_tempRect.dy = iHealthHeight;
					pGraphics.pushClipRect();
					if ( pGraphics.clipRect( m_tempRect ) )
					{
						m_interfaceSprite.paint( pGraphics, iX, iY, 15 );
					}
					pGraphics.popClipRect();
				}
			}
			
			// armor
			if ( ( iArmorHP = pPlayer.getProperty( 63 ) ) > 0 )
			{
				iArmorMaxHP = pPlayer.getProperty( 64 );
				if ( iArmorHP == iArmorMaxHP )
					m_interfaceSprite.paint( pGraphics, iX, iY, 16 );
				else
				{
					m_tempRect.x = iX;
					m_tempRect.y = iY;
					m_tempRect.dx = m_interfaceSprite.getWidth( 16 );
					m_tempRect.dy = m_interfaceSprite.getHeight( 16 );

					int iArmorHeight;

					iArmorHeight = iArmorHP * m_tempRect.dy / iArmorMaxHP;
					m_tempRect.y += m_tempRect.dy - iArmorHeight;
					m_tempRect.dy = iArmorHeight;
					pGraphics.pushClipRect();
					if ( pGraphics.clipRect( m_tempRect ) )
					{
						m_interfaceSprite.paint( pGraphics, iX, iY, 16 );
					}
					pGraphics.popClipRect();
				}
				m_interfaceSprite.paint( pGraphics, iX, iY, 17 );
			}
			
			// Passing the gauge's top Y makes the point text rise from just above the gauge.
			paintPoints( pGraphics, iY );
			paintWeapons( pGraphics );

			// display the arrest bar if necessary
			int iWeapon = 0;
			// The bar is shown only while property 6 is 11 and property 8 is 3. Its width is the
			// text width plus 6, it is 14 px high, centred, and 56 px above the bottom. The
			// outline is drawn first, then the rect is inset by 1 px for the fill.
			if ( ( iWeapon = pPlayer.getProperty( 6 ) ) == 11 )
			{
				int iCharState = 0;
				if ( ( iCharState = pPlayer.getProperty( 8 ) ) == 3 )
				{
					int iTime = 0;
					iTime = m_game.m_iGameTime;
					
					int iStateTime = iTime - pPlayer.getProperty( 9 );
					
					// render the bar in the middle of the screen, just below midpoint
					final String szText = vBaseCanvas.getString( 36 );
			    	int iTextWidth;
			    	int iTextHeight;
			    	int iBarWidth;
			    	
			    	iTextHeight = m_font.getHeight();
			    	iBarWidth = iTextWidth = m_font.measureString( szText );
			    	iBarWidth += 6;
			    	
			    	m_arrestBar.set( ( getInnerWidth() - iBarWidth ) >> 1, ( getInnerHeight() - 56 ), iBarWidth, 14 );
			    	pGraphics.drawRect( m_arrestBar, 0xffb822 );
			    	
			    	m_arrestBar.x++;
			    	m_arrestBar.y++;
			    	m_arrestBar.dx -= 2;
			    	m_arrestBar.dy -= 2;
			    	
			    	int iArrestWidth;
			    	
			    	// the bar fills over 3000 ms
			    	iArrestWidth = iStateTime * ( iBarWidth - 2 ) / 3000;
			    	int iRemainingWidth = ( iBarWidth - 2 ) - iArrestWidth;
			    	m_fill.set( m_arrestBar );
			    	m_fill.dx = iArrestWidth;
			    	pGraphics.fillRect( m_fill, 0xce0008 );
			    	m_fill.x += iArrestWidth;
			    	m_fill.dx = iRemainingWidth;
			    	pGraphics.fillRect( m_fill, 0x000000 );
			        pGraphics.drawBitmapStyleText( szText, m_tc2.m_font_white, 
			        							   m_arrestBar.x + ( ( m_arrestBar.dx - iTextWidth ) >> 1 ), m_arrestBar.y + ( ( m_arrestBar.dy - iTextHeight ) >> 1 ) );


				}
				
			}

			int		iTime						= 0,
					iObjectCompleteUntil		= 0,
					iSuccessUntil				= 0,
					iFailureUntil				= 0;

			iTime						= m_game.m_iGameTime;
			iObjectCompleteUntil		= m_game.m_iDisplayObjectiveCompleteUntil;

			// Centred horizontally and placed at (height - 5 lines)/2, which is two and a half
			// text lines above the middle.
			if ( iTime < iObjectCompleteUntil )
			{
		    	String szText;
		    	int iTextWidth;
		    	int iTextHeight;

		    	// render the text
		    	szText = vBaseCanvas.getString( 45 );
		    	
		    	iTextHeight = m_font.getHeight();
		    	iTextWidth = m_font.measureString( szText );
		    	
		    	iX = ( getInnerWidth() - iTextWidth ) >> 1;
		    	iY = ( getInnerHeight() - iTextHeight * 5 ) >> 1;
		    	
		        pGraphics.drawBitmapStyleText( szText, m_tc2.m_font_green, iX, iY );

			}
			
			iSuccessUntil				= m_game.m_iDisplayMissionSuccessUntil;
			iFailureUntil				= m_game.m_iDisplayMissionFailureUntil;

			// Success wins when both timers are active. The backing box is sized from the title
			// width plus 8. It is five lines high for success (title, a blank line, three stats)
			// and one line for failure, with 4 px padding on each side.
			if ( iTime < iSuccessUntil || iTime < iFailureUntil )
			{
		    	String szText;
		    	int iTextWidth;
		    	int iTextHeight;
		    	vBitmapFont bitFont;

		    	if ( iTime < iSuccessUntil )
		    	{
		        	szText = vBaseCanvas.getString( 46 );
		        	bitFont = m_tc2.m_font_green;
		    	}
		    	else
		    	{
		        	szText = vBaseCanvas.getString( 47 );
		        	bitFont = m_tc2.m_font_red;
		    	}

		    	iTextHeight = m_font.getHeight();
		    	iTextWidth = m_font.measureString( szText );

		    	m_missionSuccessRect.dx = iTextWidth+8;

		    	if ( iTime < iSuccessUntil )
		    		m_missionSuccessRect.dy = iTextHeight*5+8;
		    	else
		    		m_missionSuccessRect.dy = iTextHeight+8;

		    	iX = ( getInnerWidth() - iTextWidth ) >> 1;
		    	iY = ( getInnerHeight() - iTextHeight*5 ) >> 1;
		    	
		    	m_missionSuccessRect.x = iX-4;
		    	m_missionSuccessRect.y = iY-4;
		        pGraphics.fillRect( m_missionSuccessRect, 0x000000 );
		        pGraphics.drawBitmapStyleText( szText, bitFont, iX, iY );
		        iY += iTextHeight;

		    	if ( iTime < iSuccessUntil )
		    	{
	    			int iKilled;
	    			int iArrested;
	    			int iEscaped;

	    			iKilled = m_game.getGlobalPropertyInt( 22 );
	    			iArrested = m_game.getGlobalPropertyInt( 23 );
	    			iEscaped = m_game.getGlobalPropertyInt( 24 );

	                m_szBuffer = vBaseCanvas.getString( 48 ) + " " + iKilled;
			        iY += iTextHeight;
			        iTextWidth = m_font.measureString( m_szBuffer );
			    	iX = ( getInnerWidth() - iTextWidth ) >> 1;
			    	pGraphics.drawBitmapStyleText( m_szBuffer, bitFont, iX, iY );

	                m_szBuffer = vBaseCanvas.getString( 49 ) + " " + iArrested;
			        iY += iTextHeight;
			        iTextWidth = m_font.measureString( m_szBuffer );
			    	iX = ( getInnerWidth() - iTextWidth ) >> 1;
			    	pGraphics.drawBitmapStyleText( m_szBuffer, bitFont, iX, iY );

	                m_szBuffer = vBaseCanvas.getString( 50 ) + " " + iEscaped;
			        iY += iTextHeight;
			        iTextWidth = m_font.measureString( m_szBuffer );
			    	iX = ( getInnerWidth() - iTextWidth ) >> 1;
			    	pGraphics.drawBitmapStyleText( m_szBuffer, bitFont, iX, iY );
		    	}

			}
			
			final boolean bStrafeMode;
			final boolean bStealthMode;
			
			// Strafe takes precedence over stealth and is drawn in red; stealth is green. The text
			// is centred three text lines above the bottom.
			bStrafeMode = pPlayer.getProperty( 16 ) != 0;
			bStealthMode = pPlayer.getProperty( 70 ) != 0;
			
			if ( bStrafeMode || bStealthMode )
			{
				final String szText = vBaseCanvas.getString( bStrafeMode ? 34 : 35 );
		    	vBitmapFont bitFont;
		    	
		    	if ( bStrafeMode )
		    		bitFont = m_tc2.m_font_red;
		    	else
		    		bitFont = m_tc2.m_font_green;

		    	int iTextWidth;
		    	int iTextHeight;
		    	iTextHeight = m_font.getHeight();
		    	iTextWidth = m_font.measureString( szText );

		        pGraphics.drawBitmapStyleText( szText, bitFont, ( getInnerWidth() - iTextWidth ) >> 1, getInnerHeight() - iTextHeight * 3 );
			}


		}
		pGraphics.translate( -getInnerX(), -getInnerY() );

		pGraphics.translate( -getOuterX(), -getOuterY() );
		
		super.paint( pGraphics );
	}

	/**
	 * Always returns true, so the key is consumed. Keys within 500 ms of showing a conversation
	 * (or of init) are dropped entirely. The pause action opens pause only while the inventory is
	 * closed.
	 */
	public final boolean onKeyPressed(int usKey, int eAction) throws IOException
	{
		// break out of here if we just popped up the converation window
		if ( vBaseCanvas.getAppTime() - m_iConversationStartTime < 500 )
			return true;

		// open the pause menu
		if ( eAction == 268435456 && !m_game.inventoryIsOpen() )
			setPause();

		// Conversation handling applies only when this window heads the app's window list. Paging
		// actions act on the conversation text, and the action is still forwarded to the game
		// afterwards.
		if ( this == m_tc2.m_windowListHead )
		{
			vWindow			pConvWindow;
			vTextControl	pConvText;

			// conversation window
			if ( ( pConvWindow = (vWindow)getChildCRC32( 963736325 ) ) == null )
				System.out.println( "VASSERT failed ::pConvWindow != null" );

			// ignore this key while the conversation window is hidden
			if ( usKey == 4096 && !pConvWindow.m_bVisible )
				return true;

			if ( pConvWindow.m_bVisible )
			{
				if ( eAction == 131072 )
				{
					if ( ( pConvText = (vTextControl)pConvWindow.getChildCRC32( -585047408 ) ) == null )
						System.out.println( "VASSERT failed ::pConvText != null" );
					
					pConvText.prevPage();
				}
				else if ( eAction == 262144 )
				{
					if ( ( pConvText = (vTextControl)pConvWindow.getChildCRC32( -585047408 ) ) == null )
						System.out.println( "VASSERT failed ::pConvText != null" );
					
					pConvText.nextPage();
				}
			}
		}

		m_game.onKeyPressed( eAction );

		return true;
	}

	/**
	 * Mirrors the press filter: key 4096 is swallowed while the conversation is hidden, but
	 * releases have no 500 ms guard.
	 */
	public final boolean onKeyReleased(int usKey, int eAction) throws IOException
	{
		if ( this == m_tc2.m_windowListHead )
		{
			vWindow			pConvWindow;

			if ( ( pConvWindow = (vWindow)getChildCRC32( 963736325 ) ) == null )
				System.out.println( "VASSERT failed ::pConvWindow != null" );

			// ignore this key while the conversation window is hidden
			if ( usKey == 4096 && !pConvWindow.m_bVisible )
				return true;
		}

		m_game.onKeyReleased( eAction );
		
		return true;
	}
	
	/**
	 * Event 1 pauses the game without opening the dialog. Event 3 pauses and opens the dialog, and
	 * event 4 clears look-ahead; both act only once loading has reached 100 and a level is loaded.
	 * Event 4 also requires this window on top and no running conversation.
	 */
	public final boolean onWindowEvent(int eEvent) throws IOException
	{
		switch ( eEvent )
		{
		case 1:
			m_game.pause( true );
			break;
		case 3:
			if ( m_iAssetsLoaded == 100 && m_game.m_iLevelLoaded != -1 )
			{
				// hide the inventory menu
				m_game.closeInventory();
				
				setPause();
			}
			break;
		case 4:
			if ( m_iAssetsLoaded == 100 && m_game.m_iLevelLoaded != -1 && this == m_tc2.m_windowListHead )
			{
				if ( m_game.m_pSnippet == null )
				{
					// clear out the look ahead
					m_game.m_pPlayerEntity.setProperty( 15, 0 );
					m_game.m_bLookAhead = false;
				}
			}
			break;
		}

		return true;
	}
	
	/**
	 * Resetting m_iConversationStartTime and clearing queued key events keeps a key press already
	 * in flight from instantly paging the new conversation or selecting a response.
	 */
	public final void showConversationWindow( final ConversationSnippet snippet ) throws IOException
	{
		// update the key labels
    	m_tc2.setKeyLabels( 147, 145 );
    	
    	// store the conversation window time because we might ignore inputs for a bit during hiding
    	m_iConversationStartTime = vBaseCanvas.getAppTime();

    	// make sure the controller destroys any enqueued key events
    	m_tc2.clearKeyEvents();
		
		vWindow pConvWindow;
		if ( ( pConvWindow = (vWindow)getChildCRC32( 963736325 ) ) == null )
			System.out.println( "VASSERT failed ::pConvWindow != null" );

		pConvWindow.setOuterDimensions( getInnerWidth(), getInnerHeight() );

		// setup the entry shelf
		final vWindow pResponseShelf;
		if ( ( pResponseShelf = (vWindow)pConvWindow.getChildCRC32( 573643703 ) ) == null )
			System.out.println( "VASSERT failed ::pResponseShelf != null" );
		
		// setup the windows for the conversation
		final vLabel pSpeaker;
		if ( ( pSpeaker = (vLabel)pConvWindow.getChildCRC32( 1226127143 ) ) == null )
			System.out.println( "VASSERT failed ::pSpeaker != null" );

		int iSpeakerCRC32;
		int iFriendlyNameIndex; 
		Definition pDefinition;

		// get the friendly name
		iSpeakerCRC32 = snippet.m_iSpeakerTypeCRC32;
		
		// Looks up the speaker's definition by the snippet's CRC. If that fails, it falls back to
		// the definition of the entity holding the conversation.
		if ( ( pDefinition = m_game.getDefinition( iSpeakerCRC32 ) ) == null )
			pDefinition = m_game.m_pSnippetEntity.m_definition;

		if ( ( iFriendlyNameIndex = pDefinition.m_iFriendlyNameIndex ) != -1 )
		{
			String szFriendlyName;
			szFriendlyName = m_game.getGlobalPropertyString( iFriendlyNameIndex );
			pSpeaker.setText( szFriendlyName, true );
		}
		else
			pSpeaker.setText( "<NoFriendlyName>", true );

		final int[] aiInfo =
		{
			0xffffff,	//  frame color
			0,  		//  window color,
			0,  		//  internal window color,
			1,
			-1, 		//  pivot,
			0,  		//  draw texture,
			1   		//  scrolling text		
		};

		// Removes responses left from a previous snippet before the new ones are appended.
		pResponseShelf.destroyChildren();
		
	   	for ( int i = 0; i < snippet.getResponseCount(); i++)
    	{
    		byte condition;
    		final vLabel pResponse;
    		
    		// A condition of -1 means the response is always offered; otherwise the game's
    		// dependency table decides. Each label's m_iElementCRC32 is set to the response index
    		// i, not its position on the shelf. That way, after filtering,
    		// updateConversationSelection still matches the game's selection index.
    		if ( ( condition = snippet.getResponse( i ).m_iCondition ) == -1 || m_game.getDependencyTable( condition ) )
    		{
    			pResponse = new vLabel( m_tc2, aiInfo );
    		
	    		pResponse.setStyleFlags( 2 );
	    		pResponse.m_iElementCRC32 = i;
	    		pResponse.setText( snippet.getResponse( i ).getString(), true );
	    		
	    		pResponseShelf.addToBack( pResponse );
	        	pResponse.init();
    		}
    	}
	   	
	   	// Frame colours are set before sizing, so the shelf is measured with its final children.
	   	updateConversationSelection();
	   	
	   	pResponseShelf.sizeToChildren();
	   	
		// setup the conversation text
    	final vTextControl pConvText;
    	
		if ( ( pConvText = (vTextControl)pConvWindow.getChildCRC32( -585047408 ) ) == null )
			System.out.println( "VASSERT failed ::pConvText != null" );
    	
    	// the text gets whatever height the speaker and responses leave
		int iMaxHeight;
		// The text gets whatever height is left. For example, an outer height of 320 with a 20 px
		// speaker and a 60 px shelf leaves 236 px.
		iMaxHeight = getOuterHeight() - pSpeaker.getOuterHeight() - pResponseShelf.getOuterHeight() - 4;
    	
		pConvText.setInnerDimensions( 0, iMaxHeight );
    	pConvText.setText( snippet.getString() );

    	pConvText.init();

	   	// Fits the height to its children, then forces the full inner width.
	   	pConvWindow.sizeToChildren();
	   	pConvWindow.setOuterDimensions( getInnerWidth(), pConvWindow.getOuterHeight() );
	   	pConvWindow.m_bVisible = true;
	   	pConvWindow.repaint();

	}

	/**
	 * Undoes showConversationWindow. The text control is freed, then the child at index 0 is
	 * removed and freed until the shelf is empty.
	 */
	public final void hideConversationWindow() throws IOException
	{
		// update the key labels
    	m_tc2.setKeyLabels( -1, 145 );
		
		final vWindow pConvWindow;
		if ( ( pConvWindow = (vWindow)getChildCRC32( 963736325 ) ) == null )
			System.out.println( "VASSERT failed ::pConvWindow != null" );

		// clear out the text control
		final vTextControl pConvText;
		if ( ( pConvText = (vTextControl)pConvWindow.getChildCRC32( -585047408 ) ) == null )
			System.out.println( "VASSERT failed ::pConvText != null" );
		pConvText.free();

		// clear out the response window
		final vWindow pResponseShelf;
		if ( ( pResponseShelf = (vWindow)pConvWindow.getChildCRC32( 573643703 ) ) == null )
			System.out.println( "VASSERT failed ::pResponseShelf != null" );
		
		vUIElement pElem;
		while ( ( pElem = pResponseShelf.getChild( 0 ) ) != null )
		{
			pResponseShelf.remove( pElem );
			pElem.free();
		}

		pConvWindow.m_bVisible = false;
		pConvWindow.repaint();
	}

	/**
	 * Gives the response whose stored index equals m_iSnippetSelection a white frame, and every
	 * other response frame colour 0. It walks m_iListLength children of the shelf.
	 */
	public final void updateConversationSelection()
	{
		final vWindow pConvWindow;
		if ( ( pConvWindow = (vWindow)getChildCRC32( 963736325 ) ) == null )
			System.out.println( "VASSERT failed ::pConvWindow != null" );

		// setup the entry shelf
		final vWindow pResponseShelf;
		if ( ( pResponseShelf = (vWindow)pConvWindow.getChildCRC32( 573643703 ) ) == null )
			System.out.println( "VASSERT failed ::pResponseShelf != null" );

		// update the selection rectangle
		vLabel pResponse;
		int iSelection = m_game.m_iSnippetSelection;

    	for ( int i = 0; i < pResponseShelf.m_iListLength; i++ )
    	{
    		if ( ( pResponse = (vLabel)pResponseShelf.getChild( i ) ) == null )
	        	System.out.println( "VASSERT failed ::pResponse != null" );
    		
    		if (  pResponse.m_iElementCRC32 == iSelection )
    			pResponse.m_iFrameColor = 0xffffff;
    		else
    			pResponse.m_iFrameColor = 0;
    	}

	}


	/**
	 * Shared by the pause key and window event 3. Checking for user ID 1003 keeps the dialog from
	 * opening twice.
	 */
	public final void setPause() throws IOException
	{
		m_game.pause( true );
		// open the pause dialog unless it is already open
		if ( m_tc2.findWindowByUserID( 1003 ) == null )
			m_tc2.openWindow( 1003, false, 0 );
	}
	
	/**
	 * Uses the first free entry (type 0). If all 6 are busy, the entry with the smallest timestamp
	 * is replaced. The oldest scan stops at the first free entry, which is then used.
	 */
	public final void showPoints( int iType, int iNumPoints, int iTime )
	{
		int 	i				= 0,
				iPointText		= 0,
				iOldest			= 0,
				iOldestTime		= Integer.MAX_VALUE,
				iTimeDec		= 0;

		for ( iPointText = 0; iPointText < 6; iPointText++ )
		{
			if ( m_PointText_type[iPointText] == 0 )
				break;
			
			if ( m_PointText_time[iPointText] < iOldestTime )
			{
				iOldestTime = m_PointText_time[iPointText];
				iOldest = iPointText;
			}
		}
		
		int iHeight = 0;
		iHeight = m_tc2.m_font.getHeight();
        m_font.measureString( "T" );
		// paintPoints turns elapsed time into upward offset by multiplying by the same 655 factor
		// that this line divides by. Subtracting iTimeDec from every timestamp therefore lifts
		// each existing entry by about one font height, so the new entry does not overlap them.
		iTimeDec = vBaseCanvas.div( vBaseCanvas.intToFP( iHeight ), 655 ) >> 16;

		for ( i = 0; i < 6; i++ )
		{
			m_PointText_time[i] -= iTimeDec;
		}
		
		if ( iPointText >= 6 )
			iPointText = iOldest;
		
		m_PointText_type[iPointText] = iType;
		m_PointText_value[iPointText] = iNumPoints;
		m_PointText_time[iPointText] = iTime;
	}

	/**
	 * Takes at most 8 arrows per frame and silently drops the rest. The buffer is emptied by each
	 * paint and by load.
	 */
	public final void addEnemyArrow( int iX, int iY )
	{
		if ( m_iEnemyArrowCount < 8 )
		{
			m_enemyArrows[m_iEnemyArrowCount][0] = iX;
			m_enemyArrows[m_iEnemyArrowCount][1] = iY;
			m_iEnemyArrowCount++;
		}
	}

	/**
	 * With no inventory selection, only the equipped weapon (property 6) is drawn at the
	 * bottom-left. Otherwise weapons are stacked upward from the bottom, starting with the
	 * selection.
	 */
	private void paintWeapons( vGraphics pGraphics )
	{
		int iWeapon = 0;
		int iWeaponList = 0;
		Entity pPlayer = m_game.m_pPlayerEntity;
		
		if ( m_game.m_iCurrentInventorySelection == -1 )
		{
			iWeapon = pPlayer.getProperty( 6 );
			m_interfaceSprite.setFrame( iWeapon );
			int iY = getInnerHeight();
			// Row height is the larger of the sprite height and three quarters of it plus 9. For a
			// 20 px sprite that is max(20, 24) = 24.
			iY -= Math.max( m_interfaceSprite.getHeight(), ( 3 * m_interfaceSprite.getHeight() >> 2 ) + 9 );
			paintWeapon( pGraphics, iWeapon, 0, iY, false );
		}
		else
		{
			iWeaponList = m_game.m_iCurrentInventoryList;
			int i, iY;
			
			iY = getInnerHeight();
			
			// walk the 12 weapon slots backwards from the selection
			for ( i = 0; i < 12; i++ )
			{
				// Walks down from the selection and wraps modulo 12; selection 2 visits 2, 1, 0,
				// 11, 10 and so on. Only weapons whose bit is set in m_iCurrentInventoryList are
				// drawn.
				iWeapon = m_game.m_iCurrentInventorySelection-i;
				if ( iWeapon < 0 )
					iWeapon += 12;
				if ( ( iWeaponList & ( 1 << iWeapon ) ) != 0 )
				{
					iY -= Math.max( m_interfaceSprite.getHeight(), ( 3 * m_interfaceSprite.getHeight() >> 2 ) + 9 );

					paintWeapon( pGraphics, iWeapon, 0, iY, true );
					// Stops once fewer than one sprite height remains above the last row.
					if ( iY < m_interfaceSprite.getHeight() )
						break;
				}
			}
		}
		
		return;
	}
	
	/**
	 * The sprite's frame rect is stretched to at least 48 px wide and grown by the same height
	 * rule as paintWeapons, so the background and bar fit the row. Ammo is shown only for weapons
	 * whose attack type is 1.
	 */
	private void paintWeapon( vGraphics pGraphics, int iWeapon, int iX, int iY, boolean bBackground )
	{
		final Entity pPlayer = m_game.m_pPlayerEntity;
		m_interfaceSprite.setFrame( iWeapon );
		m_interfaceSprite.setPosition( iX, iY );

		// get the proper sprite position and draw the sprite
		m_tempRect.set( m_interfaceSprite.m_frameRect );

		// if the quad rect is too small, stretch it out
		m_tempRect.dx = Math.max( m_tempRect.dx, 48 );
		m_tempRect.dy = Math.max( m_tempRect.dy, ( 3 * m_tempRect.dy >> 2 ) + 9 );

    	if ( bBackground )
    	{
    		if ( iWeapon != m_game.m_iCurrentInventorySelection )
    			pGraphics.fillRect( m_tempRect, 0x000000 );
    		else
    		{
    			pGraphics.fillRect( m_tempRect, 0x33394d );
    			pGraphics.drawRect( m_tempRect, 0xffb722 );
    		}
    	}
    	
		m_interfaceSprite.paint( pGraphics );
		
		// figure out how many bullets are left in the clip and the magazine
		final int projectileType = Game.projectile_getAttackType( iWeapon );

		int iAmmoCount 	= 0,
			iClipCount 	= 0,
			iMin 		= 0,
			iMax		= 0;

		if ( projectileType == 1 )
		{
			// get the clip and the bullet count
			iAmmoCount = pPlayer.getProperty( 26+iWeapon );
			iClipCount = pPlayer.getProperty( 38+iWeapon );

	    	// Ammo -1 with no clip gives min 0 and max 1, which draws the red-outlined bar with no
	    	// progress. A clip of 0 with ammo left means reloading: max is the reload time and min
	    	// is the time remaining, and min equals max once reloading is done. Any other case
	    	// counts as loaded (min 1, max 1).
	    	if ( iAmmoCount == -1 && iClipCount <= 0 )
	    	{
	    		iMin = 0;
	    		iMax = 1;
	    	}
	    	else if ( iClipCount == 0 && iAmmoCount != 0 )
	    	{
				// if the gun is still reloading, draw a small loading bar
	    		iMax = m_game.projectile_getReloadTime( iWeapon );
				int iTime = m_game.m_iGameTime;
				int iNextTime = pPlayer.getProperty( 50 + iWeapon );

	    		if ( iTime < iNextTime )
	    			iMin = iNextTime - iTime;
	    		else
	    			iMin = iMax;
	    	}
	    	else
	    	{
	    		// gun's got a clip in it.
	    		iMin = 1;
	    		iMax = 1;
	    	}

	    	// render the ammo available
	    	if ( iMin != -1 )
	    	{
				if (iAmmoCount != -2)
				{
					// The text shows clip and then ammo. Ammo -2 shows "-" instead of a number.
					m_szBuffer = Integer.toString( iClipCount ) + "/" + iAmmoCount;
				}
				else
				{
					m_szBuffer = Integer.toString( iClipCount ) + "/-";
				}
				
		    	int iTextWidth;
		    	int iTextHeight;

		    	iTextHeight = m_font.getHeight();
		    	iTextWidth = m_font.measureString( m_szBuffer );

		    	int		iReloadWidth;
		    	
		    	int 	iReloadBarWidth,
		    			iReloadBarHeight;

		    	iReloadBarWidth = 44;
		    	iReloadBarHeight = 9;
		    	
		    	// The 44 by 9 px bar is centred horizontally in the row, 1 px above its bottom.
		    	m_reloadBar.set(  m_tempRect.x + ( ( m_tempRect.dx - iReloadBarWidth ) >> 1 ), m_tempRect.y + m_tempRect.dy - iReloadBarHeight - 1, iReloadBarWidth, iReloadBarHeight );

		    	if ( iMin < iMax )
		    	{
		    		pGraphics.fillOutlinedRect( m_reloadBar, 0x000000, 0x680000 );

		    		if ( iMin > 0 )
		    		{
						
		    			// draw the reload progress bar
	    				iReloadWidth = iMin * iReloadBarWidth / iMax;
		    			m_fill.set( m_reloadBar );
		    			m_fill.x += iReloadWidth;
		    			m_fill.dx -= iReloadWidth;
		    			m_fill.x++;
		    			m_fill.y++;
		    			m_fill.dx -= 2;
		    			m_fill.dy -= 2;
		    	    	pGraphics.fillRect( m_fill, 0xfe0000 );
		    		}

		    		
		    	}
		    	else
		    	{
		    		// draw a green dark box around the reload rect
		    		pGraphics.fillOutlinedRect( m_reloadBar, 0x000000, 0x2c8d00 );
		    	}
		    	
		    	pGraphics.drawBitmapStyleText( m_szBuffer, m_tc2.m_font_white, 
		    			m_reloadBar.x + ( ( m_reloadBar.dx - iTextWidth ) >> 1 ), m_reloadBar.y + ( ( m_reloadBar.dy - iTextHeight ) >> 1 ) - 1 );
	    	}
		}

	}	
	/**
	 * Each active entry is shown for 3000 time units and then freed by setting its type back to 0.
	 * Its type picks the font and the global string appended to the value. The text is
	 * right-aligned 2 px from the edge and rises from iStartY as time passes.
	 */
	private void paintPoints( vGraphics pGraphics, int iStartY )
	{
		int 	iTime		= 0;

		iTime = m_game.m_iGameTime;

		int iPointText = 0;
		int iElapsed = 0;
		int iStringID = 0;
		int iX = 0;
		int iY = 0;
		vBitmapFont bitFont = m_tc2.m_font_white;
		int iOffset = 0;
		int iTextWidth = 0;

		for ( iPointText = 0; iPointText < 6; iPointText++ )
		{
			if ( m_PointText_type[iPointText] != 0 )
			{
				iElapsed = iTime - m_PointText_time[iPointText];
				if ( iElapsed >= 3000 )
					m_PointText_type[iPointText] = 0;
				else
				{
					iOffset = vBaseCanvas.mul( iElapsed<<16, 655 ) >> 16;

					switch ( m_PointText_type[iPointText] )
		    		{
		    		case 1:
		    			bitFont = m_tc2.m_font_red;
		    			iStringID = 14;
		    			break;
		    		case 2:
		    			bitFont = m_tc2.m_font_green;
		    			iStringID = 13;
		    			break;
		    		case 3:
		    			bitFont = m_tc2.m_font_white;
		    			iStringID = 15;
		    			break;
		    		}

					m_szBuffer = "+" + m_PointText_value[iPointText] + " " + m_game.getGlobalPropertyString( iStringID );
			        iTextWidth = m_font.measureString( m_szBuffer ) + 1;
					iX = getOuterWidth() - iTextWidth - 2;
					iY = iStartY - 0 - iOffset;

			        pGraphics.drawBitmapStyleText( m_szBuffer, bitFont, iX, iY );
				}
			}
		}
	}	
	
	/**
	 * Parallel arrays for the six point-text entries, kept together by index. A type of 0 marks an
	 * entry as free.
	 */
	private int[]					m_PointText_time				= new int[6];
	private int[]					m_PointText_type				= new int[6];
	private int[]					m_PointText_value				= new int[6];
	/**
	 * Up to 8 (x, y) arrow targets, with m_iEnemyArrowCount entries in use.
	 */
	private int[][]					m_enemyArrows					= new int[8][2];
	private int						m_iEnemyArrowCount;
	/**
	 * Tick of the last conversation show or init, used by onKeyPressed's 500 ms guard.
	 */
	private int						m_iConversationStartTime;

	/**
	 * Last progress value returned by load; 100 means done.
	 */
	private int 				m_iAssetsLoaded						= 0;

	private Game 		m_game;

	private vRect 		m_repaintRect					= new vRect();
	
	private vSprite 	m_interfaceSprite;
	private vBitmapFont	m_font;

    /**
     * Scratch rectangles reused on every paint instead of being allocated each frame.
     */
    private vRect		m_tempRect						= new vRect();
    private vRect		m_reloadBar						= new vRect();
    private vRect		m_fill							= new vRect();
    private vRect		m_arrestBar						= new vRect();
    private String 		m_szBuffer 						= new String();
}
