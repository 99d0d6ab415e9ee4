import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Game extends Engine
  {
  private static final byte m_aiObjectRefX[];
  private static final byte m_aiObjectRefY[];
  public                      Entity      m_pPlayerEntity;
  Image m_objectImages[];
  vSprite m_characterSprites[];
  vSprite m_legSprites[];
  int m_iTorsoSpriteFile[];
  int m_iTorsoSpriteImage[];
  int m_iTorsoSpriteData[];
  int m_iLegSpriteFile[];
  int m_iLegSpriteImage[];
  int m_iLegSpriteData[];
  int m_iTorsoSpritePal[];
  int m_iLegSpritePal[];
  private static int m_iTileX, m_iTileY;
  private static void decal_onRender$4414c0fd ( Entity pEntity, Object pGraphicsPtr )
    {
    Game pGame;
    vGraphics pGraphics;
    int eDecalType;
    int iX, iY;
    vSprite pSprite;
    pGame = (Game) pEntity.m_pEngine;
    pGraphics = (vGraphics) pGraphicsPtr;
    eDecalType = pEntity.getProperty ( 0 );
    if ( eDecalType == 5 )
      {
      // debug line from the player to the decal, coloured by line of sight
      Entity pPlayer;
      int iSrcX, iSrcY;
      pPlayer = pGame.m_pPlayerEntity;
      // The centre is half a tile right of and half a tile above the entity's screen position. The
      // line is lifted a further 25 pixels.
      iX = pEntity.m_iScreenX + ( pGame.m_iTilePixelX >> 1 );
      iY = pEntity.m_iScreenY - ( pGame.m_iTilePixelY >> 1 );
      iSrcX = pPlayer.m_iScreenX + ( pGame.m_iTilePixelX >> 1 );
      iSrcY = pPlayer.m_iScreenY - ( pGame.m_iTilePixelY >> 1 );
      // The first colour is used when line of sight is blocked.
      if ( !pGame.haveLOS ( pEntity.m_iTileX, pEntity.m_iTileY, pPlayer.m_iTileX, pPlayer.m_iTileY ) )
        pGraphics.drawLine ( iSrcX, iSrcY - 25, iX, iY - 25, 65280 );
      else
        pGraphics.drawLine ( iSrcX, iSrcY - 25, iX, iY - 25, 16711680 );
      return;
      }
    // Properties 1 and 2 are pixel offsets from the tile centre.
    iX = pEntity.m_iScreenX + ( pGame.m_iTilePixelX >> 1 ) + pEntity.getProperty ( 1 );
    iY = pEntity.m_iScreenY - ( pGame.m_iTilePixelY >> 1 ) + pEntity.getProperty ( 2 );
    pSprite = pEntity.getUserSprite ( 0 );
    pSprite.paint ( pGraphics, iX, iY );
    }
  private void door_doOpen$79f8181e ( Entity pEntity )
    {
    boolean bOpen, bIsDoorH;
    Game pGame;
    int iTileX, iTileY, iFrame;
    Entity pBullet;
    Sector pSector;
    bOpen = pEntity.getProperty ( 4 ) != 0;
    if ( bOpen )
      return;
    pGame = (Game) pEntity.m_pEngine;
    iTileX = pEntity.m_iTileX;
    iTileY = pEntity.m_iTileY;
    bIsDoorH = door_isDoorH ( pEntity );
    if ( bIsDoorH )
      {
      // Opening only needs the swing tile (x-1, y+1) free. If it is blocked the door stays shut
      // and nothing changes.
      if ( pGame.areTilesOccupied ( iTileX - 1, iTileY + 1 ) )
        return;
      pGame.markTilesAsOccupied ( iTileX, iTileY, false );
      pGame.markTilesAsOccupied ( iTileX + 1, iTileY, false );
      pGame.markTilesAsOccupied ( iTileX - 1, iTileY + 1, true );
      }
    else
      {
      if ( pGame.areTilesOccupied ( iTileX - 1, iTileY + 1 ) )
        return;
      pGame.markTilesAsOccupied ( iTileX, iTileY, false );
      pGame.markTilesAsOccupied ( iTileX, iTileY - 1, false );
      pGame.markTilesAsOccupied ( iTileX - 1, iTileY + 1, true );
      }
    pEntity.updateCache ();
    // Property 4 must be set before door_getFrame, which reads it; otherwise the bounding box
    // would keep the closed frame.
    pEntity.setProperty ( 4, 1 );
    pEntity.setUserFlags ( pEntity.getUserFlags () & ~0x20000 );
    iFrame = door_getFrame ( pEntity );
    setBoundingBoxFromObjectImage ( pEntity, iFrame );
    // hide the chain of attached entities
    pBullet = pEntity.getUserEntity ( 2 );
    if ( pBullet != null )
      {
      // Follows user entity 2, then user entity 0 of each link; the chain must end with a null
      // slot 0.
      do
        {
        pBullet.setVisible ( false );
        }
      while ( ( pBullet = pBullet.getUserEntity ( 0 ) ) != null );
      }
    pSector = pEntity.m_pSector;
    if ( pSector != null )
      pGame.openPortal ( pSector );
    }
  private void door_doClose$79f8181e ( Entity pEntity )
    {
    boolean bOpen, bIsDoorH;
    Game pGame;
    int iTileX, iTileY, iFrame;
    Entity pBullet;
    Sector pSector;
    bOpen = pEntity.getProperty ( 4 ) != 0;
    if ( !bOpen )
      return;
    pGame = (Game) pEntity.m_pEngine;
    iTileX = pEntity.m_iTileX;
    iTileY = pEntity.m_iTileY;
    bIsDoorH = door_isDoorH ( pEntity );
    if ( bIsDoorH )
      {
      // Closing needs both door tiles free, so anyone standing in the doorway keeps it open.
      if ( pGame.areTilesOccupied ( iTileX, iTileY ) || pGame.areTilesOccupied ( iTileX + 1, iTileY ) )
        return;
      pGame.markTilesAsOccupied ( iTileX, iTileY, true );
      pGame.markTilesAsOccupied ( iTileX + 1, iTileY, true );
      pGame.markTilesAsOccupied ( iTileX - 1, iTileY + 1, false );
      }
    else
      {
      if ( pGame.areTilesOccupied ( iTileX, iTileY ) || pGame.areTilesOccupied ( iTileX, iTileY - 1 ) )
        return;
      pGame.markTilesAsOccupied ( iTileX, iTileY, true );
      pGame.markTilesAsOccupied ( iTileX, iTileY - 1, true );
      pGame.markTilesAsOccupied ( iTileX - 1, iTileY + 1, false );
      }
    pEntity.updateCache ();
    pEntity.setProperty ( 4, 0 );
    pEntity.setUserFlags ( pEntity.getUserFlags () | 0x20000 );
    iFrame = door_getFrame ( pEntity );
    setBoundingBoxFromObjectImage ( pEntity, iFrame );
    // show the chain of attached entities again
    pBullet = pEntity.getUserEntity ( 2 );
    if ( pBullet != null )
      {
      do
        {
        pBullet.setVisible ( true );
        }
      while ( ( pBullet = pBullet.getUserEntity ( 0 ) ) != null );
      }
    pSector = pEntity.m_pSector;
    if ( pSector != null )
      pGame.closePortal ( pSector );
    }
  /**
   * Frames index m_objectImages and the reference tables: 8 or 30 when open, 9 or 29 when closed,
   * horizontal first.
   */
  private int door_getFrame ( Entity pEntity )
    {
    boolean bOpen;
    int iFrame;
    bOpen = pEntity.getProperty ( 4 ) != 0;
    if ( bOpen )
      {
      if ( door_isDoorH ( pEntity ) )
        iFrame = 8;
      else
        iFrame = 30;
      }
    else if ( door_isDoorH ( pEntity ) )
      iFrame = 9;
    else
      iFrame = 29;
    return iFrame;
    }
  private static boolean door_isDoorH ( Entity pEntity )
    {
    int iDefinitionCRC32;
    // VASSERT only prints; execution continues. Any definition other than -1288748182 is treated
    // as vertical.
    if ( pEntity == null )
      System.out.println ( "VASSERT failed ::pEntity != null" );
    iDefinitionCRC32 = pEntity.m_definition.m_iDefinitionCRC32;
    if ( iDefinitionCRC32 != -1288748182 && iDefinitionCRC32 != 802968516 )
      System.out.println ( "VASSERT failed ::iDefinitionCRC32 == kDefinitionCRC32_Door || iDefinitionCRC32 == kDefinitionCRC32_DoorV" );
    if ( iDefinitionCRC32 == -1288748182 )
      return true;
    return false;
    }
  private void door_onInit$4414c0fd ( Entity pEntity )
    {
    Game pGame;
    int iFrame, iTileX, iTileY;
    boolean bIsDoorH, bOpen;
    pGame = (Game) pEntity.m_pEngine;
    iFrame = door_getFrame ( pEntity );
    setBoundingBoxFromObjectImage ( pEntity, iFrame );
    iTileX = pEntity.m_iTileX;
    iTileY = pEntity.m_iTileY;
    bIsDoorH = door_isDoorH ( pEntity );
    bOpen = pEntity.getProperty ( 4 ) != 0;
    // A tile held by a non-door occupier stays occupied whatever the door state. The swing tile is
    // set from bOpen alone.
    if ( door_isOccupied ( pEntity, iTileX, iTileY ) )
      pGame.markTilesAsOccupied ( iTileX, iTileY, true );
    else
      pGame.markTilesAsOccupied ( iTileX, iTileY, !bOpen );
    if ( bIsDoorH )
      {
      if ( door_isOccupied ( pEntity, iTileX + 1, iTileY ) )
        pGame.markTilesAsOccupied ( iTileX + 1, iTileY, true );
      else
        pGame.markTilesAsOccupied ( iTileX + 1, iTileY, !bOpen );
      pGame.markTilesAsOccupied ( iTileX - 1, iTileY + 1, bOpen );
      }
    else
      {
      if ( door_isOccupied ( pEntity, iTileX, iTileY - 1 ) )
        pGame.markTilesAsOccupied ( iTileX, iTileY - 1, true );
      else
        pGame.markTilesAsOccupied ( iTileX, iTileY - 1, !bOpen );
      pGame.markTilesAsOccupied ( iTileX - 1, iTileY + 1, bOpen );
      }
    // A large bias places doors after other entities at the same depth in the sort.
    pEntity.m_fpSortBias = 40000;
    pEntity.updateCache ();
    }
  // true if an occupying entity other than a door stands on the tile
  private static boolean door_isOccupied ( Entity pEntity, int iTileX, int iTileY )
    {
    Game pGame;
    Entity pCheckEntity;
    pGame = (Game) pEntity.m_pEngine;
    for ( pCheckEntity = pGame.getEntityAtLocation ( iTileX, iTileY, null ); pCheckEntity != null; pCheckEntity = pGame.getEntityAtLocation ( iTileX, iTileY, pCheckEntity ) )
      {
      if ( pCheckEntity.m_definition.m_iDefinitionCRC32 != -1288748182
          && pCheckEntity.m_definition.m_iDefinitionCRC32 != 802968516 && pCheckEntity.doesOccupy () )
        return true;
      }
    return false;
    }
  private void door_onRender$4414c0fd ( Entity pEntity, Object pGraphicsPtr )
    {
    vGraphics pGraphics;
    Game pGame;
    Image[] objImage;
    int iFrame;
    int    iLocalPixelX, iLocalPixelY;
    pGraphics = (vGraphics) pGraphicsPtr;
    pGame = (Game) pEntity.m_pEngine;
    objImage = pGame.m_objectImages;
    iFrame = door_getFrame ( pEntity );
    iLocalPixelX = pEntity.m_iScreenX;
    iLocalPixelY = pEntity.m_iScreenY;
    // Reference offsets are per-frame anchor points subtracted from the screen position.
    pGraphics.drawImage ( objImage[iFrame], iLocalPixelX - m_aiObjectRefX[iFrame], iLocalPixelY - m_aiObjectRefY[iFrame] );
    }
  private void door_onEvent$4414c0fd ( Entity pEntity, int iEventType, int iTime )
    {
    boolean bOpen;
    // Event 5 toggles the door. Either direction can be refused while its tiles are occupied.
    if ( iEventType == 5 )
      {
      bOpen = pEntity.getProperty ( 4 ) != 0;
      if ( bOpen )
        {
        door_doClose$79f8181e ( pEntity );
        return;
        }
      door_doOpen$79f8181e ( pEntity );
      }
    }
  /**
   * pUnusedPtr carries the body type as an Integer; legs always use leg sprite 1.
   */
  private static void enemy_onInit ( Entity pEntity, int iTime, int iOpenEvent, Object pUnusedPtr ) throws IOException
    {
    Integer bodyType;
    int iBodyType;
    Game pGame;
    vSprite torsoSprite, legsSprite;
    int iEnemyStars, iAttackStars, iHealthStars, uiWeapon;
    bodyType = (Integer) pUnusedPtr;
    iBodyType = bodyType.intValue ();
    pGame = (Game) pEntity.m_pEngine;
    torsoSprite = new vSprite ( pGame.m_characterSprites[iBodyType] );
    legsSprite = new vSprite ( pGame.m_legSprites[1] );
    pEntity.setUserSprite ( 0, torsoSprite, pGame.m_iTorsoSpriteFile[iBodyType], pGame.m_iTorsoSpriteImage[iBodyType],
        pGame.m_iTorsoSpriteData[iBodyType], pGame.m_iTorsoSpritePal[iBodyType] );
    pEntity.setUserSprite ( 1, legsSprite, pGame.m_iLegSpriteFile[1], pGame.m_iLegSpriteImage[1],
        pGame.m_iLegSpriteData[1], pGame.m_iLegSpritePal[1] );
    iEnemyStars = pGame.getLevelPropertyInt ( 1 );
    // no level setting: derive from half the player's global stars
    if ( iEnemyStars < 0 )
      iEnemyStars = ( pGame.getGlobalPropertyInt ( 6 ) + pGame.getGlobalPropertyInt ( 5 ) + pGame.getGlobalPropertyInt ( 4 ) ) >> 1;
    iAttackStars = iEnemyStars >> 1;
    iHealthStars = iEnemyStars - iAttackStars;
    uiWeapon = pEntity.getProperty ( 6 );
    // Weapons 0, 6 and 7 put attack stars in property 2; all others use property 1.
    if ( uiWeapon != 0 && uiWeapon != 6 && uiWeapon != 7 )
      pEntity.setProperty ( 1, iAttackStars );
    else
      pEntity.setProperty ( 2, iAttackStars );
    pEntity.setProperty ( 77, iHealthStars );
    character_onInit ( pEntity, iTime, iOpenEvent );
    }
  private static void enemy_onProcess ( Entity pEntity, int iTime, int fpElapsedTime, Object pUnusedPtr ) throws IOException
    {
    character_processAI$3af58761 ( pEntity, iTime );
    character_onProcess$4414c0fd ( pEntity, iTime, fpElapsedTime );
    }
  /**
   * For each of the two matching vertical doors (definition 802968516), opens the door, then
   * spawns one guard of definition uiDef on the door's tile and sets it to AI state 1. The guard
   * spawns even if the door stayed shut because its swing tile was blocked.
   */
  private void enemy_Boss_Main_SpawnGuards ( Entity pEntity, int iTime, int uiDef ) throws IOException
    {
    Game pGame;
    Entity pGuard, pDoor;
    DataInputStream dis;
    DataOutputStream dos;
    ByteArrayInputStream bis;
    ByteArrayOutputStream bos;
    pGame = (Game) pEntity.m_pEngine;
    pGuard = null;
    pDoor = null;
    while ( ( pDoor = pGame.getEntityByDefinition ( 802968516, pDoor ) ) != null )
      {
      if ( pDoor.m_iCRC32 != -1786866295 && pDoor.m_iCRC32 != 209175603 )
        continue;
      door_doOpen$79f8181e ( pDoor );
      bos = new ByteArrayOutputStream ();
      dos = new DataOutputStream ( bos );
      dos.writeInt ( uiDef );
      dos.writeInt ( 0 );
      // writeByte keeps only the low 8 bits, so tile coordinates above 255 wrap in the spawn
      // record.
      dos.writeByte (  pDoor.m_iTileX );
      dos.writeByte (  pDoor.m_iTileY );
      dos.writeByte (  0 );
      dos.writeByte (  0 );
      bis = new ByteArrayInputStream ( bos.toByteArray () );
      dis = new DataInputStream ( bis );
      pGuard = pGame.spawnEntity ( dis, 0 );
      if ( pGuard == null )
        System.out.println ( "VASSERT failed ::pGuard != null" );
      if ( pGuard != null )
        character_setAIState ( pGuard, 1, iTime );
      }
    }
  private void enemy_Boss_Main_onProcess ( Entity pEntity, int iTime, int fpElapsedTime, Object pUnusedPtr ) throws IOException
    {
    int iCurrHealth, eCurrBossState, uiGuardDef;
    boolean bSpawnGuys = false;
    // Health and stage are read before enemy_onProcess runs, so the thresholds below test this
    // frame's starting health.
    iCurrHealth = pEntity.getProperty ( 3 );
    eCurrBossState = pEntity.getProperty ( 83 );
    // This default is never passed on, because bSpawnGuys stays false unless a case replaces it.
    uiGuardDef = -852606780;
    enemy_onProcess ( pEntity, iTime, fpElapsedTime, pUnusedPtr );
    if ( iCurrHealth <= 0 )
      return;
    // At most one stage advances per call: 0 to 1 at 2250 or less, 1 to 2 at 1500 or less, 2 to 3
    // at 750 or less. A hit from 2300 to 500 therefore passes all three stages over three frames
    // and spawns guards each frame. Stage 3 has no case, so spawning ends there.
    switch ( eCurrBossState )
      {
      case 0:
        if ( iCurrHealth > 2250 )
          break;
        pEntity.setProperty ( 83, 1 );
        bSpawnGuys = true;
        uiGuardDef = 150034435;
        character_selectWeapon ( pEntity, 5, iTime );
        break;
      case 1:
        if ( iCurrHealth > 1500 )
          break;
        pEntity.setProperty ( 83, 2 );
        uiGuardDef = 1903537310;
        bSpawnGuys = true;
        pEntity.setProperty ( 29, 0 );
        pEntity.setProperty ( 31, 0 );
        pEntity.setProperty ( 41, 0 );
        pEntity.setProperty ( 43, 0 );
        break;
      case 2:
        if ( iCurrHealth > 750 )
          break;
        pEntity.setProperty ( 83, 3 );
        bSpawnGuys = true;
        uiGuardDef = 150034435;
        break;
      }
    if ( bSpawnGuys )
      enemy_Boss_Main_SpawnGuards ( pEntity, iTime, uiGuardDef );
    }
  private void enemy_onEvent ( Entity pEntity, int iEventType, int iTime, Object pSendingEntity ) throws IOException
    {
    boolean bPlayTutorial = false;
    switch ( iEventType )
      {
      case 8:
        character_onHit ( pEntity, (Entity) pSendingEntity, iTime );
        break;
      case 9:
        // Event 9 clears the conversation ID; events 9 and 10 may start the tutorial below.
        pEntity.setConversationID ( ( byte ) - 1 );
        bPlayTutorial = true;
        break;
      case 10:
        character_onArrestAI ( pEntity, (Entity) pSendingEntity, iTime );
        bPlayTutorial = true;
        break;
      }
    if ( bPlayTutorial )
      {
      Entity pNarrator;
      Game pGame;
      pGame = (Game) pEntity.m_pEngine;
      if ( pGame == null )
        System.out.println ( "VASSERT failed ::pGame != null" );
      // The narrator conversation plays only for this one entity, and only while dependency 96 is
      // unset.
      switch ( pEntity.m_iCRC32 )
        {
      case 1438081969:
        if ( !pGame.getDependencyTable ( (byte) 96 ) && ( pNarrator = pGame.getEntityByDefinition ( 1095923720, null ) ) != null )
          beginConversation ( pNarrator, 5, iTime );
        break;
        }
      }
    }
  private void enemy_fistA_onInit$4414c0fd ( Entity pEntity, int iTime, int iOpenEvent ) throws IOException
    {
    Integer bodyType = new Integer(2);
    enemy_onInit ( pEntity, iTime, iOpenEvent, bodyType);
    }
  private void enemy_fistB_onInit$4414c0fd ( Entity pEntity, int iTime, int iOpenEvent ) throws IOException
    {
    Integer bodyType = new Integer(1);
    enemy_onInit ( pEntity, iTime, iOpenEvent, bodyType);
    }
  private static void glassWall_onInit$4414c0fd ( Entity pEntity, int iOpenEvent )
    {
    int iFrame;
    // iOpenEvent 0 means first setup: start at the intact frame, 20 or 35, with no pending update.
    // Otherwise the saved frame is restored.
    if ( iOpenEvent == 0 )
      {
      if ( pEntity.getProperty ( 0 ) == 12 )
        iFrame = 20;
      else
        {
        if ( pEntity.getProperty ( 0 ) != 26 )
          System.out.println ( "VASSERT failed ::pEntity.getProperty( kObjectField_Type ) == kObjectType_GlassWall2" );
        iFrame = 35;
        }
      pEntity.setProperty ( 5, iFrame );
      pEntity.setProperty ( 7, 0x7fffffff );
      }
    else
      iFrame = pEntity.getProperty ( 5 );
    setBoundingBoxFromObjectImage ( pEntity, iFrame );
    }
  private static void glassWall_onProcess$4414c0fd ( Entity pEntity, int iTime )
    {
    int iNextFrameUpdate;
    int iFrame;
    iNextFrameUpdate = pEntity.getProperty ( 7 );
    // A next-update time of 0x7fffffff can never be passed, so it stops the animation.
    if ( iTime <= iNextFrameUpdate )
      return;
    iFrame = pEntity.getProperty ( 5 );
    // Advances one frame per 100 time units until it reaches the target in property 6.
    iFrame++;
    pEntity.setProperty ( 5, iFrame );
    if ( iFrame == pEntity.getProperty ( 6 ) )
      {
      // 23 and 38 are the destroyed frames (base plus 3). From then on the wall renders as floor,
      // stops occupying its tile and loses its user flags.
      if ( iFrame == 23 || iFrame == 38 )
        {
        pEntity.setRenderingAsFloor ( true );
        pEntity.m_fpSortBias = 3;
        pEntity.updateCache ();
        pEntity.setOccupies ( false );
        pEntity.setUserFlags ( 0 );
        }
      iNextFrameUpdate = 0x7fffffff;
      }
    else
      iNextFrameUpdate = iTime + 100;
    pEntity.setProperty ( 7, iNextFrameUpdate );
    }
  private static void glassWall_onRender$4414c0fd ( Entity pEntity, Object pGraphicsPtr )
    {
    vGraphics pGraphics;
    Game pGame;
    Image[] objImage;
    int iFrame;
    int    iLocalPixelX, iLocalPixelY;
    pGraphics = (vGraphics) pGraphicsPtr;
    pGame = (Game) pEntity.m_pEngine;
    objImage = pGame.m_objectImages;
    iFrame = pEntity.getProperty ( 5 );
    iLocalPixelX = pEntity.m_iScreenX;
    iLocalPixelY = pEntity.m_iScreenY;
    pGraphics.drawImage ( objImage[iFrame], iLocalPixelX - m_aiObjectRefX[iFrame], iLocalPixelY - m_aiObjectRefY[iFrame] );
    }
  private static void glassWall_onEvent ( Entity pEntity, int iEventType, int iTime, Object pSendingEntity ) throws IOException
    {
    int iHealth, iDmg;
    Entity pAttacker, pActualAttacker;
    if ( iEventType == 8 )
      {
      iHealth = pEntity.getProperty ( 4 );
      if ( iHealth > 0 )
        {
        pAttacker = (Entity) pSendingEntity;
        iDmg = getDamageDone ( pAttacker, pEntity );
        pActualAttacker = null;
        // Health clamps at 0. Example: 100 health minus 50 damage gives 50, which selects base
        // frame plus 1.
        iHealth = Math.max ( iHealth - iDmg, 0 );
        pEntity.setProperty ( 4, iHealth );
        int iNewFrame;
        if ( pEntity.getProperty ( 0 ) == 12 )
          iNewFrame = 20;
        else
          iNewFrame = 35;
        // Offsets from the intact frame: 60 or more gives +0, 30 to 59 gives +1, 1 to 29 gives +2,
        // 0 gives +3.
        if ( iHealth == 0 )
          iNewFrame += 3;
        else if ( iHealth < 30 )
          iNewFrame += 2;
        else if ( iHealth < 60 )
          iNewFrame += 1;
        // Since health never rises, the target frame only moves forward.
        if ( iNewFrame != pEntity.getProperty ( 5 ) )
          {
          pEntity.setProperty ( 6, iNewFrame );
          pEntity.setProperty ( 7, iTime + 100 );
          }
        }
      // Runs even when this wall is already at 0 health. A hit is forwarded 100 time units later
      // to the left and right neighbours of the two listed definitions that still have health. The
      // sender is skipped, so the hit travels outward one tile per step instead of bouncing back.
      if ( pEntity.getProperty ( 0 ) == 26 )
        {
        Engine pEngine;
        Entity pSender;
        Entity[] pNeighbors;
        pEngine = pEntity.m_pEngine;
        pSender = (Entity) pSendingEntity;
        pNeighbors = new Entity[2];
        pNeighbors[0] = pEngine.getEntityAtLocation ( pEntity.m_iTileX - 1, pEntity.m_iTileY, null );
        pNeighbors[1] = pEngine.getEntityAtLocation ( pEntity.m_iTileX + 1, pEntity.m_iTileY, null );
        // For a sender of this template, the attacker is taken from the sender's user entity 0.
        // The user entity slots hold attacker and sender only while the events are sent, and are
        // cleared afterwards.
        if ( pSender.m_definition.m_iTemplateCRC32 == -710943524 )
          {
          pAttacker = pSender.getUserEntity ( 0 );
          pEntity.setUserEntity ( 1, pSender );
          }
        else
          pAttacker = pSender;
        pEntity.setUserEntity ( 0, pAttacker );
        for ( int i = 0; i < 2; i++ )
          {
          if ( pNeighbors[i] == null )
            continue;
          if ( pNeighbors[i] == pSender )
            continue;
          int uiNeighborDefinition;
          uiNeighborDefinition = pNeighbors[i].m_definition.m_iDefinitionCRC32;
          if ( uiNeighborDefinition != -1505037684 && uiNeighborDefinition != 746574969 )
            continue;
          int iNeighborHealth = pNeighbors[i].getProperty ( 4 );
          if ( iNeighborHealth > 0 )
	        {
	        sendEventToEntity ( pEntity, pNeighbors[i], (byte) 8, iTime + 100 );
	        }
          }
        pEntity.setUserEntity ( 1, null );
        pEntity.setUserEntity ( 0, null );
        }
      }
    }
  }
