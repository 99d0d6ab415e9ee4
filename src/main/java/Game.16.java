import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Game state layered on Engine: the player, camera, random missions, shop windows and
 * line-of-sight tests. Everything written by saveGame is read back by loadGame in the same order.
 */
public final class Game extends Engine
{
	protected TC2App	m_tc2;

	// global values, not state.
	public boolean		m_bLookAhead;

	protected int		m_iDeferedLoadStage;

	// state
	public boolean		m_bIsNewGame;
	public long			m_iFileTime;
	int					m_iCurrentSlotIndex;
	public Entity		m_pPlayerEntity;
	Entity				m_pCamFocusEntity;
	/**
	 * Eight slots, indexed like the enemy slots of a random mission. A null slot is saved as -1.
	 */
	Entity[]			m_pRandomEntities;
	int					m_iShakeCameraUntil;
	/**
	 * 16.16 fixed point, where 0x10000 is one tile. These hold the smoothed camera position before
	 * any shake.
	 */
	int					m_fpCameraX, m_fpCameraY;
	public int			m_iCurrentInventoryList;

	boolean				m_bShowMapWindow;
	boolean				m_bShowArmory;
	boolean				m_bShowPawnShop;
	boolean				m_bShowEvidencePawnShop;
	boolean				m_bShowPayrollClerk;
	boolean				m_bShowEvidenceClerk;

	int					m_iPreviousLevel;
	public int			m_iCurrentLevel;
	int					m_iDeferredLevelRequest;
	int					m_iLevelLoaded;						// -1 for none
	int					m_iStoryLineMission;
	boolean				m_bDeferredMapWindow;
	boolean				m_bExit;

	/**
	 * Three entries, saved and loaded pairwise with m_iRandomMissionPins.
	 */
	int[]				m_iRandomMissions;
	int[]				m_iRandomMissionPins;
	int					m_iCurrentRandomMission;			// -1 if none

	public int			m_iDisplayObjectiveCompleteUntil;
	public int			m_iDisplayMissionSuccessUntil;
	public int			m_iDisplayMissionFailureUntil;

	// level stuff
	public String		m_szName;
	/**
	 * Eight entries, saved as shorts, so each ID must fit in 16 signed bits.
	 */
	int[]				m_iNotifactionStringIDs;
	int					m_iCurrentNotificationID;
	public int			m_iDisplayNotificationTime;
	public int			m_iScrollingState;

	RandomMissionDataStruct[]	m_kRandomMissionData;

	// set by the line of sight tests when only a crouched view gets through
	private static boolean		m_bCrouchedOnly;

	// scratch vectors for the line of sight stepper
	protected vVector3			m_position;
	private vVector3			m_velocity;

	/**
	 * Spawns up to eight enemies for the mission type by building each entity record in memory and
	 * handing it to spawnEntity. A zero definition in a slot leaves that slot unspawned.
	 */
	private void beginRandomMission( int iMissionType ) throws IOException
	{
		// queried for specials; the results are not used
		m_pPlayerEntity.getProperty( 1 );
		m_pPlayerEntity.getProperty( 2 );
		getGlobalPropertyInt( 6 );

		// create the enemies
		for ( int i = 0; i < 8; i++ )
		{
			int		iDefinitionCRC32;

			if ( ( iDefinitionCRC32 = m_kRandomMissionData[ iMissionType ].iEnemy[ i ] ) == 0 )
			{
				continue;
			}

			ByteArrayInputStream	bis;
			ByteArrayOutputStream	bos;
			DataInputStream			dis;
			DataOutputStream		dos;
			boolean					bNeedSpawn = true;
			Entity					pSpawnArea = null;
			int						iTileX = 0;
			int						iTileY = 0;

			// Walks the spawn areas of the mission's spawn type in turn, passing the previous one
			// as the cursor, until one whose tile is free is found.
			do
			{
				pSpawnArea = getEntityByDefinition( m_kRandomMissionData[ iMissionType ].iSpawnType, pSpawnArea );
				if ( pSpawnArea == null )
					{ System.out.println( "VASSERT failed ::pSpawnArea != null" ); }
				iTileX = pSpawnArea.m_iTileX;
				iTileY = pSpawnArea.m_iTileY;

				// check to make sure no-one is standing around here.
				if ( !areTilesOccupied( iTileX, iTileY ) )
				{
					bNeedSpawn = false;
				}

			} while( bNeedSpawn );

			// double check tile values are reasonable
			if ( iTileX < 0 )
				{ System.out.println( "VASSERT failed ::iTileX >= 0" ); }

			// The record layout must match what spawnEntity reads: definition, unique ID, tile
			// position, then the property data.
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream( bos );

			// definition
			{
				dos.writeInt( iDefinitionCRC32 );
				dos.writeInt( 0 );							// unique ID
			}
			// position
			{
				// Only the low 8 bits are written, so tile coordinates must be 0..255.
				dos.writeByte( iTileX );
				dos.writeByte( iTileY );
			}
			// data
			{
				// Other enemies get three properties, each carrying the enemy's slot index i. This
				// definition gets two zero bytes instead.
				if ( iDefinitionCRC32 != 856764515 )
				{
					// create the properties for this enemy
					dos.writeByte( 3 );								// properties count

					dos.writeShort( 9 );
					dos.writeShort( -1 );
					dos.writeByte( 1 );
					dos.writeInt( 6 );
					dos.writeInt( i );

					dos.writeShort( 10 );
					dos.writeShort( -1 );
					dos.writeByte( 1 );
					dos.writeInt( 7 );
					dos.writeInt( i );

					dos.writeShort( 15 );
					dos.writeShort( -1 );
					dos.writeByte( 1 );
					dos.writeInt( 37 );
					dos.writeInt( i );

					dos.writeByte( 0 );
				}
				else
				{
					dos.writeByte( 0 );
					dos.writeByte( 0 );
				}
			}

			// spawn the entity and set its faction
			bis = new ByteArrayInputStream( bos.toByteArray() );
			dis = new DataInputStream( bis );

			// The property set after spawning goes on the entity that spawnEntity returns, not
			// into the record.
			m_pRandomEntities[ i ] = spawnEntity( dis, 0 );
			m_pRandomEntities[ i ].setProperty( 79, m_kRandomMissionData[ iMissionType ].iFaction[ i ] );
			if ( iDefinitionCRC32 == 856764515 )
			{
				m_pRandomEntities[ i ].setProperty( 69, ( m_tc2.getRandom( 2 ) == 0 ? 16 : 73 ) );
			}
		}

		// reset complete statistics
		setGlobalPropertyInt( 22, 0 );
		setGlobalPropertyInt( 23, 0 );
		setGlobalPropertyInt( 24, 0 );

		return;
	}

	/**
	 * Decides whether the running random mission has ended. Any slot of definition 856764515 with
	 * property 3 at or below -500 loses it. Otherwise it is won once no other enemy has property 3
	 * above -500 with property 66 equal to 0. Null slots are ignored.
	 */
	private void onRandomMissionEvent( int iTime ) throws IOException
	{
		if ( m_iCurrentRandomMission == -1 )
		{
			System.out.println( "onRandomMissionEvent . hu?  No mission in progress..." );
			return;
		}

		boolean 			bMissionOver = false;
		boolean				bMissionWon = true;
		int					i;

		// a dead entity of this type loses the mission
		for ( i = 0; i < 8; i++ )
		{
			if ( ( m_pRandomEntities[ i ] != null )
				&& ( m_pRandomEntities[ i ].m_definition.m_iDefinitionCRC32 == 856764515 )
				&& ( m_pRandomEntities[ i ].getProperty( 3 ) <= -500 ) )
			{
				bMissionOver = true;
				bMissionWon = false;
				break;
			}
		}

		// not lost...check for other criminals
		if ( bMissionOver == false )
		{
			// the mission is over once no other enemy is still alive and active
			bMissionOver = true;
			for ( i = 0; i < 8; i++ )
			{
				if ( ( m_pRandomEntities[ i ] != null )
					&& ( m_pRandomEntities[ i ].m_definition.m_iDefinitionCRC32 != 856764515 )
					&& ( m_pRandomEntities[ i ].getProperty( 3 ) > -500 )
					&& ( m_pRandomEntities[ i ].getProperty( 66 ) == 0 ) )
				{
					bMissionOver = false;
					break;
				}
			}
		}

		if ( bMissionOver )
		{
			// win?
			if ( bMissionWon )
			{
				// increment count of random missions beat
				int iRandomMissionsSolved = getGlobalPropertyInt( 36 );
				iRandomMissionsSolved++;
				setGlobalPropertyInt( 36, iRandomMissionsSolved );

				// display win message
				m_iDisplayMissionSuccessUntil = iTime + 4000;

				Entity pWhiteCollar = null;
				// Visits every entity of this definition in the level, not just the mission slots.
				// Those whose property 8 is 5 are left as they are.
				while ( ( pWhiteCollar = getEntityByDefinition( 856764515, pWhiteCollar ) ) != null )
				{
					if ( pWhiteCollar.getProperty( 8 ) != 5 )
					{
						character_setAIState( pWhiteCollar, 0, iTime );
						pWhiteCollar.setProperty( 69, m_tc2.getRandom( 3 ) + 74 );
					}
				}

				// rack up story counter
				int iCrimesUntilNextStory = getGlobalPropertyInt( 42 );
				// The counter only counts down while positive. Reaching exactly 0 fires the next
				// story step once; later wins leave it at 0.
				if ( iCrimesUntilNextStory > 0 )
				{
					iCrimesUntilNextStory--;
					setGlobalPropertyInt( 42, iCrimesUntilNextStory );

					// next mission time
					if ( iCrimesUntilNextStory == 0 )
					{
						Entity pNarrator;
						int iNextStoryDependency = getGlobalPropertyInt( 43 );
						int iNextStoryNotifySnippet = getGlobalPropertyInt( 44 );

						// A negative dependency index means the story step sets no dependency.
						if ( iNextStoryDependency >= 0 )
						{
							setDependencyIndex( iNextStoryDependency, true );
						}

						// show message
						pNarrator = getEntityByDefinition( 986060119, null );
						if ( pNarrator == null )
							{ System.out.println( "VASSERT failed ::pNarrator != null" ); }
						// The snippet ID is narrowed to a byte, so global 44 must fit in 8 bits.
						beginConversationSnippet( pNarrator, (byte) iNextStoryNotifySnippet, 0, m_iGameTime );
					}
				}
			}
			else
			{
				// display fail message
				m_iDisplayMissionFailureUntil = iTime + 4000;

				int iRandomMissionsFailed = getGlobalPropertyInt( 37 );
				iRandomMissionsFailed++;
				setGlobalPropertyInt( 37, iRandomMissionsFailed );
			}

			// Cleared after a win or a loss, so later events print and return until a new mission
			// starts.
			m_iCurrentRandomMission = -1;
		}

		return;
	}

	/**
	 * Writes the header, the optional level block, the globals, then the Engine state. loadGame
	 * must mirror every field, width and order; change kVersion in both places together.
	 */
	private void saveGame( DataOutputStream dos, boolean bSaveLevel ) throws IOException
	{
		final int			kMagicID		= 0x164c;
		final int			kVersion		= 38;

		Calendar	cal;
		int			i;

		///////////////////////////////////////////////////////////////////
		// Set save time
		///////////////////////////////////////////////////////////////////
		cal = Calendar.getInstance();
		// Milliseconds since the epoch, taken at save time.
		m_iFileTime = cal.getTime().getTime();

		///////////////////////////////////////////////////////////////////
		// Write header
		///////////////////////////////////////////////////////////////////
		dos.writeShort( kMagicID );
		dos.writeShort( kVersion );
		dos.writeBoolean( m_bIsNewGame );
		dos.writeLong( m_iFileTime );
		dos.writeInt( m_iCurrentSlotIndex );
		// Tells loadGame whether the level block below and the level part of super.save are
		// present.
		dos.writeBoolean( bSaveLevel );
		dos.writeUTF( m_szName );

		///////////////////////////////////////////////////////////////////
		// skip level values if not writing out anything
		///////////////////////////////////////////////////////////////////
		if ( bSaveLevel )
		{
			// write state
			dos.writeInt( m_pPlayerEntity.m_iUniqueIndex );
			// A null focus is stored as -1; loadGame then keeps its current focus.
			if ( m_pCamFocusEntity != null )
			{
				dos.writeInt( m_pCamFocusEntity.m_iUniqueIndex );
			}
			else
			{
				dos.writeInt( -1 );
			}

			// write random entities
			for ( i = 0; i < 8; i++ )
			{
				if ( m_pRandomEntities[ i ] != null )
				{
					dos.writeInt( m_pRandomEntities[ i ].m_iUniqueIndex );
				}
				else
				{
					dos.writeInt( -1 );
				}
			}

			// shake
			dos.writeInt( m_iShakeCameraUntil );
			dos.writeInt( m_fpCameraX );
			dos.writeInt( m_fpCameraY );

			dos.writeInt( m_iCurrentInventoryList );
		}

		// open windows
		dos.writeBoolean( m_bShowMapWindow );
		dos.writeBoolean( m_bShowArmory );
		dos.writeBoolean( m_bShowPawnShop );
		dos.writeBoolean( m_bShowEvidencePawnShop );
		dos.writeBoolean( m_bShowPayrollClerk );
		dos.writeBoolean( m_bShowEvidenceClerk );

		// level values
		dos.writeInt( m_iPreviousLevel );
		dos.writeInt( m_iCurrentLevel );
		dos.writeInt( m_iDeferredLevelRequest );
		dos.writeInt( m_iLevelLoaded );
		dos.writeInt( m_iStoryLineMission );
		dos.writeBoolean( m_bDeferredMapWindow );
		dos.writeBoolean( m_bExit );
		for ( i = 0; i < 8; i++ )
		{
			dos.writeShort( m_iNotifactionStringIDs[ i ] );
		}
		// Written as a byte and read back unsigned, so this and m_iScrollingState must be 0..255.
		dos.writeByte( m_iCurrentNotificationID );
		dos.writeInt( m_iDisplayNotificationTime );
		dos.writeByte( m_iScrollingState );
		for ( i = 0; i < 3; i++ )
		{
			dos.writeInt( m_iRandomMissions[ i ] );
			dos.writeInt( m_iRandomMissionPins[ i ] );
		}
		dos.writeInt( m_iCurrentRandomMission );
		dos.writeInt( m_iDisplayObjectiveCompleteUntil );
		dos.writeInt( m_iDisplayMissionSuccessUntil );
		dos.writeInt( m_iDisplayMissionFailureUntil );

		///////////////////////////////////////////////////////////////////
		// save our big ole state if needed
		///////////////////////////////////////////////////////////////////
		super.save( dos, bSaveLevel );

		return;
	}

	/**
	 * Reads a save written by saveGame. With bInfoOnly it stops after the globals, so a slot can
	 * be inspected without loading a level. A magic or version mismatch is only printed, and
	 * reading goes on.
	 */
	private void loadGame( DataInputStream dis, boolean bInfoOnly ) throws IOException
	{
		final int			kMagicID		= 0x164c;
		final int			kVersion		= 38;

		Sector 			pSector;
		Entity			pEntity;
		vNode 			pSectorNode;
		vNode 			pNode;
		int 			iDefCRC;

		// storage in case we need to update
		int				iPlayerUniqueIndex = 0;
		int				iCamFocusUniqueIndex = 0;
		int []			iRandomUniqueIndex = new int[ 8 ];

		int				iMagicID, iVersion;
		boolean 		bSavedLevel;

		iMagicID = dis.readUnsignedShort();
		iVersion = dis.readUnsignedShort();
		if ( iMagicID != kMagicID )
			{ System.out.println( "VASSERT failed ::iMagicID == kMagicID" ); }
		if ( iVersion != kVersion )
			{ System.out.println( "VASSERT failed ::iVersion == kVersion" ); }

		m_bIsNewGame = dis.readBoolean();
		m_iFileTime = dis.readLong();
		m_iCurrentSlotIndex = dis.readInt();
		bSavedLevel = dis.readBoolean();
		m_szName = dis.readUTF();

		System.out.println( "Game::loadGame -- slot " + m_iCurrentSlotIndex + " was in-game = " + bSavedLevel + " for " + m_szName );

		if ( bSavedLevel )
		{
			// read state
			iPlayerUniqueIndex = dis.readInt();
			iCamFocusUniqueIndex = dis.readInt();

			for ( int i = 0; i < 8; i++ )
			{
				iRandomUniqueIndex[ i ] = dis.readInt();
			}

			// shake
			m_iShakeCameraUntil = dis.readInt();
			m_fpCameraX = dis.readInt();
			m_fpCameraY = dis.readInt();

			m_iCurrentInventoryList = dis.readInt();
		}

		m_bShowMapWindow = dis.readBoolean();
		m_bShowArmory = dis.readBoolean();
		m_bShowPawnShop = dis.readBoolean();
		m_bShowEvidencePawnShop = dis.readBoolean();
		m_bShowPayrollClerk = dis.readBoolean();
		m_bShowEvidenceClerk = dis.readBoolean();


		m_iPreviousLevel = dis.readInt();
		m_iCurrentLevel = dis.readInt();
		m_iDeferredLevelRequest = dis.readInt();
		m_iLevelLoaded = dis.readInt();
		m_iStoryLineMission = dis.readInt();
		m_bDeferredMapWindow = dis.readBoolean();
		m_bExit = dis.readBoolean();
		for ( int i = 0; i < 8; i++ )
		{
			m_iNotifactionStringIDs[ i ] = dis.readShort();
		}
		m_iCurrentNotificationID = dis.readUnsignedByte();
		m_iDisplayNotificationTime = dis.readInt();
		m_iScrollingState = dis.readUnsignedByte();
		for ( int i = 0; i < 3; i++ )
		{
			m_iRandomMissions[ i ] = dis.readInt();
			m_iRandomMissionPins[ i ] = dis.readInt();
		}
		m_iCurrentRandomMission = dis.readInt();
		m_iDisplayObjectiveCompleteUntil = dis.readInt();
		m_iDisplayMissionSuccessUntil = dis.readInt();
		m_iDisplayMissionFailureUntil = dis.readInt();

		///////////////////////////////////////////////////////////////////
		// If we're only retrieving the information, then we're done.
		///////////////////////////////////////////////////////////////////
		if ( bInfoOnly )
		{
			return;
		}

		///////////////////////////////////////////////////////////////////
		// start up our level
		///////////////////////////////////////////////////////////////////
		if ( bSavedLevel )
		{
			int iComplete = 0;

			// m_iLevelLoaded comes from the save. It is reset to -1 so beginLevel treats no level
			// as loaded.
			if ( m_iLevelLoaded == -1 )
				{ System.out.println( "VASSERT failed ::m_iLevelLoaded != -1" ); }
			m_iLevelLoaded = -1;

			// just fill some state to get our level set
				m_iDeferedLoadStage = 0;
			// beginLevel loads in stages and is called until it reports 100. The last argument is
			// always false in this branch.
			while ( iComplete != 100 )
			{
				iComplete = beginLevel( m_iCurrentLevel, 0, bSavedLevel == false );
			}
				m_iDeferedLoadStage = -1;
		}

		///////////////////////////////////////////////////////////////////
		// read entities
		///////////////////////////////////////////////////////////////////
		super.open( dis, bSavedLevel );

		// update some pointers
		if ( bSavedLevel )
		{
			// With -1 the current player reference is kept.
			if ( iPlayerUniqueIndex != -1 )
			{
				m_pPlayerEntity = super.getEntityByUniqueIndex( iPlayerUniqueIndex );
			}

			// watch values and set
			if ( iCamFocusUniqueIndex != -1 )
			{
				m_pCamFocusEntity = super.getEntityByUniqueIndex( iCamFocusUniqueIndex );
			}

			// restore random entities
			for ( int i = 0; i < 8; i++ )
			{
				if ( iRandomUniqueIndex[ i ] != -1 )
				{
					m_pRandomEntities[ i ] = super.getEntityByUniqueIndex( iRandomUniqueIndex[ i ] );
				}
				else
				{
					m_pRandomEntities[ i ] = null;
				}
			}

			// update the doors
			pSectorNode = m_sectors.m_pFirst;
			while ( pSectorNode != null )
			{
				pSector = (Sector) pSectorNode;

				// search list, look for door status
				pNode = pSector.m_entities.m_pFirst;
				while ( pNode != null )
				{
					pEntity = (Entity) pNode;
					iDefCRC = pEntity.m_definition.m_iDefinitionCRC32;
					if ( ( iDefCRC == -1288748182 ) || ( iDefCRC == 802968516 ) )
					{
						// doors state
						if ( pEntity.getProperty( 4 ) == 0 )
						{
							pSector.close();
						}
						else
						{
							pSector.open();
						}
					}
					pNode = pNode.m_pNext;
				}
				pSectorNode = pSectorNode.m_pNext;
			}

			// update portals
			setPortalFocus( m_pPlayerEntity );
			updatePortals( m_pPlayerEntity );
		}

		///////////////////////////////////////////////////////////////////
		// restore global state
		///////////////////////////////////////////////////////////////////

		// now, check any windows we need to re-open
		if ( m_bShowMapWindow )
		{
			m_tc2.openWindow( 1002, true, 0 );
			return;
		}
		if ( m_bShowArmory )
		{
			// Set before openMenu so the menu is opened in the in-game context.
			m_tc2.m_bInMenuFromGame = true;
			m_tc2.openMenu( 11, true, 1 );
			return;
		}
		if ( m_bShowPawnShop )
		{
			m_tc2.m_bInMenuFromGame = true;
			m_tc2.openMenu( 12, true, 1 );
			return;
		}
		if ( m_bShowEvidencePawnShop )
		{
			m_tc2.m_bInMenuFromGame = true;
			m_tc2.openMenu( 17, true, 1 );
			return;
		}
		if ( m_bShowPayrollClerk )
		{
			m_tc2.m_bInMenuFromGame = true;
			m_tc2.openMenu( 13, true, 1 );
			return;
		}
		if ( m_bShowEvidenceClerk )
		{
			m_tc2.m_bInMenuFromGame = true;
			m_tc2.openMenu( 16, true, 1 );
			return;
		}

		// pause us
		if ( bSavedLevel )
		{
				pause( true );
		}
		if ( ( m_bPaused ) && ( m_pSnippet == null ) )
		{
			GameWindow		pGameWindow;
			pGameWindow = (GameWindow) m_tc2.findWindowByUserID( 1001 );
			if ( pGameWindow == null )
				{ System.out.println( "VASSERT failed ::pGameWindow != null" ); }
			pGameWindow.setPause();
		}

		return;
	}

	/**
	 * Only ever extends the shake. At time 1000 with duration 500 the end becomes 1500, unless it
	 * is already later, such as 2000.
	 */
	private void shakeCamera( int iTime, int iDuration )
	{
		int			iShakeUntil;

		iShakeUntil = iTime + iDuration;
		if ( iShakeUntil > m_iShakeCameraUntil )
		{
			m_iShakeCameraUntil = iShakeUntil;
		}

		return;
	}

	private void updateCamera( Entity pEntity, int iTime, int fpElapsedTime )
	{
		int			fpOn;
		int			fpOff;
		int			fpLookAheadX, fpLookAheadY;
		int			fpX, fpY;

		fpX = pEntity.getX();
		fpY = pEntity.getY();

		// scroll in player center ...
		fpX += 32768;
		fpY -= 32768;

		// look ahead ?
		if ( ( pEntity.m_definition.m_iDefinitionCRC32 == -869587791 )
			&& ( ( m_bLookAhead  ==  true )
				|| ( pEntity.getProperty( 8 ) == 1  )
				|| ( pEntity.getProperty( 16  ) != 0  ) ) )
		{
			// The forced look-ahead is 10 tiles. Otherwise it is a quarter of the visible tiles,
			// e.g. 20 visible gives 5.
			if ( m_bLookAhead  ==  true )
			{
				fpLookAheadX = vBaseCanvas.intToFP( 10 );
				fpLookAheadY = vBaseCanvas.intToFP( 10 );
			}
			else
			{
				fpLookAheadX = vBaseCanvas.intToFP( m_iNumTilesVisX >> 2 );
				fpLookAheadY = vBaseCanvas.intToFP( m_iNumTilesVisY >> 2 );
			}
			// look ahead
			switch( pEntity.getFacing() )
			{
				case 0:
					fpX += fpLookAheadX;
					break;
				case 1:
					fpY -= fpLookAheadY;
					break;
				case 2:
					fpY += fpLookAheadY;
					break;
				case 3:
					fpX -= fpLookAheadX;
					break;
			}
		}

		// move cam position
		fpOff = vBaseCanvas.mul( 0x20000, fpElapsedTime );
		fpOff = Math.max( fpOff , 0x1388 );
		fpOn  = 0x10000 - fpOff;
		m_fpCameraX = vBaseCanvas.mul( m_fpCameraX, fpOn ) + vBaseCanvas.mul( fpX, fpOff );
		m_fpCameraY = vBaseCanvas.mul( m_fpCameraY, fpOn ) + vBaseCanvas.mul( fpY, fpOff );

		// shake if needed
		fpX = m_fpCameraX;
		fpY = m_fpCameraY;
		if ( iTime < m_iShakeCameraUntil )
		{
			fpX += -8192 + m_tc2.getRandom( 16384 );
			fpY += -8192 + m_tc2.getRandom( 16384 );
		}

		// move the camera
		moveCameraToWorldPosition( fpX, fpY );

		return;
	}

	/**
	 * True when tile (iDstX, iDstY) is visible from (iSrcX, iSrcY). Any endpoint outside the level
	 * gives false. Neither endpoint tile is tested for blockers. It uses the shared m_position and
	 * m_velocity, so calls must not overlap.
	 */
	private boolean haveLOS( int iSrcX, int iSrcY, int iDstX, int iDstY )
	{
		int				iDeltaX;
		int				iDeltaY;

		///////////////////////////////////////////////////////////////////
		// Early out if we're asking for LOS by accident
		///////////////////////////////////////////////////////////////////
		if ( ( iSrcX < 0 ) || ( iSrcX >= m_iLevelWidth ) )
		{
			return false;
		}
		if ( ( iSrcY < 0 ) || ( iSrcY >= m_iLevelHeight ) )
		{
			return false;
		}
		if ( ( iDstX < 0 ) || ( iDstX >= m_iLevelWidth ) )
		{
			return false;
		}
		if ( ( iDstY < 0 ) || ( iDstY >= m_iLevelHeight ) )
		{
			return false;
		}

		///////////////////////////////////////////////////////////////////
		// See if it is a straight line
		///////////////////////////////////////////////////////////////////
		iDeltaX = iDstX - iSrcX;
		iDeltaY = iDstY - iSrcY;
		if ( ( iDeltaX == 0 ) || ( iDeltaY == 0 ) )
		{
			return haveStraightLOS( iSrcX, iSrcY, iDstX, iDstY );
		}

		///////////////////////////////////////////////////////////////////
		// Initialize the step (half a tile long)
		///////////////////////////////////////////////////////////////////
		m_velocity.x = vBaseCanvas.intToFP( iDeltaX );
		m_velocity.y = vBaseCanvas.intToFP( iDeltaY );
		int fpDist = m_velocity.length();
		m_velocity.scale( vBaseCanvas.div( 65536, fpDist<<1 ) );
		m_position.x = vBaseCanvas.intToFP( iSrcX );
		m_position.y = vBaseCanvas.intToFP( iSrcY );

		///////////////////////////////////////////////////////////////////
		// Run the stepper
		///////////////////////////////////////////////////////////////////
		int iCurrentX, iCurrentY;
		int iTileX, iTileY;
		boolean bCrouchedOnly = false;

		while ( true )
		{
			// current
			iCurrentX = vBaseCanvas.toInt( m_position.x );
			iCurrentY = vBaseCanvas.toInt( m_position.y );

			// step until we enter a new tile
			do
			{
				// Each axis stops advancing once it reaches the destination column or row, so the
				// path cannot step past it.
				if ( iSrcX > iDstX )
				{
					if ( iCurrentX > iDstX )
					{
						m_position.x += m_velocity.x;
					}
				}
				else
				if ( iSrcX < iDstX )
				{
					if ( iCurrentX < iDstX )
					{
						m_position.x += m_velocity.x;
					}
				}
				if ( iSrcY > iDstY )
				{
					if ( iCurrentY > iDstY )
					{
						m_position.y += m_velocity.y;
					}
				}
				else
				if ( iSrcY < iDstY )
				{
					if ( iCurrentY < iDstY )
					{
						m_position.y += m_velocity.y;
					}
				}
				iTileX = vBaseCanvas.toInt( m_position.x );
				iTileY = vBaseCanvas.toInt( m_position.y );

			} while( ( iCurrentX == iTileX ) && ( iCurrentY == iTileY ) );

			///////////////////////////////////////////////////////////////
			// Have we made it to the destination?
			///////////////////////////////////////////////////////////////
			if ( ( iTileX == iDstX ) && ( iTileY == iDstY ) )
			{
				// m_bCrouchedOnly is set only when the destination is reached; a false return
				// leaves it as it was.
				m_bCrouchedOnly = bCrouchedOnly;
				return true;
			}

			///////////////////////////////////////////////////////////////////
			// Does the world block it?
			///////////////////////////////////////////////////////////////////
			if ( doesWorldBlockLOS( iTileX, iTileY ) )
			{
				return false;
			}

			///////////////////////////////////////////////////////////////////
			// Check each entity for LOS blockers
			///////////////////////////////////////////////////////////////////
			Entity pEntity = null;

			while ( ( pEntity = getEntityIntersectingLocation( iTileX, iTileY, pEntity ) ) != null )
			{
				// los blocker
				if ( ( pEntity.m_iFlags & 0x20000 ) != 0 )
				{
					return false;
				}

				// only visible when crouched
				if ( ( pEntity.m_iFlags & 0x40000 ) != 0 )
				{
					bCrouchedOnly = true;
				}
			}
		}
	}

	/**
	 * Checks only the tiles strictly between two tiles on one row or column. Adjacent or identical
	 * endpoints give a loop of zero or fewer steps, so the result is true.
	 */
	private boolean haveStraightLOS( int iSrcX, int iSrcY, int iDstX, int iDstY )
	{
		int				iDeltaX;
		int				iDeltaY;
		int				iXStep;
		int				iYStep;
		int				iLength;
		int				iCurrentX;
		int				iCurrentY;

		///////////////////////////////////////////////////////////////////
		// First, check for planar alignment
		///////////////////////////////////////////////////////////////////
		if ( ( iSrcX != iDstX ) && ( iSrcY != iDstY ) )
			{ System.out.println( "VASSERT failed ::( iSrcX == iDstX || iSrcY == iDstY )" ); }

		///////////////////////////////////////////////////////////////////
		// Initialize the step
		///////////////////////////////////////////////////////////////////
		iDeltaX = iDstX - iSrcX;
		iDeltaY = iDstY - iSrcY;
		if ( iDeltaX != 0 )
		{
			// Src (2,5) to dst (6,5) gives length 3, testing x = 3, 4 and 5.
			iLength = Math.abs( iDeltaX  ) - 1;
			if ( iDeltaX > 0 )
			{
				iXStep = 1;
			}
			else
			{
				iXStep = -1;
			}
			// iDeltaY is 0 whenever the points are aligned on a row, so y does not move.
			iYStep = iDeltaY;
		}
		else
		{
			iLength = Math.abs( iDeltaY  ) - 1;
			if ( iDeltaY > 0 )
			{
				iYStep = 1;
			}
			else
			{
				iYStep = -1;
			}
			iXStep = 0;
		}
		iCurrentX = iSrcX + iXStep;
		iCurrentY = iSrcY + iYStep;

		///////////////////////////////////////////////////////////////////
		// Run the stepper
		///////////////////////////////////////////////////////////////////
		for ( int i = 0; i < iLength; i++ )
		{
			// make sure we don't go to far...
			if ( ( iCurrentX < 0 ) || ( iCurrentX >= m_iLevelWidth ) )
				{ System.out.println( "VASSERT failed ::iSrcX >= 0 && iSrcX < getLevelWidth()" ); }
			if ( ( iCurrentY < 0 ) || ( iCurrentY >= m_iLevelHeight ) )
				{ System.out.println( "VASSERT failed ::iSrcY >= 0 && iSrcY < getLevelHeight()" ); }

			// does the world block it?
			if ( doesWorldBlockLOS( iCurrentX, iCurrentY ) )
			{
				return false;
			}

			// check for blocking entities
			Entity pEntity = null;

			while ( ( pEntity = getEntityIntersectingLocation( iCurrentX, iCurrentY, pEntity ) ) != null )
			{
				// shut
				if ( ( pEntity.m_iFlags & 0x20000 ) != 0 )
				{
					return false;
				}

				// crouch
				if ( ( pEntity.m_iFlags & 0x40000 ) != 0 )
				{
					m_bCrouchedOnly = true;
				}
			}

			// move
			iCurrentX += iXStep;
			iCurrentY += iYStep;
		}

		return true;
	}

}
