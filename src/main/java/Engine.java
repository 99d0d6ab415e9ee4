/*
 * Runs a tile-based level. It reads a table of conditions over boolean flags, a run-length encoded
 * tile map and the entity instances, then splits the unblocked map into rectangular sectors that
 * are linked as neighbours. Each frame it processes and draws the entities of the active sectors.
 * Calls go init, then initLevel (with open to restore a save), then process and render every
 * frame, then shutdownLevel and shutdown; save and open must write and read fields in the same
 * order. setPortalFocus, openPortal and closePortal only set a flag, and the next process call
 * consumes it through updatePortals. A conversation snippet keeps the game paused until one of its
 * responses ends it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Engine
{
   /**
    * Loads the whole packed resource into a byte array first, so the returned stream reads from
    * memory and needs no closing of any file.
    */
   public final DataInputStream getFile(int iFile, int iIndex) throws IOException
   {
      byte[] buf = vBaseCanvas.loadPackedResourceAsArray(iFile, iIndex);
      return new DataInputStream(new ByteArrayInputStream(buf));
   }

   /**
    * Canvas passed to every Entity constructor and used for the random pick in
    * beginConversationSnippet.
    */
   protected vBaseCanvas m_tc2;

   /**
    * Global properties outlive a level: shutdownLevel leaves them alone, and save always writes
    * them, while level properties are written only when bSaveLevel is set.
    */
   private PropertyTable m_globalProperties = new PropertyTable();
   private PropertyTable m_levelProperties = new PropertyTable();

   /**
    * Non-null while a conversation is shown; pause refuses to unpause for as long as this is set.
    */
   public ConversationSnippet m_pSnippet;
   /**
    * Index of the highlighted response in m_pSnippet; initLevel sets it to -1.
    */
   public byte m_iSnippetSelection;
   public Entity m_pSnippetEntity;
   /**
    * Definitions loaded so far, shared by all entities built from them and found by a linear CRC32
    * search in getDefinition.
    */
   private vLinkedList m_definitionList = new vLinkedList();
   /**
    * Filled only inside render and emptied again before it returns, so both render lists are empty
    * between frames.
    */
   private vLinkedList m_renderList = new vLinkedList();
   private vLinkedList m_renderAsFloorList = new vLinkedList();
   /**
    * Camera position in fixed-point pixels; render converts it to an integer offset for translate.
    */
   private vVector3 m_camera = new vVector3();
   public vRect m_viewport = new vRect();
   private vRect m_scissors = new vRect();
   /**
    * Area in tile coordinates where tiles with bit 0x80 are not drawn; init gives it a zero size.
    */
   private vRect m_transparentRect = new vRect();
   private vRect m_sectorRect = new vRect();
   private vRect m_globalRect = new vRect();
   private vRect m_entityRect = new vRect();
   private vRect m_collideRect = new vRect();
   private vRect m_growRect = new vRect();
   /**
    * Range of visible tiles that render may draw, relative to m_iFirstTileVisX/Y, recomputed every
    * frame from the clip rect.
    */
   private int m_iTileClipMinX;
   private int m_iTileClipMaxX;
   private int m_iTileClipMinY;
   private int m_iTileClipMaxY;
   /**
    * Layout: the first m_iDependencyTableSize shorts are offsets, and each offset points to an
    * entry of a term count, a bits word, then that many flag indices.
    */
   private short[] m_pDependencyTable;
   /**
    * One bit per dependency flag: flag n sits in byte n >> 3 at bit n & 7, so flag 10 is bit 2 of
    * byte 1.
    */
   private byte[] m_pDependencyIndices;
   private int m_iDependencyTableSize;
   private int m_iDependencyTableLength;
   private int m_iDependencyIndicesSize;
   /**
    * Next unique index handed to a new entity; initLevel restarts it at 1, and the ordered passes
    * in save and open skip any index of 0 or less.
    */
   private int m_iUniqueBaseIndex;
   public int m_iNumTilesVisX;
   public int m_iNumTilesVisY;
   /**
    * Visible tile counts with 16 fractional bits, as the >> 16 in setViewport shows.
    */
   private int m_fpNumTilesVisX;
   private int m_fpNumTilesVisY;
   /**
    * Height of the tallest entity in tiles; it widens the sector test upward and the entity
    * drawing pass downward.
    */
   private int m_iTallestObjectInTiles;
   /**
    * Top-left tile of the visible window, set by moveCameraToWorldPosition and restored by open.
    */
   private int m_iFirstTileVisX;
   private int m_iFirstTileVisY;
   public int m_iLevelWidth;
   public int m_iLevelHeight;
   /**
    * Maps a tile type (low 5 bits) to the byte stored in m_pTiles. In a stored byte, bits 0-4 pick
    * the image, 0x20 marks an occupied tile, 0x40 draws it before the entities and 0x80 hides it
    * inside the transparent rect.
    */
   private byte [] m_pTileInfo;
   private byte [] m_pTiles;
   /**
    * Per tile; when set, the early render pass draws image 16 in place of the tile's own image.
    */
   private boolean [] m_abValidTiles;
   public int m_iGameTime;
   private int m_iLastProcessTime;
   /**
    * Pixel size of one tile, taken from terrain image 0; -1 until setViewport runs.
    */
   public int m_iTilePixelX;
   public int m_iTilePixelY;
   /**
    * Each tile row is drawn m_iSkew pixels further left than the one above, and one column step is
    * m_iTilePixelX - m_iSkew pixels.
    */
   private int m_iSkew;
   public boolean m_bPaused;
   private Image[] m_terrainImages;

   private KDTree2D m_kdTree = new KDTree2D();
   public vLinkedList m_sectors = new vLinkedList();
   /**
    * Indexed by sector ID. IDs count up from 1 as sectors are inserted, and the master sector is
    * put at index 0 after sorting, so m_pSectors[id] is the sector with that ID.
    */
   private Sector[] m_pSectors;
   /**
    * Holds entities added through addToMasterSector; it is reused from level to level and sits at
    * index 0 of m_pSectors.
    */
   private Sector m_masterSector = new Sector();

   /**
    * Entity whose sector is the starting point when updatePortals decides which sectors are
    * active.
    */
   public Entity m_pPortalFocus;
   /**
    * Set by the portal calls and cleared by process, which then calls updatePortals once.
    */
   private boolean m_bUpdatePortals;

   /**
    * Results of worldToScreen, returned through fields rather than a return value.
    */
   public int m_iWorldToScreenX;
   public int m_iWorldToScreenY;
   /**
    * Results of tileToScreen, read by render right after each call.
    */
   public int m_iTileToScreenX;
   public int m_iTileToScreenY;

   protected Engine()
   {
   }

   /**
    * Must run before initLevel, because the tile and sector code needs the dependency arrays and
    * global properties built here. A header mismatch only prints a message, and parsing continues.
    */
   protected final void init(vBaseCanvas tc, DataInputStream dependencyStream, DataInputStream globalPropertiesStream, int iTallestObject, int iSkew) throws IOException
   {
      m_transparentRect.set(-1, -1, 0, 0);
      m_viewport.set(0, 0, 1, 1);
      
      m_tc2 = tc;
      m_iTallestObjectInTiles = iTallestObject;
      m_iTilePixelX = -1;
      m_iTilePixelY = -1;
      m_iFirstTileVisX = 0;
      m_iFirstTileVisY = 0;
      m_iSkew = iSkew;
   
      int      iMagicID   = dependencyStream.readUnsignedShort();
      int      iVersion   = dependencyStream.readUnsignedShort();
   
      if (iMagicID != 41573) {
         System.out.println("VASSERT failed ::iMagicID == kDependency_MagicID");
      }
      if (iVersion != 1) {
         System.out.println("VASSERT failed ::iVersion == kDependency_Version");
      }
   
      // Flag storage rounds up to whole bytes: 13 flags give (13 + 7) >> 3 = 2 bytes.
      m_iDependencyIndicesSize = dependencyStream.readUnsignedShort();
      m_pDependencyIndices = new byte[(m_iDependencyIndicesSize + 7) >> 3];
   
      m_iDependencyTableSize = dependencyStream.readUnsignedShort();
      // The length starts at the number of offset slots; each entry then adds its count and bits
      // words plus its indices.
      m_iDependencyTableLength = m_iDependencyTableSize;
      m_pDependencyTable = new short[m_iDependencyTableLength];
      int i, j;
      // Table entries are stored after the per-table offsets.
      int      iIndex = m_iDependencyTableSize;
      for (i = 0; i < m_iDependencyTableSize; ++i)
      {
         int iTableEntrySize = dependencyStream.readUnsignedByte();
         m_iDependencyTableLength += iTableEntrySize + 2;
         int iTableBits = dependencyStream.readUnsignedShort();
         int iCurArrayLength;
         // Grows to a whole multiple of the current length that exceeds the length needed. Example:
         // length 4 and 10 needed gives 4 * (10/4 + 1) = 12. The array is trimmed to the exact
         // size after the loop.
         if ((iCurArrayLength = m_pDependencyTable.length) < m_iDependencyTableLength)
         {
            iCurArrayLength *= (m_iDependencyTableLength / iCurArrayLength) + 1;
            short[] aiTemp = new short[iCurArrayLength];
            System.arraycopy(m_pDependencyTable, 0, aiTemp, 0, m_pDependencyTable.length);
            m_pDependencyTable = aiTemp;
         }
         // Offset slot i points at the entry that starts right after all the offsets and earlier
         // entries. With 2 entries of 3 and 1 terms, the entries start at 2 and 7.
         m_pDependencyTable[i] = (short)iIndex;
         m_pDependencyTable[iIndex + 0] = (short)iTableEntrySize;
         m_pDependencyTable[iIndex + 1] = (short)iTableBits;
         for (j = 0; j < iTableEntrySize; ++j)
         {
            m_pDependencyTable[iIndex + 2 + j] = (short)dependencyStream.readUnsignedShort();
         }
         iIndex += iTableEntrySize + 2;
      }
      // Trims the array to the exact length, since the growth step can overshoot.
      short[] aiTemp = new short[m_iDependencyTableLength];
      System.arraycopy(m_pDependencyTable, 0, aiTemp, 0, aiTemp.length);
      m_pDependencyTable = aiTemp;
   
      // Read last, so globalPropertiesStream may be the same stream as dependencyStream, placed
      // right after the dependency data.
      m_globalProperties.init(globalPropertiesStream);
   }
   /**
    * Tears the level down first, while the global properties and dependency flags still exist.
    * Afterwards the dependency getters need init to run again.
    */
   public void shutdown() throws IOException
   {
      shutdownLevel();
      m_globalProperties.shutdown();
      
      m_pDependencyTable = null;
      m_pDependencyIndices = null;
   }

   /**
    * Advances game time and runs each entity's process function in the active sectors; it does
    * nothing while paused.
    */
   public final void process(int iWindowTime, int fpTimeMultiplier) throws IOException
   {
      if (m_bPaused)
         return;
      
      // The frame step is capped at 150, so after a long stall, with the last time 1000 and a
      // window time of 1300, the game advances by 150 rather than 300.
      int iDeltaTime = Math.min(iWindowTime - m_iLastProcessTime, 150);
      m_iLastProcessTime = iWindowTime;
      m_iGameTime += vBaseCanvas.mul(iDeltaTime, fpTimeMultiplier);
      int fpElapsedTime = vBaseCanvas.mul(vBaseCanvas.intToFP(iDeltaTime), 66);
   
      // Portal changes are applied before any entity runs, so this frame's active flags are
      // current.
      if (m_bUpdatePortals) {
         m_bUpdatePortals = false;
         updatePortals(m_pPortalFocus);
      }
   
      Sector pSector;
      Entity pEntity;
   
      // Process entities in active sectors.
      for (vNode pS = m_sectors.m_pFirst; pS != null; pS = pS.m_pNext) {
         if (((pSector = (Sector)pS).m_iFlags & 1) != 0) {
            for (vNode pNode = pSector.m_entities.m_pFirst; pNode != null;) {
               pEntity = (Entity)pNode;
               // The next node is taken before the callback, which may move or remove this entity
               // from the sector list.
               pNode = pNode.m_pNext;
      
               byte iProcess;
               if ((iProcess = pEntity.m_definition.m_iOnProcess) != -1) {
                  callFunctionByIndex(iProcess, pEntity, m_iGameTime, fpElapsedTime, null);
               }
            }
         }
      }
   
      // Release temporary entities in active sectors.
      for (vNode pS = m_sectors.m_pFirst; pS != null; pS = pS.m_pNext) {
         if (((pSector = (Sector)pS).m_iFlags & 1) != 0) {
            for (vNode pNode = pSector.m_entities.m_pFirst; pNode != null;) {
               vNode pNext = pNode.m_pNext;
               if (((pEntity = (Entity)pNode).m_iFlags & 8) != 0) {
                  releaseEntity(pEntity, true);
               }
               pNode = pNext;
            }
         }
      }
   }
   
   /**
    * Draws in order: a background fill, the floor tiles flagged 0x40, the floor entities, then the
    * other tiles interleaved row by row with the sorted entities. Entities are taken out of their
    * sectors while drawing and put back at the end. The clip push is popped on every path,
    * including the early return.
    */
   protected final void render(vGraphics pGraphics) throws IOException
   {
      pGraphics.pushClipRect();
      // When clipRect returns false, nothing is drawn, but the clip rect is still popped below.
      if (pGraphics.clipRect(m_viewport)) {
         pGraphics.fillRect(null, 0x404040);
         
         // Get the desired clip rect
         pGraphics.getClipRect(m_scissors);
         
         if (m_scissors.isEqual(m_viewport)) {
            // The current clip rect is the full (typical) viewport.
            m_iTileClipMinX = 0;
            m_iTileClipMaxX = m_iNumTilesVisX;
            m_iTileClipMinY = 0;
            m_iTileClipMaxY = m_iNumTilesVisY;
         }
         else {
            // A clip rect is specified.
            
            // Estimate which tiles within the clip rect the terrain will intersect
            m_iTileClipMinX = (m_scissors.x                             ) / (m_iTilePixelX - m_iSkew);
            // Adds two step widths minus one before dividing, which rounds up and keeps a spare
            // column. With a step of 30, x 40 and dx 50, min is 1 and max is (90 + 59) / 30 = 4.
            m_iTileClipMaxX = (m_scissors.x + m_scissors.dx + (m_iTilePixelX - m_iSkew << 1) - 1) / (m_iTilePixelX - m_iSkew);
            m_iTileClipMinY = (m_scissors.y                             ) / m_iTilePixelY;
            m_iTileClipMaxY = (m_scissors.y + m_scissors.dy + (m_iTilePixelY << 1) - 1) / m_iTilePixelY;
            if (m_iTileClipMinX >= m_iTileClipMaxX || m_iTileClipMinY >= m_iTileClipMaxY) {
               // The tiles representing the terrain in the clip rect are invalid
               pGraphics.popClipRect();
               return; // Early-out
            }
            // Find the largest X tile coordinate which will intersect the clip rect.
            m_iTileClipMaxX += ((m_iTileClipMaxY - m_iTileClipMinY) * m_iSkew) / (m_iTilePixelX - m_iSkew);
         }
         // Limits the clip to the level row, so m_pTiles is not read past the level's edge.
         m_iTileClipMaxX = Math.min(m_iTileClipMaxX, m_iLevelWidth  - m_iFirstTileVisX);
         m_iTileClipMaxY = Math.min(m_iTileClipMaxY, m_iLevelHeight - m_iFirstTileVisY);

         int iCameraX = vBaseCanvas.toShort(m_camera.x);
         int iCameraY = vBaseCanvas.toShort(m_camera.y);
         pGraphics.translate(-iCameraX, -iCameraY);

         // Draw the tiles flagged to be rendered before the entities.
         int   pixelX;
         int   pixelY;
         // Row-major index of the first visible tile in m_pTiles.
         int   iTilesIndex = m_iFirstTileVisY * m_iLevelWidth + m_iFirstTileVisX;
         tileToScreen(m_iFirstTileVisX, m_iFirstTileVisY);
         pixelX = m_iTileToScreenX;
         pixelY = m_iTileToScreenY;
         
         int ScreenStepX = m_iTilePixelX - m_iSkew;

         for (int y = m_iTileClipMinY; y < m_iTileClipMaxY; ++y)
         {
            int iLocalPixelX = pixelX;
            for (int x = m_iTileClipMinX; x < m_iTileClipMaxX; ++x)
            {
               byte t;
               if (((t = m_pTiles[iTilesIndex + x]) & 0x40) != 0)
               {
                  int type = t & 0x1f;
                  if (m_terrainImages[type] != null)
                  {
                     // Images are anchored at their bottom edge, so an image taller than a tile
                     // rises above its row.
                     int iLocalPixelY = pixelY - m_terrainImages[type].getHeight();
                     if (m_abValidTiles[iTilesIndex + x])
                     {
                        // Tiles marked valid show image 16 in place of their own image.
                        pGraphics.drawImage(m_terrainImages[16], iLocalPixelX, iLocalPixelY);
                     }
                     else
                     {
                        pGraphics.drawImage(m_terrainImages[type], iLocalPixelX, iLocalPixelY);
                     }
                  }
               }
               iLocalPixelX += ScreenStepX;
            }
            iTilesIndex += m_iLevelWidth;
            pixelY += m_iTilePixelY;
            // Each lower row moves left by the skew, matching tileToScreen.
            pixelX -= m_iSkew;
         }

         // Converts the clip range to level coordinates for the entity and sector tests.
         int      iGlobalTileMinX = m_iTileClipMinX + m_iFirstTileVisX;
         int      iGlobalTileMaxX = Math.min(m_iTileClipMaxX + m_iFirstTileVisX, m_iLevelWidth);
         int      iGlobalTileMinY = m_iTileClipMinY + m_iFirstTileVisY;
         int      iGlobalTileMaxY = Math.min(m_iTileClipMaxY + m_iFirstTileVisY, m_iLevelHeight);
         Sector   pSector;
         Entity   pEntity;
         
         m_globalRect.set(iGlobalTileMinX, iGlobalTileMinY, iGlobalTileMaxX - iGlobalTileMinX, iGlobalTileMaxY - iGlobalTileMinY);

         // Move the visible entities of active sectors into the render lists.
         for (vNode pS = m_sectors.m_pFirst; pS != null; pS = pS.m_pNext) {
            (pSector = (Sector)pS).m_iFlags &= ~0x10;
            if ((pSector.m_iFlags & 1) != 0) {
               vRect r = pSector.m_area;
               
               // Avoid using bound boxes.
               m_sectorRect.x = r.x - 3;
               // Pads the sector by 3 tiles on each side and by the tallest object upward. An area
               // of (10,5,4,4) with a tallest object of 2 becomes (7,0,10,12).
               m_sectorRect.dx = r.dx + 6;
               m_sectorRect.y = r.y - m_iTallestObjectInTiles - 3;
               m_sectorRect.dy = r.dy + m_iTallestObjectInTiles + 6;

               if (m_globalRect.intersects(m_sectorRect)) {
                  pSector.m_iFlags |= 0x10;
                  for (vNode pNode = pSector.m_entities.m_pFirst; pNode != null;) {
                     vNode pNext = pNode.m_pNext;
                     // Only entities flagged 1 are drawn.
                     if (((pEntity = (Entity)pNode).m_iFlags & 1) != 0) {
                        
                        if (pEntity.m_definition.m_iOnRender == -1) {
                           System.out.println("VASSERT failed ::pEntity.getDefinition().m_iOnRender != kInvalidFunctionIndex");
                        }
                        int iEntityMinX;
                        // The footprint covers columns x to x + width - 1 and rows from the base
                        // row up through the bound-box height. The base row counts as inside,
                        // hence the >= on max Y.
                        int   iEntityMaxX = (iEntityMinX = pEntity.m_iTileX) + pEntity.m_iWidth;
                        int   iEntityMinY = pEntity.m_iTileY - pEntity.getBoundBoxHeightInTiles();
                        int   iEntityMaxY = pEntity.m_iTileY;
                        if (iEntityMaxX > iGlobalTileMinX && iEntityMinX < iGlobalTileMaxX &&
                            iEntityMaxY >= iGlobalTileMinY && iEntityMinY < iGlobalTileMaxY)
                        {
                           // The node leaves its sector list so its links can be reused in a
                           // render list; it must be added back before render returns or it drops
                           // out of its sector.
                           pSector.remove(pEntity);
                           if ((pEntity.m_iFlags & 0x100) == 0) {
                              m_renderList.insertLast(pNode);
                           } else {
                              m_renderAsFloorList.insertLast(pNode);
                           }
                        }
                     }
                     pNode = pNext;
                  }
               }
            }
         }

         // Floor entities (flag 0x100) are drawn before everything else. Removing from the end of
         // a list sorted highest first draws the lowest sort value first, and each one goes back
         // into its sector as it is drawn.
         while (!m_renderAsFloorList.isEmpty()) {
            sortEntityList(m_renderAsFloorList);
            do
            {
               pEntity = (Entity)m_renderAsFloorList.removeLast();
               pEntity.m_pSector.add(pEntity);
               
               byte iRender;
               if ((iRender = pEntity.m_definition.m_iOnRender) != -1) {
                  callFunctionByIndex(iRender, pEntity, 0, m_iGameTime, pGraphics);
               }
             } while (!m_renderAsFloorList.isEmpty());
         }
         // Sorted highest first and walked from m_pLast backward, so entities are drawn in rising
         // sort value.
         sortEntityList(m_renderList);

         // Draw the remaining tiles interleaved with the entities.
         iTilesIndex = m_iFirstTileVisY * m_iLevelWidth + m_iFirstTileVisX;
         pEntity = (Entity)m_renderList.m_pLast;
         // Extends the rows by the tallest object, so tall entities based below the view still
         // reach their draw turn.
         iGlobalTileMaxY = Math.min(iGlobalTileMaxY + m_iTallestObjectInTiles, m_iLevelHeight);
         
         tileToScreen(m_iFirstTileVisX, m_iFirstTileVisY);
         pixelX = m_iTileToScreenX;
         pixelY = m_iTileToScreenY;
         
         for (int y = iGlobalTileMinY; y < iGlobalTileMaxY; ++y)
         {
            // Before a row's tiles are drawn, this draws entities based on an earlier row, or
            // lying wholly left of the visible columns. It relies on the sort order having placed
            // them first.
            while (pEntity != null && (pEntity.m_iTileY < y ||
               pEntity.m_iTileX + pEntity.m_iWidth < iGlobalTileMinX)) {
               byte iRender;
               if ((iRender = pEntity.m_definition.m_iOnRender) != -1) {
                  callFunctionByIndex(iRender, pEntity, 0, m_iGameTime, pGraphics);
               }
               pEntity = (Entity)pEntity.m_pPrevious;
            }
            int iLocalPixelX = pixelX;
            for (int x = iGlobalTileMinX; x < iGlobalTileMaxX; ++x)
            {
               int iLocalX = x - iGlobalTileMinX;
               byte t;
               if (((t = m_pTiles[iTilesIndex + iLocalX]) & 0x40) == 0)
               {
                  int type = t & 0x1f;
                  // Foreground tiles are hidden inside the transparent rect.
                  if (m_terrainImages[type] != null &&
                     ((m_pTiles[iTilesIndex + iLocalX] & 0x80) == 0 || !m_transparentRect.contains(x, y)))
                  {
                     int iLocalPixelY = pixelY - m_terrainImages[type].getHeight();
                     pGraphics.drawImage(m_terrainImages[type], iLocalPixelX, iLocalPixelY);
                  }
               }
               // An entity based on this exact tile is drawn right after it, so later tiles in the
               // row and lower rows overlap it.
               while (pEntity != null && pEntity.m_iTileY == y && pEntity.m_iTileX == x) {
                  byte iRender;
                  if ((iRender = pEntity.m_definition.m_iOnRender) != -1) {
                     callFunctionByIndex(iRender, pEntity, 0, m_iGameTime, pGraphics);
                  }
                  pEntity = (Entity)pEntity.m_pPrevious;
               }
               iLocalPixelX += ScreenStepX;
            }
            iTilesIndex += m_iLevelWidth;
            pixelY += m_iTilePixelY;
            pixelX -= m_iSkew;
         }
         // Draws any entities not reached by the rows, such as those right of the visible columns.
         while (pEntity != null) {
            byte iRender;
            if ((iRender = pEntity.m_definition.m_iOnRender) != -1) {
               callFunctionByIndex(iRender, pEntity, 0, m_iGameTime, pGraphics);
            }
            pEntity = (Entity)pEntity.m_pPrevious;
         }

         // Returns every drawn entity to its sector; floor entities went back while they were
         // drawn.
         while (!m_renderList.isEmpty()) {
            pEntity = (Entity)m_renderList.removeFirst();
            pEntity.m_pSector.add(pEntity);
         }

         pGraphics.translate(iCameraX, iCameraY);
      }
      pGraphics.popClipRect();
   }
   
   /**
    * Replaces the global properties with a fresh table read from the stream.
    */
   protected final void initGlobalPropertyTable(DataInputStream globalPropertiesStream) throws IOException
   {
      m_globalProperties.shutdown();
      m_globalProperties.init(globalPropertiesStream);
   }

   /**
    * Clears every dependency flag without calling onDependencyUpdate; m_pDependencyIndices must
    * already exist from init.
    */
   protected final void initDependencyIndices()
   {
      int iBytes = (m_iDependencyIndicesSize + 7) >> 3;
      for (int i = 0; i < iBytes; ++i)
      {
         m_pDependencyIndices[i] = 0;
      }
   }

   /**
    * Layout: magic, version, global properties and dependency bits, then, when bSaveLevel is set,
    * the level state, entities, per-entity extra data and the conversation. open reads back in
    * exactly this order.
    */
   protected final void save(DataOutputStream dos, boolean bSaveLevel) throws IOException {
      dos.writeShort(44536);
      dos.writeShort(8);
      m_globalProperties.save(dos);
      dos.write(m_pDependencyIndices, 0, (m_iDependencyIndicesSize + 7) >> 3);
   
      if (!bSaveLevel)
         return;
   
      m_levelProperties.save(dos);
      dos.writeInt(m_camera.x);
      dos.writeInt(m_camera.y);
      dos.writeInt(m_iFirstTileVisX);
      dos.writeInt(m_iFirstTileVisY);
      dos.writeShort(m_transparentRect.x);
      dos.writeShort(m_transparentRect.y);
      dos.writeShort(m_transparentRect.dx);
      dos.writeShort(m_transparentRect.dy);
      dos.writeInt(m_iGameTime);
      dos.writeBoolean(m_bPaused);
      dos.writeInt(m_iUniqueBaseIndex);
      // Counts the entities in every sector, including the master sector, which
      // buildSectorsAndPortals places in m_sectors.
      int iNumInstances = 0;
      for (vNode pS = m_sectors.m_pFirst; pS != null; pS = pS.m_pNext)
      {
         Sector pSector = (Sector)pS;
         iNumInstances += pSector.m_entities.m_iSize;
      }
      dos.writeInt(iNumInstances);
   
      Sector   pSector;
      Entity   pEntity;
      for (vNode pS = m_sectors.m_pFirst; pS != null; pS = pS.m_pNext) {
         pSector = (Sector)pS;
         for (vNode pNode = pSector.m_entities.m_pFirst; pNode != null; pNode = pNode.m_pNext) {
            pEntity = (Entity)pNode;
            pEntity.save(dos);
         }
      }

      // Give entities a chance to save any additional data to the stream in order of their unique index.
      int iPrevious = 0;
      // Each pass finds the smallest unique index above the last one written, so indices 3, 1 and
      // 7 are written as 1, 3, 7. Of two entities with the same index only one is reached.
      do
      {
         pEntity = null;
         int iLowestIndex = Integer.MAX_VALUE;
         for (vNode pS = m_sectors.m_pFirst; pS != null; pS = pS.m_pNext) {
            pSector = (Sector)pS;
            for (vNode pNode = pSector.m_entities.m_pFirst; pNode != null; pNode = pNode.m_pNext) {
               Entity pCompare = (Entity)pNode;
               if (pCompare.m_iUniqueIndex < iLowestIndex && pCompare.m_iUniqueIndex > iPrevious) {
                  iLowestIndex = (pEntity = pCompare).m_iUniqueIndex;
               }
            }
         }
         if (pEntity != null) {
            pEntity.postSave(dos);
            iPrevious = iLowestIndex;
         }
      } while (pEntity != null);
      
      // Writes the entity's unique index, the snippet's position in its definition (-1 if not
      // found) and the selection. Without a conversation it writes a single -1.
      if (m_pSnippetEntity != null) {
         Definition   def = m_pSnippetEntity.m_definition;
         int      iSnippetIndex = -1;
         for (int k = 0; k < def.m_iSnippetListSize; ++k)
         {
            if (def.getSnippet(k) == m_pSnippet) {
               iSnippetIndex = k;
               break;
            }
         }
         dos.writeInt(m_pSnippetEntity.m_iUniqueIndex);
         dos.writeInt(iSnippetIndex);
         dos.writeInt(m_iSnippetSelection);
         
      }
      else
         dos.writeInt(-1);
   }
   /**
    * Mirrors save; bOpenLevel must match the bSaveLevel used when saving. buildSectorsAndPortals
    * reads tile info, so the tile map must already be loaded, for example by initLevel, before a
    * level section is read.
    */
   protected final void open(DataInputStream dis, boolean bOpenLevel) throws IOException
   {
      int iMagicID = dis.readUnsignedShort();
      int iVersion = dis.readUnsignedShort();
   
      if (iMagicID != 44536) {
         System.out.println("VASSERT failed ::iMagicID == kMagicID");
      }
      if (iVersion != 8) {
         System.out.println("VASSERT failed ::iVersion == kVersion");
      }
   
      m_globalProperties.open(dis);
      dis.read(m_pDependencyIndices, 0, (m_iDependencyIndicesSize + 7) >> 3);
   
      if (!bOpenLevel)
         return;
   
      m_levelProperties.open(dis);
      m_camera.x = dis.readInt();
      m_camera.y = dis.readInt();
      m_iFirstTileVisX = dis.readInt();
      m_iFirstTileVisY = dis.readInt();
      m_transparentRect.x = dis.readShort();
      m_transparentRect.y = dis.readShort();
      m_transparentRect.dx = dis.readShort();
      m_transparentRect.dy = dis.readShort();
      m_iGameTime = dis.readInt();
      m_bPaused = dis.readBoolean();
      m_iUniqueBaseIndex = dis.readInt();
      int iNumInstances = dis.readInt();
   
      // Collects the loaded entities until sectors exist to hold them.
      Sector temp = new Sector();
      vNode pNode;
      for (int i = 0; i < iNumInstances; ++i) {
         int iUniqueIndex;
         int iDefinitionCRC32;
         Definition pDefinition;
   
         iUniqueIndex = dis.readInt();
         iDefinitionCRC32 = dis.readInt();
         // A definition not yet loaded is fetched by CRC32 and kept for later entities.
         if ((pDefinition = getDefinition(iDefinitionCRC32)) == null) {
            DataInputStream defStream = getDefinitionStream(iDefinitionCRC32);
            (pDefinition = new Definition()).init(defStream);
            m_definitionList.insertLast(pDefinition);
         }
         Entity pEntity;
         pEntity = new Entity(m_tc2, this, pDefinition, iUniqueIndex);
         pEntity.open(dis);
         // Entities flagged 4 get event 0 as soon as their data is read.
         if ((pEntity.m_iFlags & 4) != 0) {
            pEntity.onEvent(null, (byte)0, 0);
         }
         // Adds the reference held by the engine's lists; releaseEntity drops it.
         acquireEntity(pEntity);
         temp.add(pEntity);
      }
      
      // Portal entities (flag 0x200) in this list become portal sectors.
      buildSectorsAndPortals(temp.m_entities);
   
      while (!temp.m_entities.isEmpty()) {
         Entity pEntity;
         pEntity = (Entity)temp.m_entities.removeFirst();
         // Decrementing m_iTileX before updateCache is done the same way in initLevel and
         // spawnEntity; updateCache decides the entity's placement.
         --pEntity.m_iTileX;
         pEntity.updateCache();
      }
   
      // Give entities a chance to open any additional data from the stream in order of their unique index.
      int iPrevious = 0;
      Entity pEntity;
      do
      {
         pEntity = null;
         int iLowestIndex = Integer.MAX_VALUE;
         for (vNode pS = m_sectors.m_pFirst; pS != null; pS = pS.m_pNext) {
            Sector pSector = (Sector)pS;
            for (pNode = pSector.m_entities.m_pFirst; pNode != null; pNode = pNode.m_pNext) {
               Entity pCompare = (Entity)pNode;
               if (pCompare.m_iUniqueIndex < iLowestIndex && pCompare.m_iUniqueIndex > iPrevious) {
                  iLowestIndex = (pEntity = pCompare).m_iUniqueIndex;
               }
            }
         }
         if (pEntity != null) {
            pEntity.postOpen(dis, m_iGameTime);
            iPrevious = iLowestIndex;
         }
      } while (pEntity != null);
   
      int   iSnippetEntityUniqueIndex;
      if ((iSnippetEntityUniqueIndex = dis.readInt()) != -1) {
         int iSnippetIndex = dis.readInt();
         int iSelection = dis.readInt();
         Entity pConversationEntity = getEntityByUniqueIndex(iSnippetEntityUniqueIndex);
         // Restarting the conversation pauses the game again, as in beginConversationSnippet.
         beginConversationSnippet(pConversationEntity, (byte)iSnippetIndex, iSelection, m_iGameTime);
      }
      
      // Restarts the process clock, so time spent loading is not counted as game time.
      m_iLastProcessTime = vBaseCanvas.getAppTime();
   }

   /**
    * Only drops references; no entity is released here.
    */
   protected final void removeEntities()
   {
      m_pSnippet = null;
      m_pSnippetEntity = null;
      m_pPortalFocus = null;
   }

   /**
    * Reads in this order: header, size, asset CRC32s, level properties, tile info, run-length
    * runs, single tiles, definitions, then entities if bInstantiateNewInstances is set. The tile
    * arrays must be null first, which shutdownLevel ensures.
    */
   protected final void initLevel(DataInputStream dis, boolean bInstantiateNewInstances) throws IOException
   {
      m_pSnippet = null;
      m_iSnippetSelection = -1;
      m_pSnippetEntity = null;
   
      m_iGameTime = 0;
      m_iLastProcessTime = 0;
      m_pPortalFocus = null;
      m_bUpdatePortals = false;
    
      int      iMagicID = dis.readUnsignedShort();
      int      iVersion = dis.readUnsignedShort();
   
      if (iMagicID != 43514) {
         System.out.println("VASSERT failed ::iMagicID == kLevelFormat_MagicID");
      }
      if (iVersion != 9) {
         System.out.println("VASSERT failed ::iVersion == kLevelFormat_Version");
      }
   
      m_iLevelWidth = dis.readInt();
      m_iLevelHeight = dis.readInt();
   
      // Read the CRC32s of assets associated with the level.
      int iNumAssets = dis.readUnsignedShort();
      int i;
      for (i = 0; i < iNumAssets; ++i)
      {
         dis.readInt();
      }
      m_levelProperties.init(dis);
   
      if (m_pTileInfo != null) {
         System.out.println("VASSERT failed ::m_pTileInfo == null");
      }
      int iNumTileInfo = dis.readUnsignedShort();
      m_pTileInfo = new byte[iNumTileInfo];
      if (m_pTileInfo == null) {
         System.out.println("VASSERT failed ::m_pTileInfo != null");
      }

      for (i = 0; i < iNumTileInfo; ++i)
      {
         m_pTileInfo[i] = (byte)dis.readUnsignedByte();
      }

      if (m_pTiles != null) {
         System.out.println("VASSERT failed ::m_pTiles == null");
      }
      m_pTiles = new byte[m_iLevelWidth * m_iLevelHeight];
      if (m_pTiles == null) {
         System.out.println("VASSERT failed ::m_pTiles != null");
      }
      m_abValidTiles = new boolean[m_iLevelWidth * m_iLevelHeight];
      if (m_abValidTiles == null) {
         System.out.println("VASSERT failed ::m_abValidTiles != null");
      }

      // Read the run-length encoded terrain data.
      int iEncoding;
      // Direction offsets: 0 moves right, 1 up, 2 down, 3 left.
      final int kOffsets[][] = { {1, 0}, {0, -1}, {0, 1}, {-1, 0} };

      // A word of 0 ends the runs. Bits 0-4 give the type, 5-6 the direction and 7-15 the length.
      // 0x123 gives type 3, direction 1 (up) and 2 tiles, starting at the next two bytes.
      while ((iEncoding = dis.readUnsignedShort()) != 0)
      {
         int iTileType = (iEncoding >> 0) & 0x1f;
         int iDirection = (iEncoding >> 5) & 3;
         int iLength = (iEncoding >> 7) & 0x1ff;
         int iX = dis.readUnsignedByte();
         int iY = dis.readUnsignedByte();

         for (int n = 0; n < iLength; ++n)
         {
            // Runs store the looked-up info byte, so the level's tile info sets each tile's flag
            // bits.
            m_pTiles[iY * m_iLevelWidth + iX] = m_pTileInfo[iTileType];
            m_abValidTiles[iY * m_iLevelWidth + iX] = false;
            iX += kOffsets[iDirection][0];
            iY += kOffsets[iDirection][1];
         }
      }

      // Read the individually placed tiles, row by row.
      int iNumRows = dis.readUnsignedByte();
      for (int y = 0; y < iNumRows; ++y)
      {
         // Retrieve the row #.
         int iY = dis.readUnsignedByte();
         
         int iNumColumns = dis.readUnsignedByte();
         int iTileBaseIndex = iY * m_iLevelWidth;
         for (int x = 0; x < iNumColumns; ++x)
         {
            // Retrieve the column #
            int iX = dis.readUnsignedByte();
            // Read the tile type.
            int iTileType = dis.readUnsignedByte();
            // Set the tile type.
            m_pTiles[iTileBaseIndex + iX] = m_pTileInfo[iTileType];
         }
      }

      // Load the definitions referenced by the level.
      int iNumDefinitions = dis.readUnsignedShort();
      
      System.out.println("def count = " + iNumDefinitions);
      
      int iDefinitionCRC32;
      Definition    pDefinition;

      // Only definitions not already in the list are loaded.
      for (i = 0; i < iNumDefinitions; ++i) {
         iDefinitionCRC32 = dis.readInt();
         if (getDefinition(iDefinitionCRC32) == null) {
            DataInputStream defStream = getDefinitionStream(iDefinitionCRC32);
            Definition pNewDefinition;
            (pNewDefinition = new Definition()).init(defStream);
            m_definitionList.insertLast(pNewDefinition);
         }
      }

      // With false, the entity records are left unread, for when open supplies the entities.
      if (!bInstantiateNewInstances)
         return;

      // Create the entity instances for the level.
      int iNumEntities = dis.readUnsignedShort();
      m_iUniqueBaseIndex = 1;
      Entity pEntity;
      Sector temp = new Sector();
      if (!m_masterSector.m_entities.isEmpty()) {
         System.out.println("VASSERT failed ::m_masterSector.m_entities.isEmpty()");
      }
      for (i = 0; i < iNumEntities; ++i) {
         iDefinitionCRC32 = dis.readInt();
         // Each entity's definition must have appeared in the definition list above; only a
         // message is printed otherwise.
         if ((pDefinition = getDefinition(iDefinitionCRC32)) == null) {
            System.out.println("VASSERT failed ::pDefinition != null");
         }
         pEntity = new Entity(m_tc2, this, pDefinition, m_iUniqueBaseIndex++);
         pEntity.init(dis, 0);
         if ((pEntity.m_iFlags & 4) != 0)
         {
            pEntity.onEvent(null, (byte)0, 0);
         }
         acquireEntity(pEntity);
         temp.add(pEntity);
      }

      buildSectorsAndPortals(temp.m_entities);

      // Place entities into sectors.
      while (!temp.m_entities.isEmpty()) {
         pEntity = (Entity)temp.m_entities.removeFirst();
         --pEntity.m_iTileX;
         pEntity.updateCache();

         if (pEntity.m_pSector == null) {
            System.out.println("VASSERT failed ::pEntity.getSector() != null");
         }
      }
   }

   /**
    * Sends event 2 to any open snippet, then releases every entity in every sector (the master
    * sector included) and frees sectors, the k-d tree, definitions, tiles and level properties.
    * Global properties and dependency flags stay.
    */
   protected final void shutdownLevel() throws IOException
   {
      if (m_pSnippet != null) {
         onConversationSnippetEvent(m_pSnippet, (byte)2);
      }
      vNode pNode;

      for (vNode pS = m_sectors.m_pFirst; pS != null;) {
         Sector pSector = (Sector)pS;
         // Advances before releasing, since a release unlinks the entity from its sector.
         pS = pS.m_pNext;
         
         // Release all entities in the sector.
         for (pNode = pSector.m_entities.m_pFirst; pNode != null;) {
            vNode pNext = pNode.m_pNext;
            releaseEntity((Entity)pNode, true);
            pNode = pNext;
         }
      }
      
      // Empty the master sector.
      m_masterSector.m_entities.clear();
      
      if (!m_sectors.isEmpty()) {
         // The master sector field is reused by the next level, so it is unlinked before the rest
         // of the list is cleared.
         m_sectors.remove(m_masterSector);
         m_sectors.clear();
      }
      
      m_pSectors = null;
      m_kdTree.clear();
      
      for (pNode = m_definitionList.m_pFirst; pNode != null;)
      {
         vNode pNext = pNode.m_pNext;
         
         ((Definition)pNode).shutdown();
         m_definitionList.remove(pNode);
         
         pNode = pNext;
      }

      m_pTiles = null;
      m_abValidTiles = null;
      m_pTileInfo = null;
      m_levelProperties.shutdown();
      
      removeEntities();
   }

   /**
    * Image 0 sets the tile size. setViewport is rerun only when that size changes, and since the
    * size starts at -1 the first call always reruns it. A non-null array needs a non-null element
    * 0.
    */
   protected final void setEnvironment(Image[] terrainImages)
   {
      m_terrainImages = terrainImages;
      if (m_terrainImages != null) {
        if (m_terrainImages[0].getWidth() != m_iTilePixelX ||
           m_terrainImages[0].getHeight() != m_iTilePixelY)
        {
           setViewport(m_viewport);
        }
      }
   }

   /**
    * Action 0 moves the selection to the next response and sends event 4; action 1 moves it back
    * and sends event 3; action 2 confirms it and sends event 5. It returns true when an action was
    * handled, and false for any other action or with no conversation.
    */
   protected final boolean onConversationSnippetAction(byte eAction) throws IOException
   {
      if (m_pSnippet == null)
      {
         return false;
      }
      byte eEvent = 0;
      switch (eAction)
      {
      case 0:
         eEvent = 4;
         m_iSnippetSelection = getNextConversationResponse(m_pSnippet, m_iSnippetSelection);
         break;
      case 1:
         eEvent = 3;
         m_iSnippetSelection = getPrevConversationResponse(m_pSnippet, m_iSnippetSelection);
         break;
      case 2:
         eEvent = 5;
         break;
      }
      if (eEvent != 0)
      {
         onConversationSnippetEvent(m_pSnippet, eEvent);
         if (eEvent == 5)
         {
            // Perform actions necessary to end the conversation.
            final int         iTime = m_iGameTime;
            
            // The chosen response is read before the snippet fields are cleared below.
            ConversationResponse response = m_pSnippet.getResponse(m_iSnippetSelection);

            Entity         pEntity = m_pSnippetEntity;

            // Event 2 is sent while the snippet is still set; the fields are cleared right after,
            // before the trigger runs.
            onConversationSnippetEvent(m_pSnippet, (byte)2);
            m_pSnippet = null;
            m_pSnippetEntity = null;

            // Call the trigger attached to the chosen response.
            final byte iTriggerIndex;
            if ((iTriggerIndex = response.m_iTriggerIndex) != -1)
            {
               callTriggerByIndex(iTriggerIndex, pEntity, response.m_iTriggerParam, iTime);
            }

            // Update the entity's conversation ID.
            final byte nextID = response.m_iNextSnippet;
            pEntity.setConversationID(nextID);

            // Check whether this conversation ends or continues.
            if (response.m_bEndConversation == false)
            {
               // Continue the next conversation
               if (nextID == -1) {
                  System.out.println("VASSERT failed ::nextID != kInvalidConversationID");
               }
               beginConversationSnippet(pEntity, nextID, 0, iTime);
            }
            else
            {
               // Player Unpause -- conversation ended
               pause(false);
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Hook for entity functions; process passes (game time, elapsed time, null) and render passes
    * (0, game time, graphics). The base version only prints an assertion message.
    */
   public void callFunctionByIndex(byte iFuncIndex, Entity pEntity, int iParam1, int iParam2, Object pParam3) throws IOException
   {
      System.out.println("VASSERT failed ::false");
   }

   /**
    * Hook for response triggers; the base version only prints an assertion message.
    */
   public void callTriggerByIndex(byte iTriggerIndex, Entity pEntity, int iTriggerParam, int iTime) throws IOException
   {
      System.out.println("VASSERT failed ::false");
   }

   /**
    * With this base version no tile blocks, so buildSectors grows sectors up to the level edges
    * and the portal sectors.
    */
   public boolean doesBlockSector(byte tileType)
   {
      return false;
   }

   /**
    * Called after every setDependencyIndex, even when the value did not change.
    */
   protected void onDependencyUpdate(int iDependencyIndex, boolean bValue, boolean bOldValue) throws IOException
   {
   }

   protected void onConversationSnippetEvent(ConversationSnippet pSnippet, byte eEvent) throws IOException
   {
   }

   /**
    * Base version returns null, which the Definition loading paths then pass to Definition.init.
    */
   protected DataInputStream getDefinitionStream(int iDefinitionCRC32) throws IOException
   {
      return null;
   }

   public static void acquireEntity(Entity pEntity)
   {
      pEntity.addRef();
   }
   
   /**
    * A non-system release leaves the entity in its sector and keeps its user entities.
    */
   public final boolean releaseEntity(Entity pEntity) throws IOException
   {
      return releaseEntity(pEntity, false);
   }

   /**
    * A system release also unlinks the entity from its sector and releases its user entities.
    * shutdown runs when this is the last reference, that is when the count is 1 before release.
    */
   private static boolean releaseEntity(Entity pEntity, boolean bSystemRelease) throws IOException {
      if (bSystemRelease) {
         Sector pSector;
         if ((pSector = pEntity.m_pSector) != null) {
            pSector.remove(pEntity);
            pEntity.m_pSector = null;
         }
         pEntity.releaseUserEntities();
      }
      if (pEntity.m_iRefCount == 1) {
         pEntity.shutdown();
      }
      return pEntity.release();
   }

   /**
    * Reads a definition CRC32 and then the entity data, loading the definition if needed and
    * giving the entity the next unique index. The entity is not added to a sector list here; its
    * placement comes from updateCache.
    */
   public final Entity spawnEntity(DataInputStream dis, int iTime) throws IOException
   {
      // Attempt to find the definition associated with the entity.
      final int   iDefinitionCRC32 = dis.readInt();
      Definition  pDefinition;
      if ((pDefinition = getDefinition(iDefinitionCRC32)) == null)
      {
         // This definition wasn't previously discovered and linked for this level.
         // Allocate and link this definition now.
         DataInputStream defStream = getDefinitionStream(iDefinitionCRC32);
         pDefinition = new Definition();
         pDefinition.init(defStream);
         m_definitionList.insertLast(pDefinition);
      }

      Entity      pEntity;
      pEntity = new Entity(m_tc2, this, pDefinition, m_iUniqueBaseIndex++);
      pEntity.init(dis, iTime);
      if ((pEntity.m_iFlags & 4) != 0) {
         pEntity.onEvent(null, (byte)0, 0);
      }
      acquireEntity(pEntity);

      --pEntity.m_iTileX;
      pEntity.updateCache();

      return pEntity;
   }

   /**
    * Linear search over every entity of every sector; null if none matches.
    */
   public final Entity getEntityByUniqueIndex(int iUniqueIndex)
   {
      Sector   pSector;
      Entity   pEntity;
      for (vNode pS = m_sectors.m_pFirst; pS != null; pS = pS.m_pNext)
      {
         pSector = (Sector)pS;
         for (vNode pNode = pSector.m_entities.m_pFirst; pNode != null; pNode = pNode.m_pNext) {
            pEntity = (Entity)pNode;
            if (pEntity.m_iUniqueIndex == iUniqueIndex)
            {
               return pEntity;
            }
         }
      }
      return null;
   }

   /**
    * Linear search by name CRC32 across all sectors; the first match wins.
    */
   public final Entity getEntityByName(int uiNameCRC32)
   {
      Sector   pSector;
      Entity   pEntity;
      for (vNode pS = m_sectors.m_pFirst; pS != null; pS = pS.m_pNext)
      {
         pSector = (Sector)pS;
         for (vNode pNode = pSector.m_entities.m_pFirst; pNode != null; pNode = pNode.m_pNext) {
            pEntity = (Entity)pNode;
            if (pEntity.m_iCRC32 == uiNameCRC32)
            {
               return pEntity;
            }
         }
      }
      return null;
   }

   /**
    * Pass the previous result as pFrom to continue the search after it. When pFrom is last in its
    * sector, the search starts at the next sector's first entity, so pFrom must still be in a
    * sector.
    */
   public final Entity getEntityByDefinition(int iDefinitionCRC32, Entity pFrom)
   {
      vNode       pS;
      vNode       pNode;
      if (pFrom == null) {
         pS = m_sectors.m_pFirst;
         pNode = null;
      } else {
         pS = pFrom.m_pSector;
         if ((pNode = pFrom.m_pNext) == null) {
            pS = pS.m_pNext;
         }
      }
      Sector pSector;
      Entity pEntity;
      for (; pS != null; pS = pS.m_pNext) {
         pSector = (Sector)pS;
         if (pNode == null) {
            pNode = pSector.m_entities.m_pFirst;
         }
         for (; pNode != null; pNode = pNode.m_pNext) {
            if ((pEntity = (Entity)pNode).m_definition.m_iDefinitionCRC32 == iDefinitionCRC32) {
               return pEntity;
            }
         }
      }
      return null;
   }

   /**
    * Only the sector containing the tile is searched, for an entity based exactly on it. A
    * continuation with pFrom goes on through pFrom's own list.
    */
   public final Entity getEntityAtLocation(int iTileX, int iTileY, Entity pFrom)
   {
      vNode pNode;
      if (pFrom == null) {
         Sector pSector;
         if ((pSector = getSector(iTileX, iTileY)) == null) {
            System.out.println("WARNING . getEntityAtLocation -- " + iTileX + " x " + iTileY + " isn't within a sector.");
            return null;
         }
         pNode = pSector.m_entities.m_pFirst;
      } else {
         pNode = pFrom.m_pNext;
      }
      Entity pEntity;
      for (; pNode != null; pNode = pNode.m_pNext) {
         pEntity = (Entity)pNode;
         if (pEntity.m_iTileX == iTileX && pEntity.m_iTileY == iTileY) {
            return pEntity;
         }
      }
      return null;
   }

   /**
    * Matches columns x to x + width - 1 and rows down from the base row by the height. An entity
    * at (4,10) with width 2 and height 3 covers x 4-5 and y 8-10.
    */
   final public Entity getEntityIntersectingLocation(int iTileX, int iTileY, Entity pFrom)
   {
      vNode pNode;
      if (pFrom == null) {
         Sector pSector;
         if ((pSector = getSector(iTileX, iTileY)) == null) {
            System.out.println("WARNING . getEntityIntersectingLocation -- " + iTileX + " x " + iTileY + " isn't within a sector.");
            return null;
         }
         pNode = pSector.m_entities.m_pFirst;
      } else {
         pNode = pFrom.m_pNext;
      }
      Entity pEntity;
      for (; pNode != null; pNode = pNode.m_pNext) {
         pEntity = (Entity)pNode;
         if (pEntity.m_iTileX <= iTileX && (pEntity.m_iTileX + pEntity.m_iWidth) > iTileX &&
            pEntity.m_iTileY >= iTileY && (pEntity.m_iTileY - pEntity.m_iHeight) < iTileY) {
            return pEntity;
         }
      }
      return null;
   }

   /**
    * Walks all sectors like getEntityByDefinition. bFullyContained chooses between containment and
    * any overlap with the entity's rect.
    */
   public final Entity getEntityByArea(vRect rect, boolean bFullyContained, Entity pFrom)
   {
      vNode   pS;
      vNode   pNode;
      if (pFrom == null) {
         pS = m_sectors.m_pFirst;
         pNode = null;
      } else {
         pS = pFrom.m_pSector;
         if ((pNode = pFrom.m_pNext) == null) {
            pS = pS.m_pNext;
         }
      }
      Sector pSector;
      Entity pEntity;
      for (; pS != null; pS = pS.m_pNext) {
         pSector = (Sector)pS;
         if (pNode == null) {
            pNode = pSector.m_entities.m_pFirst;
         }
         for (; pNode != null; pNode = pNode.m_pNext) {
            pEntity = (Entity)pNode;
            pEntity.getRect(m_collideRect);
            if (bFullyContained) {
               if (rect.contains(m_collideRect)) {
                  return pEntity;
               }
            } else {
               if (rect.intersects(m_collideRect)) {
                  return pEntity;
               }
            }
         }
      }
      return null;
   }

   /**
    * Returns the raw tile byte with its flag bits; an out-of-range coordinate only prints a
    * message before the array access.
    */
   final public byte getTile(int iTileX, int iTileY)
   {
      if (iTileX < 0 || iTileX >= m_iLevelWidth) {
         System.out.println("VASSERT failed ::iTileX >= 0 && iTileX < m_iLevelWidth");
      }
      if (iTileY < 0 || iTileY >= m_iLevelHeight) {
         System.out.println("VASSERT failed ::iTileY >= 0 && iTileY < m_iLevelHeight");
      }
      if (m_pTileInfo == null) {
         System.out.println("VASSERT failed ::m_pTileInfo != null");
      }
      return m_pTiles[iTileY * m_iLevelWidth + iTileX];
   }
   
   /**
    * The stored byte's low 5 bits are used to look up m_pTileInfo again.
    */
   final public byte getTileInfo(int iTileX, int iTileY)
   {
      if (m_pTileInfo == null) {
         System.out.println("VASSERT failed ::m_pTileInfo != null");
      }
      return m_pTileInfo[getTile(iTileX, iTileY) & 0x1f];
   }
   
   final public void markTilesAsOccupied(Entity pEntity, boolean bOccupied)
   {
      markTilesAsOccupied(pEntity, pEntity.m_iTileX, pEntity.m_iTileY, bOccupied);
   }
   
   /**
    * Sets or clears bit 0x20 over the footprint, from the base row upward. An entity of width 2
    * and height 3 at (4,10) marks x 4-5 on rows 10, 9 and 8. When width plus height is 1, only the
    * anchor tile changes.
    */
   final public void markTilesAsOccupied(Entity pEntity, int iTileX, int iTileY, boolean bOccupied)
   {
      if (iTileX < 0 || iTileX >= m_iLevelWidth) {
         System.out.println("VASSERT failed ::iTileX >= 0 && iTileX < m_iLevelWidth");
      }
      if (iTileY < 0 || iTileY >= m_iLevelHeight) {
         System.out.println("VASSERT failed ::iTileY >= 0 && iTileY < m_iLevelHeight");
      }
      int iWidth = pEntity.m_iWidth;
      int iHeight = pEntity.m_iHeight;
      
      // Bit 0x20 of a tile marks it as occupied.
      if (iWidth + iHeight == 1) {
         m_pTiles[iTileY * m_iLevelWidth + iTileX] &= ~0x20;
         m_pTiles[iTileY * m_iLevelWidth + iTileX] |= bOccupied ? 0x20 : 0;
      } else {
         if (iTileX + iWidth > m_iLevelWidth) {
            System.out.println("VASSERT failed ::iTileX + iWidth <= m_iLevelWidth");
         }
         if (iTileY - iHeight + 1 < 0) {
            System.out.println("VASSERT failed ::iTileY - iHeight + 1 >= 0");
         }
         int x;
         // Walk upwards from the entity's bottom row.
         for (int index = iTileY * m_iLevelWidth + iTileX, i = iHeight; i-- != 0;) {
            for (x = 0; x < iWidth; ++x) {
               m_pTiles[index + x] &= ~0x20;
               m_pTiles[index + x] |= (bOccupied ? 0x20 : 0);
            }
            index -= m_iLevelWidth;
         }
      }
   }
   
   final public void markTilesAsOccupied(int iTileX, int iTileY, boolean bOccupied)
   {
      if (iTileX < 0 || iTileX >= m_iLevelWidth) {
         System.out.println("VASSERT failed ::iTileX >= 0 && iTileX < m_iLevelWidth");
      }
      if (iTileY < 0 || iTileY >= m_iLevelHeight) {
         System.out.println("VASSERT failed ::iTileY >= 0 && iTileY < m_iLevelHeight");
      }
      m_pTiles[iTileY * m_iLevelWidth + iTileX] &= ~0x20;
      m_pTiles[iTileY * m_iLevelWidth + iTileX] |= bOccupied ? 0x20 : 0;
   }
   
   /**
    * Marks a tile so the early render pass draws image 16 on it.
    */
   final public void markTilesAsValid(int iTileX, int iTileY, boolean bValid)
   {
      if (iTileX < 0 || iTileX >= m_iLevelWidth) {
         System.out.println("VASSERT failed ::iTileX >= 0 && iTileX < m_iLevelWidth");
      }
      if (iTileY < 0 || iTileY >= m_iLevelHeight) {
         System.out.println("VASSERT failed ::iTileY >= 0 && iTileY < m_iLevelHeight");
      }
      m_abValidTiles[iTileY * m_iLevelWidth + iTileX] = bValid;
   }
   
   /**
    * Tiles outside the level count as occupied, so callers can treat the edge as a wall.
    */
   final public boolean areTilesOccupied(int iTileX, int iTileY)
   {
      if (iTileX < 0 || iTileY < 0 || iTileX >= m_iLevelWidth || iTileY >= m_iLevelHeight) {
         return true;
      }
      if ((m_pTiles[iTileY * m_iLevelWidth + iTileX] & 0x20) != 0) {
         return true;
      }
      return false;
   }
   
   final public boolean areTilesOccupied(Entity pEntity)
   {
      return areTilesOccupied(pEntity, pEntity.m_iTileX, pEntity.m_iTileY);
   }
   
   /**
    * Checks the same footprint as markTilesAsOccupied; a footprint reaching outside the level
    * counts as occupied.
    */
   final public boolean areTilesOccupied(Entity pEntity, int iTileX, int iTileY)
   {
      int iWidth = pEntity.m_iWidth;
      int iHeight = pEntity.m_iHeight;
      
      if (iTileX < 0 || iTileY - iHeight + 1 < 0 || iTileX + iWidth > m_iLevelWidth || iTileY >= m_iLevelHeight) {
         return true;
      }
      if (iWidth + iHeight == 1) {
         if ((m_pTiles[iTileY * m_iLevelWidth + iTileX] & 0x20) != 0) {
            return true;
         }
      } else {
         int x;
         for (int index = iTileY * m_iLevelWidth + iTileX, i = iHeight; i-- != 0;) {
            for (x = 0; x < iWidth; ++x) {
               if ((m_pTiles[index + x] & 0x20) != 0) {
                  return true;
               }
            }
            index -= m_iLevelWidth;
         }
      }
      return false;
   }

   /**
    * Only entities in the same sector and flagged 2 are tested. Each one overlapping pEntity's
    * rect gets event 4, with pEntity as the sender.
    */
   public final void checkForEntityCollision(Entity pEntity, int iTime) throws IOException
   {
      Sector pSector;
      if ((pSector = pEntity.m_pSector) == null) {
         System.out.println("VASSERT failed ::pSector != null");
      }
      Entity   pCollideWith;
      pEntity.getRect(m_entityRect);
      for (vNode pNode = pSector.m_entities.m_pFirst; pNode != null; pNode = pNode.m_pNext)
      {
         if ((pCollideWith = (Entity) pNode) != pEntity && (pCollideWith.m_iFlags & 2) != 0) {
            pCollideWith.getRect(m_collideRect);
            if (m_entityRect.intersects(m_collideRect)) {
               pCollideWith.onEvent(pEntity, (byte)4, iTime);
            }
         }
      }
   }

   public static void sendEventToEntity(Entity pSender, Entity pReceiver, byte eEvent, int iTime) throws IOException
   {
      pReceiver.onEvent(pSender, eEvent, iTime);
   }

   /**
    * A request to unpause while a conversation is open is turned into staying paused.
    */
   public void pause(boolean bPaused) throws IOException
   {
      if (m_bPaused != bPaused)
      {
         // Disallow unpausing the game during dialog.
         if (!bPaused && m_pSnippet != null) {
            System.out.println("Can't unpause the game while a conversation snippet is active...");
            bPaused = true;
         }

         m_bPaused = bPaused;
      }
   }

   /**
    * Takes a fixed-point tile position, centres the view on it, clamps to the level and stores the
    * camera in pixels with the same skew formula as tileToScreen. The first visible tile comes
    * from the integer part of the clamped position.
    */
   public final void moveCameraToWorldPosition(int fpWorldX, int fpWorldY)
   {
      int fpPixelsWide = vBaseCanvas.intToFP(m_iTilePixelX);
      int fpPixelsTall = vBaseCanvas.intToFP(m_iTilePixelY);
      // Rows shift left by the skew, so the camera may start left of column 0.
      int fpMinX = 0 - vBaseCanvas.div(m_iLevelHeight * m_iSkew, m_iTilePixelX - m_iSkew);
      int fpMaxX = vBaseCanvas.intToFP(m_iLevelWidth - 1) - m_fpNumTilesVisX - fpMinX;
      // A negative minimum lets tall objects on the top rows scroll fully into view.
      int fpMinY = 0 - vBaseCanvas.intToFP(m_iTallestObjectInTiles);
      int fpMaxY = vBaseCanvas.intToFP(m_iLevelHeight - 1) - m_fpNumTilesVisY;
      int fpX = fpWorldX - (m_fpNumTilesVisX >> 1);
      int fpY = fpWorldY - (m_fpNumTilesVisY >> 1);
      if (fpMinY > fpMaxY)
      {
         // The level is shorter than the view; center it vertically.
         int fpAverage = (fpMinY + fpMaxY) >> 1;
         fpMinY = fpAverage;
         fpMaxY = fpAverage;
      }
      fpX = vBaseCanvas.clamp(fpX, fpMinX, fpMaxX);
      fpY = vBaseCanvas.clamp(fpY, fpMinY, fpMaxY);

      int fpSkew = vBaseCanvas.intToFP(m_iSkew);
      m_camera.x = vBaseCanvas.mul(fpPixelsWide, fpX) - vBaseCanvas.mul(fpX + fpY, fpSkew);
      m_camera.y = vBaseCanvas.mul(fpPixelsTall, fpY);

      // When the level fits within the view, drawing starts at column or row 0.
      if (m_iLevelWidth > m_iNumTilesVisX)
      {
         m_iFirstTileVisX = vBaseCanvas.clamp(vBaseCanvas.toInt(fpX), 0, m_iLevelWidth - m_iNumTilesVisX);
      }
      else
      {
         m_iFirstTileVisX = 0;
      }
      if (m_iLevelHeight > m_iNumTilesVisY)
      {
         m_iFirstTileVisY = vBaseCanvas.clamp(vBaseCanvas.toInt(fpY), 0, m_iLevelHeight - m_iNumTilesVisY);
      }
      else
      {
         m_iFirstTileVisY = 0;
      }
   }

   /**
    * Fixed-point tile position to integer pixels. With 32x16 tiles and a skew of 4, (2,3) gives x
    * = 64 - 5 * 4 = 44 and y = 48.
    */
   public final void worldToScreen(vVector3 worldPos)
   {
      int fpPixelsWide = vBaseCanvas.intToFP(m_iTilePixelX);
      int fpPixelsTall = vBaseCanvas.intToFP(m_iTilePixelY);
      int fpSkew = vBaseCanvas.intToFP(m_iSkew);
      int fpScreenX = vBaseCanvas.mul(worldPos.x, fpPixelsWide) - vBaseCanvas.mul(worldPos.x + worldPos.y, fpSkew);
      int fpScreenY = vBaseCanvas.mul(worldPos.y, fpPixelsTall);
      m_iWorldToScreenX = vBaseCanvas.toInt(fpScreenX);
      m_iWorldToScreenY = vBaseCanvas.toInt(fpScreenY);
   }

   /**
    * Integer form of worldToScreen: with 32x16 tiles and a skew of 4, tile (1,2) starts at x = 32
    * - 12 = 20 and y = 32.
    */
   private void tileToScreen(int iTileX, int iTileY)
   {
      m_iTileToScreenX = iTileX * m_iTilePixelX - (iTileX + iTileY) * m_iSkew;
      m_iTileToScreenY = iTileY * m_iTilePixelY;
   }

   public final void setTransparentRect(vRect rect)
   {
      m_transparentRect.set(rect);
   }

   /**
    * Needs m_terrainImages set. Example: a 176x208 view, 32x16 tiles and a skew of 4 give 176/28 +
    * 13 * 4 / 28 = 8.14 columns, so 10 with margin, and 13 rows, so 16.
    */
   public final void setViewport(vRect viewport)
   {
      m_viewport.set(viewport);
      m_iTilePixelX = m_terrainImages[0].getWidth();
      m_iTilePixelY = m_terrainImages[0].getHeight();
      m_fpNumTilesVisX = vBaseCanvas.div(m_viewport.dx, m_iTilePixelX - m_iSkew);
      m_fpNumTilesVisY = vBaseCanvas.div(m_viewport.dy, m_iTilePixelY);
      // Account for the horizontal shift of the lower rows.
      m_fpNumTilesVisX += m_fpNumTilesVisY * m_iSkew / (m_iTilePixelX - m_iSkew);
      m_iNumTilesVisX = (m_fpNumTilesVisX >> 16) + 2;
      m_iNumTilesVisY = (m_fpNumTilesVisY >> 16) + 3;
   }

   /**
    * Needs no conversation to be open. A collection ID is replaced by a randomly chosen snippet.
    * Then the default selection is checked, event 1 is sent and the game is paused.
    */
   final public void beginConversationSnippet(Entity pEntity, byte convID, int iDefaultSelection, int iTime) throws IOException
   {
      if (m_pSnippet != null) {
         System.out.println("VASSERT failed ::m_pSnippet == null");
      }
      if (m_pSnippetEntity != null) {
         System.out.println("VASSERT failed ::m_pSnippetEntity == null");
      }
      Definition   definition;
      if ((definition = pEntity.m_definition).isSnippetCollection(convID))
      {
         // Pick a random snippet from the collection.
         ConversationSnippetCollection col;
         if ((col = definition.getSnippetCollection(convID)).getSnippetCount() <= 0)
         {
            System.out.println("VASSERT failed ::col.getSnippetCount() > 0");
         }
         convID = col.getSnippetID(m_tc2.getRandom(col.getSnippetCount()));
      }
      ConversationSnippet   pSnippet;
      pSnippet = definition.getSnippet(convID);
      m_pSnippet = pSnippet;
      m_iSnippetSelection = (byte)iDefaultSelection;

      final byte   condition;
      if ((condition = m_pSnippet.getResponse(m_iSnippetSelection).m_iCondition) != -1)
      {
         // Check to see if the dependency condition passed.
         if (getDependencyTable(condition) == false)
         {
            // If no later response passes, getNextConversationResponse keeps the default
            // selection.
            m_iSnippetSelection = getNextConversationResponse(m_pSnippet, m_iSnippetSelection);
         }
      }

      m_pSnippetEntity = pEntity;
      
      if (iDefaultSelection < 0 || iDefaultSelection >= m_pSnippet.getResponseCount()) {
         System.out.println("VASSERT failed ::iDefaultSelection >= 0 && iDefaultSelection < m_pSnippet.getResponseCount()");
      }
      // Send initial event.
      onConversationSnippetEvent(pSnippet, (byte)1);
      
      // Pause the game.
      pause(true);
   }
   
   /**
    * Bit i of the bits word negates term i, and bit 15 picks OR. Bits 0x0002 over A, B give A AND
    * NOT B; 0x8001 gives NOT A OR B. An empty entry is true under AND and false under OR.
    */
   final public boolean getDependencyTable(byte iDependencyTableID)
   {
      if (iDependencyTableID < 0) {
         System.out.println("VASSERT failed ::iDependencyTableID >= 0");
      }
      if (iDependencyTableID >= m_iDependencyTableSize) {
         System.out.println("VASSERT failed ::iDependencyTableID < m_iDependencyTableSize");
      }
      int              iTableIndex = m_pDependencyTable[iDependencyTableID];
      int              iNumIndices = m_pDependencyTable[iTableIndex + 0];
      int              uiBits;
      // AND, unless bit 0x8000 selects OR; the low bits negate single terms.
      if (((uiBits = m_pDependencyTable[iTableIndex + 1]) & 0x8000) == 0) {
         for (int i = 0; i < iNumIndices; ++i) {
            int iIndex = m_pDependencyTable[iTableIndex + i + 2];
            boolean bLogicalResult = getDependencyIndex(iIndex);
            if ((uiBits & (1 << i)) == 0) {
               if (!bLogicalResult) {
                  return false;
               }
            } else {
               if (bLogicalResult)  {
                  return false;
               }
            }
         }
         return true;
      }
   
      // OR
      for (int i = 0; i < iNumIndices; ++i) {
         int iIndex = m_pDependencyTable[iTableIndex + i + 2];
         boolean bLogicalResult = getDependencyIndex(iIndex);
         if ((uiBits & (1 << i)) == 0) {
            if (bLogicalResult) {
               return true;
            }
         } else {
            if (!bLogicalResult) {
               return true;
            }
         }
      }
      return false;
   }
   
   final public boolean getDependencyIndex(int iDpndIndex)
   {
      if (iDpndIndex < 0) {
         System.out.println("VASSERT failed ::iDpndIndex >= 0");
      }
      if (iDpndIndex >= m_iDependencyIndicesSize) {
         System.out.println("VASSERT failed ::iDpndIndex < m_iDependencyIndicesSize");
      }
      int   iByte = iDpndIndex >> 3;
      int   iBit = iDpndIndex & 7;
      if (((m_pDependencyIndices[iByte] >> iBit) & 1) != 0)
      {
         return true;
      }
      return false;
   }
   
   /**
    * Sets or clears one flag, then reports the new and old values to onDependencyUpdate.
    */
   final public void setDependencyIndex(int iDpndIndex, boolean bValue) throws IOException
   {
      if (iDpndIndex < 0) {
         System.out.println("VASSERT failed ::iDpndIndex >= 0");
      }
      if (iDpndIndex >= m_iDependencyIndicesSize) {
         System.out.println("VASSERT failed ::iDpndIndex < m_iDependencyIndicesSize");
      }
   
      final int   iByte = iDpndIndex >> 3;
      final int   iBit = iDpndIndex & 7;
      final boolean   bOldValue = ((m_pDependencyIndices[iByte] & (1 << iBit)) != 0);
   
      if (bValue) {
         m_pDependencyIndices[iByte] |= (1 << iBit);
      } else {
         m_pDependencyIndices[iByte] &= ~(1 << iBit);
      }
      onDependencyUpdate(iDpndIndex, bValue, bOldValue);
   }
   
   /**
    * Looks up a string in the global property table by index.
    */
   final public String getGlobalPropertyString(int uiStringIndex) {
      return m_globalProperties.getString(uiStringIndex);
   }
   
   final public int getGlobalPropertyInt(int uiCRC32) {
      return m_globalProperties.getInt(uiCRC32);
   }
   
   final public void setGlobalPropertyInt(int uiCRC32, int iValue) {
      m_globalProperties.setInt(uiCRC32, iValue);
   }
   
   final public int getLevelPropertyInt(int uiCRC32) {
      return m_levelProperties.getInt(uiCRC32);
   }
   
   /**
    * Linear search; null tells callers the definition still has to be loaded.
    */
   public final Definition getDefinition(int iDefinitionCRC32)
   {
      Definition pDefinition;
      for (vNode pNode = m_definitionList.m_pFirst; pNode != null; pNode = pNode.m_pNext)
      {
         if ((pDefinition = (Definition) pNode).m_iDefinitionCRC32 == iDefinitionCRC32) {
            return pDefinition;
         }
      }
      return null;
   }
   
   /**
    * m_iSize must match the list, and lists of 0 or 1 entries are left as they are. Each pass
    * merges neighbouring runs of uiSize nodes and rewires both link directions.
    */
   private static void sortEntityList(vLinkedList list) {
      // Bottom-up merge sort of the linked list, highest sort value first.
      for (int uiSize = 1; uiSize < list.m_iSize; uiSize <<= 1) {
         int   qSize;
         vNode  p, q, e;
         
         p = list.m_pFirst;
         list.m_pFirst = null;
         list.m_pLast = null;

         while (p != null) {
            int pSize;
            q = p;
            // Moves q past up to uiSize nodes, counting in pSize how many the first run really
            // has.
            for (qSize = uiSize, pSize = 0; pSize < uiSize && q != null; ++pSize, q = q.m_pNext);

            while (pSize != 0 || (qSize != 0 && q != null)) {
               if (pSize == 0) {
                  e = q;
                  q = q.m_pNext;
                  --qSize;
               } else if (qSize == 0 || q == null) {
                  e = p;
                  p = p.m_pNext;
                  --pSize;
               } else {
                  // On equal sort values the node from the second run goes first, so ties do not
                  // keep their order.
                  if (((Entity)p).m_fpSortValue >
                     ((Entity)q).m_fpSortValue) {
                     e = p;
                     p = p.m_pNext;
                     --pSize;
                  } else {
                     e = q;
                     q = q.m_pNext;
                     --qSize;
                  }
               }
               if (list.m_pLast != null) {
                  e.m_pPrevious = list.m_pLast;
                  list.m_pLast.m_pNext = e;
               } else {
                  list.m_pFirst = e;
               }
               list.m_pLast = e;
            }
            p = q;
         }

         list.m_pFirst.m_pPrevious = null;
         list.m_pLast.m_pNext = null;
      }
   }
   
   /**
    * Same merge as sortEntityList but ascending by ID; <= keeps equal IDs in order.
    */
   private static void sortSectorByID(vLinkedList list) {
      // Bottom-up merge sort of the linked list, ascending by ID.
      for (int uiSize = 1; uiSize < list.m_iSize; uiSize <<= 1) {
         int   qSize;
         vNode  p, q, e;
         
         p = list.m_pFirst;
         list.m_pFirst = null;
         list.m_pLast = null;

         while (p != null) {
            int pSize;
            q = p;
            for (qSize = uiSize, pSize = 0; pSize < uiSize && q != null; ++pSize, q = q.m_pNext);

            while (pSize != 0 || (qSize != 0 && q != null)) {
               if (pSize == 0) {
                  e = q;
                  q = q.m_pNext;
                  --qSize;
               } else if (qSize == 0 || q == null) {
                  e = p;
                  p = p.m_pNext;
                  --pSize;
               } else {
                  if (((Sector)p).m_iID <= ((Sector)q).m_iID) {
                     e = p;
                     p = p.m_pNext;
                     --pSize;
                  } else {
                     e = q;
                     q = q.m_pNext;
                     --qSize;
                  }
               }
               if (list.m_pLast != null) {
                  e.m_pPrevious = list.m_pLast;
                  list.m_pLast.m_pNext = e;
               } else {
                  list.m_pFirst = e;
               }
               list.m_pLast = e;
            }
            p = q;
         }

         list.m_pFirst.m_pPrevious = null;
         list.m_pLast.m_pNext = null;
      }
   }
   
   /**
    * Returns the first later response whose condition is absent or passes, or currentID if there
    * is none.
    */
   private byte getNextConversationResponse(ConversationSnippet pSnippet, byte currentID)
   {
      byte   nextID;
      byte   condition;

      nextID = currentID;
      while (nextID < pSnippet.getResponseCount() - 1)
      {
         ++nextID;
         if ((condition = pSnippet.getResponse(nextID).m_iCondition) == -1 || getDependencyTable(condition))
         {
            // Found a response whose condition is met.
            return nextID;
         }
      }
      return currentID;
   }
   
   /**
    * Backward counterpart of getNextConversationResponse; index 0 is the lowest it reaches.
    */
   private byte getPrevConversationResponse(ConversationSnippet pSnippet, byte currentID)
   {
      byte   prevID;
      byte   condition;

      prevID = currentID;
      while (prevID > 0)
      {
         --prevID;
         if ((condition = pSnippet.getResponse(prevID).m_iCondition) == -1 || getDependencyTable(condition))
         {
            return prevID;
         }
      }
      return currentID;
   }
   
   /**
    * Flag 4 stops a sector from being queued twice. Only regular sectors (flag 2) pass activation
    * on to their neighbours, so portal sectors become active without spreading further.
    */
   private void activateSector(Sector pSector)
   {
      // Flags: 1 = active, 2 = regular sector, 4 = reached by activation.
      if ((pSector.m_iFlags & 1) == 0)
      {
         pSector.m_iFlags |= 1;
         if ((pSector.m_iFlags & 2) != 0)
         {
            for (int i = 0; i < pSector.m_iNumNeighbors; ++i)
            {
               Sector pNeighbor;
               if (((pNeighbor = m_pSectors[pSector.m_iNeighbors[i]]).m_iFlags & 4) == 0)
               {
                  pNeighbor.m_iFlags |= 4;
                  activateSector(pNeighbor);
               }
            }
         }
      }
   }
   
   /**
    * Order matters: portals come first so regular sectors grow around them, the k-d tree is built
    * before the master sector joins, and sorting by ID makes each array index equal the sector's
    * ID.
    */
   private void buildSectorsAndPortals(vLinkedList entities)
   {
      buildPortals(entities);
      buildSectors();
      m_kdTree.build(m_sectors);
      
      sortSectorByID(m_sectors);      
      m_sectors.insertFirst(m_masterSector);
   
      m_pSectors = new Sector[m_sectors.m_iSize];
      if (m_pSectors == null) {
         System.out.println("VASSERT failed ::m_pSectors != null");
      }
      int i = 0;
      for (vNode pNode = m_sectors.m_pFirst; pNode != null; pNode = pNode.m_pNext) {
         Sector pSector = (Sector)pNode;
         m_pSectors[i++] = pSector;
      }
      linkSectors();
   }
   
   /**
    * Each portal entity (flag 0x200) becomes a sector with flag 8 covering its footprint, rows y -
    * height + 1 through y.
    */
   private void buildPortals(vLinkedList entities)
   {
      Entity pEntity;
      
      // Find portal entities.
      for (vNode pNode = entities.m_pFirst; pNode != null; pNode = pNode.m_pNext) {
         if (((pEntity = (Entity)pNode).m_iFlags & 0x200) != 0) {
            Sector pSector = new Sector();
            m_sectors.insertLast(pSector);
            pSector.m_iFlags = 8;
            pSector.m_iNumNeighbors = 0;
            pSector.m_iID = m_sectors.m_iSize;
            pSector.m_area.set(pEntity.m_iTileX, pEntity.m_iTileY - pEntity.m_iHeight + 1, pEntity.m_iWidth, pEntity.m_iHeight);
         }
      }
   }
   
   /**
    * Repeatedly seeds a 1x1 sector on a free tile not yet in any sector, and grows it right, up,
    * down and left while the grown rect stays in the level, over non-blocking tiles and clear of
    * other sectors. It stops when no seed is left.
    */
   private void buildSectors()
   {
      boolean   bStillExpanding;
      boolean   bValid;
      boolean   bDone;
      int      iTileX, iTileY;

      // Fill regions with tempary sectors
      do {
         bDone = false;
         iTileX = iTileY = 0;
         for (int x = 0; x < m_iLevelWidth; ++x) {
            for (int y = 0; y < m_iLevelHeight; ++y) {
               if (doesBlockSector(getTileInfo(x, y)) == false &&
                  getTempSector(x, y) == null) {
                  bDone = true;
                  iTileX = x;
                  iTileY = y;
                  // The break leaves only the row loop, so the seed ends up in the last column
                  // that still has an uncovered free tile.
                  break;
               }
            }
         }
         if (!bDone)
            return;

         Sector pSector = new Sector();
         m_sectors.insertLast(pSector);
         pSector.m_iFlags = 2;
         pSector.m_iNumNeighbors = 0;
         pSector.m_iID = m_sectors.m_iSize;
         pSector.m_area.set(iTileX, iTileY, 1, 1);

         // Grow the sector in each direction while the new area stays free.
         do {
            bStillExpanding = false;
            
            for (int i = 0; i < 4; ++i) {
               m_growRect.set(pSector.m_area);

               switch (i) {
               case 0:
                  ++m_growRect.dx; break;
               case 1:
                  --m_growRect.y; ++m_growRect.dy; break;
               case 2:
                  ++m_growRect.dy; break;
               case 3:
                  --m_growRect.x; ++m_growRect.dx; break;
               }
               bValid = true;
               for (int x = 0; x < m_growRect.dx; ++x) {
                  for (int y = 0; y < m_growRect.dy; ++y) {
                     if (m_growRect.x < 0 || m_growRect.y < 0 ||
                        m_growRect.x + x >= m_iLevelWidth ||
                        m_growRect.y + y >= m_iLevelHeight) {
                        bValid = false;
                        break;
                     }
                     if (doesBlockSector(getTileInfo(m_growRect.x + x, m_growRect.y + y))) {
                        bValid = false;
                        break;
                     }
                  }
               }
               if (bValid) {
                  Sector pCoexists = null;
                  // The growing sector's own overlap is skipped; an overlap with any other sector
                  // rejects the growth.
                  do  {
                     if ((pCoexists = getTempSector(m_growRect, pCoexists)) == null)
                        break;
                  } while (pCoexists == pSector);
                  if (pCoexists != null)
                     bValid = false;
               }
               if (bValid) {
                  bStillExpanding = true;
                  pSector.m_area.set(m_growRect);
               }
            }
         }  while (bStillExpanding);
      } while (bDone);
   }
   
   /**
    * Two rectangles are neighbours when an edge of one touches an edge of the other and their
    * spans overlap. Each pair is checked both ways, so links are symmetric; (0,0,4,3) and
    * (4,1,2,5) are neighbours. A sector holds at most 16 links.
    */
   private void linkSectors()
   {
      Sector   pSectorA, pSectorB;
      vRect    a;
      vRect    b;
      boolean   bAreNeighbors;
      
      for (vNode pA = m_sectors.m_pFirst; pA != null; pA = pA.m_pNext) {
         pSectorA = (Sector)pA;
         
         for (vNode pB = m_sectors.m_pFirst; pB != null; pB = pB.m_pNext) {
            pSectorB = (Sector)pB;
            a = pSectorA.m_area;
            b = pSectorB.m_area;
            bAreNeighbors = false;
            if (a.x == b.x + b.dx || a.x + a.dx == b.x) {
               if (a.y >= b.y && a.y < b.y + b.dy) {
                  bAreNeighbors = true;
               } else if (b.y >= a.y && b.y < a.y + a.dy) {
                  bAreNeighbors = true;
               }
            }
            if (a.y == b.y + b.dy || a.y + a.dy == b.y) {
               if (a.x >= b.x && a.x < b.x + b.dx) {
                  bAreNeighbors = true;
               } else if (b.x >= a.x && b.x < a.x + a.dx) {
                  bAreNeighbors = true;
               }
            }
            if (bAreNeighbors) {
               boolean   bAlreadyNeighbor = false;
               for (int i = 0; i < pSectorA.m_iNumNeighbors; ++i) {
                  if (pSectorA.m_iNeighbors[i] == pSectorB.m_iID) {
                     bAlreadyNeighbor = true;
                     break;
                  }
               }
               if (!bAlreadyNeighbor) {
                  if (pSectorA.m_iNumNeighbors >= 16) {
                     System.out.println("VASSERT failed ::pSectorA.m_iNumNeighbors < Sector.kMaxPortalsPerSector");
                  }
                  pSectorA.m_iNeighbors[pSectorA.m_iNumNeighbors++] = pSectorB.m_iID;
               }
            }
         }
      }
   }
   
   /**
    * Index 0 from the k-d tree means no sector. The area is checked again, so only a sector that
    * really contains the tile is returned.
    */
   final public Sector getSector(int x, int y)
   {
      int iSectorIndex;
      Sector pSector;
      if ((iSectorIndex = m_kdTree.find(x, y)) > 0 && (pSector = m_pSectors[iSectorIndex]).m_area.contains(x, y)) {
         return pSector;
      }
      return null;
   }

   /**
    * Linear search used while building, before the k-d tree exists.
    */
   private Sector getTempSector(int x, int y)
   {
      Sector pSector;
      for (vNode pNode = m_sectors.m_pFirst; pNode != null; pNode = pNode.m_pNext) {
         if ((pSector = (Sector) pNode).m_area.contains(x, y)) {
            return pSector;
         }
      }
      return null;
   }

   /**
    * Passing the previous result continues the search after it, which lets buildSectors skip its
    * own sector.
    */
   private Sector getTempSector(vRect area, Sector pSector)
   {
      vNode pNode;
      if (pSector == null) {
         pNode = m_sectors.m_pFirst;
      } else {
         pNode = pSector.m_pNext;
      }
      for (; pNode != null; pNode = pNode.m_pNext) {
         if ((pSector = (Sector) pNode).m_area.intersects(area)) {
            return pSector;
         }
      }
      return null;
   }

   /**
    * The master sector is never returned by getSector, since that treats index 0 as no sector.
    */
   public final Sector addToMasterSector(Entity pEntity)
   {
      m_masterSector.add(pEntity);
      return m_masterSector;
   }

   /**
    * Only marks the change; the next process call applies it.
    */
   public final void setPortalFocus(Entity pFocus) {
      m_pPortalFocus = pFocus;
      m_bUpdatePortals = true;
   }

   public final void openPortal(Sector pSector) {
      pSector.open();
      m_bUpdatePortals = true;
   }

   public final void closePortal(Sector pSector) {
      pSector.close();
      m_bUpdatePortals = true;
   }

   /**
    * Clears the active and visited bits, activates outward from the focus sector, then forces
    * every portal sector active. pFocus must be in a sector, because its sector is used without a
    * null check.
    */
   public final void updatePortals(Entity pFocus) {
      Sector pSector;
      
      // Deactivate every sector, then activate outwards from the focus' sector.
      for (vNode pNode = m_sectors.m_pFirst; pNode != null; pNode = pNode.m_pNext) {
         pSector = (Sector)pNode;
         pSector.m_iFlags &= ~5;
      }
      Sector pFocusSector = pFocus.m_pSector;
      pFocusSector.m_iFlags |= 4;
      activateSector(pFocusSector);
      // Portal sectors always stay active.
      for (vNode pNode = m_sectors.m_pFirst; pNode != null; pNode = pNode.m_pNext) {
         if (((pSector = (Sector)pNode).m_iFlags & 8) != 0) {
            pSector.m_iFlags |= 1;
         }
      }
   }
   
}
