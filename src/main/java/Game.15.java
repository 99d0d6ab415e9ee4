import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Game extends Engine
{
  private Vector m_characterList = new Vector();

  protected TC2App m_tc2;

  public boolean m_bLookAhead;
  public boolean m_bRespawnMarcus;
  boolean m_bDeferredPause;
  boolean m_bSetStrafe;
  boolean m_bSetStealth;
  
  protected Entity m_pCachedCharacterAttack;

  protected boolean m_bInfoOnly;

  protected int m_iDeferredBeginLevel;
  protected int m_iDeferredBeginSpawnPoint;
  protected boolean m_bDeferredBeginNewInstances;

  protected int m_iDeferedLoadStage;
  protected int m_iActualLevel;
  protected boolean m_bIsRandomMission;

  public final void pause(boolean bPaused) throws IOException
  {
    super.pause(bPaused);
    if (bPaused)
    {
      // Commands left queued when the game pauses are discarded, so they do not fire on resume.
      clearInputCommands();
    }
  }

  public final void paint(vGraphics graphics) throws IOException
  {
    // Nothing is drawn until beginLevel completes, and nothing is drawn after endLevel.
    if (m_iLevelLoaded != -1)
    {
      super.render(graphics);
    }
  }
  
  protected int m_iBeginLevel;
  public int m_iCurrentInventorySelection;


  // ------------------------------------------------------------------
  //  Points
  // ------------------------------------------------------------------
  public final void addPoints(int iPoints, int iType)
  {
    GameWindow pGameWindow = (GameWindow) ((vBaseCanvas)m_tc2).findWindowByUserID(1001);

    // A zero award shows no points popup; the window lookup above has no side effects that depend
    // on it.
    if (iPoints == 0)
    {
      return;
    }
    setGlobalPropertyInt(iType, getGlobalPropertyInt(iType) + iPoints);
    // Points of type 29 are also added to running total 30.
    if (iType == 29)
    {
      setGlobalPropertyInt(30, getGlobalPropertyInt(30) + iPoints);
    }
    // If the game window exists, show points gained on it
    if (pGameWindow != null)
    {
      switch (iType)
      {
        case 29:
          pGameWindow.showPoints(3, iPoints, m_iGameTime);
          break;
        case 31:
          pGameWindow.showPoints(2, iPoints, m_iGameTime);
          break;
        case 32:
          pGameWindow.showPoints(1, iPoints, m_iGameTime);
          break;
        // Any other type is still added to the total but has no on-screen display.
        default:
          System.out.println("VASSERT failed ::false");
          break;
      }
    }
  }
  // ------------------------------------------------------------------
  //  Notifications
  // ------------------------------------------------------------------
  int m_iNotifactionStringIDs[];
  int m_iCurrentNotificationID;
  public int m_iDisplayNotificationTime;
  public int m_iScrollingState;
  public boolean m_bHideNotificationWindow;
  public boolean m_bResetPointText;

  private void setNotificationStringID(int iStringID)
  {
    int iCurIndex = m_iCurrentNotificationID;
    
    // ring buffer of 8 entries
    for (int i = 0; i < 8; i++)
    {      
      if (m_iNotifactionStringIDs[iCurIndex] == -1) // Empty slot
      {
        m_iNotifactionStringIDs[iCurIndex] = iStringID;
        return;
      }      
      iCurIndex = (iCurIndex + 1) & 7;
    }
  }
  
  public final void incrementNotificationID()
  {
    // Clearing before advancing frees the slot for setNotificationStringID.
    m_iNotifactionStringIDs[m_iCurrentNotificationID] = -1; // Clear the current notification ID
    m_iCurrentNotificationID = (m_iCurrentNotificationID + 1) & 7;   
  }

  public final int getCurrentNotificationID()
  {
    return m_iNotifactionStringIDs[m_iCurrentNotificationID];
  }  

  // ------------------------------------------------------------------
  // Saving & Loading
  // ------------------------------------------------------------------
  public String m_szName;

  public final void newGame(int iSlotIndex, String szName) throws IOException
  {
    // Any loaded level is shut down first, so the new game starts from an empty world.
    endLevel(-2);
    //This may be a brand new slot, or an overwrite slot
    m_szName = new String(szName);

    m_iCurrentSlotIndex = iSlotIndex;

    initVariables();

    // save the file as it was at the start of the game
    saveSlot(m_iCurrentSlotIndex);

    // Global Properties
    DataInputStream globalPropertiesStream = null;
    globalPropertiesStream = super.getFile(186, 3);
    initGlobalPropertyTable(globalPropertiesStream);
    initDependencyIndices();
    // starting weapons
    int iMarcusDefaultWeapons = 0;
    setGlobalPropertyInt(1, 2177);

    setActiveStoryMission(-1);

    // Level 19 runs onLevelInit_Intro in beginLevel; resetting the load stage to 0 makes that load
    // start from its first stage.
    m_iDeferredBeginLevel = 19;

    m_bLevelLoadedInitialized = false;
    m_iDeferredBeginSpawnPoint = 0;
    m_bDeferredBeginNewInstances = true;
    m_iDeferedLoadStage = 0;
    ((vBaseCanvas)m_tc2).setLoadStatusText(vBaseCanvas.getString(176));
  }

  public final void loadSlot(int iSlotIndex, boolean bInfoOnly) throws IOException
  {
    endLevel(-2);

    m_iCurrentSlotIndex = iSlotIndex;
    // Kept for loadGame, which runs later from the record store callback.
    m_bInfoOnly = bInfoOnly;
    // handle autosaved file
    if (iSlotIndex == -1)
    {
      String sFileName = "tc2_autosave.vvv";
      m_tc2.loadRecordStore(sFileName, 2);
    }
    else
    {  // handle user saved file
      String sFileName = new StringBuffer().append("tc2_").append(iSlotIndex).append(".vvv").toString();
      m_tc2.loadRecordStore(sFileName, 1);
    }
  }

  public final void loadSlotCallback(DataInputStream dis) throws IOException
  {
    System.out.println("loadSlotCallback...");
    loadGame(dis, m_bInfoOnly);
  }

  public final void saveSlotCallback(DataOutputStream dos) throws IOException
  {
    System.out.println("saveSlotCallback...");
    saveGame(dos, false);
  }

  public final void loadAutoCallback(DataInputStream dis) throws IOException
  {
    loadGame(dis, m_bInfoOnly);
  }

  public final void saveAutoCallback(DataOutputStream dos) throws IOException
  {
    // The true flag marks the save as an autosave; slot saves pass false.
    saveGame(dos, true);
  }

  private void saveSlot(int iSlotIndex) throws IOException
  {
    // handle auto-save
    if (iSlotIndex == -1)
    {
      String sFileName = "tc2_autosave.vvv";
      m_tc2.saveRecordStore(sFileName, true, 2);
    }
    else
    {
      // handle user saved file
      String sFileName = new StringBuffer().append("tc2_").append(iSlotIndex).append(".vvv").toString();
      m_tc2.saveRecordStore(sFileName, true, 1);
    }
  }

  public final boolean hasSavedDataForSlot(int iSlotIndex)
  {
    String sFileName = null;
    if (iSlotIndex == -1)
    {
      sFileName = "tc2_autosave.vvv";
    }
    else
    {
      sFileName = new StringBuffer().append("tc2_").append(iSlotIndex).append(".vvv").toString();
    }
    return vBaseCanvas.loadData(sFileName, false);
  }

  public final void deleteSavedDataForSlot(int iSlotIndex)
  {
    String sFileName = null;
    if (iSlotIndex == -1)
    {
      sFileName = "tc2_autosave.vvv";
    }
    else
    {
      sFileName = new StringBuffer().append("tc2_").append(iSlotIndex).append(".vvv").toString();
    }
    vBaseCanvas.deleteData(sFileName);
  }

  // ------------------------------------------------------------------
  //  Level Loading & Unloading
  // ------------------------------------------------------------------
  int m_iDeferredLevelRequest;
  int m_iDeferredSpawnPoint;
  public final void requestDeferredLoadLevel(int iLevel, int iSpawnPoint)
  {
    m_iDeferredLevelRequest = iLevel;
    m_iDeferredSpawnPoint = iSpawnPoint;
  }

  private void requestDeferredMapWindow()
  {
    m_bDeferredMapWindow = true;
  }

  int m_iPreviousLevel;
  public int m_iCurrentLevel;

  private int getRandomMissionEvidenceDrop(int iType)
  {
    if (iType <= -1)
    {
      System.out.println("VASSERT failed ::iType > kRandomMission_None");
    }
    if (iType >= 64)
    {
      System.out.println("VASSERT failed ::iType < kRandomMission_Count");
    }
    return m_kRandomMissionData[iType].iEvidenceDropType;
  }

  // ------------------------------------------------------------------
  //  Random Missions
  // ------------------------------------------------------------------
  int m_iRandomMissions[];
  int m_iRandomMissionPins[];

  RandomMissionDataStruct m_kRandomMissionData[];
  public final int getRandomMissionType(int iCrimeIndex)
  {
    // These checks only log; an out-of-range index still throws ArrayIndexOutOfBoundsException
    // when the array is read.
    if (iCrimeIndex < 0)
    {
      System.out.println("VASSERT failed ::iCrimeIndex >= 0");
    }
    if (iCrimeIndex >= 3)
    {
      System.out.println("VASSERT failed ::iCrimeIndex < kMaxRandomMissions");
    }
    return m_iRandomMissions[iCrimeIndex];
  }
  public final int getRandomMissionName(int iType)
  {
    if (iType < 0)
    {
      System.out.println("VASSERT failed ::iType >= 0");
    }
    if (iType >= 64)
    {
      System.out.println("VASSERT failed ::iType < kRandomMission_Count");
    }
    return m_kRandomMissionData[iType].iName;
  }

  public final int getRandomMissionPin(int iCrimeIndex)
  {
    if (iCrimeIndex < 0)
    {
      System.out.println("VASSERT failed ::iCrimeIndex >= 0");
    }
    if (iCrimeIndex >= 3)
    {
      System.out.println("VASSERT failed ::iCrimeIndex < kMaxRandomMissions");
    }
    return m_iRandomMissionPins[iCrimeIndex];
  }

  public final boolean inventoryIsOpen()
  {
    // -1 means the inventory is closed.
    if (m_iCurrentInventorySelection != -1)
    {
      return true;
    }
    return false;
  }
  public final void closeInventory()
  {
    m_iCurrentInventorySelection = -1;
  }

  // ------------------------------------------------------------------
  //  Stats and Leveling Up
  // ------------------------------------------------------------------
  short[][] m_kLevelExpTotals;

  public final int getStatPointsAvailable()
  {
    int iPoints = 0;
    int iLevel = 0;
    int iCareerPoints = 0;

    // The level is the sum of three stat properties
    iLevel = getGlobalPropertyInt(6) + getGlobalPropertyInt(4) + getGlobalPropertyInt(5);
    iCareerPoints = getGlobalPropertyInt(29);
    while (iLevel < 15 && m_kLevelExpTotals[iLevel][1] <= iCareerPoints)
    {
      iLevel++;
      iPoints++;
    }
    return iPoints;
  }

  // ------------------------------------------------------------------
  //  Windows
  // ------------------------------------------------------------------
  boolean m_bDeferredMapWindow;
  boolean m_bShowMapWindow;
  boolean m_bShowArmory;
  boolean m_bShowTraining;
  boolean m_bShowPawnShop;
  boolean m_bShowEvidencePawnShop;
  boolean m_bShowPayrollClerk;
  boolean m_bShowEvidenceClerk;

  public final void mapWindowClosing()
  {
    m_bShowMapWindow = false;
  }
  public final void menuWindowClosing()
  {
    m_bShowArmory = false;
    m_bShowPawnShop = false;
    m_bShowEvidencePawnShop = false;
    m_bShowPayrollClerk = false;
    m_bShowEvidenceClerk = false;
    m_bShowTraining = false;
    // Closing any menu also cancels pending strafe and stealth requests.
    m_bSetStrafe = false;
    m_bSetStealth = false;
  }
  // ------------------------------------------------------------------
  //  Cheats
  // ------------------------------------------------------------------
  int m_iCheatFlags;

  public final void enableCheat(int iCheatCode) throws IOException
  {
    // Only the low 24 bits choose the cheat; the top byte is ignored.
    switch (iCheatCode & 0x00FFFFFF)
    {
      // Toggle cheats flip one bit each: flag index n is bit 1 << n, so index 0 is 1, index 1 is 2
      // and index 2 is 4.
      case 66051:
        if (isCheatEnabled(0))
        {
          m_iCheatFlags &= ~1;
        }
        else
        {
          m_iCheatFlags |= 1;
        }
        break;
      case 66822:
        // refill ammo
        for (int iWeapon = 1; iWeapon < 11; iWeapon++)
        {
          setGlobalPropertyInt(8 + iWeapon, projectile_getMaxAmmo(iWeapon));
          if (m_pPlayerEntity != null)
          {
            m_pPlayerEntity.setProperty(26 + iWeapon, projectile_getMaxAmmo(iWeapon));
          }
        }
        break;
      case 67593:
        setGlobalPropertyInt(1, -1);
        if (m_pPlayerEntity != null)
        {
          m_pPlayerEntity.setProperty(5, -1);
        }
        break;
      case 66567:
        if (isCheatEnabled(1))
        {
          m_iCheatFlags &= ~2;
        }
        else
        {
          m_iCheatFlags |= 2;
        }
        break;
      case 131586:
        if (isCheatEnabled(2))
        {
          m_iCheatFlags &= ~4;
        }
        else
        {
          m_iCheatFlags |= 4;
        }
        break;
      case 66307:
        // apply five upgrades to each of the three stats
        if (m_pPlayerEntity != null)
        {
          for (int i = 0; i < 3; i++)
          {
            for (int j = 0; j < 5; j++)
            {
              onStarUpgradeSelection(i);
            }
          }
        }
        break;
      default:
        break;
    }
  }

  private boolean isCheatEnabled(int iCheatFlag)
  {
    if (iCheatFlag >= 3)
    {
      System.out.println("VASSERT failed ::iCheatFlag < kCheatFlag_Count");
    }
    if ((m_iCheatFlags & (1 << iCheatFlag)) != 0)
    {
      return true;
    }
    return false;
  }

  private void openPauseWindow$13462e() throws IOException
  {
    GameWindow pGameWindow;
    if ((pGameWindow = (GameWindow)((vBaseCanvas)m_tc2).findWindowByUserID(1001)) == null)
    {
      System.out.println("VASSERT failed ::pGameWindow != null");
    }
    pGameWindow.setPause();
  }

  protected boolean m_bLevelLoadedInitialized;

  public boolean m_bIsNewGame;
  public long m_iFileTime;
  int m_iCurrentSlotIndex;

  // ------------------------------------------------------------------
  //  Game dynamic data
  // ------------------------------------------------------------------
  public Entity m_pPlayerEntity;
  Entity m_pCamFocusEntity;
  Entity m_pRandomEntities[];

  int m_iShakeCameraUntil;
  int m_fpCameraX;
  int m_fpCameraY;

  int m_iLevelLoaded;

  // ------------------------------------------------------------------
  //  Mission Handlers
  // ------------------------------------------------------------------
  int m_iStoryLineMission;

  int m_iCurrentRandomMission;
  public int m_iDisplayObjectiveCompleteUntil;
  public int m_iDisplayMissionSuccessUntil;
  public int m_iDisplayMissionFailureUntil;

  boolean m_bHoldingSelectWeaponKey;

  boolean m_bExit;

  private void initVariables()
  {
    m_pPlayerEntity = null;
    m_pCamFocusEntity = null;
    int i;
    for (i = 0; i < 8; i++)
    {
      m_pRandomEntities[i] = null;
    }
    for (i = 0; i < 3; i++)
    {
      m_iRandomMissions[i] = -1;
      m_iRandomMissionPins[i] = -1;
    }
    m_bIsNewGame = true;
    m_iFileTime = 0L;
    m_iCurrentInventorySelection = -1;
    // A distinct sentinel is used for "no level", because -1 already means random mission slot 0
    // to beginLevel.
    m_iPreviousLevel = -8767421;
    m_iCurrentLevel = -8767421;
    m_iDeferredLevelRequest = -8767421;
    m_bExit = false;
    m_bShowMapWindow = false;
    m_bShowArmory = false;
    m_bShowTraining = false;
    m_bShowPawnShop = false;
    m_bShowEvidencePawnShop = false;
    m_bShowPayrollClerk = false;
    m_bShowEvidenceClerk = false;
    m_bDeferredMapWindow = false;
    m_iLevelLoaded = -1;
    m_iStoryLineMission = -1;
    m_iCurrentRandomMission = -1;
    m_iDisplayObjectiveCompleteUntil = 0;
    m_iDisplayMissionSuccessUntil = 0;
    m_iDisplayMissionFailureUntil = 0;
    m_iCheatFlags = 0;
    m_bLookAhead = false;
    m_bRespawnMarcus = false;
    m_bDeferredPause = false;
    m_bSetStrafe = false;
    m_bSetStealth = false;
  }

  private void showMapWindow() throws IOException
  {
    TC2App tc2 = m_tc2;
    m_bDeferredMapWindow = false;
    m_bShowMapWindow = true;
    m_bIsNewGame = false;
    endLevel(-1);
    if (getDependencyTable((byte) 100))
    {
      // Only one of the three slots is tried per visit, and an occupied slot is left alone, so a
      // new mission appears at most once per map visit.
      int iIndex = ((vBaseCanvas)m_tc2).getRandom(3);
      if (m_iRandomMissions[iIndex] == -1)
      {
        m_iRandomMissions[iIndex] = ((vBaseCanvas)m_tc2).getRandom(64);
        // pick a map pin not used by another random mission
        while (true)
        {
          boolean bNeedPin = false;
          m_iRandomMissionPins[iIndex] = ((vBaseCanvas)m_tc2).getRandom(20);
          for (int i = 0; i < 3; i++)
          {
            if (i != iIndex && m_iRandomMissionPins[iIndex] == m_iRandomMissionPins[i])
            {
              bNeedPin = true;
              break;
            }
          }
          if (!bNeedPin)
          {
            // Pins 0..19 map to dependency indices 33..52.
            setDependencyIndex(33 + m_iRandomMissionPins[iIndex], true);
            break;
          }
        }
      }
    }
    // Saved after the mission roll, so a newly placed mission persists with the slot.
    saveSlot(m_iCurrentSlotIndex);
    tc2.openWindow(1002, true, 0);
  }

  // Loads the level in stages; returns the load progress in percent
  private int beginLevel(int iLevel, int iSpawnPoint, boolean bInstantiateNewInstances) throws IOException
  {
    if (m_iLevelLoaded != -1)
    {
      System.out.println("VASSERT failed ::m_iLevelLoaded == -1");
    }
    // Each call runs one stage and returns the load percentage, so the caller must keep calling
    // until it gets 100; m_iDeferedLoadStage must be reset to 0 before a new load.
    switch (m_iDeferedLoadStage)
    {
      case 0:
        m_characterList.removeAllElements();
        m_iBeginLevel = iLevel;
        m_iActualLevel = m_iBeginLevel;
        m_bIsRandomMission = false;
        m_bResetPointText = true;
        m_bHoldingSelectWeaponKey = false;
        // a negative level is the complement of a random mission slot
        if (m_iBeginLevel < 0)
        {
          m_iBeginLevel = ~m_iBeginLevel;
          m_bIsRandomMission = true;
          int iMissionType = m_iRandomMissions[m_iBeginLevel];
          m_iActualLevel = m_kRandomMissionData[iMissionType].iLevel;
        }
        for (int i = 0; i < 8; i++)
        {
          m_iNotifactionStringIDs[i] = -1;
        }
        m_iCurrentNotificationID = 0;
        m_iDisplayNotificationTime = -1;
        m_iScrollingState = 2;
        m_bHideNotificationWindow = true;
        m_iDeferedLoadStage++;
        return 10;
      case 1:
      {
        DataInputStream levelStream = null;
        try
        {
          // Levels 10 and up come from file 187, starting at entry 0; lower levels come from file
          // 186, starting at entry 4.
          if (m_iActualLevel >= 10)
          {
            levelStream = super.getFile(187, 0 + m_iActualLevel - 10);
          }
          else
          {
            levelStream = super.getFile(186, 4 + m_iActualLevel);
          }
          System.out.println(new StringBuffer().append("levelStream ").append(levelStream)
                  .append(" for level ").append(4 + m_iActualLevel).toString());
          super.initLevel(levelStream, bInstantiateNewInstances);
        }
        finally
        {
          vBaseCanvas.closeInputStream(levelStream);
        }
        m_iDeferedLoadStage++;
        return 20;
      }
      case 2:
        // Without new instances the player, spawn, mission and level-init stages are skipped and
        // loading jumps straight to character collection.
        if (!bInstantiateNewInstances)
        {
          m_iDeferedLoadStage = 8;
          return 75;
        }
        m_iDeferedLoadStage++;
        return 25;
      case 3:
        m_iShakeCameraUntil = 0;
        m_iPreviousLevel = m_iCurrentLevel;
        m_iCurrentLevel = m_iActualLevel;
        m_pPlayerEntity = getEntityByDefinition(-869587791, null);
        m_iDeferedLoadStage++;
        return 40;
      case 4:
        if (m_pPlayerEntity == null)
        {
          int uiSpawnPoint = 0;
          switch (iSpawnPoint)
          {
            case 0:
              uiSpawnPoint = 1422597005;
              break;
            case 1:
              uiSpawnPoint = -239310022;
              break;
            default:
              break;
          }
          Entity pSpawn = null;
          if (uiSpawnPoint != 0)
          {
            pSpawn = getEntityByName(uiSpawnPoint);
          }
          // When the requested spawn name is absent, the first entity with the default spawn
          // definition is used instead.
          if (pSpawn == null && (pSpawn = getEntityByDefinition(1422597005, null)) == null)
          {
            System.out.println("VASSERT failed ::pSpawn != null");
          }
          // build a spawn record for the player at the spawn point's tile
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(bos);
          dos.writeInt(-869587791);
          dos.writeInt(0);
          dos.writeByte(pSpawn.m_iTileX);
          dos.writeByte(pSpawn.m_iTileY);
          dos.writeByte(0);
          dos.writeByte(0);
          ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
          DataInputStream dis = new DataInputStream(bis);
          m_pPlayerEntity = spawnEntity(dis, 0);
        }
        m_iDeferedLoadStage++;
        return 60;
      case 5:
        if (m_bIsRandomMission)
        {
          if (m_iRandomMissions[m_iBeginLevel] == -1)
          {
            System.out.println("VASSERT failed ::m_iRandomMissions[m_iBeginLevel] != kRandomMission_None");
          }
          // The mission type must be copied before the slot is cleared below; clearing the slot,
          // its pin and the pin's dependency index means a mission is used up once it starts.
          m_iCurrentRandomMission = m_iRandomMissions[m_iBeginLevel];
          beginRandomMission$255f295(m_iRandomMissions[m_iBeginLevel]);
          m_iRandomMissions[m_iBeginLevel] = -1;
          setDependencyIndex(33 + m_iRandomMissionPins[m_iBeginLevel], false);
          m_iRandomMissionPins[m_iBeginLevel] = -1;
        }
        setPortalFocus(m_pPlayerEntity);
        updatePortals(m_pPortalFocus);
        m_fpCameraX = m_pPlayerEntity.getX();
        m_fpCameraY = m_pPlayerEntity.getY();
        updateCamera(m_pPlayerEntity, 0, 0);
        m_iDeferedLoadStage++;
        return 60;
      case 6:
        if (m_bIsRandomMission)
        {
          Entity pDispatch;
          if ((pDispatch = getEntityByDefinition(886354394, null)) == null)
          {
            System.out.println("VASSERT failed ::pDispatch != null");
          }
          beginConversation(pDispatch, m_kRandomMissionData[m_iCurrentRandomMission].iDispatcherSnippet, 0);
        }
        m_iDeferedLoadStage++;
        return 70;
      case 7:
        switch (m_iActualLevel)
        {
          case 0:
            onLevelInit_precinct();
            break;
          case 3:
            onLevelInit_pawnshop();
            break;
          case 11:
            onLevelInit_mission_02a();
            break;
          case 12:
            onLevelInit_mission_02b();
            break;
          case 13:
            onLevelInit_mission_02c();
            break;
          case 16:
            onLevelInit_mission_04();
            break;
          case 17:
            onLevelInit_mission_05();
            break;
          case 18:
            onLevelInit_mission_06();
            break;
          case 19:
            onLevelInit_Intro();
            break;
          case 20:
            onLevelInit_Griffin_Apt();
            break;
          case 21:
            onLevelInit_escort_mission();
            break;
          case 22:
            onLevelInit_Prison();
            break;
          default:
            break;
        }
        m_iDeferedLoadStage++;
        return 75;
      case 8:
      {
        // collect every character in all sectors
        for (vNode pS = m_sectors.m_pFirst; pS != null; pS = pS.m_pNext)
        {
          Sector pSector = (Sector) pS;
          for (vNode pNode = pSector.m_entities.m_pFirst; pNode != null; pNode = pNode.m_pNext)
          {
            Entity pTest = (Entity) pNode;
            // The contains check keeps the list free of duplicates even if an entity shows up in
            // more than one sector.
            if (character_isCharacter(pTest) && !m_characterList.contains(pTest))
            {
              m_characterList.addElement(pTest);
            }
          }
        }
        // Set only after everything else is ready, so paint stays blank during loading and a
        // second beginLevel call trips the assertion above.
        m_iLevelLoaded = m_iActualLevel;
        m_iDeferedLoadStage++;
        return 100;
      }
      default:
        // Calls made after loading has finished do nothing and keep reporting 100.
        return 100;
    }
  }

  private void endLevel(int iNextLevel) throws IOException
  {
    // Shutdown hooks and entity cleanup run only when a level is loaded, so repeated calls are
    // harmless; the character list is cleared either way.
    if (m_iLevelLoaded != -1)
    {
      switch (m_iLevelLoaded)
      {
        // Only levels 10 and 17 have shutdown handlers, and they run before the level is torn
        // down.
        case 10:
          onLevelShutdown_mission_01$13462e();
          break;
        case 17:
          onLevelShutdown_mission_05$13462e();
          break;
        default:
          break;
      }
      shutdownLevel();
      m_pPlayerEntity = null;
      m_pCachedCharacterAttack = null;
      m_pCamFocusEntity = null;
      for (int i = 0; i < 8; i++)
      {
        m_pRandomEntities[i] = null;
      }
      m_iCurrentInventorySelection = -1;
      m_iLevelLoaded = -1;
      m_iDisplayObjectiveCompleteUntil = 0;
      m_iDisplayMissionSuccessUntil = 0;
      m_iDisplayMissionFailureUntil = 0;
    }
    m_characterList.removeAllElements();
  }
}
