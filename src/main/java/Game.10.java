import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Game extends Engine
{

    final class PathNode extends vNode
    {

        final void reset()
        {
            m_iParent = kInvalidParent;

            m_iCost = 0;

            m_iHeuristic = 0;

            m_iFlags = 0;
        }

        int m_iFlags = PathNode.kInOpenList;

        static final int kInOpenList = 1 << 1;

        // set once a node has been seen, whether it went to the open or the closed list
        static final int kVisited = 1 << 0;

        /**
         * This is above the highest node index, 224, so it never names a real node.
         */
        static final int kInvalidParent = 16383;

        int m_iParent = 14;

        int m_iCost, m_iHeuristic;

        int m_iX, m_iY;
    };

    final class Path
    {

        protected int[] m_iSteps = new int[32];
    };

    protected static Path s_path;
    protected static vVector3 s_oldPos = new vVector3();
    /**
     * Shared scratch vector, overwritten on every call of object_moveBulletDecals.
     */
    protected static vVector3 s_delta = new vVector3();
    protected static vRect s_carBounds = new vRect();

    static
    {
        new vRect();
    }

    /**
     * Slot 2 holds the first bullet decal, and each decal links to the next through its slot 0.
     * The head is detached first, then every link along the chain is cleared.
     */
    private static void object_killBulletDecals(Entity pEntity)
    throws IOException
    {
        Entity pBullet;
        Entity pNext;

        if ((pBullet = pEntity.getUserEntity(2)) != null)
        {
            pEntity.setUserEntity(2, null);

            do
            {
                pNext = pBullet.getUserEntity(0);
                pBullet.setUserEntity(0, null);

                pBullet = pNext;
            }
            while (pNext != null);
        }
    }

    /**
     * oldPos must be the entity position before its move. Every decal in the chain is shifted by
     * the same delta, and its cache is refreshed because m_position is written directly. Example:
     * an entity moving from (10,5) to (13,5) shifts each decal by (3,0).
     */
    private static void object_moveBulletDecals(Entity pEntity, vVector3 oldPos)
    {
        Entity pBullet;

        if ((pBullet = pEntity.getUserEntity(2)) != null)
        {
            s_delta.x = pEntity.getX() - oldPos.x;
            s_delta.y = pEntity.getY() - oldPos.y;

            do
            {
                vVector3 bulletPos = pBullet.m_position;
                bulletPos.x += s_delta.x;
                bulletPos.y += s_delta.y;
                pBullet.updateCache();
            }
            while ((pBullet = pBullet.getUserEntity(0)) != null);
        }
    }

    /**
     * The weapon bit is set before any ammo check, so a false return for full ammo still leaves
     * the weapon in property 5. Properties 26+, 38+ and 50+ hold a value per weapon, 12 slots each
     * for weapons 0 to 11.
     */
    private static boolean object_weaponPickUp(Entity pEntity, int iWeapon, int iTime)
    {
        int uiAmmo = 0;
        int uiMaxAmmo = 0;
        int uiCurrAmmo = 0;

        int uiWeaponList = 0;
        Game pGame;

        if (pEntity == null)
        {
            // VASSERT checks in this class only print; execution continues past them.
            System.out.println("VASSERT failed ::pEntity != null");
        }

        // only entities of this definition can pick up weapons.
        if (pEntity.m_definition.m_iDefinitionCRC32 != -869587791)
        {
            return false;
        }

        // put weapon on (property 5 is the weapon bitmask).
        uiWeaponList = pEntity.getProperty(5);
        uiWeaponList |= (1 << iWeapon);
        pEntity.setProperty(5, uiWeaponList);


        pGame = (Game) pEntity.m_pEngine;

        uiAmmo = pGame.projectile_getClipSize(iWeapon);
        uiMaxAmmo = pGame.projectile_getMaxAmmo(iWeapon);

        // get current ammo: ammo in the clip plus ammo in reserve.
        uiCurrAmmo = pEntity.getProperty(26 + iWeapon);
        uiCurrAmmo += pEntity.getProperty(38 + iWeapon);

        if (uiCurrAmmo == -1)
        {
            System.out.println("VASSERT failed ::(uiCurrAmmo) != -1");
        }

        if (uiCurrAmmo >= uiMaxAmmo)
        {
            return false;
        }

        // ammo is 0. they need to reload.
        if (uiCurrAmmo == 0)
        {
            // An empty weapon gets a reload deadline of iTime plus the weapon's reload time.
            pEntity.setProperty(50 + iWeapon,
                                pGame.projectile_getReloadTime(iWeapon) + iTime);
        }

        // Example: clip size 10, max 30, property 26 slot 8, reserve 18 gives 26 + 10 = 36, capped
        // to 30, minus 18 leaves 12 stored. Ammo above the maximum is dropped.
        uiCurrAmmo += uiAmmo;
        uiCurrAmmo = Math.min(uiCurrAmmo, uiMaxAmmo);

        // the reserve part stays where it is.
        uiCurrAmmo -= pEntity.getProperty(38 + iWeapon);

        // set ammo.
        pEntity.setProperty(26 + iWeapon, uiCurrAmmo);
        return true;
    }

    static final int[] kObjectFrames =
    {
        16, 17, 19, 5, 18, 15, 11, 13, 12, 2, 14, 10, 255, 1, 0, 255, 3, 4, 255, 7, 24, 255,
        31, 32, 33, 34, 255, 39, 42, 43, 44, 45, 46, 47, 48, 28, 49, 50, 51, 52, 53, 54, 55, 56
    };

    // right, up, down, left. Not clockwise.
    protected static final int[][] kFacingOffsets =
    {
        {1, 0},// right
        {0, -1},// up
        {0, 1}, // down
        {-1, 0}, // left
    };

    /**
     * Random mission data struct.
     */
    final class RandomMissionDataStruct
    {
        byte iLevel;
        int iSpawnType;
        byte iName;
        int iDispatcherSnippet;
        byte iEvidenceDropType;
        int iEnemy[] = new int[8];
        byte iFaction[] = new byte[8];

    };
    private int m_iPathfindingGridSize = 15;

    private void pathfindingInit()
    {
        int iX = 0, iY = 0;
        int i = 0;

        // Nodes are laid out row by row, so index i holds x = i % 15 and y = i / 15. Index 17 is
        // (2,1).
        for (i = 0; i < (15 * 15); i++)
        {
            m_pathNodes[i] = new PathNode();

            // reset overrides the field initialisers, so every node starts with flags 0 and parent
            // kInvalidParent.
            m_pathNodes[i].reset();

            m_pathNodes[i].m_iX = iX;
            m_pathNodes[i].m_iY = iY;

            if (++iX >= 15)
            {
                iX = 0;
                iY++;
            }
        }

        s_path = new Path();

        m_bPathReady = false;
    }

    /**
     * Must be paired with pathfindingEnd; m_bPathReady flags a begin without a matching end.
     * Always returns true.
     */
    private boolean pathfindingBegin(int iGridSize)
    {
        if (m_bPathReady)
        {
            System.out.println("VASSERT failed ::!m_bPathReady");
        }

        // Node indices use a fixed row stride of 15, so iGridSize must not exceed 15 for local
        // coordinates to map to their own node.
        m_iPathfindingGridSize = iGridSize;
        m_bPathReady = true;
        return m_bPathReady;
    }

    /**
     * Resets only nodes that sit on the open or closed list; the search puts every node it touches
     * on one of them.
     */
    private void pathfindingEnd()
    {
        PathNode pNode;

        while (!m_openList.isEmpty())
        {
            pNode = (PathNode) m_openList.removeFirst();

            pNode.reset();
        }

        while (!m_closedList.isEmpty())
        {
            pNode = (PathNode) m_closedList.removeFirst();

            pNode.reset();
        }

        m_bPathReady = false;
    }


    // For pathfindingSearch

    private PathNode m_fakePathNode = new PathNode();

    protected static vVector3 s_speed = new vVector3();
    protected static vVector3 s_v = new vVector3();
    protected static vVector3 s_vProjPos = new vVector3();
    protected static vVector3 s_dmgPos = new vVector3();
    protected static vVector3 s_expPos = new vVector3();
    protected static vVector3 s_positionVect = new vVector3();

    private boolean pathfindingSearch(Entity pEntity, int iDstX, int iDstY, Path path)
    {
        int dx, dy;
        int iMaxX, iMaxY;
        PathNode pParent;
        PathNode pNode, pStartNode;

        int iParentIndex;
        int iIndex, iX, iY;
        int i;

        // get entity xy coordinate.
        m_iPathfindingSrcX = pEntity.m_iTileX;
        m_iPathfindingSrcY = pEntity.m_iTileY;

        // When the destination is occupied, the free neighbour closest to the source by squared
        // distance is used instead. On a tie the first one in kFacingOffsets order wins, because
        // the test is strict.
        if (areTilesOccupied(iDstX, iDstY))
        {
            int iClosestAlternative = Integer.MAX_VALUE;

            for (i = 0; i < 4; i++)
            {
                iX = iDstX + kFacingOffsets[i][0];
                iY = iDstY + kFacingOffsets[i][1];

                if (areTilesOccupied(iX, iY) == false)
                {
                    int iDX = m_iPathfindingSrcX - iX;
                    int iDY = m_iPathfindingSrcY - iY;

                    int iDstSq = (iDX * iDX) + (iDY * iDY);

                    if (iDstSq < iClosestAlternative)
                    {
                        m_iPathfindingDstX = iX;
                        m_iPathfindingDstY = iY;
                        iClosestAlternative = iDstSq;
                    }
                }
            }

            if (iClosestAlternative == Integer.MAX_VALUE)
            {
                // no free tiles.

                return (false);
            }
        }
        else
        {
            m_iPathfindingDstX = iDstX;
            m_iPathfindingDstY = iDstY;
        }

        // This also catches an occupied destination whose chosen free neighbour is the source tile
        // itself.
        if (m_iPathfindingSrcX == m_iPathfindingDstX && m_iPathfindingSrcY == m_iPathfindingDstY)
        {
            System.out.println("Source and destination are the same...");
            return (false);
        }

        // the search grid is centred on the box around source and destination.
        if (m_iPathfindingSrcX <= m_iPathfindingDstX)
        {
            m_iPathfindingMinX = m_iPathfindingSrcX;

            iMaxX = m_iPathfindingDstX;
        }
        else
        {
            m_iPathfindingMinX = m_iPathfindingDstX;

            iMaxX = m_iPathfindingSrcX;
        }

        if (m_iPathfindingSrcY <= m_iPathfindingDstY)
        {
            m_iPathfindingMinY = m_iPathfindingSrcY;

            iMaxY = m_iPathfindingDstY;
        }
        else
        {
            m_iPathfindingMinY = m_iPathfindingDstY;

            iMaxY = m_iPathfindingSrcY;
        }

        dx = (iMaxX - m_iPathfindingMinX);
        dy = (iMaxY - m_iPathfindingMinY);

        // Both spans must be below the grid size so the box fits with room to centre it.
        if (dx >= m_iPathfindingGridSize || dy >= m_iPathfindingGridSize)
        {
            System.out.println("WARNING . entity is too far away from destination.");
            return (false);
        }

        // This centres the box in the grid, and both endpoints stay inside because ((size - d) >>
        // 1) + d stays below size when d < size. Example: source x 20, destination x 26, size 15
        // gives dx 6, min x 20 - 4 = 16, and local x 4 and 10.
        m_iPathfindingMinX -= (m_iPathfindingGridSize - dx) >> 1;

        m_iPathfindingMinY -= (m_iPathfindingGridSize - dy) >> 1;

        // translate source and destination.
        m_iPathfindingSrcX -= m_iPathfindingMinX;
        m_iPathfindingSrcY -= m_iPathfindingMinY;

        m_iPathfindingDstX -= m_iPathfindingMinX;
        m_iPathfindingDstY -= m_iPathfindingMinY;

        pStartNode = m_pathNodes[m_iPathfindingSrcY * 15 + m_iPathfindingSrcX];

        // the source node starts in the open list.
        pStartNode.m_iFlags = PathNode.kInOpenList | PathNode.kVisited;

        // These hold only if the previous search was closed with pathfindingEnd, which resets
        // every node left on a list.
        if (pStartNode.m_iParent != PathNode.kInvalidParent)
        {
            System.out.println("VASSERT failed ::pStartNode.m_iParent == kInvalidParent");
        }

        if (pStartNode.m_iCost != 0)
        {
            System.out.println("VASSERT failed ::pStartNode.m_iCost == 0");
        }

        if (pStartNode.m_iHeuristic != 0)
        {
            System.out.println("VASSERT failed ::pStartNode.m_iHeuristic == 0");
        }

        m_openList.insertLast(pStartNode);

        do
        {
            pParent = (PathNode) m_openList.removeFirst();

            if (pParent == null)
            {
                System.out.println("VASSERT failed ::pParent != null");
            }

            if ((pParent.m_iFlags & PathNode.kInOpenList) == 0)
            {
                System.out.println("VASSERT failed ::(pParent.m_iFlags & PathNode.kInOpenList) != 0");
            }

            pParent.m_iFlags &= ~PathNode.kInOpenList;

            // if we are at our destination, then we are done.
            if (pParent.m_iX == m_iPathfindingDstX && pParent.m_iY == m_iPathfindingDstY)
            {
                // The destination node goes back on the open list so that pathfindingEnd, which
                // resets only nodes found on the two lists, also clears its flags and parent
                // before the next search.
                m_openList.insertLast(pParent);

                boolean bBuildPath;

                bBuildPath = pathfinding_buildPath(pParent, path);

                return (bBuildPath);
            }

            iParentIndex = pParent.m_iY * 15 + pParent.m_iX;

            for (i = 0; i < 4; i++)
            {
                iX = pParent.m_iX + kFacingOffsets[i][0];
                iY = pParent.m_iY + kFacingOffsets[i][1];

                // Neighbours are bounded by the grid size, not by 15.
                if (iX < 0 || iX >= m_iPathfindingGridSize || iY < 0 || iY >= m_iPathfindingGridSize)
                {
                    continue;
                }

                iIndex = iY * 15 + iX;

                pNode = m_pathNodes[iIndex];

                if (areTilesOccupied(m_iPathfindingMinX + iX, m_iPathfindingMinY + iY))
                {
                    // An occupied tile is marked visited and parked on the closed list, so it is
                    // tested once per search and is still reset by pathfindingEnd.
                    if ((pNode.m_iFlags & PathNode.kVisited) == 0)
                    {
                        pNode.m_iFlags |= PathNode.kVisited;
                        m_closedList.insertLast(pNode);
                    }

                    continue;
                }

                if ((pNode.m_iFlags & PathNode.kVisited) == 0)
                {
                    pNode.m_iFlags |= PathNode.kVisited | PathNode.kInOpenList;
                    // The parent must be set before scoring, because
                    // pathfinding_calculateHeuristic reads the parent's and grandparent's cost
                    // through it.
                    pNode.m_iParent = iParentIndex;
                    pNode.m_iHeuristic = pathfinding_calculateHeuristic(pNode);
                    pathfinding_insertSort(m_openList, pNode);
                    continue;
                }

                // A visited node that is off the open list is either closed or an occupied tile,
                // and it is never reopened.
                if ((pNode.m_iFlags & PathNode.kInOpenList) == 0)
                {
                    continue;
                }

                // A scratch node is scored so that pNode keeps its stored parent and score unless
                // the new score is lower. An improved node is removed and reinserted to keep the
                // open list sorted.
                m_fakePathNode.m_iParent = iParentIndex;
                m_fakePathNode.m_iX = pParent.m_iX;
                m_fakePathNode.m_iY = pParent.m_iY;

                m_fakePathNode.m_iHeuristic = pathfinding_calculateHeuristic(m_fakePathNode);

                if (m_fakePathNode.m_iHeuristic < pNode.m_iHeuristic)
                {
                    pNode.m_iParent = iParentIndex;
                    pNode.m_iHeuristic = m_fakePathNode.m_iHeuristic;
                    m_openList.remove(pNode);
                    pathfinding_insertSort(m_openList, pNode);
                }
            }

            m_closedList.insertLast(pParent);
        }
        while (m_openList.isEmpty() == false);

        return (false);
    }

    /**
     * Walks parent links back from the destination to the node whose parent is the start, and
     * writes only that first step into m_iSteps[0]. The start is the one node with kInvalidParent,
     * because every node reached through the open list gets a parent. Always returns true.
     */
    private boolean pathfinding_buildPath(PathNode pLastNode, Path path)
    {
        PathNode pStartNode = m_pathNodes[m_iPathfindingSrcY * 15 + m_iPathfindingSrcX];

        PathNode pNode = pLastNode;

        if (pStartNode == pNode)
        {
            System.out.println("VASSERT failed ::pStartNode != pNode");
        }

        for (;;)
        {
            if (pNode.m_iParent == PathNode.kInvalidParent)
            {
                System.out.println("VASSERT failed ::pNode.m_iParent != kInvalidParent");
            }

            PathNode pParent = m_pathNodes[pNode.m_iParent];

            if (pParent.m_iParent == PathNode.kInvalidParent)
            {
                // pParent is the start node, pNode is the first step.
                if (pParent.m_iX != pNode.m_iX)
                {
                    // The four step codes are 1 + 64 * i, where i is the direction's index in
                    // kFacingOffsets: right 1, up 65, down 129, left 193.
                    if (pParent.m_iX < pNode.m_iX)
                    {
                        path.m_iSteps[0] = 1;
                    }
                    else
                    {
                        path.m_iSteps[0] = 193;
                    }
                }
                else
                {
                    if (pParent.m_iY < pNode.m_iY)
                    {
                        path.m_iSteps[0] = 129;
                    }
                    else
                    {
                        path.m_iSteps[0] = 65;
                    }
                }

                break;
            }

            pNode = pParent;
        }

        return (true);
    }

    /**
     * Returns the path cost plus the Manhattan distance to the destination, and stores the cost in
     * pNode.m_iCost as a side effect. A step whose grandparent differs from the node on both axes
     * costs 8 instead of 1. Example: grandparent (2,2), parent (3,2), node (3,3) gives dx -1, dy
     * -1, so it costs 8.
     */
    private int pathfinding_calculateHeuristic(PathNode pNode)
    {
        int iCost;

        int dx, dy;

        if (pNode == null)
        {
            System.out.println("VASSERT failed ::pNode != null");
        }

        if (pNode.m_iParent == PathNode.kInvalidParent)
        {
            System.out.println("VASSERT failed ::pNode.m_iParent != kInvalidParent");
        }

        PathNode pParent = m_pathNodes[pNode.m_iParent];

        iCost = pParent.m_iCost;

        if (pParent.m_iParent == PathNode.kInvalidParent)
        {
            iCost += 1;
        }
        else
        {
            PathNode pGrandParent;

            pGrandParent = m_pathNodes[pParent.m_iParent];

            dx = pGrandParent.m_iX - pNode.m_iX;
            dy = pGrandParent.m_iY - pNode.m_iY;

            if (dx != 0 && dy != 0)
            {
                // a turn costs more than going straight.
                iCost += 8;
            }
            else
            {
                iCost += 1;
            }
        }

        pNode.m_iCost = iCost;

        int iETA = Math.abs(pNode.m_iX - m_iPathfindingDstX) + Math.abs(pNode.m_iY - m_iPathfindingDstY);

        return (iCost + iETA);
    }

    /**
     * Inserts before the first node whose score is greater or equal, so among equal scores the
     * newest node comes first. Example: scores 3,5,7 plus a new 5 give 3, new 5, 5, 7.
     */
    private static void pathfinding_insertSort(vLinkedList pList, PathNode pInsert)
    {
        if (pList == null)
        {
            System.out.println("VASSERT failed ::pList != null");
        }

        if (pInsert == null)
        {
            System.out.println("VASSERT failed ::pInsert != null");
        }

        vNode pListNode;
        PathNode pNode;

        // list is ordered low to high heuristic.
        for (pListNode = pList.m_pFirst; (pListNode != null); pListNode = pListNode.m_pNext)
        {
            pNode = (PathNode) pListNode;

            if (pNode.m_iHeuristic >= pInsert.m_iHeuristic)
            {
                break;
            }
        }

        if (pListNode != null)
        {
            pList.insertBefore(pInsert, pListNode);

            return;
        }

        pList.insertLast(pInsert);
    }

    /**
     * Weapon indices run 0 to 11. The getters read these m_kWeaponData columns: 8 reload time, 2
     * range, 7 clip size, 9 max ammo, 10 burst count.
     */
    public final int projectile_getReloadTime(int iWeapon)
    {
        if (iWeapon < 0 || iWeapon >= 12)
        {
            System.out.println("VASSERT failed ::iWeapon >= kWeaponType_None && iWeapon < kWeaponType_Count");
        }

        return m_kWeaponData[iWeapon][8];
    }

    private int projectile_getRange(int iWeapon)
    {
        if (iWeapon < 0 || iWeapon >= 12)
        {
            System.out.println("VASSERT failed ::iWeapon >= kWeaponType_None && iWeapon < kWeaponType_Count");
        }

        return m_kWeaponData[iWeapon][2];
    }

    public final int projectile_getClipSize(int iWeapon)
    {
        if (iWeapon < 0 || iWeapon >= 12)
        {
            System.out.println("VASSERT failed ::iWeapon >= kWeaponType_None && iWeapon < kWeaponType_Count");
        }

        return m_kWeaponData[iWeapon][7];
    }

    public final int projectile_getMaxAmmo(int iWeapon)
    {
        if (iWeapon < 0 || iWeapon >= 12)
        {
            System.out.println("VASSERT failed ::iWeapon >= kWeaponType_None && iWeapon < kWeaponType_Count");
        }

        return m_kWeaponData[iWeapon][9];
    }

    private int projectile_getBurstCount(int iWeapon)
    {
        if (iWeapon < 0 || iWeapon >= 12)
        {
            System.out.println("VASSERT failed ::iWeapon >= kWeaponType_None && iWeapon < kWeaponType_Count");
        }

        return m_kWeaponData[iWeapon][10];
    }

    /**
     * Unknown weapon numbers are logged and give 0, which is distinct from the -1 and 1 groups.
     */
    public static int projectile_getAttackType(int iSelectedWeapon)
    {
        switch (iSelectedWeapon)
        {
            case 0:
            case 6:
            case 7:
            case 11:
                return -1;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
                return 1;

            default:
                System.out.println("character_getAttackType . unknown weapon type.");
                System.out.println("VASSERT failed ::false");
                return 0;
        }
    }

    protected TC2App m_tc2;
    Image m_bossArrowImage, m_spConvBubbleImage;
    // X and Y reference offsets per object frame
    private static final byte[] m_aiObjectRefX =
    {
        -2, 0, 0, -1, -3, -3, 5, 0, 6, 6, 0, 0, 0, 0, 0, -2, 0, 0, 0, -6, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 24, 24, 0, -4, 2, -3, 0, 0, 0, 0, 0, -4, -1, 0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final byte[] m_aiObjectRefY =
    {
        23, 23, 37, 25, 26, 17, 90, 34, 48, 48, 46, 26, 26, 26, 18, 33, 28, 49, 36, 17, 50,
        50, 50, 50, 12, 66, 66, 66, 45, 63, 63, 36, 27, 26, 32, 50, 50, 50, 50, 24, 43, 27, 47, 23, 13, 13, 13,
        13, 13, 9, 7, 9, 9, 18, 12, 9, 0
    };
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
    protected int m_iBeginLevel;
    public int m_iCurrentInventorySelection;
    protected boolean m_bLevelLoadedInitialized;
    public boolean m_bIsNewGame;
    public long m_iFileTime;
    int m_iCurrentSlotIndex;
    public Entity m_pPlayerEntity;
    Entity m_pCamFocusEntity;
    Entity[] m_pRandomEntities;
    int m_iShakeCameraUntil;
    int m_fpCameraX;
    int m_fpCameraY;
    public int m_iCurrentInventoryList;
    boolean m_bShowMapWindow;
    boolean m_bShowArmory;
    boolean m_bShowTraining;
    boolean m_bShowPawnShop;
    boolean m_bShowEvidencePawnShop;
    boolean m_bShowPayrollClerk;
    boolean m_bShowEvidenceClerk;
    int m_iPreviousLevel;
    public int m_iCurrentLevel;
    int m_iDeferredLevelRequest;
    int m_iDeferredSpawnPoint;
    int m_iLevelLoaded;
    int m_iStoryLineMission;
    boolean m_bDeferredMapWindow;
    boolean m_bExit;
    int[] m_iRandomMissions;
    int[] m_iRandomMissionPins;
    int m_iCurrentRandomMission;
    public int m_iDisplayObjectiveCompleteUntil;
    public int m_iDisplayMissionSuccessUntil;
    public int m_iDisplayMissionFailureUntil;
    int m_iSelectWeaponKeyStartTime;
    boolean m_bHoldingSelectWeaponKey;
    boolean m_bHoldingCuffsKey;
    public String m_szName;
    int[] m_iNotifactionStringIDs;
    int m_iCurrentNotificationID;
    public int m_iDisplayNotificationTime;
    public int m_iScrollingState;
    int m_iCheatFlags;
    public boolean m_bHideNotificationWindow;
    public boolean m_bResetPointText;
    private static final byte[] terrainImageMap =
    {
        0, 1, 2,
        3, 4, 5,
        3, 4, 5,
        3, 4, 5,
        6, 7, 8,
        9, 10, 11,
        12, 13, 14,
        15, 16, 17,
        17, 17, -1,
        18, 18, 18,
        19, 20,
    };
    PathNode[] m_pathNodes;
    vLinkedList m_openList,  m_closedList;
    int m_iPathfindingSrcX,  m_iPathfindingSrcY,  m_iPathfindingDstX,  m_iPathfindingDstY;
    /**
     * These give the world tile of local cell (0,0); local coordinates plus these are what
     * areTilesOccupied receives.
     */
    int m_iPathfindingMinX,  m_iPathfindingMinY;
    boolean m_bPathReady;
    protected static vRect s_r2 = new vRect();
    private static int m_iTileX,  m_iTileY,  m_iOutX,  m_iOutY;
    private static boolean m_bCrouchedOnly;
    vBitmapFont m_font;
    Image[] m_terrainImages;
    Image[] m_objectImages;
    vSprite m_weaponSprite;
    vSprite m_decalSprite;
    vSprite m_npcSprite;
    vSprite[] m_characterSprites;
    vSprite[] m_legSprites;
    int m_iWeaponSpriteFile;
    int m_iWeaponSpriteImage;
    int m_iWeaponSpriteData;
    int m_iDecalSpriteFile;
    int m_iDecalSpriteImage;
    int m_iDecalSpriteData;
    int[] m_iTorsoSpriteFile;
    int[] m_iTorsoSpriteImage;
    int[] m_iTorsoSpriteData;
    int[] m_iLegSpriteFile;
    int[] m_iLegSpriteImage;
    int[] m_iLegSpriteData;
    int[] m_iTorsoSpritePal;
    int[] m_iLegSpritePal;
    RandomMissionDataStruct[] m_kRandomMissionData;
    int[][] m_kWeaponData;
    short[][] m_kLevelExpTotals;
    protected static vRect m_paintRectA = new vRect();
    protected static vRect m_paintRectB = new vRect();
    protected vVector3 m_position;
    private vVector3 m_velocity;
    protected static vVector3 s_origin = new vVector3();
}
