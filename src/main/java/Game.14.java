import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Game
extends Engine {
	private static final byte[] terrainImageMap;

	final class RandomMissionDataStruct{
		byte iLevel;
		int iSpawnType;
		byte iName;
		int iDispatcherSnippet;
		byte iEvidenceDropType;
		int[] iEnemy=new int[8];
		byte[] iFaction=new byte[8];
	}

	protected TC2App m_tc2;

	// Camera.
	public boolean m_bLookAhead;

	public boolean m_bRespawnMarcus;
	boolean m_bDeferredPause;

	// Set when the strafe and stealth keys are pressed.
	boolean m_bSetStrafe;
	boolean m_bSetStealth;

	/** Level to load over several idle calls, or -10 when no load is pending. */
	protected int m_iDeferredBeginLevel;
	protected int m_iDeferredBeginSpawnPoint;
	protected boolean m_bDeferredBeginNewInstances;
	protected int m_iDeferedLoadStage;
	/* Current inventory selection, or -1 when the inventory is closed. */
 	public int m_iCurrentInventorySelection;
 	protected boolean m_bLevelLoadedInitialized;

	public boolean m_bIsNewGame;
	int m_iCurrentSlotIndex;

	/** The entity controlled by the local player. */
	public Entity m_pPlayerEntity;
	Entity m_pCamFocusEntity;

 	Entity[] m_pRandomEntities = new Entity[8];
 	public int m_iCurrentInventoryList;
 	boolean m_bShowMapWindow;

	boolean m_bShowArmory;
	boolean m_bShowTraining;

	boolean m_bShowPawnShop;
	boolean m_bShowEvidencePawnShop;

	boolean m_bShowPayrollClerk;
	boolean m_bShowEvidenceClerk;

	public int m_iCurrentLevel;
	int m_iDeferredLevelRequest;
	int m_iDeferredSpawnPoint;
	int m_iLevelLoaded;
	boolean m_bDeferredMapWindow;
	boolean m_bExit;

	int[] m_iRandomMissions = new int[3];
	int[] m_iRandomMissionPins = new int[3];

 	boolean m_bHoldingSelectWeaponKey;

	public String m_szName = new String();

	int[] m_iNotifactionStringIDs = new int[8];

	public boolean m_bResetPointText;

	final class PathNode
	extends vNode{
		final void reset(){
			m_iParent=16383;
			m_iCost=0;
			m_iHeuristic=0;
			m_iFlags=0;
		}

		int m_iFlags=2;

		int m_iParent=14;

		int m_iCost;
		int m_iHeuristic;

		int m_iX;
		int m_iY;
	}

	PathNode[] m_pathNodes = new PathNode[225];

	/** Open and closed lists used by pathfinding. */
 	vLinkedList m_openList = new vLinkedList();
 	vLinkedList m_closedList = new vLinkedList();

 	// Global resources...
 	vBitmapFont m_font;

 	Image m_bossArrowImage;
 	Image m_spConvBubbleImage;

 	Image m_terrainImages[] = new Image[32];
 	Image m_objectImages[] = new Image[57];
 	vSprite m_weaponSprite;
 	vSprite m_decalSprite;
 	vSprite m_npcSprite;
 	vSprite m_characterSprites[] = new vSprite[4];
 	vSprite m_legSprites[] = new vSprite[2];

 	// Indices used for clean up after loading.
 	int m_iWeaponSpriteFile;
 	int m_iWeaponSpriteImage;
 	int m_iWeaponSpriteData;

 	int m_iDecalSpriteFile;
 	int m_iDecalSpriteImage;
 	int m_iDecalSpriteData;

 	int m_iTorsoSpriteFile[] = new int[4];
 	int m_iTorsoSpriteImage[] = new int[4];
 	int m_iTorsoSpriteData[] = new int[4];
 	int m_iLegSpriteFile[] = new int[4];
 	int m_iLegSpriteImage[] = new int[4];
 	int m_iLegSpriteData[] = new int[4];
 	int m_iTorsoSpritePal[] = new int[4];
 	int m_iLegSpritePal[] = new int[4];

	/** Random mission data table. */
 	RandomMissionDataStruct[] m_kRandomMissionData =new RandomMissionDataStruct[64];
 	/** Weapon data table. */
 	int[][] m_kWeaponData = new int[12][11];
 	/** Level experience totals. */
 	short[][] m_kLevelExpTotals = new short[15][2];

 	protected vVector3 m_position = new vVector3();
 	private vVector3 m_velocity = new vVector3();

 	/**
 	 * Load the images, sounds, and other resources one stage at a time.
 	 * @return The loading progress, 0-100.
 	 */
 	public final int loadTempResources(int iStage) throws IOException
 	{
 		// Called with rising stages; each stage returns the progress reached so far. The caller
 		// stops at 100, and any stage past 13 also returns 100.
 		switch(iStage){
 		case 0:
 			m_font = m_tc2.m_font_white;
 			return 1;

 		case 1:
 			// Load torso sprite data
 			m_characterSprites[0] = m_tc2.loadSpritePixels(183, 2, 183, 3, 183, 4);
			m_iTorsoSpriteFile[0] = 183;
			m_iTorsoSpriteImage[0] = 2;
			m_iTorsoSpriteData[0] = 4;
			m_iTorsoSpritePal[0] = 3;
			return 12;

 		case 2:
 			// Load torso sprite data
 			m_characterSprites[1] = m_tc2.loadSpritePixels(184, 0, 184, 1, 184, 2);
			m_iTorsoSpriteFile[1] = 184;
			m_iTorsoSpriteImage[1] = 0;
			m_iTorsoSpriteData[1] = 2;
			m_iTorsoSpritePal[1] = 1;
			return 24;

 		case 3:
 			// Load torso sprite data
 			m_characterSprites[2] = m_tc2.loadSpritePixels(184, 3, 184, 4, 184, 5);
			m_iTorsoSpriteFile[2] = 184;
			m_iTorsoSpriteImage[2] = 3;
			m_iTorsoSpriteData[2] = 5;
			m_iTorsoSpritePal[2] = 4;
			return 36;

 		case 4:
 			// Load leg sprite data
 			m_legSprites[0] = m_tc2.loadSpritePixels(185, 0, 185, 1, 185, 2);
			m_iLegSpriteFile[0] = 185;
			m_iLegSpriteImage[0] = 0;
			m_iLegSpriteData[0] = 2;
			m_iLegSpritePal[0] = 1;
			return 46;

 		case 5:
 			// Load leg sprite data
	 		m_legSprites[1] = m_tc2.loadSpritePixels(183, 5, 183, 6, 183, 7);
			m_iLegSpriteFile[1] = 183;
			m_iLegSpriteImage[1] = 5;
			m_iLegSpriteData[1] = 7;
			m_iLegSpritePal[1] = 6;
	 		return 54;

 		case 6:
 			// Load weapon sprite data
			m_weaponSprite = m_tc2.loadSprite(182, 0, -1, -1, 182, 1);
			m_iWeaponSpriteFile = 182;
			m_iWeaponSpriteImage = 0;
			m_iWeaponSpriteData = 1;
			return 59;

 		case 7:
 			// Load decal sprite data
			m_decalSprite = m_tc2.loadSprite(182, 2, -1, -1, 182, 3);
			m_iDecalSpriteFile = 182;
			m_iDecalSpriteImage = 2;
			m_iDecalSpriteData = 3;
			return 64;

 		case 8:
 			// Load torso sprite data
			m_characterSprites[3] = m_tc2.loadSpritePixels(185, 3, 185, 4, 185, 5);
			m_iTorsoSpriteFile[3] = 185;
			m_iTorsoSpriteImage[3] = 3;
			m_iTorsoSpriteData[3] = 5;
			m_iTorsoSpritePal[3] = 4;
			return 69;

 		case 9:
 			// Load NPC sprite data
			m_npcSprite = m_tc2.loadSprite(183, 0, -1, -1, 183, 1);
			return 72;

 		case 10:
			for(int j=0;j<57;j++) {
				m_objectImages[j] = vBaseCanvas.loadImage(191, j);
			}
			return 93;

 		case 11:
			for(int j=0;j<32;j++)
			{
				// A -1 entry leaves that terrain slot null; any other entry picks the image in
				// file 190.
				if(terrainImageMap[j]==-1) continue;
				m_terrainImages[j] = vBaseCanvas.loadImage(190, terrainImageMap[j]);
			}
			return 98;

 		case 12:
			// Load the speech bubble icon.
			m_spConvBubbleImage = vBaseCanvas.loadImage(183, 8);
			m_bossArrowImage = vBaseCanvas.loadImage(183, 9);

			// Reallocate used sprites...
	 		for(vNode pS=m_sectors.m_pFirst;pS!=null;pS=pS.m_pNext)
	 		{
	 			Sector pSector=(Sector)pS;

	 			for(vNode i=pSector.m_entities.m_pFirst;i!=null;i=i.m_pNext)
	 			{
	 				Entity pEntity=(Entity)i;
	 				pEntity.reallocateUserSprites();
	 			}
			}
	 		return 99;

 		case 13:
 			{
				// This must come after stage 11, which fills m_terrainImages.
				setEnvironment(m_terrainImages);
	 		}
 			return 100;

		default:
			break;
 		}

 		return 100;
	}
 	/**
 	 * Unload the images, sounds, and other resources.
 	 */
 	public final void unloadTempResources()
 	{
 		// Release the user sprites of all entities in the sectors.
 				for(vNode pS=m_sectors.m_pFirst;pS!=null;pS=pS.m_pNext) {
		Sector pSector=(Sector)pS;
		for(vNode i=pSector.m_entities.m_pFirst;i!=null;i=i.m_pNext) {
				Entity pEntity=(Entity)i;
				pEntity.deallocateUserSprites();
			}
		}
		// Sets the environment images to null.
	 	setEnvironment(null);
 		// Dereference the font. We do not need to free it since it is out of our hands.
 		m_font = null;

 		// Free all the level images.
	 	for(int j=0;j<32;j++)
			m_terrainImages[j] = null;
		for(int j=0;j<57;j++)
			m_objectImages[j] = null;
		m_weaponSprite = null;
		m_decalSprite = null;
		m_characterSprites[0] = null;
		m_characterSprites[1] = null;
		m_characterSprites[2] = null;
		m_characterSprites[3] = null;
		m_legSprites[0] = null;
		m_legSprites[1] = null;
	 	m_spConvBubbleImage = null;
	 	m_bossArrowImage = null;

	}
 	public Game()
 	{
 		new vRect();
 		m_iDeferredBeginLevel = -10;
 		m_iDeferredBeginSpawnPoint = -1;
 		m_bDeferredBeginNewInstances = false;
 		m_iDeferedLoadStage = 0;
 		m_bLevelLoadedInitialized = false;

		for(int i=0; i < 3; i++){
			m_iRandomMissions[i] = -1;
			m_iRandomMissionPins[i] = -1;
		}
 	}
 	public final void init(TC2App tc2) throws IOException
 	{
 		m_tc2=tc2;

		// The random mission data, the weapon data and the level experience
		// tables are read one after another from the same file.
		DataInputStream dis = super.getFile(186, 0);

		//
		// Load the random mission data.
		//
		{
			for(int i=0;i<64;i++) {
				m_kRandomMissionData[i] = new RandomMissionDataStruct();
				// Each field is stored as a 4-byte int but kept as a byte, so only its low 8 bits
				// survive.
				m_kRandomMissionData[i].iLevel =(byte) dis.readInt();
				m_kRandomMissionData[i].iSpawnType = dis.readInt();
				m_kRandomMissionData[i].iName =(byte) dis.readInt();
				m_kRandomMissionData[i].iDispatcherSnippet = dis.readInt();
				m_kRandomMissionData[i].iEvidenceDropType =(byte) dis.readInt();

				for(int j=0;j<8;j++) {
					m_kRandomMissionData[i].iEnemy[j] = dis.readInt();
				}// Endfor

				for(int j=0;j<8;j++){
					// Casting to byte makes stored values 128 to 255 negative.
					m_kRandomMissionData[i].iFaction[j] =(byte) dis.readUnsignedByte();
				}// Endfor
			}// Endfor
		}

		//
		// Load the weapon data.
		//
		{
			for(int i=0;i<12;i++) {
				for(int j=0;j<11;j++) {
					m_kWeaponData[i][j] = dis.readInt();
				}// Endfor
			}// Endfor
		}

		//
		// Load the level experience tables.
		//
		{
			for(int i=0;i<15;i++) {
				for(int j=0;j<2;j++) {
					// Only the low 16 bits of each stored int are kept.
					m_kLevelExpTotals[i][j] = (short)dis.readInt();
				}// Endfor
			}// Endfor
		}

		pathfindingInit();
		initVariables();

		DataInputStream dependencyStream = super.getFile(186, 2);
		DataInputStream globalPropertiesStream = super.getFile(186, 3);

	  	super.init(tc2, dependencyStream, globalPropertiesStream, 5, 3);
	}
	/** Shutdown the animation engine being sure to unload all active resources. */
	public final void shutdown()
	throws IOException
	{
		// Auto-saves only when a level is loaded and global property 45 is 0.
		if(m_iLevelLoaded != -1){
			if(getGlobalPropertyInt(45) == 0) {
				System.out.println("Game::shutdown -- level in progress...auto-saving.");
				saveSlot(-1);
			}
		}
 		// The level is ended before the engine shuts down.
 		endLevel(-2);
		super.shutdown();

		m_tc2.stopAllSounds();
	}
	/** Handle all key presses. */
	public final boolean onKeyPressed$255f299(int eAction)
	throws IOException
	{
		if(m_pPlayerEntity == null) return false;

		boolean bHandled=false;

		if(m_iCurrentInventorySelection != -1){
			switch(eAction) {
			case 131072:{
				do{
					// At least one of bits 0 to 11 of m_iCurrentInventoryList must be set, or this
					// loop never ends. It steps back one slot, wrapping 0 to 11, until it lands on
					// an occupied slot.
					if(--m_iCurrentInventorySelection<0){
						m_iCurrentInventorySelection=11;
					}// Endif
				}while(((m_iCurrentInventoryList & (1 << m_iCurrentInventorySelection)) == 0));
			}break;

			case 262144:{
				do{
					// This is the forward version of the wrap above and has the same rule: with no
					// bit set in 0 to 11 it never exits.
					if(++m_iCurrentInventorySelection>11) {
						m_iCurrentInventorySelection=0;
					}// Endif
				}while(((m_iCurrentInventoryList & (1 << m_iCurrentInventorySelection)) == 0));
			}break;

			case 524288:
			case 1048576:
			case 134217728:
				// Outside level 0 the choice is applied and the key labels are reset. The
				// inventory selection is not cleared in this branch.
				if(m_iCurrentLevel != 0){
					onCharacterInventorySelection();
					((vBaseCanvas)m_tc2).setKeyLabels(-1, 145);

					break;
				}

				// On level 0, choosing anything but slot 0 shows a notification. The case then
				// falls through and closes the inventory as if cancelled.
				if(m_iCurrentInventorySelection != 0){
					setNotificationStringID(90);
				}
 				// Fall through.

			case 268435456:
				// Closing the inventory also resumes the game.
				m_iCurrentInventorySelection = -1;
				((vBaseCanvas)m_tc2).setKeyLabels(-1, 145);

				this.pause(false);
				break;

			default:
				break;
			}

			// While the inventory is open, every key is consumed here and none reach the player's
			// commands.
			return true;
		}

		if(m_bShowMapWindow || m_bShowArmory || m_bShowPawnShop || m_bShowEvidencePawnShop || m_bShowPayrollClerk || m_bShowEvidenceClerk || m_bShowTraining){
			System.out.println("Another window is open...");

		}// End If a sub-menu is open...
 		else{
 			switch(eAction) {
	 		case 32768: bHandled=onConversationSnippetAction((byte)1); break;
	 		case 65536: bHandled=onConversationSnippetAction((byte)0); break;
	 		case 524288:
	 		case 134217728: bHandled=onConversationSnippetAction((byte)2); break;

	 		default: break;
	 		}
 			// Input is blocked on these levels until the dependency is met.
 			if((m_iCurrentLevel == 12 && !getDependencyTable((byte)83))
				||
				(m_iCurrentLevel == 13 && !getDependencyTable((byte)81)))
			{
				return true;
			}

			// While the select-weapon key is held, further presses set no command bits.
			if(m_bHoldingSelectWeaponKey){
				bHandled = true;
			}
			if(!bHandled){
	 			int uiCommands=m_pPlayerEntity.getProperty(15);
	 			switch(eAction) {
		 		case 32768: uiCommands |= 2; break;
		 		// The release handler clears this same mask, so the two must stay equal.
		 		case 65536: uiCommands |= 0xf00004; break;
		 		case 131072: uiCommands |= 8; break;
		 		case 262144: uiCommands |= 0x10; break;
		 		case 524288:
		 		case 134217728: uiCommands |= 1; break;
		 		case 1048576:
		 			uiCommands |= 0x20;

					// See if the options key was pressed with one of these weapons selected
					int iSelectedWeapon = m_pPlayerEntity.getProperty(6);
					// Only weapons 8, 9 and 10 arm the hold; the release of this key then resets
					// the character's state.
					if(iSelectedWeapon == 8
					|| iSelectedWeapon == 9
					|| iSelectedWeapon == 10)
					{
						m_bHoldingSelectWeaponKey = true;
					}// Endif
		 			break;

		 		case 2097152:
		 			uiCommands |= 0x40;
		 			m_bSetStrafe = true;
		 			break;

		 		case 4194304:
					uiCommands |= 0x80;
					m_bSetStealth = true;
					break;

		 		case 8388608:
					m_bLookAhead = true;
					break;

		 		case 33554432:{

		 			if(m_pPlayerEntity.getProperty(62)==0)	{

		 				Entity pFront=null;
			 			boolean bArrest=false;
			 			// Looks through the entities in front, one at a time, and stops at the
			 			// first character that may be arrested.
			 			while((pFront = character_getEntityInFrontOf(this.m_pPlayerEntity, pFront, 1)) != null && !bArrest) {
			 				if(character_isCharacter(pFront) && pFront.getProperty(3)>-500){
								if(pFront.getProperty(66)==0 && ((pFront.m_iFlags & 0x80) == 0 || pFront.getConversationID()==-1))
								{
									bArrest=true;
								}
			 				}// Endif
			 			}// Endwhile

		 				if(bArrest){
		 					uiCommands |= 0x200;
		 				}// Endif
		 			}// Endif

	 				break;
				}
		 		case 67108864: uiCommands |= 0x100; break;

		 		default: break;
		 		}

		 		m_pPlayerEntity.setProperty(15, uiCommands);
		 		bHandled = true;
			}
 		}
		return bHandled;
	}
	/** Handle all key releases. */
	public final boolean onKeyReleased$255f299(int eAction)
	throws IOException
	{
		if(m_pPlayerEntity == null) return false;

	 	int uiCommands=m_pPlayerEntity.getProperty(15);

 		switch(eAction) {
	 	case 32768: uiCommands &= ~2; break;
	 	case 65536: uiCommands &= ~0xf00004; break;
	 	case 131072: uiCommands &= ~8; break;
	 	case 262144: uiCommands &= ~0x10; break;
	 	case 524288:
	 	case 134217728: uiCommands &= ~1; break;
	 	case 1048576:
			uiCommands &= ~0x20;
			if(m_bHoldingSelectWeaponKey){
				Entity pMarcus=getEntityByDefinition(-869587791,null);
				character_setState(pMarcus, 0, m_iGameTime);
				onReleaseSelectWeaponKey(false);
			}// Endif
			break;

	 	case 2097152:
	 		// Release clears the strafe bit only when m_bSetStrafe is false, and the press always
	 		// sets it to true.
	 		if(!m_bSetStrafe) uiCommands &= ~0x40;
	 		break;

	 	case 4194304:
	 		// The same rule as strafe, using m_bSetStealth.
	 		if(!m_bSetStealth) uiCommands &= ~0x80;
	 		break;

	 	case 8388608:
	 		m_bLookAhead = false;
	 		break;

	 	case 33554432: uiCommands &= ~0x200; break;
	 	case 67108864: uiCommands &= ~0x100; break;

	 	default: break;
 		}

 	 	m_pPlayerEntity.setProperty(15, uiCommands);

		return true;
	}
	/**
	 * Applies the chosen star upgrade to the player: 0 raises aim, 1 power, 2 health.
	 */
	public final void onStarUpgradeSelection(int iSelection)
 	{
		switch(iSelection){
		case 0:{
 			int iAim = this.getGlobalPropertyInt(4);
		 	// Each stat is capped at 5 in its global property, and the player entity's matching
		 	// property rises with it.
		 	if(iAim < 5){
		 		iAim++;
		 		m_pPlayerEntity.setProperty(1, m_pPlayerEntity.getProperty(1)+1);
		 		this.setGlobalPropertyInt(4 ,iAim);
		 	}else{
				System.out.println("Need to disable selection of stats you have already maxed out on...");
		 	}// Endif
			}break;

		case 1:{
 			int iPower = this.getGlobalPropertyInt(5);
		 	if(iPower < 5){
		 		iPower++;
		 		m_pPlayerEntity.setProperty(2, m_pPlayerEntity.getProperty(2)+1);
		 		this.setGlobalPropertyInt(5 ,iPower);
		 	}else{
				System.out.println("Need to disable selection of stats you have already maxed out on...");
		 	}// Endif
			}break;

		case 2:{
 			int iHealth = this.getGlobalPropertyInt(6);
		 	if(iHealth < 5){

				int iPrevMax=m_pPlayerEntity.getProperty(4);
				int iNewMax=0;

				int iBaseHealth=m_pPlayerEntity.getProperty(78);
				iHealth++;

				if(iPrevMax<=0) System.out.println("VASSERT failed ::iPrevMax > 0");
				// The maximum is rebuilt from base health each time, not added to the old maximum.
				iNewMax=iBaseHealth+iHealth*100;

				m_pPlayerEntity.setProperty(4, iNewMax);
		 		// Current health keeps its share of the maximum. With base 100 and iHealth raised
		 		// to 3, iNewMax is 400; a player at 150 of 300 ends at 400*150/300 = 200. A zero
		 		// iPrevMax still reaches this division, because the check above only prints, and
		 		// Java then throws ArithmeticException.
		 		m_pPlayerEntity.setProperty(3, iNewMax*m_pPlayerEntity.getProperty(3)/(iPrevMax));
		 		m_pPlayerEntity.setProperty(77, iHealth);
		 		this.setGlobalPropertyInt(6, iHealth);

		 	}else{
				System.out.println("Need to disable selection of stats you have already maxed out on...");
		 	}// Endif
			}break;

		default:
			break;
		}// End Switch
 	}
 	/**
	 * Handles the IdleEvent event.
	 * @param outDirty Pointer to the rectangle that is dirty (if any).
	 * @return If the event was processed or false.
	 */
	public final boolean onIdle(int iAppTime, vRect outDirty)
	throws IOException
	{
		// A pending load advances one stage per idle call and returns at once, so no game logic
		// runs until it reaches 100.
		if(!m_bLevelLoadedInitialized){
			if(m_iDeferredBeginLevel != -10){
				int iComplete = this.beginLevel(m_iDeferredBeginLevel, m_iDeferredBeginSpawnPoint, m_bDeferredBeginNewInstances);
				((vBaseCanvas)m_tc2).updateLoadStatus(iComplete);
				if(iComplete == 100){
					// Loading is done, clear the pending load.
					m_iDeferredBeginLevel = -10;
					m_iDeferredBeginSpawnPoint = -1;
					m_bDeferredBeginNewInstances = false;
					m_iDeferedLoadStage = 0;
				}// Endif
				return true;
			}else if(m_iDeferredBeginLevel == -10 && m_iDeferredLevelRequest == -8767421){
				m_bLevelLoadedInitialized = true;
				// ----------------------------------------------------------
				// Set the key labels unless the conversation window is showing.
				// ----------------------------------------------------------
	 			GameWindow pGameWindow = (GameWindow)((vBaseCanvas)m_tc2).findWindowByUserID(1001);
				boolean bSetKeyLabels = true;
		 		if(pGameWindow != null){
		 			vWindow pConvWindow=(vWindow)pGameWindow.getChildCRC32(963736325);
		 			if(pConvWindow != null && pConvWindow.m_bVisible){
		 				bSetKeyLabels = false;
		 			}
		 		}
		 		if(bSetKeyLabels){
					((vBaseCanvas)m_tc2).setKeyLabels(-1, 145);
		 		}
			}
		}

		if(m_bRespawnMarcus){
			m_bRespawnMarcus = false;
			// Respawning reloads the slot's save unless this is a new game or the slot has no
			// save.
			if(this.hasSavedDataForSlot(m_iCurrentSlotIndex) && !m_bIsNewGame){
				loadSlot(m_iCurrentSlotIndex, false);
			}else{
				newGame(m_iCurrentSlotIndex, m_szName);
			}// End If there is saved data for slot
			return true;
		}
		if(m_bDeferredPause){
			m_bDeferredPause = false;
			this.openPauseWindow$13462e();
			return true;
		}

		if(m_iLevelLoaded != -1){
			outDirty.set(m_viewport);
			// Process all logic including animation time increments and scriptable animations.
			super.process(iAppTime, 65536);

			// Keep the camera on its focus entity while paused.
			if(m_bPaused){
				if(m_pCamFocusEntity != null){
					updateCamera(m_pCamFocusEntity, 0, 1048);
				}// Endif
			}
		}// Endif

		if(m_bExit){
			m_bExit = false;
			// A zero width reports nothing more to redraw this frame.
			outDirty.dx = 0;

			m_bLookAhead = false;
			// Clears every held command so no key stays latched after exit.
			m_pPlayerEntity.setProperty(15, 0);

			return true;
		}

		if(m_iDeferredLevelRequest != -8767421){
			// Store the level request and reset the deferred request variable.
			int iLevel = m_iDeferredLevelRequest;
			// Reset before endLevel so the same request is not handled twice.
			m_iDeferredLevelRequest = -8767421;

			endLevel(iLevel);

			// The next idle call starts the staged load of this level from stage 0.
			m_bLevelLoadedInitialized = false;
			m_iDeferredBeginLevel = iLevel;
			m_iDeferredBeginSpawnPoint = m_iDeferredSpawnPoint;
			m_bDeferredBeginNewInstances = true;
			m_iDeferedLoadStage = 0;

			((vBaseCanvas)m_tc2).setLoadStatusText(vBaseCanvas.getString(176));
		}// End If we need to process any deferred calls to request a level load

		if(m_bDeferredMapWindow){
			showMapWindow();
			return true;
		}
		return false;
	}

	/**
 	 * Clears the player's input commands and the lookahead flag.
 	 */
 	private void clearInputCommands()
	throws IOException
	{
 		if(m_pPlayerEntity == null) return;
 		m_pPlayerEntity.setProperty(15, 0);
		m_bLookAhead = false;
		// Releases a held select-weapon key the same way its key-release handler does.
		if(m_bHoldingSelectWeaponKey){
			Entity pMarcus=getEntityByDefinition(-869587791,null);
			character_setState(pMarcus, 0, m_iGameTime);
			onReleaseSelectWeaponKey(false);
		}// Endif
	}
}
