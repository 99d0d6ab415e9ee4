/*
 * Drives the front-end screens as one window that swaps in a child layout per menu number: startup
 * splash and intro, main menu, save slots, name entry, options, help pages, two stores, payroll,
 * statistics, training, evidence and scrolling text. openMenu loads the layout for a menu id,
 * sizes and places it, picks key labels and sets the per-menu fields. onIdle then advances timers,
 * staged image preloading and the two animations. onKeyPressed dispatches on m_iMenu and usually
 * moves on through TC2App.openMenu or returnToPrevious. paint draws per-menu boxes beneath the
 * layout's children and popups above them; game data is read and written through Game global
 * properties and the player entity's properties. The menus share fields such as m_iSelection,
 * m_iPopupSelection, m_tempRect and m_szBuffer, so openMenu must run before input or painting for
 * a menu.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

public final class MenuWindow extends vWindow
{
	/**
	 * Keeps the app, the game and the app's preference object; m_iMenu starts at 20 until the
	 * first openMenu call replaces it.
	 */
	public MenuWindow(Game game, TC2App tc2)
	{
		super(tc2, 0);
    	m_tc2 = tc2;
    	m_game = game;
    	m_gamePref = m_tc2.m_gamePref;
    	m_iMenu = 20;
    	m_iUserID = 1000;

		m_tc2.setKeyLabels(-1, -1);
	}
 
	/**
	 * Runs the base element setup first so the child tree exists, then caches the pause popup
	 * child; it may be null, and onIdle, onKeyPressed, paint and onWindowEvent each check for that
	 * before using it.
	 */
	protected final void	initElement() throws IOException
	{
		super.initElement();
		m_menuPausePop = (vWindow)getChildCRC32(1073707119);
	}
	
    /**
     * Releases sounds and tells the game the menu window is closing before the base destructor
     * tears the window down.
     */
    public final void	destructor() throws IOException
	{
		m_tc2.unloadSoundResources();
		m_game.menuWindowClosing();
		super.destructor();
	}
	
	/**
	 * Loads menu resources in ordered stages and returns a progress percentage (20, 40, 50, 80,
	 * then 100 for stage 4 and beyond); callers step iStage from 0 until 100 comes back. Stage 2
	 * positions the logo loaded in stage 0 and stage 4 places the statue from stage 0, so the
	 * stages must run in order.
	 */
	public final int	load(int iStage) throws IOException
	{
		switch (iStage)
		{
		case 0:
			m_pGameLogo = m_tc2.loadSprite(180, 3, -1, -1, -1, -1);
			m_pStatue = m_tc2.loadSprite(180, 4, -1, -1, -1, -1);
			return 20;
		case 1:
			m_spMenuArrowL = vBaseCanvas.loadImage(180, 5);
			m_spMenuArrowR = vBaseCanvas.loadImage(180, 6);
			m_spTrash = vBaseCanvas.loadImage(180, 9);
			return 40;
		case 2:
			// Centers the logo horizontally; openMenu later changes only its Y.
			m_pGameLogo.setPosition((getInnerWidth() - m_pGameLogo.getWidth()) >> 1, 0);
			m_pInterfaceSprite = m_tc2.loadSprite(180, 10, -1, -1, 180, 11);
			m_pInterfaceAmmoSprite = m_tc2.loadSprite(180, 12, -1, -1, 180, 13);
			return 50;
		case 3:
			int[] aiInfo = new int[7];
			aiInfo[0] = 0xFF0000;
			aiInfo[1] = 0;
			aiInfo[2] = 0;
			aiInfo[3] = 0;
			aiInfo[4] = 0;
			aiInfo[5] = 0;
			aiInfo[6] = 0;
		
			// Builds the single scratch label that every paint helper reuses, setting its text,
			// color and position again before each draw.
			m_pMenuLabel = new vLabel(m_tc2, aiInfo);
			m_pMenuLabel.init();

			return 80;
		case 4:
			// reset statue
			m_pStatue.setPosition(0, getOuterHeight() - m_pStatue.getHeight());
			
			// Clears any partly typed code so the digit sequence handled on menu 9 starts fresh.
			m_iCheatCode = 0;
			m_bCheatInputEnabled = false;
			return 100;
		case 5:
			return 100;
		default:
			return 100;
		}
	}
	
	/**
	 * Replaces the current layout with layout iMenu from resource 181 and prepares it. It frees
	 * the previous layout, loads resources when needed, positions and sizes the new layout,
	 * chooses key labels and initializes the per-menu fields that onIdle, onKeyPressed and paint
	 * read. It ends by clearing buffered keys and stamping m_iStartTime, which the timed menus
	 * compare against.
	 */
	public final void	openMenu(int iMenu) throws IOException
	{
		// reset everything
		if (getOuterWidth() != m_tc2.getWidth() || getOuterHeight() != m_tc2.getScreenHeight())
		{
			setOuterDimensions(m_tc2.getWidth(), m_tc2.getScreenHeight());
			repaint();
		}	
		
		// Repainting before free marks the old layout's area dirty so it is erased on the next
		// paint.
		if (m_pCurrentMenu != null)
		{
			// erase old menu
			m_pCurrentMenu.repaint();
			
			// delete resources
			m_pCurrentMenu.free();
			remove(m_pCurrentMenu);
			m_pCurrentMenu = null;
		}

		// The intro images are only loaded for menu 1; dropping the references here lets them be
		// released when any other menu opens.
		m_spMforma = null;
		m_spCategory = null;
		
		// Menus 3 and up draw the logo and statue, so all load stages run synchronously here if
		// load was never called.
		if (iMenu >= 3 && m_pGameLogo == null)
		{
			// resources not preloaded
			int iStage = 0;
			while(load(iStage) < 100)
				iStage++;
		}

		m_pCurrentMenu = m_tc2.getUIFile(181, iMenu);
		// addToBack puts the layout in the child list so super.paint draws it; paint draws its
		// per-menu boxes before super.paint, so the layout's labels land on top of them.
		addToBack(m_pCurrentMenu);
		
		// Menus above 3 reserve the logo height as a header and place content below it; menu 3
		// uses no header and centers the logo vertically in the switch below.
		if (iMenu >= 3)
		{
			if (iMenu > 3)
				m_iHeaderHeight = m_pGameLogo.getHeight();
			else
				m_iHeaderHeight = 0;
				
			m_pGameLogo.setPosition(m_pGameLogo.m_iPosX, 0);
		}
			
		if (iMenu == 0)
		{
			m_tc2.createKeyLabels(0xFF0000, 0x4E0000, 0, 0, true);
			setOuterDimensions(getOuterWidth(), m_tc2.getScreenHeight());
		}	
		else if (iMenu >= 4)
		{
			m_tc2.createKeyLabels(0xFF0000, 0x4E0000, 0, 0, false);
			setOuterDimensions(getOuterWidth(), m_tc2.getScreenHeight());
			
			// place statue at the bottom left
			m_pStatue.setPosition(0, getOuterHeight() - m_pStatue.getHeight());
		}

		// Menus 0 to 3 fill the window, 18 spans the full width below the header, 11 and 12 sit 1
		// pixel in from each side, and the rest keep a 10-pixel side margin below the header; e.g.
		// a 176-wide window gives a 156-wide layout at X 10.
		switch (iMenu)
		{
		case 0:
		case 1:
		case 2:
			m_pCurrentMenu.setPosition(0, 0);
			m_pCurrentMenu.setOuterDimensions(getInnerWidth(), getInnerHeight());
			break;
		case 3:
			m_pCurrentMenu.setPosition(0, 0);
			m_pCurrentMenu.setOuterDimensions(getInnerWidth(), getInnerHeight());
			m_pGameLogo.setPosition(m_pGameLogo.m_iPosX, (getInnerHeight() - m_pGameLogo.getHeight()) >> 1);
			break;
		case 6:
			m_pCurrentMenu.setPosition(10, m_iHeaderHeight);
			m_pCurrentMenu.setOuterDimensions(getInnerWidth() - 20, getInnerHeight() - m_iHeaderHeight);
			break;
		case 11:
		case 12:
		{
			// For the two store menus one child window gets a fixed 50-pixel height before the
			// layout itself is placed.
			vWindow win = (vWindow)m_pCurrentMenu.getChildCRC32(-1399239866);
			win.setOuterDimensions(0, 50);
			
			m_pCurrentMenu.setPosition(1, m_iHeaderHeight);
			m_pCurrentMenu.setOuterDimensions(getInnerWidth() - 2, getInnerHeight() - m_iHeaderHeight + 1);
			break;
		}
		case 18:
			m_pCurrentMenu.setPosition(0, m_iHeaderHeight);
			m_pCurrentMenu.setOuterDimensions(getInnerWidth(), getInnerHeight() - m_iHeaderHeight);
			break;
		default:
			m_pCurrentMenu.setPosition(10, m_iHeaderHeight);
			m_pCurrentMenu.setOuterDimensions(getInnerWidth() - 20, getInnerHeight() - m_iHeaderHeight);
			break;
		}
		// init runs after sizing so the children lay out against the final dimensions; the repaint
		// area then defaults to the whole layout, and several cases below narrow it.
		m_pCurrentMenu.init();
		m_repaintRect.set(m_pCurrentMenu.m_windowRect);
		m_iMenu = iMenu;
		
		// set key labels
		switch (iMenu)
		{
		case 0:
		case 1:
		case 2:
		case 3:
			m_tc2.setKeyLabels(-1, -1);
			break;
		case 4:
			m_tc2.setKeyLabels(147, 148);
			break;
		case 8:
			m_tc2.setKeyLabels(179, 146);
			break;
		case 9:
		case 10:
		case 14:
			m_tc2.setKeyLabels(-1, 146);
			break;
		case 18:
			m_tc2.setKeyLabels(147, -1);
			break;
		default:
			m_tc2.setKeyLabels(147, 146);
			break;
		}

		switch (iMenu)
		{
		case 0:
			m_tc2.stopAllSounds();
			break;
		case 1:
			// -1 makes the intro animation in onIdle take its first timestamp on the next idle
			// call instead of using a stale one.
			m_iLastUpdateTime = -1;

			// load intro logo images
			m_spMforma = vBaseCanvas.loadImage(180, 1);
			m_spCategory = vBaseCanvas.loadImage(180, 2);

			// The logo starts at the right edge and slides left to m_iMinX, the X that centers it:
			// a 176-wide window and a 120-wide image give m_iMinX 28.
			m_iMpos = getOuterWidth();
			m_iMinX = (getOuterWidth()  - m_spMforma.getWidth()) >> 1;
			m_iCategoryCounter = 0;
			break;
		case 2:
			// Menu 2 creates a fresh Game and data set, replacing the game passed to the
			// constructor.
			m_game = m_tc2.createGame();
			m_tc2.initData();
			break;
		case 3:
		{
			// Starts staged image preloading; onIdle runs one stage per call and sets 2 when done,
			// and the splash waits for 2 before opening menu 4.
			m_iPreloadResources = 1;
			
			vLabel pPrompt = (vLabel)m_pCurrentMenu.getChildCRC32(410066494);
			if (pPrompt == null)
				System.out.println("VASSERT failed ::pPrompt != null");
			pPrompt.setText(165, true);
			break;
		}
		case 4:
			// The main menu opens on the first of five items; setMenuSelection also builds the
			// highlight box that paint draws.
			m_iSelection = 0;
			m_iPopupSelection = 0;
			
			setMenuSelection(m_iSelection, 5);
			// The stored sound preference is applied before asking for the theme so playMenuTheme
			// runs with the current setting.
			m_tc2.enableSound(m_gamePref.iSoundEnabled == 1);
			playMenuTheme();
			break;
		case 5:
		{
			vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(351066823);
			int iY = pLabel.getAbsolutePositionY();
			
			// The repaint area covers the three slots and their trash icons: a 130-wide slot, a
			// 4-pixel gap, the icon and 2 pixels of outline. Its 111-pixel height reaches past the
			// third slot's bottom at 22 + 60 + 27 = 109 below the label.
			m_repaintRect.set((getOuterWidth() - 152) >> 1, iY, 130 + 4 + m_spTrash.getWidth() + 2, 111);

			// load slot names
			m_iSavedGames = 0;
			for (int i=0; i<3; i++)
			{
				if (m_game.hasSavedDataForSlot(i))
				{
					m_game.loadSlot(i, true);
					m_szNames[i] = new String(m_game.m_szName);
					m_iSavedGames |= (1 << i);
				}
			}
			
			// The load screen always starts on slot 0 outside delete mode.
			m_bDeleteSelected = false;
			m_iSelection = 0;
			break;
		}
		case 6:
			// The name typed here becomes the new save's name; m_iSelection still holds the slot
			// chosen on menu 5, and onKeyPressed passes it on as the deferred slot.
			m_pTextEntry = (vTextEntry)m_pCurrentMenu.getChildCRC32(-2146921549);
			if (m_pTextEntry == null)
				System.out.println("VASSERT failed ::m_pTextEntry != null");
			m_pTextEntry.setText("");
			break;
		case 8:
		{
			m_iSelection = 0;
			m_iPopupSelection = 0;
			
			vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(1469927595);
			// The sound flag (0 or 1) picks string 140 or 141, and the difficulty (0 to 2) picks
			// 142 to 144.
			pLabel.setText(vBaseCanvas.getString(140 + m_gamePref.iSoundEnabled), true);
			
			pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(-829161199);
			pLabel.setText(vBaseCanvas.getString(142 + m_gamePref.iDifficulty), true);
			
			setMenuSelection(m_iSelection, 2);
			break;
		}
		case 9:
		case 10:
		{
			// Help and about start on page 0; the text control is freed and re-initialized to the
			// height left below the header label, less a 10-pixel margin.
			m_iHelpAboutPage = 0;
			
			vLabel pAboutLabel = (vLabel)m_pCurrentMenu.getChildCRC32(351066823);
			int iY = pAboutLabel.getAbsolutePositionY();

			vTextControl pText = (vTextControl)m_pCurrentMenu.getChildCRC32(-1569513538);
			if (pText == null)
				System.out.println("VASSERT failed ::pText != null");
			pText.free();
			// Example: a window 220 tall with the label at Y 40 and 13 tall leaves 220 - 53 - 10 =
			// 157 pixels for text.
			pText.setInnerDimensions(0, getOuterHeight() - (iY + pAboutLabel.getOuterHeight()) - 10);
			pText.init();
			break;
		}
		case 11:
		case 12:
		{
			// get items in inventory
			m_iWeaponList = m_game.m_pPlayerEntity.getProperty(5);
			
			// get reputation statistic
			int iRep = m_game.getGlobalPropertyInt(31) - m_game.getGlobalPropertyInt(32);
			
			// update reputation display
			vLabel label = (vLabel)m_pCurrentMenu.getChildCRC32(-1719713796);
			if (label == null)
				System.out.println("VASSERT failed ::label != null");
			// Shown in parentheses, e.g. (-15) when property 32 exceeds property 31 by 15.
			m_szBuffer = "(" + iRep + ")";
			label.setText(m_szBuffer, true);

			// update store window size
			vWindow window = (vWindow)m_pCurrentMenu.getChildCRC32(120710066);
			if (window == null)
				System.out.println("VASSERT failed ::window != null");
			window.sizeToChildren();
			
			// setup store items
			// weaponID, minRep
			m_iStoreItems[0][0] = 7;
			m_iStoreItems[0][1] = 0;
			m_iStoreItems[0][2] = 250;		// cost of item
			m_iStoreItems[0][3] = 0;		// cost of refill ammo
			
			m_iStoreItems[1][0] = 1;
			m_iStoreItems[1][1] = 0;
			m_iStoreItems[1][2] = 500;
			m_iStoreItems[1][3] = 50;
			
			// Menu 11 thresholds are zero or positive and need reputation at or above them; menu
			// 12 thresholds are zero or negative and need reputation at or below them, as checked
			// in updateArmoryPawnShop.
			if (iMenu == 11)
			{
				m_iStoreItems[2][0] = 2;
				m_iStoreItems[2][1] = 10;
				m_iStoreItems[2][2] = 1000;
				m_iStoreItems[2][3] = 100;
				
				m_iStoreItems[3][0] = 4;
				m_iStoreItems[3][1] = 50;
				m_iStoreItems[3][2] = 2500;
				m_iStoreItems[3][3] = 200;

				m_iStoreItems[4][0] = 8;
				m_iStoreItems[4][1] = 100;
				m_iStoreItems[4][2] = 250;
				m_iStoreItems[4][3] = 250;
				
				m_iStoreItems[5][0] = 10;
				m_iStoreItems[5][1] = 250;
				m_iStoreItems[5][2] = 10000;
				m_iStoreItems[5][3] = 200;
				
				m_iStoreItems[6][0] = 13;
				m_iStoreItems[6][1] = 50;
				m_iStoreItems[6][2] = 500;
				m_iStoreItems[6][3] = 500;
				
				m_iMaxStoreItems = 7;
			}
			else
			{
				m_iStoreItems[2][0] = 6;
				m_iStoreItems[2][1] = -50;
				m_iStoreItems[2][2] = 250;
				m_iStoreItems[2][3] = 0;	// special case, handled differently than other items
				
				m_iStoreItems[3][0] = 3;
				m_iStoreItems[3][1] = -100;
				m_iStoreItems[3][2] = 5000;
				m_iStoreItems[3][3] = 250;

				m_iStoreItems[4][0] = 9;
				m_iStoreItems[4][1] = -250;
				m_iStoreItems[4][2] = 500;
				m_iStoreItems[4][3] = 500;
				
				m_iStoreItems[5][0] = 5;
				m_iStoreItems[5][1] = -500;
				m_iStoreItems[5][2] = 15000;
				m_iStoreItems[5][3] = 2500;
				
				m_iStoreItems[6][0] = 13;
				m_iStoreItems[6][1] = -100;
				m_iStoreItems[6][2] = 1000;
				m_iStoreItems[6][3] = 1000;
				
				m_iMaxStoreItems = 7;

				// Row 2 is removed before row 0 because removeShopItem shifts later rows up;
				// removing row 0 first would move item 6 to row 1.
				if ((m_iWeaponList & (1 << 6)) != 0)
				{
					// remove item 6 from the inventory if already owned
					removeShopItem(2);
				}
			}
			
			// Row 0 holds item 7 in both lists; it is dropped on menu 12 always and on menu 11
			// once bit 7 is in the weapon list.
			if ((iMenu == 12) || ((m_iWeaponList & (1 << 7)) != 0))
			{
				removeShopItem(0);
			}
			
			// The last row is item 13 in both lists and removals only shift rows up, so
			// decrementing the count hides that item when property 63 is 500, the value a purchase
			// sets.
			int iArmorHP = m_game.m_pPlayerEntity.getProperty(63);
			if (iArmorHP == 500)
			{
				m_iMaxStoreItems--;			// remove last item (armor)
			}
			
			// start at first item
			m_iSelection = 0;
			// Fills labels, prices and key labels for the first remaining row.
			updateArmoryPawnShop(m_iSelection);
			break;
		}
		case 13:
			// get salary
			m_iSalary = m_game.getGlobalPropertyInt(30) * 50;
			break;
		case 14:
		{
			// update statistics
			int iTemp;
			
			// The labels show properties 29, 31 and 32, the difference 31 - 32, and property 2
			// formatted by setMoneyString.
			vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(-989894026);
			if (pLabel == null)
				System.out.println("VASSERT failed ::pLabel != null");
			iTemp = m_game.getGlobalPropertyInt(29);
			m_szBuffer = Integer.toString(iTemp);
			pLabel.setText(m_szBuffer, true);
			
			pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(-1083584727);
			if (pLabel == null)
				System.out.println("VASSERT failed ::pLabel != null");
			iTemp = m_game.getGlobalPropertyInt(31);
			m_szBuffer = Integer.toString(iTemp);
			pLabel.setText(m_szBuffer, true);
			
			pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(-1876010440);
			if (pLabel == null)
				System.out.println("VASSERT failed ::pLabel != null");
			iTemp = m_game.getGlobalPropertyInt(32);
			m_szBuffer = Integer.toString(iTemp);
			pLabel.setText(m_szBuffer, true);
			
			pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(507001047);
			if (pLabel == null)
				System.out.println("VASSERT failed ::pLabel != null");
			iTemp = m_game.getGlobalPropertyInt(31) - m_game.getGlobalPropertyInt(32);
			m_szBuffer = Integer.toString(iTemp);
			pLabel.setText(m_szBuffer, true);
			
			pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(1285410121);
			if (pLabel == null)
				System.out.println("VASSERT failed ::pLabel != null");
			iTemp = m_game.getGlobalPropertyInt(2);
			setMoneyString(pLabel, iTemp);
			break;
		}
		case 15:
		{
			vLabel pTrainLabel = (vLabel)m_pCurrentMenu.getChildCRC32(351066823);
			int iY = pTrainLabel.getAbsolutePositionY();
			// The repaint area starts just below the header label plus a 4-pixel gap and covers
			// the rows drawn by paintTrainMenu.
			iY += pTrainLabel.getOuterHeight() + 5 - 1;
		
			m_repaintRect.set(0, iY, getOuterWidth(), getOuterHeight() - iY);

			// Column 0 of each stat row starts at the game's current value for properties 4, 5 and
			// 6; the pool of points to spend comes from the game.
			m_iTrainPtsAvailable = m_game.getStatPointsAvailable();
			m_iTrainStats[0][0] = m_game.getGlobalPropertyInt(4);
			m_iTrainStats[1][0] = m_game.getGlobalPropertyInt(5);
			m_iTrainStats[2][0] = m_game.getGlobalPropertyInt(6);
			m_iSelection = 0;
			break;
		}
		case 16:
		case 17:
		{
			vLabel pEvidenceLabel = (vLabel)m_pCurrentMenu.getChildCRC32(351066823);
			int iY = pEvidenceLabel.getAbsolutePositionY();
			iY += 24;
		
			m_repaintRect.set(0, iY, getOuterWidth(), getOuterHeight() - iY);
			m_iSelection = 0;
			
			// Every unit in properties 25 to 28 starts on the turn-in side and the keep counts
			// start at 0; keys then move units between the two columns.
			m_iTurnInItem[0] = m_game.getGlobalPropertyInt(25);
			m_iTurnInItem[1] = m_game.getGlobalPropertyInt(26);
			m_iTurnInItem[2] = m_game.getGlobalPropertyInt(27);
			m_iTurnInItem[3] = m_game.getGlobalPropertyInt(28);
		
			m_iKeepItem[0] = 0;
			m_iKeepItem[1] = 0;
			m_iKeepItem[2] = 0;
			m_iKeepItem[3] = 0;
			break;
		}
		case 18:
		{
			playMenuTheme();
			// The text control gets a 1000-pixel height before init so all text lays out, then is
			// placed at the layout's bottom edge so it scrolls up into view.
			vTextControl pCreditsText = (vTextControl)m_pCurrentMenu.getChildCRC32(-1838041901);
			if (pCreditsText == null)
				System.out.println("VASSERT failed ::pCreditsText != null");

			pCreditsText.setOuterDimensions(getOuterWidth(), 1000);
			pCreditsText.init();

			// set starting position
			int iX = pCreditsText.getAbsolutePositionX();
			pCreditsText.setPosition(iX, m_pCurrentMenu.getOuterHeight());
			
			// -1 makes onIdle take a fresh timestamp on its first call.
			m_iLastUpdateTime = -1;
			m_iCreditsPos = m_pCurrentMenu.getOuterHeight();
			// Scrolling ends once the text's top has moved above 0 by its full height. Example:
			// layout height 300 and text 1000 tall give 1300 pixels of travel, 65 seconds at 20
			// pixels per second, stored as 65000 ms below.
			m_iMinY = 0 - pCreditsText.getOuterHeight();
			
			// find length of scrolling animation
			m_iTotalScrollTime = (m_iCreditsPos - m_iMinY) / 20;
			
			// need time in ms
			m_iTotalScrollTime *= 1000;
			break;
		}
		default:
			System.out.println("VASSERT failed ::false");
			break;
		}

		// clear buffered keys when opening window
	    m_tc2.clearKeyEvents();
	    // onIdle times menus 0, 2 and 3 from this stamp, and menu 1 uses it for its 3-second
	    // minimum.
	    m_iStartTime = vBaseCanvas.getAppTime();
		repaint();
	}
	
	/**
	 * Called repeatedly with the current app time. Keeps the menu theme playing, holds everything
	 * while the pause popup is up, follows screen size changes, runs one preload stage per call
	 * while preloading, then advances the current menu's timer or animation.
	 */
	public final void	onIdle(int iTime) throws IOException
	{
		// The theme is only checked when not paused, on menus 3 and up, with sound enabled and
		// once the app's load status is 100.
		if ((m_menuPausePop == null || m_menuPausePop.m_bVisible != true) && m_iMenu >= 3 && m_gamePref.iSoundEnabled != 0 && m_tc2.m_iLoadStatus == 100)
			playMenuTheme();  // check if menu theme needs to be restarted

		if (m_menuPausePop != null && m_menuPausePop.m_bVisible == true)
			return;
			
		if (getOuterWidth() != m_tc2.getWidth() || getOuterHeight() != m_tc2.getScreenHeight())
		{
			setOuterDimensions(m_tc2.getWidth(), m_tc2.getScreenHeight());
			repaint();
		}	
	
		// Each call runs one preload stage and shows that stage's prompt (string 166 plus the
		// stage) on the splash; any return other than 100 means more stages remain, so the rest of
		// onIdle is skipped until loading finishes.
		if (m_iPreloadResources == 1)
		{
			int iComplete = m_tc2.preloadImages(m_iPreloadImagesStage);

			if (m_iMenu == 3)
			{
				vLabel pPrompt = (vLabel)m_pCurrentMenu.getChildCRC32(410066494);
				if (pPrompt == null)
					System.out.println("VASSERT failed ::pPrompt != null");
				pPrompt.setText(166 + m_iPreloadImagesStage, true);
				pPrompt.repaint();
			}	
			m_iPreloadImagesStage++;

			if (iComplete != 100)
				return;
				
			// State 2 unblocks key input on menus 1 to 3 and lets the splash timer move on.
			m_iPreloadResources = 2;
			
			if (m_iMenu == 3)
			{
				vLabel pPrompt = (vLabel)m_pCurrentMenu.getChildCRC32(410066494);
				if (pPrompt == null)
					System.out.println("VASSERT failed ::pPrompt != null");
				pPrompt.m_bVisible = false;
			}	
			return;
		}
	
		switch (m_iMenu)
		{
		case 0:
			// Menu 0 quits the app 2 seconds after opening unless a key release does it sooner.
			if (iTime - m_iStartTime > 2000)
			{
				m_tc2.exit();
				return;
			}
			break;
		case 1:
		{
			int iCurrentTime = vBaseCanvas.getAppTime();
			if (m_iLastUpdateTime == -1)
				m_iLastUpdateTime = iCurrentTime;
			int iDeltaTime = iCurrentTime - m_iLastUpdateTime;
			
			// Moves on only after 3 seconds and after both the slide and the reveal have finished.
			if (iCurrentTime - m_iStartTime > 3000 && m_iMpos == m_iMinX && (m_spCategory == null || m_iCategoryCounter == m_spCategory.getWidth()))
			{
				m_tc2.openMenu(2, true, 2);
				return;
			}
			
			int iOldMPos = m_iMpos;
			int iOldCategoryCounter = m_iCategoryCounter;
			
			// m_iMpos uses an integer to step by 160 pixels per sec
			int iPixels = iDeltaTime * 160 / 1000;
	
			// update last update time, taking into account part pixels the round off causes
			m_iLastUpdateTime += iPixels * 1000/160;
			
			// Example: 33 ms since the last update gives 5 pixels (5.28 truncated) and advances
			// the stamp by 31 ms, so the leftover 2 ms count toward the next step. The logo slides
			// first; the category image grows only once the logo has reached m_iMinX.
			if (m_iMpos > m_iMinX)
			{
				m_iMpos -= iPixels;
				if (m_iMpos < m_iMinX)
					m_iMpos = m_iMinX;
			}
			else if (m_spCategory != null && m_iCategoryCounter < m_spCategory.getWidth())
			{
				m_iCategoryCounter += iPixels;
				if (m_iCategoryCounter > m_spCategory.getWidth())
					m_iCategoryCounter = m_spCategory.getWidth();
			}
			
			// The repaints below mark only the strips that changed; paintMFormaIntro draws them
			// with the same geometry.
			int iY = (getOuterHeight() - m_spMforma.getHeight()) >> 1;
			
			// draw logo
			if (iOldMPos != m_iMpos)
			{
				// Marks the 24-pixel leading strip at the logo's current X, then the tail from
				// there up to the logo's final right edge.
				m_tempRect.set(m_iMpos, iY, 24, m_spMforma.getHeight());
				repaint(m_tempRect);

				int sWidth = (m_iMinX + m_spMforma.getWidth()) - m_iMpos - 24;
				if (sWidth > 0)
				{
					m_tempRect.x = m_iMpos + 24;
					m_tempRect.y = iY;
					m_tempRect.dx = sWidth;
					m_tempRect.dy = m_spMforma.getHeight();
					repaint(m_tempRect);
				}	
			}

			// draw category
			if (iOldCategoryCounter != m_iCategoryCounter && m_spCategory != null)
			{
				iY = iY + m_spMforma.getHeight();
				if (m_iCategoryCounter > 0)
				{
					// The category area grows from its center: a counter of 40 in a 176-wide
					// window covers X 68 to 108.
					m_tempRect.x = (getOuterWidth() - m_iCategoryCounter) >> 1;
					m_tempRect.y = iY;
					m_tempRect.dx = m_iCategoryCounter;
					m_tempRect.dy = m_spCategory.getHeight();
					repaint(m_tempRect);
				}
			}
			break;
		}
		case 2:
			if (iTime - m_iStartTime > 2000)
			{
				m_tc2.openMenu(3, true, 2);
				return;
			}
			break;
		case 3:
			// The splash waits both 2 seconds and for preloading to reach state 2 before the main
			// menu opens.
			if (iTime - m_iStartTime > 2000 && m_iPreloadResources == 2)
			{
				m_tc2.openMenu(4, true, 2);
				return;
			}
			break;
		case 6:
			m_pTextEntry.onIdle(iTime);
			break;
		case 18:
		{
			int iCurrentTime = vBaseCanvas.getAppTime();
			if (m_iLastUpdateTime == -1)
				m_iLastUpdateTime = iCurrentTime;
			int iDeltaTime = iCurrentTime - m_iLastUpdateTime;
			
			// 20 pixels per second with the same remainder carry as the intro: 70 ms gives 1 pixel
			// and advances the stamp 50 ms, keeping 20 ms.
			int iPixels = iDeltaTime * 20 / 1000;
		
			// update last update time, taking into account part pixels the round off causes
			m_iLastUpdateTime += iPixels * 1000/20;
		
			// Each step moves the text up and repaints the area set in openMenu; once the position
			// reaches m_iMinY the main menu opens.
			if (m_iCreditsPos > m_iMinY)
			{
				m_iCreditsPos -= iPixels;
				
				vTextControl pCreditsText = (vTextControl)m_pCurrentMenu.getChildCRC32(-1838041901);
				if (pCreditsText == null)
					System.out.println("VASSERT failed ::pCreditsText != null");
				
				// set current position
				int iX = pCreditsText.getAbsolutePositionX();
				pCreditsText.setPosition(iX, m_iCreditsPos);
				
				repaint(m_repaintRect);
				return;
			}
			
			m_tc2.openMenu(4, true, 2);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Menus 0 to 3 only set m_bQuitApp on a press, so the app exits on the release that follows.
	 */
	public final boolean	onKeyReleased(int usKey, int eAction) throws IOException
	{	
		if (m_bQuitApp)
			m_tc2.exit();
			
		return true;
	}
	
	/**
	 * Handles a key press for the menu in m_iMenu; the menus switch on the action code eAction,
	 * and menu 9 also reads the raw key bits in usKey. An open pause popup takes any key and
	 * closes. Returns true on every path.
	 */
	public final boolean	onKeyPressed(int usKey, int eAction) throws IOException
	{	
		TC2App tc2 = m_tc2;
		
		if (m_menuPausePop != null && m_menuPausePop.m_bVisible == true)
		{
			// end pause popup
			m_menuPausePop.m_bVisible = false;

			// look if need to restart the menu theme
			if (m_gamePref.iSoundEnabled != 0)
				playMenuTheme();
				
			repaint();
			return true;
		}
	
		switch (m_iMenu)
		{
		case 0:
			m_bQuitApp = true;
			break;
		case 1:
		case 2:
		case 3:
			if (m_iPreloadResources == 1)
			{
				// loading resources, ignore key input
				return true;
			}
			
			// Action 268435456 asks to quit; any other key skips ahead to the next menu in the 1,
			// 2, 3, 4 chain.
			switch (eAction)
			{
			case 268435456:
				m_bQuitApp = true;
				break;
			default:
				if (m_iMenu == 3 && m_iPreloadResources < 2)
					m_iPreloadResources = 1;
				tc2.openMenu(m_iMenu+1, true, 2);
				break;
			}	
			break;
		case 4:
		{
			// Two confirmation popups live in the main-menu layout; while either is visible it
			// takes the keys, the resume popup first.
			vWindow pResumePrompt = (vWindow)m_pCurrentMenu.getChildCRC32(-201790059);
			if (pResumePrompt == null)
				System.out.println("VASSERT failed ::pResumePrompt != null");

			vWindow pExitPrompt = (vWindow)m_pCurrentMenu.getChildCRC32(-604382074);
			if (pExitPrompt == null)
				System.out.println("VASSERT failed ::pExitPrompt != null");
			
			if (pResumePrompt.m_bVisible)
			{
				switch (eAction)
				{
				case 131072:
				case 262144:
					// XOR toggles the highlighted popup option between 0 and 1.
					m_iPopupSelection = m_iPopupSelection ^ 1;
					setMenuPromptSelection(pResumePrompt, m_iPopupSelection);
					break;
				case 524288:
				case 134217728:
					// Option 0 resumes in window 1001 with no deferred slot; option 1 deletes the
					// save in slot -1 and opens the slot list.
					if (m_iPopupSelection == 0)
					{
						// resume game in progress
						tc2.openWindow(1001, true, 1);
						tc2.m_iDeferedSlotIndex = -1;
						tc2.m_sDeferedSlotName = null;
					}	
					else
					{
						m_game.deleteSavedDataForSlot(-1);
						tc2.openMenu(5, true, 1);
					}	
					break;
				case 268435456:
					m_tc2.setKeyLabels(147, 148);
					pResumePrompt.m_bVisible = false;
					repaint();
					break;
				}	
			}
			else if (pExitPrompt.m_bVisible)
			{
				switch (eAction)
				{
				case 131072:
				case 262144:
					m_iPopupSelection = m_iPopupSelection ^ 1;
					setMenuPromptSelection(pExitPrompt, m_iPopupSelection);
					break;
				case 524288:
				case 134217728:
					// Option 0 opens menu 0, which quits; option 1 falls through into the next
					// case and only closes the popup.
					if (m_iPopupSelection == 0)
					{
						tc2.openMenu(0, true, 2);
						return true;
					}	
				case 268435456:
					m_tc2.setKeyLabels(147, 148);
					pExitPrompt.m_bVisible = false;
					repaint();
					break;
				}	
			}
			else
			{
				// The five main items wrap: moving before 0 selects 4, moving past 4 selects 0.
				switch (eAction)
				{
				case 131072:
					m_iSelection--;
					if (m_iSelection < 0)
						m_iSelection = 4;
					setMenuSelection(m_iSelection, 5);
					break;
				case 262144:
					m_iSelection++;
					if (m_iSelection >= 5)
						m_iSelection = 0;
					setMenuSelection(m_iSelection, 5);
					break;
				case 524288:
				case 134217728:
					switch (m_iSelection)
					{
					case 0:
						// A save in slot -1 makes the first item ask whether to resume; without
						// one it goes straight to the slot list.
						if (m_game.hasSavedDataForSlot(-1))
						{
							m_tc2.setKeyLabels(147, 146);
							pResumePrompt.m_bVisible = true;
							setMenuPromptSelection(pResumePrompt, 0);
							pResumePrompt.repaint();
							break;
						}	
						
						tc2.openMenu(5, true, 1);
						break;
					case 1:
						tc2.openMenu(8, true, 1);
						return true;
					case 2:
						tc2.openMenu(9, true, 1);
						return true;
					case 3:
						tc2.openMenu(10, true, 1);
						return true;
					case 4:
						m_tc2.setKeyLabels(147, 146);
						pExitPrompt.m_bVisible = true;
						// The exit popup opens with option 1 highlighted, so an immediate confirm
						// closes it instead of quitting.
						setMenuPromptSelection(pExitPrompt, 1);
						pExitPrompt.repaint();
						break;
					}
					break;
				// Action 268435456 on the main list opens the same exit popup.
				case 268435456:
					m_tc2.setKeyLabels(147, 146);
					pExitPrompt.m_bVisible = true;
					setMenuPromptSelection(pExitPrompt, 1);
					pExitPrompt.repaint();
					break;
				}
			}	
			break;
		}
		case 5:
		{
			vWindow pDeletePrompt = (vWindow)m_pCurrentMenu.getChildCRC32(-36056739);
			if (pDeletePrompt == null)
				System.out.println("VASSERT failed ::pDeletePrompt != null");
		
			Game game = m_game;
			// While the delete popup is up it takes every key.
			if (pDeletePrompt.m_bVisible)
			{
				switch (eAction)
				{
				case 131072:
				case 262144:
					m_iPopupSelection = m_iPopupSelection ^ 1;
					setMenuPromptSelection(pDeletePrompt, m_iPopupSelection);
					break;
				case 524288:
				case 134217728:
					if (m_iPopupSelection == 0)
					{
						// The XOR only runs when the slot's bit is set, so it clears that bit: 5
						// with slot 2 selected becomes 1.
						if ((m_iSavedGames & (1 << m_iSelection)) != 0)
						{
							// delete slot
							pDeletePrompt.m_bVisible = false;
							m_iSavedGames ^= (1 << m_iSelection);
							game.deleteSavedDataForSlot(m_iSelection);
						}	
						repaint();
						break;
					}	
				// Reached by option 1 falling through or by action 268435456: hides the popup
				// without deleting.
				case 268435456:
					pDeletePrompt.m_bVisible = false;
					repaint();
					break;
				}	
			}
			else
			{
				switch (eAction)
				{
				case 268435456:
					tc2.returnToPrevious();
					return true;
				case 524288:
				case 134217728:
					int iSelection = m_iSelection;
					// In delete mode a confirm on a filled slot asks for confirmation; on an empty
					// slot it does nothing.
					if (m_bDeleteSelected)
					{
						if ((m_iSavedGames & (1 << m_iSelection)) != 0)
						{
							// display delete confirm menu
							pDeletePrompt.m_bVisible = true;
							setMenuPromptSelection(pDeletePrompt, 1);
							pDeletePrompt.repaint();
						}	
						break;
					}
				
					// A filled slot is loaded and window 1001 opens; a new game hands over the
					// stored name while a saved game passes null. An empty slot goes to name entry
					// instead.
					if ((m_iSavedGames & (1 << iSelection)) != 0)
					{
						// start load game
						game.loadSlot(iSelection, true);

						// check if this is a new game
						if (game.m_bIsNewGame == true)
						{
							// start new game
							game.pause(false);
							tc2.openWindow(1001, true, 1);
							tc2.m_iDeferedSlotIndex = m_iSelection;
							tc2.m_sDeferedSlotName = game.m_szName;
						}
						else
						{
							// start loading last game
							game.pause(false);
							tc2.openWindow(1001, true, 1);
							tc2.m_iDeferedSlotIndex = iSelection;
							tc2.m_sDeferedSlotName = null;
						}
					}
					else
					{
						tc2.openMenu(6, true, 1);
						return true;
					}	
					break;
				// Actions 32768 and 65536 both flip between the slot column and the trash icon
				// column.
				case 32768:
				case 65536:
					m_bDeleteSelected = !m_bDeleteSelected;
					repaint(m_repaintRect);
					break;
				// The three slots wrap; only m_repaintRect is redrawn, which also covers the
				// header label whose text depends on the selection.
				case 131072:
					m_iSelection--;
					if (m_iSelection < 0)
						m_iSelection = 2;
					repaint(m_repaintRect);
					break;
				case 262144:
					m_iSelection++;
					if (m_iSelection >= 3)
						m_iSelection = 0;
					repaint(m_repaintRect);
					break;
				}
			}	
			break;
		}
		case 6:
			switch (eAction)
			{
			case 134217728:
				// A name of at least one character starts the game in the slot chosen on menu 5.
				if (m_pTextEntry.m_iTextLength > 0)
				{
					Game game = m_game;
					// start new game
					game.pause(false);
					tc2.openWindow(1001, true, 1);
					tc2.m_iDeferedSlotIndex = m_iSelection;
					tc2.m_sDeferedSlotName = m_pTextEntry.m_szText;
				}
				break;
			// With an empty name this action goes back; with text it falls through to the entry
			// control, which edits the text.
			case 268435456:
				if (m_pTextEntry.m_iTextLength == 0)
				{
					tc2.returnToPrevious();
					return true;
				}
			default:
				m_pTextEntry.onKey(usKey, eAction);
				break;
			}
			break;
		case 8:
		{
			// The label for the highlighted option is fetched first because a confirm rewrites its
			// text.
			vLabel pLabel = null;
			if (m_iSelection == 0)
				pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(1469927595);
			else
				pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(-829161199);
			if (pLabel == null)
				System.out.println("VASSERT failed ::pLabel != null");
		
			switch (eAction)
			{
			case 131072:
				if (m_iSelection > 0)
					m_iSelection--;
				else
					m_iSelection = 1;
				setMenuSelection(m_iSelection, 2);
				break;
			case 262144:
				if (m_iSelection < 1)
					m_iSelection++;
				else
					m_iSelection = 0;
				setMenuSelection(m_iSelection, 2);
				break;
			case 524288:
			case 134217728:
				switch (m_iSelection)
				{
				case 0:
					// Sound flips between 0 and 1 and takes effect at once; difficulty steps 0, 1,
					// 2 and wraps back to 0.
					m_gamePref.iSoundEnabled = m_gamePref.iSoundEnabled ^ 1;
					pLabel.setText(vBaseCanvas.getString(140+m_gamePref.iSoundEnabled), true);
					tc2.enableSound(m_gamePref.iSoundEnabled == 1);
					setMenuSelection(m_iSelection, 2);
					break;
				case 1:
					m_gamePref.iDifficulty++;
					if (m_gamePref.iDifficulty >= 3)
						m_gamePref.iDifficulty = 0;
					pLabel.setText(vBaseCanvas.getString(142+m_gamePref.iDifficulty), true);
					setMenuSelection(m_iSelection, 2);
					break;
				}	
				break;
			// Preferences are saved only when leaving this menu with action 268435456.
			case 268435456:
				tc2.saveGamePref();
				tc2.returnToPrevious();
				break;
			}	
			break;
		}
		case 9:
			// On menu 9 the raw key bits 1 to 512 append digits 0 to 9, each in its own byte, so
			// only the last four digits survive: keys 2, 4, 8 give 0x010203. Key 2048 starts a
			// code and key 1024 hands it to the game only if one was started; action 268435456
			// cancels.
			if (eAction == 268435456)
			{
				m_bCheatInputEnabled = false;
				m_iCheatCode = 0;
			}
			else
			{
				// collect cheat code digits, one per byte
				switch (usKey)
				{
				case 1:
					m_iCheatCode = (m_iCheatCode << 8) + 0;
					break;
				case 2:
					m_iCheatCode = (m_iCheatCode << 8) + 1;
					break;
				case 4:
					m_iCheatCode = (m_iCheatCode << 8) + 2;
					break;
				case 8:
					m_iCheatCode = (m_iCheatCode << 8) + 3;
					break;
				case 16:
					m_iCheatCode = (m_iCheatCode << 8) + 4;
					break;
				case 32:
					m_iCheatCode = (m_iCheatCode << 8) + 5;
					break;
				case 64:
					m_iCheatCode = (m_iCheatCode << 8) + 6;
					break;
				case 128:
					m_iCheatCode = (m_iCheatCode << 8) + 7;
					break;
				case 256:
					m_iCheatCode = (m_iCheatCode << 8) + 8;
					break;
				case 512:
					m_iCheatCode = (m_iCheatCode << 8) + 9;
					break;
				case 1024:
					if (m_bCheatInputEnabled)
					{
						m_bCheatInputEnabled = false;
						m_game.enableCheat(m_iCheatCode);
					}	
					break;
				case 2048:
					m_bCheatInputEnabled = true;
					m_iCheatCode = 0;
					break;
				}	
			}
			// While a code is being entered the key stops here; otherwise menu 9 falls through
			// into the paging shared with menu 10.
			if (m_bCheatInputEnabled == true)
				break;
		case 10:
			switch (eAction)
			{
			case 32768:
				// Page flipping applies only to menu 9; its 10 pages wrap from 9 to 0 and from 0
				// to 9.
				if (m_iMenu == 9)
				{
					// previous page
					m_iHelpAboutPage--;
					if (m_iHelpAboutPage < 0)
						m_iHelpAboutPage = 9;
						
					setHelpText();
				}	
				break;
			case 65536:
				if (m_iMenu == 9)
				{
					// next page
					m_iHelpAboutPage++;
					if (m_iHelpAboutPage == 10)
						m_iHelpAboutPage = 0;
						
					setHelpText();
				}	
				break;
			// Actions 131072 and 262144 page through the current text control.
			case 131072:
				vTextControl pText = (vTextControl)m_pCurrentMenu.getChildCRC32(-1569513538);
				if (pText == null)
					System.out.println("VASSERT failed ::pText != null");
				pText.prevPage();
				break;
			case 262144:
				pText = (vTextControl)m_pCurrentMenu.getChildCRC32(-1569513538);
				if (pText == null)
					System.out.println("VASSERT failed ::pText != null");
				pText.nextPage();
				break;
			case 268435456:
				tc2.returnToPrevious();
				return true;
			}	
			break;
		case 11:
		case 12:
		{
			// Popups are checked in the order low reputation, low money, buy confirm; the first
			// two close on confirm or 268435456 and swallow every key.
			vWindow pBuyPrompt = (vWindow)m_pCurrentMenu.getChildCRC32(894166935);
			if (pBuyPrompt == null)
				System.out.println("VASSERT failed ::pBuyPrompt != null");

			vWindow pLowRep = (vWindow)m_pCurrentMenu.getChildCRC32(120710066);
			if (pLowRep == null)
				System.out.println("VASSERT failed ::pLowRep != null");

			vWindow pLowMoney = (vWindow)m_pCurrentMenu.getChildCRC32(-1157810077);
			if (pLowMoney == null)
				System.out.println("VASSERT failed ::pLowMoney != null");
			
			boolean bBuyItem = false;
			
			if (pLowRep.m_bVisible == true)
			{
				switch (eAction)
				{
				case 524288:
				case 134217728:
				case 268435456:
					pLowRep.m_bVisible = false;
					repaint();
					break;
				}	
				return true;
			}
			else if (pLowMoney.m_bVisible == true)
			{
				switch (eAction)
				{
				case 524288:
				case 134217728:
				case 268435456:
					pLowMoney.m_bVisible = false;
					repaint();
					break;
				}	
				return true;
			}
			else if (pBuyPrompt.m_bVisible == true)
			{
				switch (eAction)
				{
				case 131072:
				case 262144:
					m_iPopupSelection = m_iPopupSelection ^ 1;
					setMenuPromptSelection(pBuyPrompt, m_iPopupSelection);
					return true;
				case 524288:
				case 134217728:
					// Yes sets bBuyItem and breaks out to the switch below, where the same confirm
					// action now completes the purchase instead of opening the popup again.
					if (m_iPopupSelection == 0)
					{
						pBuyPrompt.m_bVisible = false;
						bBuyItem = true;
					}
					else
					{
						pBuyPrompt.m_bVisible = false;
						repaint();
						return true;
					}
					break;
				case 268435456:
					pBuyPrompt.m_bVisible = false;
					repaint();
					return true;
				default:
					return true;
				}	
			}	
			
			switch (eAction)
			{
			// Items wrap through the m_iMaxStoreItems rows still listed.
			case 32768:
				m_iSelection--;
				if (m_iSelection < 0)
					m_iSelection = m_iMaxStoreItems - 1;
				updateArmoryPawnShop(m_iSelection);
				break;
			case 65536:
				m_iSelection++;
				if (m_iSelection >= m_iMaxStoreItems)
					m_iSelection = 0;
				updateArmoryPawnShop(m_iSelection);
				break;
			case 524288:
			case 134217728:
				// updateArmoryPawnShop sets this flag when the current row's reputation threshold
				// is not met.
				if (m_bReputationInvalid == true)
				{
					pLowRep.m_bVisible = true;
					pLowRep.repaint();
					return true;
				}
			
				// Three paths: armor (id 13), an item not yet in the weapon list, and an owned
				// item, which is refilled.
				int iMoney = m_game.getGlobalPropertyInt(2);
				if (m_iStoreItems[m_iSelection][0] == 13)
				{
					// armor item
					if (iMoney >= m_iStoreItems[m_iSelection][2])
					{
						if (bBuyItem == true)
						{
							iMoney -= m_iStoreItems[m_iSelection][2];
							m_game.setGlobalPropertyInt(2, iMoney);
							// Armor sets properties 63 and 64 to 500 and 65 to 0, drops the last
							// row (the armor row) and returns to row 0.
							m_game.m_pPlayerEntity.setProperty(63, 500);
							m_game.m_pPlayerEntity.setProperty(64, 500);
							m_game.m_pPlayerEntity.setProperty(65, 0);
							m_iMaxStoreItems -= 1;
							
							m_iSelection = 0;
							updateArmoryPawnShop(m_iSelection);
						}
						else
						{
							pBuyPrompt.m_bVisible = true;
							setMenuPromptSelection(pBuyPrompt, 0);
						}
					}
					else
					{
						pLowMoney.m_bVisible = true;
						pLowMoney.repaint();
					}
				}
				else if ((m_iWeaponList & (1 << m_iStoreItems[m_iSelection][0])) == 0)
				{
					if (iMoney >= m_iStoreItems[m_iSelection][2])
					{
						if (bBuyItem == true)
						{
							// buy item
							iMoney -= m_iStoreItems[m_iSelection][2];
							m_game.setGlobalPropertyInt(2, iMoney);
							m_iWeaponList |= (1 << m_iStoreItems[m_iSelection][0]);
							m_game.m_pPlayerEntity.setProperty(5, m_iWeaponList);
							
							// Items 8 and 9 start with 0 in property 26 + id and 1 in 38 + id;
							// other items get the game's max ammo in 26 + id and 0 in 38 + id.
							if (m_iStoreItems[m_iSelection][0] == 8 || 
								m_iStoreItems[m_iSelection][0] == 9)
							{
								// start with no ammo
								m_game.m_pPlayerEntity.setProperty(26 + m_iStoreItems[m_iSelection][0], 0);
								m_game.m_pPlayerEntity.setProperty(38 + m_iStoreItems[m_iSelection][0], 1);
							}
							else
							{
								// start with max ammo
								int iMaxAmmo = m_game.projectile_getMaxAmmo(m_iStoreItems[m_iSelection][0]);
								m_game.m_pPlayerEntity.setProperty(26 + m_iStoreItems[m_iSelection][0], iMaxAmmo);
								m_game.m_pPlayerEntity.setProperty(38 + m_iStoreItems[m_iSelection][0], 0);
							}
							
							// remove one-time items from purchase list once bought
							if (m_iStoreItems[m_iSelection][0] == 6 || m_iStoreItems[m_iSelection][0] == 7)
								removeShopItem(m_iSelection);

							updateArmoryPawnShop(m_iSelection);
						}
						else
						{
							// confirm purchase
							pBuyPrompt.m_bVisible = true;
							setMenuPromptSelection(pBuyPrompt, 0);
						}	
					}
					else
					{
						pLowMoney.m_bVisible = true;
						pLowMoney.repaint();
					}	
				}
				else
				{
					// A refill needs the refill price and room below the maximum; at full ammo
					// nothing happens. Example: max 100, clip 10, ammo 85 and clip size 20 give
					// 105, capped at 100 - 10 = 90.
					if (iMoney >= m_iStoreItems[m_iSelection][3])
					{
						int iAmmo = m_game.m_pPlayerEntity.getProperty(26 + m_iStoreItems[m_iSelection][0]);
						int iClip = m_game.m_pPlayerEntity.getProperty(38 + m_iStoreItems[m_iSelection][0]);
						int iMax = m_game.projectile_getMaxAmmo(m_iStoreItems[m_iSelection][0]);
						if (iAmmo + iClip < iMax)
						{
							if (bBuyItem == true)
							{
								// refill ammo
								iMoney -= m_iStoreItems[m_iSelection][3];
								iAmmo += m_game.projectile_getClipSize(m_iStoreItems[m_iSelection][0]);
								iAmmo = Math.min(iAmmo, iMax - iClip);
								m_game.setGlobalPropertyInt(2, iMoney);
								m_game.m_pPlayerEntity.setProperty(26 + m_iStoreItems[m_iSelection][0], iAmmo);
								updateArmoryPawnShop(m_iSelection);
							}
							else
							{
								// confirm refill
								pBuyPrompt.m_bVisible = true;
								setMenuPromptSelection(pBuyPrompt, 0);
							}
						}	
					}
					else
					{
						pLowMoney.m_bVisible = true;
						pLowMoney.repaint();
					}	
				}
				break;
			case 268435456:
				tc2.returnToPrevious();
				return true;
			}	
			break;
		}
		case 13:
			switch (eAction)
			{
			case 134217728:
				// pay out salary
				int iMoney = m_game.getGlobalPropertyInt(2);
				iMoney += m_iSalary;
				m_game.setGlobalPropertyInt(2, iMoney);
				// Property 30 is cleared so the same salary is not paid twice; the case then falls
				// through to leave the menu.
				m_game.setGlobalPropertyInt(30, 0);
			case 268435456:
				tc2.returnToPrevious();
				return true;
			}
			break;
		case 14:
			switch (eAction)
			{
			case 268435456:
				tc2.returnToPrevious();
				return true;
			}
			break;
		case 15:
			switch (eAction)
			{
			case 32768:
				// Action 32768 takes back a point added on this screen (column 1) and returns it
				// to the pool; 65536 spends a pool point while the level is below 5.
				if (m_iSelection >= kTrainItem_Count || m_iSelection < 0)
					System.out.println("VASSERT failed ::m_iSelection < kTrainItem_Count && m_iSelection >= 0");
				if (m_iTrainStats[m_iSelection][1] > 0)
				{
					m_iTrainStats[m_iSelection][1]--;
					m_iTrainStats[m_iSelection][0]--;
					m_iTrainPtsAvailable++;
					repaint(m_repaintRect);
				}
				break;
			case 65536:
				if (m_iSelection >= kTrainItem_Count || m_iSelection < 0)
					System.out.println("VASSERT failed ::m_iSelection < kTrainItem_Count && m_iSelection >= 0");
				if (m_iTrainPtsAvailable > 0 && m_iTrainStats[m_iSelection][0] < 5)
				{
					m_iTrainStats[m_iSelection][1]++;
					m_iTrainStats[m_iSelection][0]++;
					m_iTrainPtsAvailable--;
					repaint(m_repaintRect);
				}
				break;
			case 131072:
				m_iSelection = (m_iSelection-1) >= 0 ? m_iSelection-1 : kTrainItem_Count-1;
				repaint(m_repaintRect);
				break;
			case 262144:
				m_iSelection = (m_iSelection+1) < kTrainItem_Count ? m_iSelection+1 : 0;
				repaint(m_repaintRect);
				break;
			// Confirm reports each added point to the game, one onStarUpgradeSelection call per
			// point, draining column 1, then falls through to leave the menu.
			case 134217728:
				for (int iCount=0; iCount<kTrainItem_Count; iCount++)
				{
					while (m_iTrainStats[iCount][1] > 0)
					{
						m_iTrainStats[iCount][1]--;
						m_game.onStarUpgradeSelection(iCount);
					}
				}
			case 268435456:
				tc2.returnToPrevious();
				return true;
			}	
			break;
		case 16:
		case 17:
			switch (eAction)
			{
			// 32768 moves one unit from turn-in to keep and 65536 moves one back; the total per
			// row never changes.
			case 32768:
				if (m_iTurnInItem[m_iSelection] > 0)
				{
					m_iTurnInItem[m_iSelection]--;
					m_iKeepItem[m_iSelection]++;
					repaint(m_repaintRect);
				}	
				break;
			case 65536:
				if (m_iKeepItem[m_iSelection] > 0)
				{
					m_iKeepItem[m_iSelection]--;
					m_iTurnInItem[m_iSelection]++;
					repaint(m_repaintRect);
				}
				break;
			case 131072:
				m_iSelection--;
				if (m_iSelection < 0)
					m_iSelection = 3;
				repaint(m_repaintRect);
				break;
			case 262144:
				m_iSelection++;
				if (m_iSelection >= 4)
					m_iSelection = 0;
				repaint(m_repaintRect);
				break;
			// Kept units are written back to properties 25 to 28; turned-in units are rewarded,
			// then the case falls through to leave the menu.
			case 134217728:
				m_game.setGlobalPropertyInt(25, m_iKeepItem[0]);
				m_game.setGlobalPropertyInt(26, m_iKeepItem[1]);
				m_game.setGlobalPropertyInt(27, m_iKeepItem[2]);
				m_game.setGlobalPropertyInt(28, m_iKeepItem[3]);
		
				if (m_iMenu == 16)
				{
					// Menu 16 passes the count to addPoints with 31 and adds three times the count
					// to properties 29 and 30: 6 units give 18.
					int iEvidenceCareerPoints = 0;
					iEvidenceCareerPoints += m_iTurnInItem[0];
					iEvidenceCareerPoints += m_iTurnInItem[1];
					iEvidenceCareerPoints += m_iTurnInItem[2];
					iEvidenceCareerPoints += m_iTurnInItem[3];
					m_game.addPoints(iEvidenceCareerPoints, 31);
					
					iEvidenceCareerPoints *= 3;
		
					int iCareerPoints = m_game.getGlobalPropertyInt(29);
					int iCareerPointsSince = m_game.getGlobalPropertyInt(30);
					m_game.setGlobalPropertyInt(29, iCareerPoints + iEvidenceCareerPoints);
					m_game.setGlobalPropertyInt(30, iCareerPointsSince + iEvidenceCareerPoints);
				}
				else
				{
					// Menu 17 passes the count to addPoints with 32 and pays 500 per unit into
					// property 2: 6 units add 3000.
					int iEvidenceMoney = 0;
					iEvidenceMoney += m_iTurnInItem[0];
					iEvidenceMoney += m_iTurnInItem[1];
					iEvidenceMoney += m_iTurnInItem[2];
					iEvidenceMoney += m_iTurnInItem[3];
					m_game.addPoints(iEvidenceMoney, 32);
					
					iEvidenceMoney *= 500;
					
					int iMoney = m_game.getGlobalPropertyInt(2);
					m_game.setGlobalPropertyInt(2, iMoney + iEvidenceMoney);
				}	
			case 268435456:
				tc2.returnToPrevious();
				return true;
			}
			break;
		case 18:
			switch (eAction)
			{
			case 524288:
			case 134217728:
			case 268435456:
				tc2.openMenu(4, true, 2);
				break;
			}
			break;
		default:
			System.out.println("VASSERT failed ::false");
			break;
		}	
		return true;
	}
	
	/**
	 * Draws in layers: black background, the statue (menus 4 and 18), the logo (menus 3 and up),
	 * per-menu boxes, the layout's children through super.paint, then the intro, the yes/no
	 * highlight of a visible popup, and the pause popup last so it covers everything.
	 */
	public final void	paint(vGraphics pGraphics)
	{
		// Clear background to black
		pGraphics.fillRect(null, 0);
		
		switch (m_iMenu)
		{
		case 4:
		case 18:
			// draw statue
			m_pStatue.paint(pGraphics);
			break;
		default:
			break;
		}	
		
		if (m_iMenu >= 3)
			m_pGameLogo.paint(pGraphics);
		
		try
		{
			switch (m_iMenu)
			{
			case 4:
				m_tempRect.set(m_menuItemRect);
				pGraphics.drawRect(m_menuItemRect, 0xFF5F00);
				
				// A 2-pixel outline around the highlighted item, then a fill inset by 2 on each
				// side; the labels drawn by super.paint land on top.
				m_tempRect.set(m_menuItemRect.x+2, m_menuItemRect.y+2, m_menuItemRect.dx-4, m_menuItemRect.dy-4);
				pGraphics.fillRect(m_tempRect, 0x680000);
				break;
			case 5:
				paintLoadMenu(pGraphics);
				break;
			case 6:
				paintEnterNameMenu(pGraphics);
				break;
			case 8:
				paintHeaderRect(pGraphics);

				m_tempRect.set(m_menuItemRect);
				pGraphics.drawRect(m_menuItemRect, 0xFF5F00);
				
				m_tempRect.set(m_menuItemRect.x+2, m_menuItemRect.y+2, m_menuItemRect.dx-4, m_menuItemRect.dy-4);
				pGraphics.fillRect(m_tempRect, 0x680000);
				break;
			case 9:
				paintHelpMenu(pGraphics);
				break;
			case 10:
			case 14:
				paintHeaderRect(pGraphics);
				break;
			case 11:
			case 12:
				paintArmoryPawnShop(pGraphics);
				break;
			case 13:
				paintPayroll(pGraphics);
				break;
			case 15:
				paintTrainMenu(pGraphics);
				break;
			case 16:
			case 17:
				paintEvidence(pGraphics);
				break;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		super.paint(pGraphics);

		// popups are drawn after other windows
		vWindow pPrompt1 = null;
		vWindow pPrompt2 = null;
	
		switch (m_iMenu)
		{
		case 1:
			paintMFormaIntro(pGraphics);
			break;
		case 4:
			pPrompt1 = (vWindow)m_pCurrentMenu.getChildCRC32(-201790059);
			pPrompt2 = (vWindow)m_pCurrentMenu.getChildCRC32(-604382074);
			break;
		case 5:
			pPrompt1 = (vWindow)m_pCurrentMenu.getChildCRC32(-36056739);
			break;
		case 11:
		case 12:
			pPrompt1 = (vWindow)m_pCurrentMenu.getChildCRC32(894166935);
			break;
		}	
		
		// Only one highlight is drawn; the first prompt is checked first.
		if (pPrompt1 != null && pPrompt1.m_bVisible == true)
			paintYesNoHighlightRect(pGraphics, pPrompt1);
		else if (pPrompt2 != null && pPrompt2.m_bVisible == true)
			paintYesNoHighlightRect(pGraphics, pPrompt2);
		
		// paint pause popup last (force on top of other popups)
		if (m_menuPausePop != null && m_menuPausePop.m_bVisible == true)
			m_menuPausePop.paint(pGraphics);
	}

	
	/**
	 * Draws the yes/no box from m_yesNoRect, then paints both option labels again over it, because
	 * the prompt itself was painted before the box. Labels paint in the prompt's client
	 * coordinates, so the origin is shifted there and shifted back in reverse order.
	 */
	private void	paintYesNoHighlightRect(vGraphics pGraphics, vWindow prompt)
	{
		m_tempRect.set(m_yesNoRect);
		pGraphics.drawRect(m_yesNoRect, 0xFF5F00);
		
		m_tempRect.set(m_yesNoRect.x+2, m_yesNoRect.y+2, m_yesNoRect.dx-4, m_yesNoRect.dy-4);
		pGraphics.fillRect(m_tempRect, 0x680000);
		
		vLabel pLabelYes = (vLabel)prompt.getChildCRC32(-1334350608);
		vLabel pLabelNo = (vLabel)prompt.getChildCRC32(1117962113);
		pGraphics.translate(prompt.getAbsolutePositionX(), prompt.getAbsolutePositionY());
		pGraphics.translate(prompt.m_clientRect.x, prompt.m_clientRect.y);
		pLabelYes.paint(pGraphics);
		pLabelNo.paint(pGraphics);

		// cleanup
		pGraphics.translate(-prompt.m_clientRect.x, -prompt.m_clientRect.y);
		pGraphics.translate(-prompt.getAbsolutePositionX(), -prompt.getAbsolutePositionY());
	}
	
	/**
	 * Scratch rectangle used only by paintMFormaIntro.
	 */
	vRect	mformaRect = new vRect();
	/**
	 * Draws the sliding logo as a 24-pixel leading strip at m_iMpos plus a tail piece of sWidth
	 * ending at the logo's final right edge; when m_iMpos reaches m_iMinX, sWidth is the width
	 * minus 24 and the two pieces join into the whole image. The category image is drawn centered,
	 * showing its middle m_iCategoryCounter columns.
	 */
	private void	paintMFormaIntro(vGraphics pGraphics)
	{
		int iY = (getOuterHeight() - m_spMforma.getHeight()) >> 1;

		pGraphics.drawImage(m_spMforma, m_iMpos, iY, 24, m_spMforma.getHeight(), 0, 0);
		mformaRect.set(m_iMpos, iY, 24, m_spMforma.getHeight());
		repaint(mformaRect);
		
		int sWidth = (m_iMinX + m_spMforma.getWidth()) - m_iMpos - 24;
		if (sWidth > 0)
			pGraphics.drawImage(m_spMforma, m_iMpos + 24, iY, sWidth, m_spMforma.getHeight(), m_spMforma.getWidth() - sWidth, 0);
		
		if (m_spCategory != null)
		{
			iY = iY + m_spMforma.getHeight();
			if (m_iCategoryCounter > 0)
				pGraphics.drawImage(m_spCategory, (getOuterWidth() - m_iCategoryCounter) >> 1, iY, m_iCategoryCounter, m_spCategory.getHeight(), (m_spCategory.getWidth() - m_iCategoryCounter) >> 1, 0);
		}	
	}
	
	/**
	 * The header text depends on the mode: string 18 in delete mode, 17 for a filled slot, 16 for
	 * an empty one. Slots stack from 22 pixels below the label at a 30-pixel pitch (27 tall plus
	 * 3), centered on a 152-wide strip.
	 */
	private void	paintLoadMenu(vGraphics pGraphics) throws IOException
	{
		vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(351066823);
		
		boolean bSlotHasData = (m_iSavedGames & (1 << m_iSelection)) != 0;
		if (m_bDeleteSelected)
			pLabel.setText(18, true);
		else if (bSlotHasData)
			pLabel.setText(17, true);
		else
			pLabel.setText(16, true);

		paintHeaderRect(pGraphics);
	
		int iY = pLabel.getAbsolutePositionY();
		iY += 22;
		
		for (int i=0; i<3; i++, iY += 27 + 3)
		{
			// draw bounding box
			paintSaveFile(pGraphics, (getOuterWidth() - 152) >> 1, iY, i, i == m_iSelection);
		}	
	}

	/**
	 * The header box is the label width plus 4, but at least 102, centered and 13 tall: a 60-wide
	 * label gives 102, a 120-wide label gives 124.
	 */
	private void		paintHeaderRect(vGraphics pGraphics)
	{
		vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(351066823);
		int iY = pLabel.getAbsolutePositionY();
			
		int iTextWidth = pLabel.getOuterWidth();
		int iWidth = Math.max(iTextWidth + 4, 102);
		m_tempRect.set((getInnerWidth() - iWidth) >> 1, iY, iWidth, 13);
		pGraphics.drawRect(m_tempRect, 0x41D400);

		// draw bounding box for option around label
		m_tempRect.set(m_tempRect.x+2, m_tempRect.y+2, m_tempRect.dx-4, m_tempRect.dy-4);
		pGraphics.fillRect(m_tempRect, 0x2B8E00);
	}
	
	/**
	 * Draws one slot box at (iX, iY) and its trash icon to the right; the box outline is
	 * highlighted only for the selected slot outside delete mode, the icon's only for the selected
	 * slot in delete mode. A filled slot shows its cached name plus the save time as
	 * month/day/year and 12-hour time.
	 */
	private void	paintSaveFile(vGraphics pGraphics, int iX, int iY, int iSlotIndex, boolean bSelected) throws IOException
	{
		// draw bounding box
		m_tempRect.set(iX, iY, 130, 27);
		if (bSelected && !m_bDeleteSelected)
			pGraphics.drawRect(m_tempRect, 0xFE5E00);
		else
			pGraphics.drawRect(m_tempRect, 0x9C0000);

		m_tempRect.set(iX+2, iY+2, 126, 23);
		pGraphics.fillRect(m_tempRect, 0x680000);

		boolean bSlotHasData = (m_iSavedGames & (1 << iSlotIndex)) != 0;
		int uiColor = 0xFF0000;
		if (bSelected)
			uiColor = 0xFFFFFF;
		
		if (bSlotHasData)
		{
			// draw save name
			m_game.loadSlot(iSlotIndex, true);

			m_pMenuLabel.setFgColor(uiColor);
			m_pMenuLabel.setText(m_szNames[iSlotIndex], true);
			m_pMenuLabel.setPosition(m_tempRect.x+4, m_tempRect.y-2);
			m_pMenuLabel.paint(pGraphics);

			// draw date
			Calendar cal = Calendar.getInstance();
			Date date = new Date();

			date.setTime(m_game.m_iFileTime);
			cal.setTime(date);

			m_szBuffer = "" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
			m_szBuffer += "/" + cal.get(Calendar.YEAR);
			m_pMenuLabel.setText(m_szBuffer, true);
			m_pMenuLabel.setPosition(m_tempRect.x+4, m_tempRect.y+m_tempRect.dy - m_pMenuLabel.getOuterHeight());
			m_pMenuLabel.paint(pGraphics);

			// draw time
			m_szBuffer = "" + cal.get(Calendar.HOUR) + ":";
			if (cal.get(Calendar.MINUTE) < 10)
				m_szBuffer += "0";
			m_szBuffer += cal.get(Calendar.MINUTE);
			if (cal.get(Calendar.AM_PM) == 0)
				m_szBuffer += " AM";
			else
				m_szBuffer += " PM";

			m_pMenuLabel.setText(m_szBuffer, true);
			m_pMenuLabel.setPosition(m_tempRect.x+m_tempRect.dx - m_pMenuLabel.getOuterWidth() - 1, m_tempRect.y+m_tempRect.dy - m_pMenuLabel.getOuterHeight());
			m_pMenuLabel.paint(pGraphics);
		}
		else
		{
			// draw empty slot label
			m_pMenuLabel.setFgColor(uiColor);
			m_pMenuLabel.setText(25, true);
			m_pMenuLabel.setPosition(m_tempRect.x+4, m_tempRect.y-2);
			m_pMenuLabel.paint(pGraphics);
		}	

		// draw trash icon
		iX = iX + 130 + 4;
		iY = m_tempRect.y + ((m_tempRect.dy - m_spTrash.getHeight()) >> 1);

		pGraphics.drawImage(m_spTrash, iX, iY);

		// draw box around trash icon
		m_tempRect.set(iX-2, iY-2, m_spTrash.getWidth()+4, m_spTrash.getHeight()+4);
		if (bSelected && m_bDeleteSelected)
			pGraphics.drawRect(m_tempRect, 0xFE5E00);
		else
			pGraphics.drawRect(m_tempRect, 0x9C0000);
	}
	
	/**
	 * Draws a row of three boxes: points available (45 wide, 49 left of iX), stat name (65 wide at
	 * iX) and level out of 5 (45 wide, 69 right of iX). Arrows in the level box show which changes
	 * the key handler would allow.
	 */
	private void	paintStatBox(vGraphics pGraphics, int iX, int iY, int iStat, boolean bSelected) throws IOException
	{
		// draw stat name
		m_tempRect.set(iX, iY, 65, 18);
		pGraphics.drawRect(m_tempRect, 0x9C0000);
		
		m_tempRect.set(iX+2, iY+2, 61, 14);
		pGraphics.fillRect(m_tempRect, 0x680000);
		
		m_pMenuLabel.setFgColor(0xFFFFFF);
		m_pMenuLabel.setText(27 + iStat, true);
		m_pMenuLabel.setPosition(m_tempRect.x+1, m_tempRect.y+((m_tempRect.dy - m_pMenuLabel.getOuterHeight()) >> 1));
		m_pMenuLabel.paint(pGraphics);

		// draw stat pts available
		int iItemBoxX = iX-45-4;
		m_tempRect.set(iItemBoxX, iY, 45, 18);
		pGraphics.drawRect(m_tempRect, 0x9C0000);
		
		m_tempRect.set(iItemBoxX+2, iY+2, 41, 14);
		pGraphics.fillRect(m_tempRect, 0x680000);
		
		m_pMenuLabel.setFgColor(0xFFFFFF);
		m_szBuffer = Integer.toString(m_iTrainPtsAvailable);
		m_pMenuLabel.setText(m_szBuffer, true);
		m_pMenuLabel.setPosition(m_tempRect.x+((m_tempRect.dx - m_pMenuLabel.getOuterWidth()) >> 1), m_tempRect.y+((m_tempRect.dy - m_pMenuLabel.getOuterHeight()) >> 1));
		m_pMenuLabel.paint(pGraphics);

		// draw stat level
		iItemBoxX = iX+65+4;
		m_tempRect.set(iItemBoxX, iY, 45, 18);
		pGraphics.drawRect(m_tempRect, 0x9C0000);
		
		m_tempRect.set(iItemBoxX+2, iY+2, 41, 14);
		pGraphics.fillRect(m_tempRect, 0x680000);
		
		m_pMenuLabel.setFgColor(0xFFFFFF);
		m_szBuffer = Integer.toString(m_iTrainStats[iStat][0]) + "/5";
		m_pMenuLabel.setText(m_szBuffer, true);
		m_pMenuLabel.setPosition(m_tempRect.x+((m_tempRect.dx - m_pMenuLabel.getOuterWidth()) >> 1), m_tempRect.y+((m_tempRect.dy - m_pMenuLabel.getOuterHeight()) >> 1));
		m_pMenuLabel.paint(pGraphics);
		
		if (m_iSelection == iStat)
		{
			// draw arrow on left if can decrease stat
			if (m_iTrainStats[iStat][1] > 0)
				pGraphics.drawImage(m_spMenuArrowL, m_tempRect.x+1, m_tempRect.y + (m_tempRect.dy>>1) - (m_spMenuArrowL.getHeight()>>1));
		
			// draw arrow on right if can increase stat
			if (m_iTrainPtsAvailable > 0 && m_iTrainStats[iStat][0] < 5)
				pGraphics.drawImage(m_spMenuArrowR, m_tempRect.x+m_tempRect.dx-m_spMenuArrowR.getWidth()-1, m_tempRect.y + (m_tempRect.dy>>1) - (m_spMenuArrowL.getHeight()>>1));
		}	
		
		// draw selection box
		if (bSelected)
		{
			// Spans all three boxes plus 1 pixel on each side: 45 + 4 + 65 + 4 + 45 = 163, drawn
			// 165 wide from iX - 50.
			m_tempRect.set(iX-45-4-1, iY-1, 165, 20);
			pGraphics.drawRect(m_tempRect, 0xFE5E00);
		}
	}
	
	private void	paintTrainMenu(vGraphics pGraphics) throws IOException
	{
		vLabel pLabel = null;
		int iX = 0;
		int iY = 0;
		
		paintHeaderRect(pGraphics);
		
		pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(351066823);
		iY = pLabel.getAbsolutePositionY();
		iY += 13;
		
		// Centers the 163-wide row: its left edge, iX - 49, is half the width minus 81.
		iX = (getInnerWidth() >> 1) - 81 + 45 + 4;
		
		// draw column labels
		m_pMenuLabel.setFgColor(0xFFFFFF);
		m_pMenuLabel.setText(vBaseCanvas.getString(113), true);
		// Column headings are centered over the side boxes (box center 22 pixels in) and clamped
		// to stay inside the window.
		int iLabelX = (iX - 22 - 4) - (m_pMenuLabel.getOuterWidth() >> 1);
		if (iLabelX < 1)
			iLabelX = 1;
		
		m_pMenuLabel.setPosition(iLabelX, iY);
		m_pMenuLabel.paint(pGraphics);

		m_pMenuLabel.setText(vBaseCanvas.getString(112), true);
		iLabelX = (iX + 65 + 4 + 22) - (m_pMenuLabel.getOuterWidth() >> 1);
		if (iLabelX > getInnerWidth() - m_pMenuLabel.getOuterWidth() - 1)
			iLabelX = getInnerWidth() - m_pMenuLabel.getOuterWidth() - 1;
		
		m_pMenuLabel.setPosition(iLabelX, iY);
		m_pMenuLabel.paint(pGraphics);

		iY += pLabel.getOuterHeight() + 5;

		for (int i=0; i<kTrainItem_Count; i++, iY += 18 + 3)
		{
			// draw bounding box
			paintStatBox(pGraphics, iX, iY, i, i == m_iSelection);
		}	
	}

	/**
	 * Draws the same header box as paintHeaderRect, with arrows 5 pixels outside it on both sides
	 * to show paging.
	 */
	private void	paintHelpMenu(vGraphics pGraphics)
	{
		vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(351066823);
			
		int iTextWidth = pLabel.getOuterWidth();
		int iWidth = Math.max(iTextWidth + 4, 102);
		
		int iY = pLabel.getAbsolutePositionY();
		m_tempRect.set((getInnerWidth() - iWidth) >> 1, iY, iWidth, 13);
		
		// draw scroll indicator arrows
		pGraphics.drawImage(m_spMenuArrowL, m_tempRect.x - m_spMenuArrowL.getWidth() - 5, m_tempRect.y + (m_tempRect.dy>>1) - (m_spMenuArrowL.getHeight()>>1));
		pGraphics.drawImage(m_spMenuArrowR, m_tempRect.x + m_tempRect.dx + 5, m_tempRect.y + (m_tempRect.dy>>1) - (m_spMenuArrowR.getHeight()>>1));

		pGraphics.drawRect(m_tempRect, 0x41D400);
		
		// draw bounding box for option around label
		m_tempRect.set(m_tempRect.x+2, m_tempRect.y+2, m_tempRect.dx-4, m_tempRect.dy-4);
		pGraphics.fillRect(m_tempRect, 0x2B8E00);
	}

	/**
	 * Draws the header, a centered 40-pixel item box with arrows 10 pixels out, the item's icon,
	 * and a bar behind the money label.
	 */
	private void	paintArmoryPawnShop(vGraphics pGraphics)
	{
		int iX = 0;
		int iY = 0;
		
		paintHeaderRect(pGraphics);
	
		vLabel pLabel;
		pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(351066823);
		iY = pLabel.getAbsolutePositionY();
		iY = iY + (pLabel.getOuterHeight() + 5);
		
		iX = (getInnerWidth() - 40) >> 1;
		
		// draw item icon/info area
		m_tempRect.set(iX, iY, 40, 40);
		pGraphics.drawRect(m_tempRect, 0xFF5F00);

		pGraphics.drawImage(m_spMenuArrowL, m_tempRect.x - m_spMenuArrowL.getWidth() - 10, m_tempRect.y - (m_spMenuArrowL.getHeight()>>1) + (m_tempRect.dy>>1));
		pGraphics.drawImage(m_spMenuArrowR, m_tempRect.x + m_tempRect.dx + 10, m_tempRect.y - (m_spMenuArrowL.getHeight()>>1) + (m_tempRect.dy>>1));
					
		m_tempRect.set(m_tempRect.x+2, m_tempRect.y+2, m_tempRect.dx-4, m_tempRect.dy-4);
		pGraphics.fillOutlinedRect(m_tempRect, 0x9E0000, 0x380000);
		
		// Owned items other than 8 and 9 use the second sprite, frame id - 1 for ids up to 5 and
		// frame 5 for id 10; every other case uses the first sprite at frame id.
		if ((m_iWeaponList & (1 << m_iStoreItems[m_iSelection][0])) != 0 && m_iStoreItems[m_iSelection][0] != 8 && m_iStoreItems[m_iSelection][0] != 9)
		{
			if (m_iStoreItems[m_iSelection][0] <= 5)
			{
				m_pInterfaceAmmoSprite.setFrame(m_iStoreItems[m_iSelection][0] - 1);
				m_pInterfaceAmmoSprite.paint(pGraphics, m_tempRect.x-2, m_tempRect.y-2);
			}
			else if (m_iStoreItems[m_iSelection][0] == 10)
			{
				m_pInterfaceAmmoSprite.setFrame(6-1);
				m_pInterfaceAmmoSprite.paint(pGraphics, m_tempRect.x-2, m_tempRect.y-2);
			}
			else
			{
				m_pInterfaceSprite.setFrame(m_iStoreItems[m_iSelection][0]);
				m_pInterfaceSprite.paint(pGraphics, m_tempRect.x-2, m_tempRect.y-2);
			}
		}
		else
		{
			m_pInterfaceSprite.setFrame(m_iStoreItems[m_iSelection][0]);
			m_pInterfaceSprite.paint(pGraphics, m_tempRect.x-2, m_tempRect.y-2);
		}	
		
		pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(-1623106112);
		iY = pLabel.getAbsolutePositionY();
		m_tempRect.set(0, iY+1, getInnerWidth(), 9);
		pGraphics.fillOutlinedRect(m_tempRect, 0x309E00, 0x216800);
	}
	
	private void	paintEnterNameMenu(vGraphics pGraphics)
	{
		paintHeaderRect(pGraphics);
	
		// The 27-tall box is centered vertically on the text entry control.
		int iY = m_pTextEntry.getAbsolutePositionY();
		int iX = (getInnerWidth() - 130) >> 1;
		iY -= ((27 - m_pTextEntry.getOuterHeight()) >> 1);
		
		m_tempRect.set(iX, iY, 130, 27);
		pGraphics.drawRect(m_tempRect, 0x9C0000);

		m_tempRect.set(iX+2, iY+2, 126, 23);
		pGraphics.fillRect(m_tempRect, 0x680000);
	}
	
	/**
	 * Shows career points from property 29, then the prompt and the salary computed in openMenu,
	 * all in one 130-wide box.
	 */
	private void	paintPayroll(vGraphics pGraphics) throws IOException
	{
		paintHeaderRect(pGraphics);
	
		int iCareerPoints = m_game.getGlobalPropertyInt(29);
		vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(351066823);
		int iY = pLabel.getAbsolutePositionY();
		
		iY += 22;
		
		int iX = (getInnerWidth() - 130) >> 1;
		m_tempRect.set(iX, iY, 130, 27);
		pGraphics.drawRect(m_tempRect, 0x9C0000);

		m_tempRect.set(iX+2, iY+2, 126, 23);
		pGraphics.fillRect(m_tempRect, 0x680000);
	
		// display career points
		m_pMenuLabel.setFgColor(0xFFFFFF);
		m_szBuffer = Integer.toString(iCareerPoints) + " " + vBaseCanvas.getString(91);
		m_pMenuLabel.setText(m_szBuffer, true);
		m_pMenuLabel.setPosition(m_tempRect.x+((m_tempRect.dx - m_pMenuLabel.getOuterWidth()) >> 1), m_tempRect.y-2);
		m_pMenuLabel.paint(pGraphics);
		
		// display earnings prompt
		m_pMenuLabel.setText(vBaseCanvas.getString(99), true);
		m_pMenuLabel.setPosition(m_tempRect.x+4, m_tempRect.y+m_tempRect.dy-m_pMenuLabel.getOuterHeight()+1);
		m_pMenuLabel.paint(pGraphics);

		// display amount
		setMoneyString(m_pMenuLabel, m_iSalary);
		m_pMenuLabel.setPosition(m_tempRect.x+m_tempRect.dx - m_pMenuLabel.getOuterWidth() - 1, m_tempRect.y+m_tempRect.dy-m_pMenuLabel.getOuterHeight()+1);
		m_pMenuLabel.paint(pGraphics);
	}
	
	/**
	 * Draws keep and turn-in columns for four items and a total line below: the turn-in count for
	 * menu 16, or its value at 500 each for menu 17.
	 */
	private void	paintEvidence(vGraphics pGraphics) throws IOException
	{
		String szTemp = new String();

		paintHeaderRect(pGraphics);

		vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(351066823);
		int iY = pLabel.getAbsolutePositionY();
		
		iY += 13;
		
		int iX = (getInnerWidth() - 90) >> 1;
		
		// draw column labels
		m_pMenuLabel.setFgColor(0xFFFFFF);
		m_pMenuLabel.setText(vBaseCanvas.getString(110), true);
		m_pMenuLabel.setPosition((iX - 35 - 4), iY);
		m_pMenuLabel.paint(pGraphics);

		m_pMenuLabel.setText(vBaseCanvas.getString(111), true);
		// The right heading is right-aligned to the turn-in box's outer edge at iX + 129, using
		// the font's measured width.
		int iStringWidth = m_tc2.m_font.measureString(m_pMenuLabel.m_szText);
		m_pMenuLabel.setPosition((iX + 90 + 4 + 35) - iStringWidth, iY);
		m_pMenuLabel.paint(pGraphics);

		iY = iY + m_pMenuLabel.getOuterHeight();

		for (int i=0; i<4; i++, iY += 18 + 3)
		{
			// draw bounding box
			paintEvidenceBox(pGraphics, iX, iY, i, i == m_iSelection);
		}	
			
		m_pMenuLabel.setFgColor(0xFFFFFF);
		if (m_iMenu == 16)
		{
			m_szBuffer = vBaseCanvas.getString(93) + " " + (m_iTurnInItem[0] + m_iTurnInItem[1] + m_iTurnInItem[2] + m_iTurnInItem[3]);
		}
		else
		{
			// Called with a null label only to fill m_szBuffer, which the next line reads.
			setMoneyString(null, (m_iTurnInItem[0] + m_iTurnInItem[1] + m_iTurnInItem[2] + m_iTurnInItem[3]) * 500);

			szTemp = vBaseCanvas.getString(97) + " " + m_szBuffer;
			m_szBuffer = new String(szTemp);
		}	
		
		m_pMenuLabel.setText(m_szBuffer, true);
		m_pMenuLabel.setPosition(iX+4, iY);
		m_pMenuLabel.paint(pGraphics);
	}

	/**
	 * Draws a 90-wide name box, a 35-wide keep box 39 pixels left of it and a 35-wide turn-in box
	 * 4 pixels right of it; arrows in the turn-in box, on the selected row only, show which moves
	 * are allowed.
	 */
	private void	paintEvidenceBox(vGraphics pGraphics, int iX, int iY, int iSlotIndex, boolean bSelected) throws IOException
	{
		// draw text box
		m_tempRect.set(iX, iY, 90, 18);
		pGraphics.drawRect(m_tempRect, 0x9C0000);
		
		m_tempRect.set(iX+2, iY+2, 86, 14);
		pGraphics.fillRect(m_tempRect, 0x680000);
		
		m_pMenuLabel.setFgColor(0xFFFFFF);
		m_pMenuLabel.setText(vBaseCanvas.getString(106 + iSlotIndex), true);
		m_pMenuLabel.setPosition(m_tempRect.x+1, m_tempRect.y+((m_tempRect.dy - m_pMenuLabel.getOuterHeight()) >> 1));
		m_pMenuLabel.paint(pGraphics);

		// draw Keep number
		int iItemBoxX = iX-35-4;
		m_tempRect.set(iItemBoxX, iY, 35, 18);
		pGraphics.drawRect(m_tempRect, 0x9C0000);
		
		m_tempRect.set(iItemBoxX+2, iY+2, 31, 14);
		pGraphics.fillRect(m_tempRect, 0x680000);
		
		m_pMenuLabel.setFgColor(0xFFFFFF);
		m_szBuffer = Integer.toString(m_iKeepItem[iSlotIndex]);
		m_pMenuLabel.setText(m_szBuffer, true);
		m_pMenuLabel.setPosition(m_tempRect.x+((m_tempRect.dx - m_pMenuLabel.getOuterWidth()) >> 1), m_tempRect.y+((m_tempRect.dy - m_pMenuLabel.getOuterHeight()) >> 1));
		m_pMenuLabel.paint(pGraphics);

		// draw Turn-In number
		iItemBoxX = iX+90+4;
		m_tempRect.set(iItemBoxX, iY, 35, 18);
		pGraphics.drawRect(m_tempRect, 0x9C0000);
		
		m_tempRect.set(iItemBoxX+2, iY+2, 31, 14);
		pGraphics.fillRect(m_tempRect, 0x680000);
		
		m_pMenuLabel.setFgColor(0xFFFFFF);
		m_szBuffer = Integer.toString(m_iTurnInItem[iSlotIndex]);
		m_pMenuLabel.setText(m_szBuffer, true);
		m_pMenuLabel.setPosition(m_tempRect.x+((m_tempRect.dx - m_pMenuLabel.getOuterWidth()) >> 1), m_tempRect.y+((m_tempRect.dy - m_pMenuLabel.getOuterHeight()) >> 1));
		m_pMenuLabel.paint(pGraphics);
		
		if (m_iSelection == iSlotIndex)
		{
			// draw arrow on left if can decrease turn-in count
			if (m_iTurnInItem[iSlotIndex] > 0)
				pGraphics.drawImage(m_spMenuArrowL, m_tempRect.x+1, m_tempRect.y + (m_tempRect.dy>>1) - (m_spMenuArrowL.getHeight()>>1));
		
			// draw arrow on right if can increase turn-in count
			if (m_iKeepItem[iSlotIndex] > 0)
				pGraphics.drawImage(m_spMenuArrowR, m_tempRect.x+m_tempRect.dx-m_spMenuArrowR.getWidth()-1, m_tempRect.y + (m_tempRect.dy>>1) - (m_spMenuArrowL.getHeight()>>1));
		}	

		// draw selection box
		if (bSelected)
		{
			// 35 + 4 + 90 + 4 + 35 = 168, plus 1 pixel on each side.
			m_tempRect.set(iX-35-4-1, iY-1, 170, 20);
			pGraphics.drawRect(m_tempRect, 0xFE5E00);
		}	
	}
	
	/**
	 * Builds a dollar sign plus the decimal digits in m_szBuffer by peeling off groups of three
	 * from the right; inner groups are zero-padded so no digits are lost, and no separators are
	 * added: 1005 gives groups 005 then 1, joined as $1005. Zero gives $0. Also sets the label's
	 * text when one is given.
	 */
	private void	setMoneyString(vLabel label, int iMoney) throws IOException
	{
		m_szBuffer = "";
		if (iMoney == 0)
			m_szBuffer = "0";
	
		String szTemp;
		while (iMoney > 0)
		{
			int iCurMoney = iMoney % 1000;
			iMoney /= 1000;
			
			szTemp = Integer.toString(iCurMoney);

			if (iMoney != 0)
			{
				if (iCurMoney < 10)
					szTemp = "00" + szTemp;
				else if (iCurMoney < 100)
					szTemp = "0" + szTemp;
			}	
			szTemp = szTemp + m_szBuffer;
			m_szBuffer = new String(szTemp);
		}	
		
		szTemp = "$" + m_szBuffer;
		m_szBuffer = new String(szTemp);

		if (label != null)
			label.setText(m_szBuffer, true);
	}
	
	/**
	 * Among the first iNumItems of five fixed labels, colors the selected one white and the rest
	 * red, and builds m_menuItemRect: X and width come from the widest label (left edge minus 3,
	 * width plus 6), Y and height from the selected one. paint draws this box beneath the labels.
	 */
	private void	setMenuSelection(int iSelection, int iNumItems)
	{
		m_iSelection = iSelection;
		
		int[]	aiMenuItems = { 1469927595, -829161199, -1181535865, 670540836, 1357943986	};
		
		m_menuItemRect.set(0,0,0,0);
		
		for (int i=0; i<iNumItems; i++)
		{
			vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(aiMenuItems[i]);
		
			int x = pLabel.getAbsolutePositionX();
			int y = pLabel.getAbsolutePositionY();
		
			if (i == m_iSelection)
			{
				pLabel.setFgColor(0xFFFFFF);
				m_menuItemRect.y = y;
				m_menuItemRect.dy = pLabel.getOuterHeight();
				if (m_menuItemRect.dx < pLabel.getOuterWidth()+6)
				{
					m_menuItemRect.x = x-3;
					m_menuItemRect.dx = pLabel.getOuterWidth()+6;
				}	
			}
			else
			{
				pLabel.setFgColor(0xFF0000);
				if (m_menuItemRect.dx < pLabel.getOuterWidth()+6)
				{
					m_menuItemRect.x = x-3;
					m_menuItemRect.dx = pLabel.getOuterWidth()+6;
				}	
			}
		}
		
		// repaint menu
		repaint();
	}
	
	/**
	 * Works like setMenuSelection for a yes/no popup: the box is sized to the wider of the two
	 * labels and placed at the selected label's Y.
	 */
	private void	setMenuPromptSelection(vWindow pPrompt, int iSelection)
	{
		m_iPopupSelection = iSelection;
		
		vLabel pLabelYes = (vLabel)pPrompt.getChildCRC32(-1334350608);
		vLabel pLabelNo = (vLabel)pPrompt.getChildCRC32(1117962113);
		
		m_yesNoRect.set(0,0,0,0);
		if (pLabelYes.getOuterWidth() > pLabelNo.getOuterWidth())
		{
			m_yesNoRect.x = pLabelYes.getAbsolutePositionX()-3;
			m_yesNoRect.dx = pLabelYes.getOuterWidth()+6;
			m_yesNoRect.dy = pLabelYes.getOuterHeight();
		}
		else
		{
			m_yesNoRect.x = pLabelNo.getAbsolutePositionX()-3;
			m_yesNoRect.dx = pLabelNo.getOuterWidth()+6;
			m_yesNoRect.dy = pLabelNo.getOuterHeight();
		}
		
		if (m_iPopupSelection == 0)
		{
			pLabelYes.setFgColor(0xFFFFFF);
			pLabelNo.setFgColor(0xFF0000);
			m_yesNoRect.y = pLabelYes.getAbsolutePositionY();
		}
		else
		{
			pLabelYes.setFgColor(0xFF0000);
			pLabelNo.setFgColor(0xFFFFFF);
			m_yesNoRect.y = pLabelNo.getAbsolutePositionY();
		}
		
		// repaint prompt
		pPrompt.repaint();
	}

	/**
	 * Refreshes everything for row iSelection: name and price (refill wording and price for owned
	 * items other than 8, 9 and 13), the reputation check, money and ammo lines, shelf sizes and
	 * key labels, then repaints m_repaintRect. Must run after any change to the selection, the row
	 * list, money or ammo.
	 */
	private void	updateArmoryPawnShop(int iSelection) throws IOException
	{
		m_iSelection = iSelection;
	
		int iMoney = m_game.getGlobalPropertyInt(2);
		int iAmmo = m_game.m_pPlayerEntity.getProperty(26 + m_iStoreItems[m_iSelection][0]);
		int iClip = m_game.m_pPlayerEntity.getProperty(38 + m_iStoreItems[m_iSelection][0]);
		
		// get reputation statistic
		int iRep = m_game.getGlobalPropertyInt(31) - m_game.getGlobalPropertyInt(32);
		
		// update store name display
		vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(330159584);

		if ((m_iWeaponList & (1 << m_iStoreItems[m_iSelection][0])) != 0 && 
			m_iStoreItems[m_iSelection][0] != 8 && 
			m_iStoreItems[m_iSelection][0] != 9 && 
			m_iStoreItems[m_iSelection][0] != 13)
		{
			// display name and 'refill' if already bought
			m_szBuffer = vBaseCanvas.getString(51 + m_iStoreItems[m_iSelection][0]-1)
						+ " " + vBaseCanvas.getString(92) 
						+ " (x" + m_game.projectile_getClipSize(m_iStoreItems[m_iSelection][0]) + ")";
			pLabel.setText(m_szBuffer, true); 
			
			// set refill cost
			setArmoryPawnShopItemCost(3, iMoney);
		} 
		else 
		{
			// display name and cost if not bought
			m_szBuffer = vBaseCanvas.getString(51 + m_iStoreItems[m_iSelection][0]-1);
			pLabel.setText(m_szBuffer, true); 
			
			// set item cost
			setArmoryPawnShopItemCost(2, iMoney);
		}	
		
		m_bReputationInvalid = false;
		
		// set up player message info
		setArmoryPawnShopText(115, 0xFFFFFF, 64 + m_iStoreItems[m_iSelection][0]-1, 0xFF0000, 116, 0xFFFFFF, 77 + m_iStoreItems[m_iSelection][0]-1, 0x41FF00, 5);
	
		// override player message info for special cases
		if (m_iStoreItems[m_iSelection][0] == 13)
		{
			setArmoryPawnShopText(117, 0xFFFFFF, 177, 0, 118, 0xFFFFFF, 177, 0, 0);
		}
		else if (m_iStoreItems[m_iSelection][1] != 0)
		{
			// Example: on menu 11 a reputation of 40 fails a threshold of 50; on menu 12, -80
			// fails -100 because it is above it.
			if (((iRep < m_iStoreItems[m_iSelection][1] && m_iMenu == 11) || (iRep > m_iStoreItems[m_iSelection][1] && m_iMenu == 12)))
			{
				// reputation does not allow this purchase
				m_bReputationInvalid = true;

				setArmoryPawnShopText(114, 0xFF0000, 177, 0, -1, 0xFF0000, 177, 0, 0);
			}
		}	
		
		// update money message
		pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(-1623106112);
		setMoneyString(pLabel, iMoney);

		// update ammo message
		pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(914038074);

		// The ammo line is blank for armor and for unowned items other than 8 and 9; an unowned 8
		// or 9 shows 0 against the max.
		if (m_iStoreItems[m_iSelection][0] == 13 || (m_iWeaponList & (1 << m_iStoreItems[m_iSelection][0])) == 0 && m_iStoreItems[m_iSelection][0] != 8 && m_iStoreItems[m_iSelection][0] != 9)
		{
			pLabel.setText("", true); // nothing
		}
		else
		{
			if (m_iStoreItems[m_iSelection][0] != 8 && m_iStoreItems[m_iSelection][0] != 9)
			{
				m_szBuffer = vBaseCanvas.getString(98) + " " + (iAmmo + iClip) + " / " + m_game.projectile_getMaxAmmo(m_iStoreItems[m_iSelection][0]);
			}
			else
			{
				// handle player weapon not owned
				if ((m_iWeaponList & (1 << m_iStoreItems[m_iSelection][0])) == 0) 
				{
					m_szBuffer = vBaseCanvas.getString(98) + " 0 / " + m_game.projectile_getMaxAmmo(m_iStoreItems[m_iSelection][0]);
				}
				else
				{
					m_szBuffer = vBaseCanvas.getString(98) + " " + (iAmmo + iClip) + " / " + m_game.projectile_getMaxAmmo(m_iStoreItems[m_iSelection][0]);
				}	
			}				
			pLabel.setText(m_szBuffer, true);
		}	
		
		// update window sizes to accommodate new text size
		vWindow shelf = (vWindow)m_pCurrentMenu.getChildCRC32(-1058772696);
		shelf.sizeToChildren();

		shelf = (vWindow)m_pCurrentMenu.getChildCRC32(1508718738);
		shelf.sizeToChildren();
		
		// set key labels
		if (m_iStoreItems[m_iSelection][0] != 13 && 
			(m_iWeaponList & ( 1 << m_iStoreItems[m_iSelection][0] ) ) != 0)
		{
			int iMax = m_game.projectile_getMaxAmmo(m_iStoreItems[m_iSelection][0]);
			if (iAmmo + iClip < iMax)
				m_tc2.setKeyLabels(147, 146);
			else
				m_tc2.setKeyLabels(-1, 146);
		}
		else
			m_tc2.setKeyLabels(147, 146);
		
		// repaint area
		repaint(m_repaintRect);
	}

	/**
	 * Shows the cost from column iCostColumn (2 to buy, 3 to refill) in red when money is below it
	 * and in green otherwise.
	 */
	private void	setArmoryPawnShopItemCost(int iCostColumn, int iMoney) throws IOException
	{
		vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(1285410121);
		setMoneyString(pLabel, m_iStoreItems[m_iSelection][iCostColumn]);
		
		if (iMoney < m_iStoreItems[m_iSelection][iCostColumn])
			pLabel.setFgColor(0xFF0000);
		else
			pLabel.setFgColor(0x00FF00);
	}

	/**
	 * Fills the four info labels and the padding of both shelves; iStringID3 of -1 shows string 95
	 * followed by the row's reputation threshold.
	 */
	private void	setArmoryPawnShopText(int iStringID1, int uiColor1, int iStringID2, int uiColor2, int iStringID3, int uiColor3, int iStringID4, int uiColor4, int uiPadding) throws IOException
	{
		vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(1469927595);
		pLabel.setText(iStringID1, true);
		pLabel.setFgColor(uiColor1);

		pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(-829161199);
		pLabel.setText(iStringID2, true);
		pLabel.setFgColor(uiColor2);

		vWindow shelf = (vWindow)m_pCurrentMenu.getChildCRC32(-1058772696);
		shelf.setPadding(uiPadding);

		pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(-1181535865);
		
		if (iStringID3 == -1)
		{
			m_szBuffer = vBaseCanvas.getString(95) + " " + m_iStoreItems[m_iSelection][1];
			pLabel.setText(m_szBuffer, true);
		}
		else
		{
			pLabel.setText(iStringID3, true);
		}	
		pLabel.setFgColor(uiColor3);
	
		pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(670540836);
		pLabel.setText(iStringID4, true);
		pLabel.setFgColor(uiColor4);

		shelf = (vWindow)m_pCurrentMenu.getChildCRC32(1508718738);
		shelf.setPadding(uiPadding);
	}

	/**
	 * Loads sound 0 only when m_bInMenuFromGame is false and it is not yet loaded, then starts it
	 * whenever the app's sound state is 0; onIdle and onKeyPressed call this often, so playback
	 * that stopped gets restarted.
	 */
	private void playMenuTheme() throws IOException
	{
		if (m_tc2.m_bInMenuFromGame == false && m_tc2.isSoundLoaded(0) == false)
			// load main menu theme
			m_tc2.loadSound(192, 0, 0, "audio/midi");

		// check if needs to restart menu theme
		if (m_tc2.m_iSoundState == 0)
			m_tc2.playSound(0, -1);
	}

	/**
	 * The title is string 6 + page and the body 151 + page; the text control is freed before its
	 * new text and height are set, then re-initialized.
	 */
	private void	setHelpText() throws IOException
	{
		vLabel pLabel = (vLabel)m_pCurrentMenu.getChildCRC32(351066823);
		pLabel.setText(6 + m_iHelpAboutPage, true);

		int iY = pLabel.getAbsolutePositionY();

		vTextControl pText = (vTextControl)m_pCurrentMenu.getChildCRC32(-1569513538);
		if (pText == null)
			System.out.println("VASSERT failed ::pText != null");

		pText.free();
		pText.setText(151 + m_iHelpAboutPage);
		pText.setInnerDimensions(0, getOuterHeight() - (iY + pLabel.getOuterHeight()) - 10);
		pText.init();

		repaint();
	}

	/**
	 * Shifts rows after iItemIndex up by one and shrinks the count; the old last row stays in the
	 * array but falls outside m_iMaxStoreItems.
	 */
	private void	removeShopItem(int iItemIndex)
	{
		for (int i=iItemIndex; i<m_iMaxStoreItems-1; i++)
		{
			m_iStoreItems[i][0] = m_iStoreItems[i+1][0];
			m_iStoreItems[i][1] = m_iStoreItems[i+1][1];
			m_iStoreItems[i][2] = m_iStoreItems[i+1][2];
			m_iStoreItems[i][3] = m_iStoreItems[i+1][3];
		}	
		m_iMaxStoreItems--;
	}


	/**
	 * Event 3 stops sound and shows the pause popup; resetting m_iLastUpdateTime makes the intro
	 * and scroll animations restart their clock instead of jumping by the paused time.
	 */
	public final boolean	onWindowEvent(int eEvent) throws IOException
	{
		switch (eEvent)
		{
		case 3:
			if (m_menuPausePop != null)
			{
				// pause game
				m_tc2.stopAllSounds();
				m_iLastUpdateTime = -1;
				
				// start popup
				m_menuPausePop.m_bVisible = true;
				repaint();
			}
			break;
		}
	
		return true;
	}
   
	/**
	 * Layout for the open menu; openMenu frees and replaces it.
	 */
	protected vWindow	m_pCurrentMenu;
	protected vWindow	m_menuPausePop;
	protected vSprite	m_pGameLogo;
	protected vSprite	m_pStatue;
	protected vSprite	m_pInterfaceSprite;
	protected vSprite	m_pInterfaceAmmoSprite;
	protected Image	m_spMforma;
	protected Image	m_spCategory;
	protected Image	m_spMenuArrowL;
	protected Image	m_spMenuArrowR;
	protected Image	m_spTrash;

    protected TC2App	m_tc2;
    protected Game	m_game;
    protected GamePref m_gamePref;
    
    protected vLabel	m_pMenuLabel;
	/**
	 * Highlight box for list menus, built by setMenuSelection and drawn in paint.
	 */
	protected vRect		m_menuItemRect = new vRect();
	protected vRect		m_yesNoRect = new vRect();
	/**
	 * Scratch rectangle shared by paint helpers and onIdle; each use sets it first, so nothing
	 * kept in it survives another helper call.
	 */
	protected vRect		m_tempRect = new vRect();
	/**
	 * Area redrawn on selection changes; openMenu sets it to the layout and narrows it for some
	 * menus.
	 */
	protected vRect		m_repaintRect = new vRect();
	protected vTextEntry	m_pTextEntry;
	
	protected int m_iStartTime;
	/**
	 * -1 means no timestamp yet; the intro and scrolling code set it on the next idle call.
	 */
	protected int m_iLastUpdateTime;
	
	/**
	 * Current menu number; openMenu, onIdle, onKeyPressed and paint each switch on it.
	 */
	public int 	m_iMenu;
	protected int m_iSalary;

	protected int[] m_iTurnInItem = new int[4];
	protected int[] m_iKeepItem = new int[4];
	/**
	 * Up to 7 rows of {item id, reputation threshold, cost, refill cost}; only the first
	 * m_iMaxStoreItems rows count.
	 */
	protected int[][] m_iStoreItems = new int[7][4];
	/**
	 * Per stat: {displayed level, points added on this screen}; kTrainItem_Count is a static
	 * compile-time constant, so it is usable here before its declaration.
	 */
	protected int[][] m_iTrainStats = new int[kTrainItem_Count][2];
	
	private final static int kTrainItem_Count = 3;

	protected int m_iTrainPtsAvailable;
	/**
	 * Current X of the intro logo's leading edge, moving from the window width down to m_iMinX.
	 */
	protected int m_iMpos;
	protected int m_iMinX;
	/**
	 * Width of the category image revealed so far, from 0 up to its width.
	 */
	protected int m_iCategoryCounter;
	protected int m_iHelpAboutPage;
	/**
	 * Bit set of owned item ids, read from player property 5 and written back there on purchase.
	 */
	protected int m_iWeaponList;
	/**
	 * Digits typed so far on menu 9, one per byte.
	 */
	protected int m_iCheatCode;
	
	protected int m_iSelection;
	protected int m_iPopupSelection;
	/**
	 * Logo height reserved above menus 4 and up, 0 for menu 3.
	 */
	protected int m_iHeaderHeight;
	/**
	 * Bit i is set when save slot i holds data.
	 */
	protected int m_iSavedGames;
    protected int m_iMaxStoreItems;
    protected int m_iCreditsPos;
    protected int m_iMinY;
    protected int m_iTotalScrollTime;
    
	/**
	 * Names cached for the three save slots.
	 */
	protected String[] m_szNames = new String[3];
	/**
	 * Shared text buffer; setMoneyString leaves its result here.
	 */
	protected String m_szBuffer;
	
	/**
	 * True while the trash-icon column is selected on the load screen.
	 */
	protected boolean m_bDeleteSelected;
	/**
	 * True while the current store row's reputation threshold is not met.
	 */
	protected boolean m_bReputationInvalid;
	protected boolean m_bCheatInputEnabled;
	/**
	 * Set by a key press on the quit paths; onKeyReleased exits while it is true.
	 */
	protected boolean m_bQuitApp;
	
	/**
	 * Next stage passed to preloadImages.
	 */
	protected int m_iPreloadImagesStage = 0;
	/**
	 * 0 before preloading, 1 while loading, 2 when done.
	 */
	protected int m_iPreloadResources = 0;
}
