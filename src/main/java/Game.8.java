import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Level event handlers and per-object behaviours, keyed by level name or object type and run on
 * the engine's entities and global properties.
 */
public final class Game extends Engine {

    private static final byte[] m_aiObjectRefX;
    private static final byte[] m_aiObjectRefY;
    public Entity m_pPlayerEntity;
    Image[] m_objectImages;
    vSprite[] m_characterSprites;
    vSprite[] m_legSprites;
    int[] m_iTorsoSpriteFile;
    int[] m_iTorsoSpriteImage;
    int[] m_iTorsoSpriteData;
    int[] m_iLegSpriteFile;
    int[] m_iLegSpriteImage;
    int[] m_iLegSpriteData;
    int[] m_iTorsoSpritePal;
    int[] m_iLegSpritePal;

    // Level events
    private void onLevelInit_precinct() throws IOException
    {
        if( getDependencyTable( ( byte )90 ) == false )
        {
            Entity pNarrator = getEntityByDefinition( 189275240, null );
            // These checks only print. A missing entity still reaches the next call and throws a
            // NullPointerException.
            if( pNarrator == null )
            {
                System.out.println( "VASSERT failed ::pNarrator != null" );
            }
            beginConversation( pNarrator, 0, 0 );
        }
        // Update Dixon
        Entity pDixon = getEntityByDefinition( -995070609, null );
        if( pDixon == null )
        {
            System.out.println( "VASSERT failed ::pDixon != null" );
        }
        // The first true dependency wins, so order matters: 78 comes before 80, 86, 85 and the
        // mission checks. If none match, Dixon keeps his current conversation.
        if( getDependencyTable( ( byte )78 ) == true )
        {
            System.out.println( ". Dixon Intro -- unlock random crimes .");
            pDixon.setConversationID( ( byte )0 );
        }
        else if( getDependencyTable( ( byte )80 ) == true )
        {
            System.out.println( ". Dixon Explains Finding father .");
            pDixon.setConversationID( ( byte )43 );
        }
        else if( getDependencyTable( ( byte )86 ) == true )
        {
            System.out.println( ". Dixon Explains where babies come from .");
            pDixon.setConversationID( ( byte )35 );
        }
        else if( getDependencyTable( ( byte )85 ) == true )
        {
            pDixon.setConversationID( ( byte )38 );
        }
        else if( getDependencyTable( ( byte )6 ) == true &&
                  getDependencyTable( ( byte )25 ) == false)
        {
            System.out.println( ". Dixon Explains Mission Five .");
            pDixon.setConversationID( ( byte )22 );
        }
        else if( getDependencyTable( ( byte )7 ) == true &&
                  getDependencyTable( ( byte )26 ) == false)
        {
            System.out.println( ". Dixon Explains Mission Six .");
            pDixon.setConversationID( ( byte )8 );
        }
        else if( getDependencyTable( ( byte )8 ) == true &&
                  getDependencyTable( ( byte )27 ) == false)
        {
            System.out.println( ". Dixon Explains Mission Six Part Deux .");
            pDixon.setConversationID( ( byte )9 );
        }

        Entity pSarge = getEntityByName( -2124883900 );
        if( pSarge == null )
        {
            System.out.println( "VASSERT failed ::pSarge != null" );
        }
        // Reputation is global 31 minus global 32. At exactly -10 the sarge counts it as at least
        // -10.
        int iReputation = getGlobalPropertyInt( 31 ) - getGlobalPropertyInt( 32 );
        if ( iReputation >= -10 ) pSarge.setConversationID( ( byte )11 );
        else                      pSarge.setConversationID( ( byte )12 );

        Entity pPayrollSarge = getEntityByName( 424698246 );
        if( pPayrollSarge == null )
        {
            System.out.println( "VASSERT failed ::pPayrollSarge != null" );
        }
        pPayrollSarge.setConversationID( ( byte )8 );
        Entity pEvidenceSarge = getEntityByName( 1922527838 );
        if( pEvidenceSarge == null )
        {
            System.out.println( "VASSERT failed ::pEvidenceSarge != null" );
        }
        pEvidenceSarge.setConversationID( ( byte )9 );
        Entity pTrainingSarge = getEntityByName( 336620781 );
        if( pTrainingSarge == null )
        {
            System.out.println( "VASSERT failed ::pTrainingSarge != null" );
        }
        if( pTrainingSarge != null )
            pTrainingSarge.setConversationID( ( byte )10 );

        Entity pMarcus = getEntityByDefinition( -869587791, null );
        pMarcus.setProperty( 6, 0 );
    }
    private void onLevelInit_pawnshop() {
        // change dialog based on reputation.
        Entity pPawnDealer = getEntityByDefinition( -1054913993, null);
        if( pPawnDealer == null )
        {
            System.out.println( "VASSERT failed ::pPawnDealer != null" );
        }
        int iReputation = getGlobalPropertyInt( 31 ) -
                          getGlobalPropertyInt( 32 );
        // At exactly -10 the pawn dealer takes the low-reputation branch.
        if ( iReputation <= -10 ) pPawnDealer.setConversationID( ( byte )10 );
        else                      pPawnDealer.setConversationID( ( byte )11 );

    }
    private void onLevelShutdown_mission_01$13462e() throws IOException
    {
        setDependencyIndex( 54, false );
    }
    private void onLevelInit_mission_02a() throws IOException
    {
        // With dependency 83 set, this level only plays the snippet and clears the active story
        // mission; no bouncer is spawned.
        if(getDependencyTable(( byte )83))
        {
            beginConversationSnippet( m_pPlayerEntity, ( byte )17, 0, 0 );
            setDependencyIndex(74, true);
            setActiveStoryMission( -1 );
        }
        else
        {
            Entity pSpawnArea = super.getEntityByDefinition( -1152854882, null);
            if( pSpawnArea == null )
            {
                System.out.println( "VASSERT failed ::pSpawnArea != null" );
            }
            int iTileX = pSpawnArea.m_iTileX;
            int iTileY = pSpawnArea.m_iTileY;
            // Build the spawn record for the bouncer at the spawn area
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The bytes must match the layout spawnEntity reads. This record is 25 bytes:
            // 4+4+1+1+1+2+2+1+4+4+1. writeByte keeps only the low 8 bits, so tile coordinates
            // above 255 wrap.
            dos.writeInt(881027093);
            dos.writeInt(0);
            dos.writeByte(iTileX);
            dos.writeByte(iTileY);
            dos.writeByte(1);
            dos.writeShort(9);
            dos.writeShort(-1);
            dos.writeByte(1);
            dos.writeInt(24);
            dos.writeInt(0);
            dos.writeByte(0);

            byte[] data = bos.toByteArray();
            java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            Entity pBouncer = spawnEntity(dis, 0);
            // On repeats, set by dependency 82, the bouncer is left with no conversation.
            if(getDependencyTable(( byte )82))
            {// Nothing on repeats
                pBouncer.setConversationID( (byte)-1);
            }
        }
    }
	private void onLevelInit_mission_02b() throws IOException
	{
		// This mirrors mission_02a, where dependency 83 skips the opening snippet.
		if(!getDependencyTable(( byte )83))
        beginConversationSnippet( m_pPlayerEntity, ( byte )16, 0, 0 );
	}
    private void onLevelInit_mission_02c() throws IOException
    {
        if(!getDependencyTable(( byte )81))
        {
            Entity pMarcus = m_pPlayerEntity;
            // Property 3 becomes a quarter of property 4; for example, 2000 gives 500.
            pMarcus.setProperty( 3, (pMarcus.getProperty(4) >> 2) );
            pMarcus.setProperty(5, 2049);
            // Reset weapons.
            for(int i = 0; i < 12; i++)
            {
                m_pPlayerEntity.setProperty(26 + i, 0);
                m_pPlayerEntity.setProperty(38 + i, 0);
            }
            character_selectWeapon(pMarcus, 0, 0);

            int[] auiCRCs = { 989846864, -47247768,
                                -47247768};
            Entity pSpawnArea = null;
            Entity pBoss = null;
            for ( int i = 0; i < auiCRCs.length; i++ )
            {// the first entity goes to the spawn area, the others to successive spawn points
                // Passing the previous result continues the search after that entity. The three
                // records spawn at the first spawn area and then at successive 574719268 entities.
                pSpawnArea = super.getEntityByDefinition(i == 0 ? -1152854882 : 574719268, pSpawnArea );
                if( pSpawnArea == null )
                {
                    System.out.println( "VASSERT failed ::pSpawnArea != null" );
                }

                int iTileX = pSpawnArea.m_iTileX;
                int iTileY = pSpawnArea.m_iTileY;

                // Cleared after the first spawn so that the search for the other definition starts
                // from the beginning rather than after the spawn area entity.
                if( i == 0 ) pSpawnArea = null;
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // This shorter record is 12 bytes: two ints and four bytes.
                dos.writeInt(auiCRCs[i]);
                dos.writeInt(0);
                dos.writeByte(iTileX);
                dos.writeByte(iTileY);
                dos.writeByte(0);
                dos.writeByte(0);

                byte[] data = bos.toByteArray();
                java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                Entity pEntity = spawnEntity(dis, 0);
                // Only the first record, spawned at the spawn area, is kept as the boss.
                if( i == 0 ) pBoss = pEntity;
            }
            pBoss.setProperty(19, 0);
            beginConversationSnippet( pBoss, ( byte )4, 0, 0 );
        }
    }
    private void onLevelInit_mission_04() throws IOException
    {
        Entity pBoss = getEntityByDefinition( -1815913618, null);
        if( pBoss == null )
        {
            System.out.println( "VASSERT failed ::pBoss != null" );
        }
        pBoss.setConversationID( ( byte )0 );
        pBoss.setProperty(19, 0);
        pBoss.setOccupies( false );

        setDependencyIndex(63, false);
    }
    private void onLevelInit_mission_05() throws IOException
    {
        // The counter starts at zero here, and shutdown requires exactly 8 to set dependency 7.
        setGlobalPropertyInt( 38, 0 );
        setDependencyIndex( 32, false );
        beginConversationSnippet( m_pPlayerEntity, ( byte )2, 0, 0 );
    }
    private void onLevelShutdown_mission_05$13462e() throws IOException
    {
        if (getGlobalPropertyInt(38) == 8)
        {
            System.out.println( "Planted devices on all taxis...");
            setDependencyIndex(7, true);
            setActiveStoryMission( -1 );
        }
        else
        {
            System.out.println( "Didn't plant all devices...");
        }
    }
    private void onLevelInit_mission_06() throws IOException
    {
        setDependencyIndex(70, false);
        setDependencyIndex(69, false);
        beginConversationSnippet( m_pPlayerEntity, ( byte )4, 0, 0 );
    }

    private void onLevelInit_Intro() throws IOException
    {
        Entity pDispatch = getEntityByDefinition(886354394, null);
        Entity pEvidence = getEntityByName(1172548802);
        if( pDispatch == null )
        {
            System.out.println( "VASSERT failed ::pDispatch != null" );
        }
        if( pEvidence == null )
        {
            System.out.println( "VASSERT failed ::pEvidence != null" );
        }
        pEvidence.setCollidable( false );
        beginConversation( pDispatch, 0, 0 );
    }
    private void onLevelInit_Griffin_Apt() throws IOException
    {
        Entity pEntity = getEntityByName(-1187939767);
        if( pEntity == null )
        {
            System.out.println( "VASSERT failed ::pEntity != null" );
        }
        if( pEntity != null )
        {
            // Property 3 is zeroed before the 500 damage, which this entity deals to itself.
            pEntity.setProperty( 3, 0 );
            character_onDamage(pEntity, pEntity, pEntity, 500, m_iGameTime );
        }
        pEntity = getEntityByName(-2086642555);
        if( pEntity == null )
        {
            System.out.println( "VASSERT failed ::pEntity != null" );
        }
        if( pEntity != null )
        {
            door_doOpen$79f8181e( pEntity );// this door needs to start open.
        }
    }
    private void onLevelInit_escort_mission() throws IOException
    {
        Entity pEscort = null;
        setDependencyIndex(14, false);
        setDependencyIndex(13, false);

        pEscort = getEntityByName(222718679);
        if( pEscort == null )
        {
            System.out.println( "VASSERT failed ::pEscort != null" );
        }
        pEscort.setConversationID( ( byte )0 );
        pEscort.setProperty(4, 2000);
        pEscort.setProperty(3, 2000);
        pEscort.setProperty(18, 163340);
    }
    private void onLevelInit_Prison() {
        Entity pIsaiah = getEntityByDefinition( -81686917, null );
        if( pIsaiah == null )
        {
            System.out.println( "VASSERT failed ::pIsaiah != null" );
        }
        if(getDependencyTable( ( byte )0 ))
        {
            pIsaiah.setConversationID( ( byte )2 );
        }else if(getDependencyTable( ( byte )89 ))
        {
            pIsaiah.setConversationID( ( byte )1 );
        }
        else
        {
            pIsaiah.setConversationID( ( byte )0 );
        }
    }

    private static void light_onInit$4414c0fd(Entity pEntity)
    {
        pEntity.updateBoundingBox(0);
    }

    protected static vVector3 s_pos = new vVector3();

    private static void lightObject_onInit$4414c0fd(Entity pEntity, int iOpenEvent)
    {
        int iFrame = 0;
        int iType = 0;
        // Any other type keeps frame 0 after printing the warning.
        switch( iType = pEntity.getProperty(0) )
        {
            case 0:
                iFrame = 6;
                break;
            case 1:
                iFrame = 28;
                break;
            case 2:
                iFrame = 27;
                break;
            case 3:
                iFrame = 40;
                break;
            case 4:
                iFrame = 41;
                break;
            default:
                System.out.println( "Unknown LightObject type" );
                break;
        }
        pEntity.setProperty(1, iFrame);
        setBoundingBoxFromObjectImage( pEntity, iFrame );
    
        // This applies only on a fresh open (event 0) and only to type 4.
        if( iOpenEvent == 0 && iType == 4 )
        {
            // sort bias is set after the bounding box
            pEntity.m_fpSortBias = 32800;
            pEntity.updateCache();
        }
    }
    private void lightObject_onShutdown$4414c0fd(Entity pEntity) throws IOException
    {
        object_killBulletDecals( pEntity );
    }
    private void lightObject_onProcess$4414c0fd(Entity pEntity, int iTime, int fpElapsedTime) throws IOException
    {
        int iType = pEntity.getProperty(0);
        s_oldPos.set(pEntity.getX(), pEntity.getY(), 0);

        if ( pEntity.isMovable() )
        {
            if ( pEntity.isMoving() )
            {
                int fpDist = vBaseCanvas.mul( 262144, fpElapsedTime );
                pEntity.processMoving( fpDist, iTime );
            }
        }
        else
        {// moving objects wrap around the level and kill characters they touch
            boolean bInstantKill = false;
            if ( iType == 2 )
            {
                int fpSpeed;
                if ( ( fpSpeed = pEntity.getProperty( 3 ) ) > 0 )
                {
                    // s_pos now refers to the entity's own position, so changing x moves the
                    // entity. updateCache must run before m_iTileX is tested.
                    s_pos = pEntity.m_position;
                    s_pos.x += vBaseCanvas.mul( fpSpeed, fpElapsedTime );
                    pEntity.updateCache();
                    // past the right edge: jump back to the left side
                    if ( pEntity.m_iTileX >= pEntity.m_pEngine.m_iLevelWidth + 16)
                    {
                        // Type 2 moves right and restarts one width plus 16 left of the level.
                        s_pos.x = -vBaseCanvas.intToFP( pEntity.m_iWidth + 16 );
                        pEntity.updateCache();
                    }
                    
                    bInstantKill = true;
                }
            }
            else
            {
                int fpSpeed;
                if( iType == 1 && ( fpSpeed = pEntity.getProperty( 3 ) ) > 0 )
                {
                    s_pos = pEntity.m_position;
                    // Type 1 moves at a fixed rate; property 3 only has to be positive to start
                    // the movement.
                    s_pos.x -= vBaseCanvas.mul( 524288, fpElapsedTime );
                    pEntity.updateCache();
                    // past the left edge: jump back to the right side
                    if ( pEntity.m_iTileX + pEntity.m_iWidth < 0)
                    {
                        // Type 1 restarts at the level's right edge once its right side has passed
                        // x = 0.
                        s_pos.x = vBaseCanvas.intToFP( pEntity.m_pEngine.m_iLevelWidth) ;
                        pEntity.updateCache();
                    }

                    bInstantKill = true;
                }
            }
            if(bInstantKill)
            {
                // The object is anchored at its bottom-left corner. A character is hit when its
                // anchor x is in [left, right) and its anchor y is in (top, bottom].
                int iLeft = pEntity.m_iTileX;
                int iRight = pEntity.m_iTileX + pEntity.m_iWidth;
                int iTop = pEntity.m_iTileY - pEntity.m_iHeight;
                int iBottom = pEntity.m_iTileY;
                // Every entity in every sector is checked on every frame the object moves.
                for ( vNode pS = pEntity.m_pEngine.m_sectors.m_pFirst; pS != null; pS = pS.m_pNext)
                {
                    Sector pSector = (Sector)pS;
                    for ( vNode pNode = pSector.m_entities.m_pFirst; pNode != null; pNode = pNode.m_pNext )
                    {
                        Entity pCompare = (Entity)pNode;
                        if( pCompare == pEntity )
                        {
                            continue;
                        }
            
                        int iTileX = pCompare.m_iTileX;
                        int iTileY = pCompare.m_iTileY;
                        if( (iLeft <= iTileX && iRight > iTileX) &&
                            (iBottom >= iTileY && iTop < iTileY) )
                        {
                            // Only characters with property 3 above -500 take the 9999 damage.
                            if( character_isCharacter( pCompare ) && pCompare.getProperty(3) > -500 )
                            {
                                character_onDamage( pCompare, pEntity, pEntity, 9999, iTime );
                            }
                        }
                    }
                }
            }
        }
        object_moveBulletDecals( pEntity, s_oldPos );
    }
    private static void lightObject_onRender$4414c0fd(Entity pEntity, int iTime, Object pGraphicsPtr)
    {
        vGraphics pGraphics = (vGraphics)pGraphicsPtr;
        Game pGame = (Game)pEntity.m_pEngine;
        Image[] objImage = pGame.m_objectImages;
        // light objects are drawn from object images, not sprites.
        int iFrame = pEntity.getProperty(1);

        int iLocalPixelX = pEntity.m_iScreenX;
        int iLocalPixelY = pEntity.m_iScreenY;

        pGraphics.drawImage(objImage[iFrame], iLocalPixelX - m_aiObjectRefX[iFrame], iLocalPixelY - m_aiObjectRefY[iFrame]);
        
        int iType = 0;
        if ( ( iType = pEntity.getProperty(0) ) == 2 )
        {
            for ( int i = 0; i < 4; i++ )
            {
                // The first step uses the width of the leading frame, and later steps use frame
                // 26. Type 2 draws its leading frame, four frame-26 pieces and a frame-25 end, six
                // images side by side.
                iLocalPixelX += objImage[iFrame].getWidth();
                iFrame = 26;
                pGraphics.drawImage(objImage[iFrame], iLocalPixelX - m_aiObjectRefX[iFrame], iLocalPixelY - m_aiObjectRefY[iFrame]);
            }
            iLocalPixelX += objImage[iFrame].getWidth();
            pGraphics.drawImage(objImage[25], iLocalPixelX - m_aiObjectRefX[25], iLocalPixelY - m_aiObjectRefY[25]);
            // The camera shakes on every frame a type 2 object is drawn.
            pGame.shakeCamera( iTime, 250 );
        }
    }

    protected static vVector3 s_position = new vVector3();
    protected static vRect s_rec2 = new vRect();

    protected static vVector3 s_oldPos;
    protected static vVector3 s_delta;
    protected static vRect s_carBounds;

    static final int[] kObjectFrames;
    protected static final int[][] kFacingOffsets;

    private static void marcus_onInit$4414c0fd(Entity pEntity, int iTime, int iOpenEvent) throws IOException
    {
        Game pGame = (Game)pEntity.m_pEngine;

        // Give marcus his own copies of the torso and leg sprites.
        vSprite torsoSprite = new vSprite(pGame.m_characterSprites[ 0 ]);
        vSprite legsSprite = new vSprite(pGame.m_legSprites[ 0 ]);

        // Set torso sprite
        pEntity.setUserSprite(0, torsoSprite,
        pGame.m_iTorsoSpriteFile[ 0 ],
        pGame.m_iTorsoSpriteImage[ 0 ],
        pGame.m_iTorsoSpriteData[ 0 ],
        pGame.m_iTorsoSpritePal[ 0 ] );

        // Set leg sprite
        pEntity.setUserSprite(1, legsSprite,
        pGame.m_iLegSpriteFile[ 0 ],
        pGame.m_iLegSpriteImage[ 0 ],
        pGame.m_iLegSpriteData[ 0 ],
        pGame.m_iLegSpritePal[ 0 ] );
        if( iOpenEvent == 0 )
        {
            pEntity.setProperty(77, pGame.getGlobalPropertyInt(6));
        }
        // On a fresh open, property 77 is set before character_onInit, and the stored stats are
        // loaded after it, so the stored values replace whatever character_onInit sets.
        character_onInit( pEntity, iTime, iOpenEvent );
        if( iOpenEvent == 0 )
        {
            // load the stats stored in the global properties.
            pEntity.setProperty( 5, pGame.getGlobalPropertyInt( 1 ) );
            pEntity.setProperty( 1, pGame.getGlobalPropertyInt( 4 ) );
            pEntity.setProperty( 2, pGame.getGlobalPropertyInt( 5 ) );
            pEntity.setProperty( 3, pGame.getGlobalPropertyInt( 7 ) );

            // load ammo and fill the clips.
            for ( int i = 0; i < 12; i++ )
            {
                int iAmmo = pGame.getGlobalPropertyInt(8 + i);
                int iClip = 0;
                if ( iAmmo != -1 )
                {
                    if ( iAmmo == -2 )
                    {
                        iClip = pGame.projectile_getClipSize( i );
                    }
                    else
                    {
                        // fill clip
                        iClip = Math.min( iAmmo, pGame.projectile_getClipSize( i ) );
                        // decrement ammo
                        iAmmo -= iClip;
                    }
                }
                else
                {
                    iClip = -1;
                }
                pEntity.setProperty( 38 + i, iClip );
                pEntity.setProperty( 26 + i, iAmmo );
            }
            pEntity.setProperty( 63, pGame.getGlobalPropertyInt( 33 ) );
            pEntity.setProperty( 64, pGame.getGlobalPropertyInt( 34 ) );
            pEntity.setProperty( 65, pGame.getGlobalPropertyInt( 35 ) );


            // select weapon
            character_selectWeapon( pEntity, pGame.getGlobalPropertyInt( 3 ), 0 );
            // Update the camera
            pGame.updateCamera( pEntity, iTime, 0 );
        }
    }

    /**
     * Writes the stats back to the global slots that marcus_onInit reads on the next level. Global
     * 3 takes property 6, which onInit uses to select the weapon.
     */
    private static void marcus_onShutdown$4414c0fd(Entity pEntity)
    {
        Engine pEngine = pEntity.m_pEngine;
        // store the stats in the global properties.
        pEngine.setGlobalPropertyInt(1, pEntity.getProperty(5));
        pEngine.setGlobalPropertyInt(3, pEntity.getProperty(6));
        // A non-positive property 3 is not saved; property 4 is stored in its place, so the next
        // onInit never reads back zero or less.
        if( pEntity.getProperty(3) > 0 )
        {
            pEngine.setGlobalPropertyInt(7, pEntity.getProperty(3));
        }else
        {
            pEngine.setGlobalPropertyInt(7, pEntity.getProperty(4));
        }
        int iAmmo = 0;
        // This reverses the split in onInit by adding the clip back into the reserve, so 8 in the
        // clip plus 12 in reserve is stored as 20. A reserve of -1 or -2 is stored unchanged.
        for ( int i = 0; i < 12; i++ )
        {
            if ( ( iAmmo = pEntity.getProperty( 26 + i) ) != -2 )
            {
                // combine reserve and clip sizes
                if ( iAmmo != -1 )
                {
                    iAmmo += pEntity.getProperty( 38 + i );
                }
            }
            pEngine.setGlobalPropertyInt( 8 + i, iAmmo );
        }

        pEngine.setGlobalPropertyInt( 33, pEntity.getProperty( 63 ) );
        pEngine.setGlobalPropertyInt( 34, pEntity.getProperty( 64 ) );
        pEngine.setGlobalPropertyInt( 35, pEntity.getProperty( 65 ) );
    }
}
