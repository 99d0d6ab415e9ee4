import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Placed game object built from a Definition. It is reference counted through addRef and release,
 * written by save then postSave, and restored by open then postOpen.
 */
public final class Entity extends vNode {
	public void addRef() {
		m_iRefCount++;
	}
	public boolean release() {
		// Returns true once the count reaches zero or below; freeing is left to the caller.
		return (--m_iRefCount <= 0);
	}

	protected Entity(vBaseCanvas canvas, Engine pGameEngine, Definition definition, int iUniqueIndex) {
		m_canvas = canvas;
		
		m_pEngine			= pGameEngine;
		m_iUniqueIndex		= iUniqueIndex;
		m_definition		= definition;
		m_iFlags			= m_definition.m_iFlags;
		m_iWidth			= m_definition.m_iWidth;
		m_iHeight			= m_definition.m_iHeight;
		// -1 means not yet known until updateBoundingBox runs; getBoundBoxHeightInTiles asserts on
		// it.
		m_iBBHeightInTiles	= -1;
		// Default sort bias; open replaces it with the saved one.
		m_fpSortBias		= 0x8000;
	}

	protected void init(DataInputStream dis, int iTime) throws IOException{
		m_iCRC32			= dis.readInt();		// Entity instance CRC32

		// Tile coordinates are signed bytes, -128 to 127; the position is derived from them.
		m_iTileX			= dis.readByte();
		m_iTileY			= dis.readByte();

		m_position.x		= vBaseCanvas.intToFP(m_iTileX);			// Truncated to the start of the tile.
		m_position.y		= vBaseCanvas.intToFP(m_iTileY);
		m_position.z		= 0;

		updateCache();

		readEvents(dis);			// Get event count and other info for same
		readWaypoints(dis);			// Get waypoint count and other info for same

		m_iPropertyListSize = m_definition.m_iPropertyListSize;
		if (m_iPropertyListSize > 0) {
			// Copied element by element so setProperty never changes the definition defaults that
			// save compares against.
			m_pPropertyListData = new int[m_iPropertyListSize];
			for (int i = 0; i < m_iPropertyListSize; i++) {
				m_pPropertyListData[i] = m_definition.m_pDefaultPropertyValues[i];
			}
		}

		if ((m_iFlags & 0x20) != 0) {					// Movable
			m_iFacing			= m_definition.m_iFacing;

			m_eMovableFacing	= m_definition.m_iFacing;
			m_bMoving			= false;
			m_bContinueMoving	= false;
		}

		if ((m_iFlags & 0x10) != 0) {					// Occupies tiles
			m_pEngine.markTilesAsOccupied(this, true);
		}

		byte iInit;

		// OnInit runs last so the script sees position, events, waypoints, properties and tile
		// occupancy already set up.
		if ((iInit = m_definition.m_iOnInit) != -1) {						// Call the entity OnInit
			m_pEngine.callFunctionByIndex(iInit, this, iTime, 0, null);
		}
	}

	public void shutdown() throws IOException {
		byte iShutdown;

		// OnShutdown runs before user entities are released and the arrays dropped, so the handler
		// still sees them.
		if ((iShutdown = m_definition.m_iOnShutdown) != -1) {				// Call the entity OnShutdown, if any
			m_pEngine.callFunctionByIndex(iShutdown, this, 0, 0, null);
		}

		releaseUserEntities();

		m_pWaypointsTime	= null;
		m_pWaypointsX		= null;
		m_pWaypointsY		= null;
		m_pEventInfo_type	= null;
		m_pEventInfo_depid	= null;
		m_pEventInfo_trigdata= null;
		m_pPropertyListData	= null;
	}

	protected void releaseUserEntities() throws IOException {
		if (m_pUserEntities == null)
			return;

		int size = m_pUserEntities.length;
		for (int i = 0; i < size; i++) {
			if (m_pUserEntities[i] != null) {
				m_pEngine.releaseEntity(m_pUserEntities[i]);
				// Nulled after release so a second call does not release the same entity again.
				m_pUserEntities[i] = null;
			}
		}
	}
	
	private void readEvents(DataInputStream dis) throws IOException {
		int i;

		m_iNumEvents = (byte)dis.readUnsignedByte();
		
		if (m_iNumEvents > 0) {
			m_pEventInfo_type	= new byte[m_iNumEvents];
			m_pEventInfo_depid	= new byte[m_iNumEvents];
			m_pEventInfo_trigdata= new int[m_iNumEvents][];

			for (i = 0; i < m_iNumEvents; i++) {
				// Type and dependency id are 16 bits on disk but only the low byte is kept; save
				// writes them back as shorts.
				m_pEventInfo_type[i]	= (byte)dis.readShort();		// Event type
				m_pEventInfo_depid[i]	= (byte)dis.readShort();		// Event dependency table
				
				int iNumTriggers;
				if ((iNumTriggers = dis.readUnsignedByte()) > 0) {				// Event trigger count
					// Layout is [count, index0, argument0, index1, argument1, ...]; three triggers
					// give length 7, with pair j at 1+2j and 2+2j. A zero count leaves the slot
					// null.
					m_pEventInfo_trigdata[i] = new int[1+(iNumTriggers<<1)];	// Trigger count followed by (index, argument) pairs
					m_pEventInfo_trigdata[i][0] = iNumTriggers;
					for (int j = 0; j < iNumTriggers; j++) {
						int iTriggerIndex = dis.readInt();
						int iTriggerArgument = dis.readInt();
						int iOffset = j<<1;
						m_pEventInfo_trigdata[i][1+iOffset] = iTriggerIndex;
						m_pEventInfo_trigdata[i][2+iOffset] = iTriggerArgument;
					}
				}
			}
		}
	}
	
	private void readWaypoints(DataInputStream dis) throws IOException {
		int iNumWaypoints=0, i;

		m_iNumWaypoints = (byte)dis.readUnsignedByte();
		if ((iNumWaypoints = (m_iNumWaypoints & 127)) > 0) {
			m_pWaypointsTime	= new int[iNumWaypoints];
			m_pWaypointsX		= new byte[iNumWaypoints];
			m_pWaypointsY		= new byte[iNumWaypoints];
			// Each record is an X byte, a Y byte, then a 32-bit time offset, the order save writes
			// them in.
			for (i = 0; i < iNumWaypoints; i++) {
				m_pWaypointsX[i]	= (byte)dis.readUnsignedByte();		// X-Axis
				m_pWaypointsY[i]	= (byte)dis.readUnsignedByte();		// Y-Axis
				m_pWaypointsTime[i]	= dis.readInt();			// Time offset
			}
		}
	}

	protected void save(DataOutputStream dos) throws IOException
	{
		int		i;
		// 61306 is 0xEF7A, the magic number open checks; the version must also equal the 10 that
		// open expects.
		int magicID = 61306;
		int version = 10;
		
		// These two ints come before the magic number, and open starts reading at the magic, so
		// whoever reads this record must take them first.
		dos.writeInt(m_iUniqueIndex);
		dos.writeInt(m_definition.m_iDefinitionCRC32);		// Definition CRC32
		
		dos.writeShort((short)magicID); 
		dos.writeShort((short)version);         // create version bytes
		
		dos.writeInt(m_iCRC32);						// Entity instance CRC32
		dos.writeInt(m_iFlags);

		dos.writeInt(m_position.x);
		dos.writeInt(m_position.y);
		dos.writeInt(m_position.z);
		
		dos.writeInt(m_fpSortBias);
		dos.writeByte(m_iWidth);
		dos.writeByte(m_iHeight);

		// Properties go out in groups of eight: one mask byte whose bit i means property (group
		// start + i) differs from the definition default, followed by only those values. With ten
		// properties where 2 and 9 changed the output is 0x04, value 2, 0x02, value 9. open reads
		// the same layout.
		int iChangedBits = 0;
		int iChangedShift = 0;											// bit position within the current group of 8
		int iPropertyListIndex = 0;	
	
		if (m_iPropertyListSize > 0)
		{
			for (int j = 0; j < m_iPropertyListSize; j++)
			{
				if (m_pPropertyListData[j] != m_definition.m_pDefaultPropertyValues[j])
				{
					iChangedBits |= 0x01 << iChangedShift;					// save if not default
				}
				iChangedShift++;

				if (iChangedShift == 8) {																// Write out when the byte is full
					dos.writeByte(iChangedBits);

					if (iChangedBits != 0) {
						for (i = 0; i < 8; i++) {
							if ((iChangedBits & (0x1<<i)) != 0) {
								dos.writeInt(m_pPropertyListData[iPropertyListIndex + i]);
							}
						}
					}
					iPropertyListIndex += 8;

					// Reset the changed bits for the next group
					iChangedBits = 0;
					iChangedShift = 0;
				}
			}
		
			// Write out any values that didn't end on a byte boundary
			if (iChangedShift != 0) {
				dos.writeByte(iChangedBits);
				if (iChangedBits != 0) {
					for (i = 0; i < 8; i++) {
						if ((iChangedBits & (0x01<<i)) != 0) {
							dos.writeInt(m_pPropertyListData[iPropertyListIndex + i]);
						}
					}
				}
			}
		}
	
		// Write out entity events
		dos.writeByte(m_iNumEvents);

		int j;
		for (i = 0; i < m_iNumEvents; i++) {
			dos.writeShort(m_pEventInfo_type[i]);
			dos.writeShort(m_pEventInfo_depid[i]);
			
			// A null slot is written as a zero count, which readEvents turns back into a null
			// slot.
			if (m_pEventInfo_trigdata[i] != null) {
				int iNumTriggers = m_pEventInfo_trigdata[i][0];
				dos.writeByte(iNumTriggers);					// Trigger count
				
				for (j = 0; j < iNumTriggers; j++) {
					int iOffset = j<<1;
					// The index is narrowed to a byte and sign-extended by writeInt, so -1, which
					// onEvent skips, is written as -1; indices must fit in a signed byte.
					byte iTriggerIndex = (byte)m_pEventInfo_trigdata[i][1+iOffset];
					int iTriggerArgument = m_pEventInfo_trigdata[i][2+iOffset];
					dos.writeInt(iTriggerIndex);
					dos.writeInt(iTriggerArgument);
				}
			}
			else
				dos.writeByte(0);
		}

		// Write out entity waypoints
		dos.writeByte(m_iNumWaypoints);
		int iNumWaypoints =	(m_iNumWaypoints & 127);
		if (iNumWaypoints > 0) {
			for (i = 0; i < iNumWaypoints; i++) {
				dos.writeByte(m_pWaypointsX[i]);		// X-Axis
				dos.writeByte(m_pWaypointsY[i]);		// Y-Axis
				
				dos.writeInt(m_pWaypointsTime[i]);				// Time offset 
			}
		}

		// If the entity is movable then write the relevant header fields
		if (isMovable()) {
			dos.writeByte(m_iFacing);
			dos.writeByte(m_eMovableFacing);
			dos.writeByte(m_iMovableSrcX);
			dos.writeByte(m_iMovableSrcY);
			dos.writeByte(m_iMovableDstX);
			dos.writeByte(m_iMovableDstY);
			dos.writeBoolean(m_bMoving);
			dos.writeBoolean(m_bContinueMoving);
		}
	}
	
	protected void open(DataInputStream dis) throws IOException
	{
		int iMagicID	= dis.readUnsignedShort();
		int iVersion	= dis.readUnsignedShort();		// Version number 
		if (iMagicID != 0xEF7A) {
			System.out.println("VASSERT failed ::iMagicID == kMagicID"); 
		}
		if (iVersion != 10) {
			System.out.println("VASSERT failed ::iVersion == kVersion");
		}
		m_iCRC32 				= dis.readInt();

		m_iFlags				= dis.readInt();			// Flags
		m_position.x			= dis.readInt();
		m_position.y			= dis.readInt();
		m_position.z			= dis.readInt();
		m_fpSortBias			= dis.readInt();			// Restored so the sector sort matches the original placement
		m_iWidth				= (byte)dis.readUnsignedByte();	// Width
		m_iHeight				= (byte)dis.readUnsignedByte();	// Height

		updateCache();

		m_iPropertyListSize	= m_definition.m_iPropertyListSize;			// Procured from the definition
		if (m_iPropertyListSize> 0) {
			m_pPropertyListData = new int[m_iPropertyListSize];
			
		for (int j = 0; j < m_iPropertyListSize; j++)
				m_pPropertyListData[j] = m_definition.m_pDefaultPropertyValues[j];

			// Reading property list data
			int iIndex = 0;					// Index in property list being updated
			int iAlteredByte = 0;			// Altered byte bit field containing changed bits
			int iBit = 8;
			// iBit starts at 8 so the first pass reads a mask byte. A zero mask skips eight
			// indices at once; the continue jumps to the loop test with iBit still 8, so the
			// next pass reads the following mask.
			do {
				if (iBit == 8) {								// Time to read a new byte if iBit=8
					if ((iAlteredByte = dis.readUnsignedByte()) == 0) {		// If iAlteredByte=0, nothing in this group of 8 was changed, so skip it
						iIndex += 8;
						continue;
					}
					iBit = 0;
				}

				if ((iAlteredByte & (0x01<<iBit)) != 0) {
					m_pPropertyListData[iIndex] = dis.readInt();							// Or set to serialized value
				}
				
				++iBit;						// move to next bit
				++iIndex;

			} while (iIndex < m_iPropertyListSize);
		}

		readEvents(dis);
		readWaypoints(dis);

		// Whether the movable fields follow depends on the flags just read from the stream,
		// matching the isMovable test in save, not on the definition.
		if (isMovable()) {
			m_iFacing			= (byte)dis.readUnsignedByte();		// Facing
			m_eMovableFacing	= (byte)dis.readUnsignedByte();		// Movable facing
			m_iMovableSrcX		= (byte)dis.readUnsignedByte();		// Source X-Axis
			m_iMovableSrcY		= (byte)dis.readUnsignedByte();		// Source Y-Axis
			m_iMovableDstX		= (byte)dis.readUnsignedByte();		// Destination X-Axis
			m_iMovableDstY		= (byte)dis.readUnsignedByte();		// Destination Y-Axis
			m_bMoving			= dis.readBoolean();					// Is movable moving?
			m_bContinueMoving	= dis.readBoolean();					// Should we continue to move?
		}

		if ((m_iFlags & 0x10) != 0) {
			m_pEngine.markTilesAsOccupied(this, true);
		}

		updateCache();										// Update screen coordinates

		// Leaves the entity in no sector; m_pSector is null when open returns.
		if (m_pSector != null) {								// Remove from existing sector (if any)
			m_pSector.remove(this);
			m_pSector = null;
		}
	}

	void postSave(DataOutputStream dos) throws IOException
	{
		int		i, iBit = 0;
		int iPresentBits = 0;

		// Get the user entity and user sprite count for the entity
		int iUserEntityCount = 0;
		int iUserSpriteCount;
		Entity pEntity;
		vSprite pSprite;
		
		if (m_pUserEntities != null) {
			iUserEntityCount = m_pUserEntities.length;
		}

		// Presence bits: user-entity slots take the low bits and sprite slots follow, all in one
		// byte, so only eight slots in total are covered. Entities [A, null] and sprites [S] give
		// bits 0 and 2, 0x05.
		for (i = 0; i < iUserEntityCount; i++) {								// Run through the count of user entities
			if (m_pUserEntities[i] != null) {
				iPresentBits |= 0x01 << iBit;
			}
			iBit++;
		}	
		// Get the user sprite count for this entity
	
		iUserSpriteCount = 0;
		if (m_pUserSprites != null) {
			iUserSpriteCount = m_pUserSprites.length;
		}

		for (i = 0; i < iUserSpriteCount; i++) {								// Run through the count of user sprites
			if (m_pUserSprites[i] != null) {
				iPresentBits |= 0x01 << iBit;
			}
			iBit++;
		}

		dos.writeByte(iPresentBits);
		
		// Write the user entity and user sprite count to the savegame
		dos.writeByte(iUserEntityCount);											
		dos.writeByte(iUserSpriteCount);										

		// Write out the user entity unique indices
		for (i = 0; i < iUserEntityCount; i++) {								// Run through the count of user entities
			// Only non-null slots write an index; postOpen tests the same mask bits to know which
			// slots to read.
			if ((pEntity = m_pUserEntities[i]) != null) {
				dos.writeInt(pEntity.m_iUniqueIndex);
			}
		}
		
		for (i = 0; i < iUserSpriteCount; i++) {								
			if ((pSprite = m_pUserSprites[i]) != null) {						
				pSprite.save(dos);
			
				dos.writeShort(m_iUserSpritesFile[i]);								// Original sprite image file id
				dos.writeByte(m_iUserSpritesImage[i]);								// Original sprite image index
				dos.writeByte(m_iUserSpritesData[i]);								// Original sprite data index
				dos.writeByte(m_iUserSpritesPal[i]);								// Original sprite palette index
			}
		}
	}

	protected void postOpen(DataInputStream dis, int iTime) throws IOException
	{
		int		i, iBit = 0;
		int iPresentBits;
	
		int	iUserEntityCount;
		iPresentBits	= dis.readUnsignedByte();				// Bit field of valid user entities and sprites
		iUserEntityCount	= dis.readUnsignedByte();		// Get the user entity count
		int iUserSpriteCount;
		iUserSpriteCount	= dis.readUnsignedByte();		// Get the user sprite count

		if (iUserEntityCount > 0) {
			m_pUserEntities = new Entity[iUserEntityCount];
		}

		if (iUserSpriteCount > 0) {
			m_pUserSprites = new vSprite[iUserSpriteCount];
			m_iUserSpritesFile = new short[iUserSpriteCount];
			m_iUserSpritesImage= new byte[iUserSpriteCount];
			m_iUserSpritesData= new byte[iUserSpriteCount];
			m_iUserSpritesPal= new byte[iUserSpriteCount];
		}
	
		for (i = 0; i < iUserEntityCount; i++) {										// Run through the count of user entities
			if ((iPresentBits & (0x01<<iBit)) != 0) {							// If tested flag is true, then get entity id
				int iUniqueIndex	= dis.readInt();
				// Lookup is by unique index, so every referenced entity must already exist in the
				// engine when postOpen runs.
				m_pUserEntities[i]	= m_pEngine.getEntityByUniqueIndex(iUniqueIndex);		// Unique Entity Index
				if (m_pUserEntities[i] == null) {
					System.out.println("VASSERT failed ::m_pUserEntities[i] != null"); 
				}
				Engine.acquireEntity(m_pUserEntities[i]);
			}
			iBit++;
		}

		byte iInit;

		// OnInit gets 1 here and 0 from init. It runs after user entities are restored but before
		// the user sprites are read from the stream.
		if ((iInit = m_definition.m_iOnInit) != -1) {						// Call the entity OnInit
			m_pEngine.callFunctionByIndex(iInit, this, iTime, 1, null);
		}

		for (i = 0; i < iUserSpriteCount; i++) {										// Run through the count of user sprites
			if ((iPresentBits & (0x01<<iBit)) != 0) {
				if (m_pUserSprites[i] == null) {
					System.out.println("VASSERT failed ::m_pUserSprites[i] != null");
				}
				m_pUserSprites[i].open(dis);
				m_iUserSpritesFile[i]	= dis.readShort();								// Original sprite image file id
				m_iUserSpritesImage[i]	= dis.readByte();								// Original sprite image index
				m_iUserSpritesData[i]	= dis.readByte();								// Original sprite data index
				m_iUserSpritesPal[i]	= dis.readByte();								// Original sprite palette index
			}
			iBit++;
		}
	}

	final void onEvent(Entity pSender, byte eEvent, int iTime) throws IOException {
		int iEventIndex;
		byte tableID;
		// The dependency check applies only to events listed in the table; an unlisted event still
		// reaches the definition's OnEvent. A blocked event skips both OnEvent and the triggers.
		if ((iEventIndex = getInfoForEvent(eEvent)) != -1) {	// Find the event in our table
			if ((tableID = m_pEventInfo_depid[iEventIndex]) != -1) {
				if (m_pEngine.getDependencyTable(tableID) == false) {
					System.out.println("Event "+eEvent+" blocked by dependency table "+tableID);
					return;	// this event is blocked since the table it depends on is not true
				}
			}
		}

		byte iEvent;

		if ((iEvent = m_definition.m_iOnEvent) != -1) {
			m_pEngine.callFunctionByIndex(iEvent, this, eEvent, iTime, pSender);
		}

		if (iEventIndex != -1) {
			if (m_pEventInfo_trigdata[iEventIndex] != null) {
				int iNumTriggers = m_pEventInfo_trigdata[iEventIndex][0];
				for (int i = 0; i < iNumTriggers; i++) {
					int iOffset = i<<1;
					byte iTrigger = (byte)m_pEventInfo_trigdata[iEventIndex][1+iOffset];
					int iArgument = m_pEventInfo_trigdata[iEventIndex][2+iOffset];
					if (iTrigger != -1) {
						m_pEngine.callTriggerByIndex(iTrigger, this, iArgument, iTime);
					}
				}
			}
		}
	}

	public boolean	isVisible() {									return((m_iFlags & 0x01)    != 0);	};
	public void		setVisible(boolean bVis) { if (bVis)			m_iFlags |=  0x01;	else m_iFlags &= ~0x01;	};

	public void		setCollidable(boolean bCollidable) { if (bCollidable) m_iFlags |= 0x02;	else m_iFlags &= ~0x02; };
	public boolean	doesOccupy() {									return((m_iFlags & 0x10) != 0);	};
	public boolean	setOccupies(boolean bOccupy)
	{
		boolean bCurrentlyOccupies;
		// Fails only when asked to occupy tiles that are already occupied; a request matching the
		// current state returns true with no change.
		if (((bCurrentlyOccupies = ((m_iFlags & 0x10) != 0)) != bOccupy)) {
			if ((bOccupy) && (m_pEngine.areTilesOccupied(this) == true)) {
				return(false);
			}

			m_pEngine.markTilesAsOccupied(this, bOccupy);

			if (bOccupy) {
				m_iFlags |= (0x10);
			}
			else {
				m_iFlags &= ~(0x10);
			}
		}

		return(true);
	}
	
	public boolean	isMovable() {									return((m_iFlags & 0x20)    != 0);	};
	public void		setRenderingAsFloor(boolean bRenderAsFloor) { if (bRenderAsFloor) m_iFlags |= 0x100; else m_iFlags &= ~0x100; };

	// User flags live in the upper 16 bits
	public int getUserFlags() { return(m_iFlags & ~0xffff); };
	/**
	 * Only the upper 16 bits may be passed; the lower 16 engine bits are kept. Flags 0x00010021
	 * set with 0x00020000 become 0x00020021.
	 */
	public void setUserFlags(int iFlags) { if ((iFlags & 0xffff) != 0) System.out.println("VASSERT failed ::(iFlags & ~Definition.kFlags_UserMask) == 0"); m_iFlags &= 0xffff; m_iFlags |= iFlags; };
	public final vSprite getUserSprite(int iIndex) {
		return ((m_pUserSprites != null && iIndex < m_pUserSprites.length) ? m_pUserSprites[iIndex] : null);
	}
	public final void setUserSprite(int iIndex, vSprite pSprite, int iFile, int iImageIndex, int iDataIndex, int iPalIndex) {
		if (m_pUserSprites == null || iIndex >= m_pUserSprites.length) {
			// All five parallel arrays grow together to iIndex+1 so they keep one length; slots in
			// between stay null or zero.
			vSprite[] newSprites = new vSprite[iIndex+1];
			short[] newFiles = new short[iIndex+1];
			byte[] newImages = new byte[iIndex+1];
			byte[] newData = new byte[iIndex+1];
			byte[] newPals = new byte[iIndex+1];
			if (m_pUserSprites != null) {
				System.arraycopy(m_pUserSprites, 0, newSprites, 0, m_pUserSprites.length);	// Copy over old data
				System.arraycopy(m_iUserSpritesFile, 0, newFiles, 0, m_iUserSpritesFile.length);
				System.arraycopy(m_iUserSpritesImage, 0, newImages, 0, m_iUserSpritesImage.length);
				System.arraycopy(m_iUserSpritesData, 0, newData, 0, m_iUserSpritesData.length);
				System.arraycopy(m_iUserSpritesPal, 0, newPals, 0, m_iUserSpritesPal.length);
			}
			m_pUserSprites = newSprites;	
			m_iUserSpritesFile = newFiles;	
			m_iUserSpritesImage = newImages;	
			m_iUserSpritesData = newData;	
			m_iUserSpritesPal = newPals;	
		}
		m_pUserSprites[iIndex]	= pSprite;
		m_iUserSpritesFile[iIndex]	= (short)iFile;
		m_iUserSpritesImage[iIndex]	= (byte)iImageIndex;
		m_iUserSpritesData[iIndex]	= (byte)iDataIndex;
		m_iUserSpritesPal[iIndex]	= (byte)iPalIndex;
	}
	public void deallocateUserSprites() {
		if (m_pUserSprites == null)
			return;

		// Run through the entire list and deallocate them all
		int size = m_pUserSprites.length;
		for (int i = 0; i < size; i++) {
			if (m_pUserSprites[i] != null) {
				m_pUserSprites[i].free();
			}
		}
	}
	public void reallocateUserSprites() throws IOException {
		if (m_pUserSprites == null)
			return;

		deallocateUserSprites();

		// Run through the entire list again and set them all back up
		int size = m_pUserSprites.length;
		for (int i = 0; i < size; i++) {
			if (m_pUserSprites[i] != null) {
				// A non-negative palette index loads paletted pixels; a negative one loads a plain
				// image.
				if (m_iUserSpritesPal[i] >= 0) {				
					m_pUserSprites[i].m_pixels = vBaseCanvas.loadPalPixels(m_iUserSpritesFile[i], m_iUserSpritesImage[i], m_iUserSpritesFile[i], m_iUserSpritesPal[i]);
				}
				else {											
					m_pUserSprites[i].m_image = vBaseCanvas.loadImage(m_iUserSpritesFile[i], m_iUserSpritesImage[i]);
				}
				m_pUserSprites[i].m_spriteData = m_canvas.loadSpriteData(m_iUserSpritesFile[i], m_iUserSpritesData[i]);
			}
		}
	}

	public final Entity getUserEntity(int iIndex) {
		return((m_pUserEntities != null && iIndex < m_pUserEntities.length) ? m_pUserEntities[iIndex] : null);
	}
	public final void setUserEntity(int iIndex, Entity pEntity) throws IOException {
		if (m_pUserEntities == null || iIndex >= m_pUserEntities.length) {
			Entity[] newArray = new Entity[iIndex+1];
			if (m_pUserEntities != null) {
				System.arraycopy(m_pUserEntities, 0, newArray, 0, m_pUserEntities.length);
			}
			m_pUserEntities = newArray;	
		}
		// The previous occupant is released before the new one is stored and acquired; growing
		// keeps existing slots and fills new ones with null.
		if (m_pUserEntities[iIndex] != null) {
			m_pEngine.releaseEntity(m_pUserEntities[iIndex]);
		}
		m_pUserEntities[iIndex] = pEntity;
		if (pEntity != null) {
			Engine.acquireEntity(pEntity);
		}
	}
	
	public final int getProperty(int iIndex) {
		// Assertions only print and execution continues, so a null list or a bad index still
		// throws on the array access.
		if (m_pPropertyListData == null) {
			System.out.println("VASSERT failed ::m_pPropertyListData != null");
		}
		if (iIndex < 0 || iIndex >= m_iPropertyListSize) {
			System.out.println("VASSERT failed ::iIndex >= 0 && iIndex < m_iPropertyListSize");
		}
		return(m_pPropertyListData[iIndex]);
	}
	
	public final void setProperty(int iIndex, int iValue) {
		if (m_pPropertyListData == null) {
			System.out.println("VASSERT failed ::m_pPropertyListData != null");
		}
		if (iIndex < 0 || iIndex >= m_iPropertyListSize) {
			System.out.println("VASSERT failed ::iIndex >= 0 && iIndex < m_iPropertyListSize");
		}
		m_pPropertyListData[iIndex] = iValue;
	}
	
	public final int getX() { return(m_position.x); };
	public final int getY() { return(m_position.y); };
	public final int getZ() { return(m_position.z); };

	public final void getRect(vRect outRect) {
		// A height of 3 at tile row 10 covers rows 8 to 10.
		outRect.x = m_iTileX;
		outRect.y = m_iTileY - m_iHeight + 1; // m_iTileY refers to the bottom row of the entity
		outRect.dx = m_iWidth;
		outRect.dy = m_iHeight;
	}

	public byte getConversationID() {
		if ((m_iFlags & 0x80) != 0)
		{
			int	iPropertyIndex = 0;
			// Flag 0x40 moves the conversation id from property 0 to property 5; setConversationID
			// makes the same choice.
			if ((m_iFlags & 0x40) != 0)
				iPropertyIndex = 5;

			return(byte)(getProperty(iPropertyIndex));
		}
		else
		{
			System.out.println("VASSERT_MSG failed ::false | WARNING . you are querying for a conversation from an entity that doesn't support it...");
			return -1;
		}
	}

	public void setConversationID(byte id) {
		if ((m_iFlags & 0x80) == 0) {
			System.out.println("VASSERT failed ::(m_iFlags & Definition.kFlags_IsConversation) != 0");
		}
		if (id >= m_definition.m_iSnippetListSize+m_definition.m_iSnippetCollectionListSize) {
			System.out.println("VASSERT failed ::id < m_definition.getSnippetCount()+m_definition.getSnippetCollectionCount()");
		}
		int	iPropertyIndex = 0;
		if ((m_iFlags & 0x40) != 0)
			iPropertyIndex = 5;

		setProperty(iPropertyIndex, id);
	}

	public byte getFacing() {
		if ((m_iFlags & 0x20) == 0) {
			System.out.println("VASSERT failed ::(m_iFlags & Definition.kFlags_IsMovable) != 0");
		}
		return(m_iFacing);
	}
	
	public void setFacing(byte iFacing) {
		if ((m_iFlags & 0x20) == 0) {
			System.out.println("VASSERT failed ::(m_iFlags & Definition.kFlags_IsMovable) != 0");
		}
		if (isMoving()) {
			System.out.println("VASSERT failed ::!isMoving()");
		}
			
		m_iFacing = iFacing;
	}

	public boolean isMoving() {
		if ((m_iFlags & 0x20) == 0) {
			System.out.println("VASSERT failed ::(m_iFlags & Definition.kFlags_IsMovable) != 0");
		}
		return(m_bMoving);
	}
	public boolean beginMoving(byte eMovement) {
		if ((m_iFlags & 0x20) == 0) {
			System.out.println("VASSERT failed ::(m_iFlags & Definition.kFlags_IsMovable) != 0");
		}
		if (isMoving()) {
			System.out.println("VASSERT failed ::!isMoving()");
		}
		
		byte	iDstTileX	= m_iTileX;		// The destination tile to wind up on
		byte	iDstTileY	= m_iTileY;

		m_eMovableFacing	= eMovement;	// Set the new movement direction
		m_iMovableSrcX		= m_iTileX;
		m_iMovableSrcY		= m_iTileY;
	
		// Any other facing value leaves the destination on the current tile.
		switch (m_eMovableFacing) {			// Calculate the destination tile
		case 0:	/* East 	*/ ++iDstTileX; break;
		case 1:	/* North 	*/ --iDstTileY; break;
		case 2: /* South 	*/ ++iDstTileY; break;
		case 3: /* West 	*/ --iDstTileX; break;
		}

		m_iMovableDstX		= iDstTileX;	// Place the destination tiles
		m_iMovableDstY		= iDstTileY;	

		if ((m_iFlags & 0x10) != 0) {							// Transfer occupied bit only if we occupy
			// On failure the facing and source and destination fields are already overwritten, but
			// m_bMoving stays false.
			if ((m_pEngine.areTilesOccupied(this, iDstTileX, iDstTileY)) == true)	// Make sure the destination is available
				return(false);
			
			// While moving, both source and destination tiles stay marked; processMoving or
			// terminateMoving frees them.
			m_pEngine.markTilesAsOccupied(this, iDstTileX, iDstTileY, true);
		}

		m_bMoving			= true;			
		m_bContinueMoving	= true;
		
		return(true);
	}
	public void endMoving() {
		if ((m_iFlags & 0x20) == 0) {
			System.out.println("VASSERT failed ::(m_iFlags & Definition.kFlags_IsMovable) != 0");
		}
		
		m_bContinueMoving	= false;
	}
	public boolean processMoving(int fpDistance, int iTime) throws IOException {
		// Zero distance returns before the assertions, so it is accepted even when not moving.
		if (fpDistance == 0)
			return(false);
	
		if ((m_iFlags & 0x20) == 0) {
			System.out.println("VASSERT failed ::(m_iFlags & Definition.kFlags_IsMovable) != 0");
		}
		
		if (!isMoving()) {
			System.out.println("VASSERT failed ::isMoving()");
		}
		
		int fpOldX = m_position.x;	// Get the original position
		int fpOldY = m_position.y;

		switch (m_eMovableFacing) {			// Calculate the new coordinates for entity
		case 0:	/* East 	*/ m_position.x += fpDistance; break;
		case 1:	/* North 	*/ m_position.y -= fpDistance; break;
		case 2: /* South 	*/ m_position.y += fpDistance; break;
		case 3: /* West 	*/ m_position.x -= fpDistance; break;
		}

		int fpHalfTileX		= vBaseCanvas.intToFP(vBaseCanvas.toInt(m_position.x+0x8000));							// Calculate the half-way points
		int fpHalfTileY		= vBaseCanvas.intToFP(vBaseCanvas.toInt(m_position.y+0x8000));

		boolean bNewTile = false;

		// Check whether the half-way point was passed during this step
		if (	(fpOldX > fpHalfTileX && m_position.x <= fpHalfTileX) ||
				(fpOldX < fpHalfTileX && m_position.x >= fpHalfTileX) ||
				(fpOldY > fpHalfTileY && m_position.y <= fpHalfTileY) ||
				(fpOldY < fpHalfTileY && m_position.y >= fpHalfTileY) ) {
			// Once the half-way point is crossed the entity snaps to the rounded tile position and
			// counts as standing on the new tile.
			m_position.x = fpHalfTileX;															// Snap the entity to the exact tile position
			m_position.y = fpHalfTileY;

			updateCache();

			bNewTile = true;

			if ((m_iFlags & 0x10) != 0) {
				// Both held tiles are cleared before the current tile is marked, because the
				// current tile is one of them; marking first would let the clear erase it.
				m_pEngine.markTilesAsOccupied(this, m_iMovableSrcX, m_iMovableSrcY, false);	// Mark original tile as unoccupied
				m_pEngine.markTilesAsOccupied(this, m_iMovableDstX, m_iMovableDstY, false);	// Mark destination tile as unoccupied

				m_pEngine.markTilesAsOccupied(this, m_iTileX, m_iTileY, true);		// Mark the current tile as occupied
			}

			if ((m_iFlags & 0x02) != 0) {
				m_pEngine.checkForEntityCollision(this, iTime);						// Check for collision with other entities
			}

			if (m_bMoving) {
				m_bMoving			= false;					// Done processing this step

				// Chains straight into the next tile; if that tile is occupied, beginMoving
				// returns false and the entity stays stopped.
				if (m_bContinueMoving) {
					beginMoving(m_eMovableFacing);			// Continue on to the next tile
				}
			}
		}
		else
			updateCache();

		return(bNewTile);
	}
	public boolean terminateMoving() {
		if (!isMoving()) {
			return(false);
		}
		if ((m_iFlags & 0x10) != 0) {																// If we occupy the tiles, mark original & destination as free
			m_pEngine.markTilesAsOccupied(this, m_iMovableSrcX, m_iMovableSrcY, false);										// Mark original tile as unoccupied
			m_pEngine.markTilesAsOccupied(this, m_iMovableDstX, m_iMovableDstY, false);										// Mark destination tile as unoccupied
		}

		updateCache();

		if ((m_iFlags & 0x10) != 0)
			m_pEngine.markTilesAsOccupied(this, m_iTileX, m_iTileY, true);

		m_bMoving				= false;
		m_bContinueMoving		= false;

		return(true);
	}

	// Bit 7 of the waypoint count marks looping waypoints
	public int getNumWaypoints() {
		return(m_iNumWaypoints & 127);
	};															
	public boolean doWaypointsLoop() {
		if ((m_iNumWaypoints & 128) != 0) return(true);
		return(false);
	};																								

	public int getWaypointX(int iIndex) {
		if (iIndex < 0) {
			System.out.println("VASSERT failed ::iIndex >= 0");
		}
		if (iIndex >= getNumWaypoints()) {
			System.out.println("VASSERT failed ::iIndex < getNumWaypoints()");
		}
		
		return(m_pWaypointsX[iIndex]);
	};																								
	public int getWaypointY(int iIndex) {
		if (iIndex < 0) {
			System.out.println("VASSERT failed ::iIndex >= 0");
		}
		if (iIndex >= getNumWaypoints()) {
			System.out.println("VASSERT failed ::iIndex < getNumWaypoints()");
		}
		
		return(m_pWaypointsY[iIndex]);
	};																								
	public int getWaypointTime(int iIndex) {
		if (iIndex < 0) {
			System.out.println("VASSERT failed ::iIndex >= 0");
		}
		if (iIndex >= getNumWaypoints()) {
			System.out.println("VASSERT failed ::iIndex < getNumWaypoints()");
		}
			
		return(m_pWaypointsTime[iIndex]);
	};		


	// Keeps tile coordinates current and the sector up
	public void updateCache() {
		int	iOldTileX		= m_iTileX;									// Remember the old tile
		int	iOldTileY		= m_iTileY;
		// The tile comes from position plus 0x8000, the same offset processMoving uses for its
		// half-way points.
		m_iTileX   = (byte)vBaseCanvas.toInt(m_position.x+0x8000);												// Calculate the new tile coordinates
		m_iTileY   = (byte)vBaseCanvas.toInt(m_position.y+0x8000);

		// The sector lookup only runs when the tile changes; a null sector puts the entity in the
		// master sector.
		if ((iOldTileX != m_iTileX) || (iOldTileY != m_iTileY)) {
			Sector pOldSector = m_pSector;
			m_pSector = m_pEngine.getSector(m_iTileX, m_iTileY);
			if (m_pSector !=  pOldSector) {
				if (pOldSector != null) {
					pOldSector.remove(this);
				}
				if (m_pSector != null) {
					m_pSector.add(this);
				}
			}
			if (m_pSector == null) {
				m_pSector = m_pEngine.addToMasterSector(this);
			}
		}

		m_pEngine.worldToScreen(m_position);															
		m_iScreenX = (short)m_pEngine.m_iWorldToScreenX;
		m_iScreenY = (short)m_pEngine.m_iWorldToScreenY;

		// Now calculate the sort value
		int fpLevelWidth = vBaseCanvas.intToFP(m_pEngine.m_iLevelWidth);							// Width in fixed-points
		// fpLevelHeight not relevant
		int fpTileX		 = vBaseCanvas.intToFP(m_iTileX);											// Entity position in fixed-points
		int fpTileY		 = vBaseCanvas.intToFP(m_iTileY);

		// Row-major order, so later rows sort after earlier ones. In tile units, tile (3,2) in a
		// level 20 wide gives 3 + 2*20 = 43 before the bias.
		m_fpSortValue  = fpTileX + vBaseCanvas.mul(fpTileY, fpLevelWidth) + m_fpSortBias;					// Calculate the new sort value
	}

	public void updateBoundingBox(int iPixelsTall) {
		int iTileHeightInPixels = m_pEngine.m_iTilePixelY;
		int iBBHeightInTiles;
		// Ceiling division: 40 pixels with 16-pixel tiles gives (40+15)/16 = 3.
		if ((iBBHeightInTiles = (iPixelsTall+iTileHeightInPixels-1)/iTileHeightInPixels) >= 256) {
			System.out.println("VASSERT failed ::iBBHeightInTiles < 256");
		}
		m_iBBHeightInTiles = (byte)iBBHeightInTiles;
	}

	public int getBoundBoxHeightInTiles() {
		if (m_iBBHeightInTiles < 0) {
			System.out.println("VASSERT failed ::m_iBBHeightInTiles >= 0");
		}
		return(m_iBBHeightInTiles);
	}

	public boolean isDead() { return((m_iFlags & 0x08) != 0); }
	public void markAsDead() { m_iFlags |= 0x08; }

	// Binary search over the event types, which are stored sorted
	private int getInfoForEvent(byte iSearchingForEventType) {
		// Needs the types sorted ascending as signed bytes. With no events iRight starts at -1 and
		// -1 is returned without touching the arrays.
		int iLeft = 0;
		int iRight = m_iNumEvents-1;

		while (iLeft <= iRight) {
			int iMiddleIndex 	= (iLeft+iRight)>>1;
			byte iEventType		= m_pEventInfo_type[iMiddleIndex];

			if (iSearchingForEventType == iEventType) {
				return(iMiddleIndex);
			} 
			else if (iSearchingForEventType < iEventType) {
				iRight = iMiddleIndex-1;
			}
			else {
				iLeft  = iMiddleIndex+1;
			}
		}

		// Not found
		return(-1);
	}

	private vBaseCanvas m_canvas; // for loading sprites on the fly
	public	vVector3 m_position = new vVector3();		// Object Position.
	public	int 	m_iFlags;		// Entity flags

	public	Engine m_pEngine;			// Engine interface ie: for event handling
	public	int m_iUniqueIndex;			// Unique 32-bit identifier (per-level)
	public	int m_iCRC32;				// Unique 32-bit CRC identifier (per-level)
	public	short m_iRefCount; 		// Reference count
	public int[] m_pPropertyListData;
	public final Definition			m_definition;		// Type table
	private byte[] m_pEventInfo_type;
	private byte[] m_pEventInfo_depid;
	private int[][] m_pEventInfo_trigdata;
	private Entity[] m_pUserEntities;
	private vSprite[] m_pUserSprites;
	private short[] m_iUserSpritesFile;
	private byte[] m_iUserSpritesImage;
	private byte[] m_iUserSpritesData;
	private byte[] m_iUserSpritesPal;
	private byte m_iNumWaypoints;
	private int[] m_pWaypointsTime;
	private byte[] m_pWaypointsX;
	private byte[] m_pWaypointsY;
	public Sector m_pSector;				// Sector the entity is currently in
	public int m_fpSortBias;
	public int m_fpSortValue;			// Sort value for painter's algorithm
	public short m_iScreenX;
	public short m_iScreenY;
	private byte m_iNumEvents;
	private short m_iPropertyListSize;
	private byte m_iFacing;
	public byte m_eMovableFacing;
	public byte m_iWidth;				// Width of the bounding box
	public byte m_iHeight;				// Height of the bounding box
	public byte m_iTileX;
	public byte m_iTileY;
	private byte m_iBBHeightInTiles;	// Height of the entity in tiles (don't know until tick time.. tile size is transient.. so this is just a convenience)
	private byte m_iMovableSrcX;		// Source tile X
	private byte m_iMovableSrcY;		// Source tile Y
	private byte m_iMovableDstX;		// Destination tile X
	private byte m_iMovableDstY;		// Destination tile Y
	private boolean m_bMoving;
	private boolean m_bContinueMoving;
}
