/**
 * Two-axis tree over Sector rectangles. Each leaf holds a sector's m_iID, and a sector crossing a
 * splitter sits under both children.
 */
public final class KDTree2D
{
    public final class Node
    {
        public int m_iSplitter;		// splitting coordinate on the node's axis
        public int m_iFrontChild;	// > 0: node index + 1, < 0: negated leaf ID, 0: none
        public int m_iBackChild;	// > 0: node index + 1, < 0: negated leaf ID, 0: none
    };

    /**
     * allocateNode never hands out slot 0, so real nodes start at index 1.
     */
    protected Node[]		m_pNodeBuffer;
    protected int			m_iBufferSize;
    /**
     * Index of the last allocated node, not of the next free one.
     */
    protected int			m_iWaterMarker;	// index of end of contigouis free space
    protected int			m_iRootIndex;
    /**
     * Summed over all levels. Only clear() resets it, so a second build adds to the old total.
     */
    protected int			m_iNumSplits;

    // Build KDTree from the contents of the given vLinkedList.  The vLinkedList must
    // contain Sectors and the user must have previously initialized the vRects for
    // each of the nodes.  Once build is called the tree remains valid 'until' a call
    // is made to clear, or another call to build.
    //
    // NOTE: clear() should be called before calling build more than once.
    //
    // NOTE: the method used to build the KDTree does not create a balanced KDTree
    //		 but instead tries to minimize intersections.
    public final void build ( vLinkedList pSrcList )
    {
        // Only prints. The old buffer is replaced anyway, and m_iNumSplits keeps its previous
        // total.
        if (m_pNodeBuffer != null) { System.out.println("VASSERT failed ::m_pNodeBuffer == null"); }

        m_iWaterMarker      = 0;

        // 2n-1 plus 32 slots: 10 sectors give 19 + 32 = 51.
        m_iBufferSize		= (pSrcList.m_iSize<<1)-1 + 32;
        m_pNodeBuffer		= new Node[m_iBufferSize];
        if (m_pNodeBuffer == null ){ System.out.println("VASSERT failed ::m_pNodeBuffer != null"); }
        
        for (int i=0; i<m_iBufferSize; i++)
        {
            // Every slot is filled up front, so getNode never returns null within range. Slot 0
            // stays all zeros.
            m_pNodeBuffer[i] = new Node();
        }

        // Stored as node index + 1, like the child links. An empty list yields 1, which points at
        // the all-zero slot 0, so find then returns 0.
        m_iRootIndex        = 1+buildSubtree( pSrcList, 0, false );

        // Leaves may outnumber sectors, because a crossing sector is placed on both sides. Fewer
        // leaves means a sector was lost.
        if ( getNumberLeaves( m_iRootIndex ) < pSrcList.m_iSize ) { System.out.println("VASSERT failed ::getNumberLeaves( m_iRootIndex ) >= srcList.getSize()"); }
    }


    // Free all memory associated with KDTree
    public final void clear()
    {
        m_pNodeBuffer      = null;
        m_iBufferSize      = 0;
        m_iWaterMarker     = 0;
        m_iRootIndex       = 0;
        m_iNumSplits       = 0;
    }

    // Returns the user data (leaf ID) of the first leaf reached for
    // the given point, or 0 if no leaf is reached.  A point on an
    // edge or corner may lie in several leaves; the first one found
    // is returned.
    public final int find( int iX, int iY )
    {
        int[] pFindArray = { iX,iY };

        int iNodeIndex = m_iRootIndex;
        // The root splits on x, and the axis flips each level, matching iDepth & 1 in
        // buildSubtree.
        int iAxis = 0;

        while ( iNodeIndex != 0 )
        {
            // If a leaf... iNodeIndex is < 0
            if (iNodeIndex > 0)
            {
                Node pNode = getNode( iNodeIndex-1 );

                // A coordinate equal to the splitter goes to the front child.
                if ( pFindArray[iAxis] < pNode.m_iSplitter )
                {
                    iNodeIndex = pNode.m_iBackChild;
                }
                else
                {

                    iNodeIndex = pNode.m_iFrontChild;
                }

                iAxis ^= 1;
            }
            else
            {
                // Return the UserData if found
                return -iNodeIndex;
                
            }
        }
        return 0;
    }

    // Get the node based on its index.. the first node is index 0
    private Node getNode( int iIndex )
    {
        // Only prints. The array access below still throws for a bad index.
        if ( iIndex < 0 ) { System.out.println("VASSERT failed ::iIndex >= 0"); }
        if ( iIndex >= m_iBufferSize ) { System.out.println("VASSERT failed ::iIndex < m_iBufferSize");}
        if ( m_pNodeBuffer == null ) { System.out.println("VASSERT failed ::m_pNodeBuffer != null"); }
        return m_pNodeBuffer[iIndex];
    }

    // Returns the number of leaves under the given node
    private int getNumberLeaves( int iIndex )
    {
        // Counts a sector once for each leaf it occupies.
        if (iIndex > 0)
        {
            Node pNode = getNode( iIndex-1 );
            return (getNumberLeaves(pNode.m_iFrontChild) + getNumberLeaves(pNode.m_iBackChild));
        }
        else if (iIndex < 0)
        {
            return(1);
        }
        else
        {
            return(0);
        }
    }

    // Builds the Subtree consisting of all objects in the given list
    // and returns the index of the root node of the subtree.  bStuck
    // tells that the parent could not shrink this list on its axis.
    //
    private int buildSubtree( vLinkedList q, int iDepth, boolean bStuck )
    {
        // if there are no more objects left in the list
        // then there is no additional Subtree to build.
        if ( q.isEmpty() ) { return(0); }

        // There should always be at least two objects left in
        // the list else we should have a leaf.
        if ( q.m_iSize <= 1)  { System.out.println("VASSERT failed ::q.getSize() > 1");  }

        // List used to collect the objects on one side of the chosen
        // splitter; these are then used to build the Subtree on that side.
        vLinkedList subList;

        // bestSplitterValue is the plane in the form of a single
        // coordinate while pBestSrc is the Source Object.
        int iBestSplits             = Integer.MAX_VALUE;
        // Starting at MAX_VALUE means the first candidate is always taken, so pBestSrc is set
        // whenever the list is non-empty.
        int iBestBalanceDifference  = Integer.MAX_VALUE;
        int iBestSplitterValue      = Integer.MAX_VALUE;
        Sector pBestSrc     = null;

        // A ray can only be comprised of either a horizontal or
        // vertical line.  Thus any node that will represent our
        // line/plane will either have a horizontal, or a vertical
        // component to it. iAxis (lowest bit of the depth) tells
        // which: 0 = vertical splitter (x), 1 = horizontal splitter (y).
        //
        int iAxis = (iDepth&1);

        // Loop through all objects in list.  Each object will act as a plane
        // dividing all objects in the list into two lists... back/front lists.
        // For now all we do is count the number in each list, if our results are
        // better than previous ones we store the results for later use.
        vNode nSplitter;
        // Every sector offers two candidate splitters on the current axis: its low edge and its
        // high edge.
        for ( nSplitter = q.m_pFirst; nSplitter != null; nSplitter = nSplitter.m_pNext )
        {
            // Loop through both sides of the Splitting Object
            // Node (i.e. left, or right, top or bottom sides).
            //
            for (int iSide=0; iSide<2; iSide++)
            {
                Sector pKDSplitter = (Sector)nSplitter;

                // iSplits is the number of nodes that this splitter
                // intersects. Ideally we would always create a clean
                // split where there are ZERO splits, but due to real-world
                // issues is isn't always possible.
                int iSplits = 0, iBackSideCount = 0, iFrontSideCount = 0;

                vRect kSplitterRect = pKDSplitter.m_area;
                int iSplitterValue;
                                    
                // If we're talking about the left or top side...
                if (0 == iSide)
                {
                    // Vertical splitter
                    if (0 == iAxis)
                    {
                        iSplitterValue = kSplitterRect.x;
                    }
                    // Horizontal splitter
                    else
                    {
                        if (1 != iAxis) { System.out.println("VASSERT failed ::iAxis == 1"); }
                        iSplitterValue = kSplitterRect.y;
                    }
                }
                // Else the right or bottom...
                else
                {
                    if (1 != iSide) { System.out.println("VASSERT failed ::iSide == 1"); }

                     // Vertical splitter
                    if (0 == iAxis)
                    {	
                        iSplitterValue = (kSplitterRect.x+kSplitterRect.dx);
                    }
                    // Horizontal splitter
                    else
                    {
                        if (1 != iAxis) { System.out.println("VASSERT failed ::iAxis == 1"); }
                        iSplitterValue = (kSplitterRect.y+kSplitterRect.dy);
                    }
                }

                // For all Nodes in list.
                vNode nNode;
                for ( nNode = q.m_pFirst; nNode!= null; nNode = nNode.m_pNext)
                {
                    vRect kCompareRect;
                    Sector pKDCompare  = (Sector)nNode;


                    // Get the line/rect of the KDNode that we want
                    // to compare to.
                    kCompareRect = pKDCompare.m_area;

                    // Switch to determine if we're going to be
                    // working with a vertical or horizontal plane.
                    int iIncrementCount = 0;

                    // A rect counts as front if its far edge passes the splitter and as back if
                    // its near edge lies before it. Both means it is cut. With splitter 10, x=5
                    // and dx=10 counts on both sides and as a split, while x=10 counts front only.
                    switch (iAxis)
                    {
                    // normal pointing right or left
                    case 0:
                        // normal pointing right
                       if ( ( kCompareRect.x+kCompareRect.dx) > iSplitterValue )
                       {
                            iIncrementCount++;
                            iFrontSideCount++;									
                       }	
                       if ( kCompareRect.x < iSplitterValue )
                       {		
                            iIncrementCount++;
                            iBackSideCount++;
                       }
                       break;
                            
                    // normal pointing top or bottom
                    case 1:
                        if ( ( kCompareRect.y + kCompareRect.dy) > iSplitterValue )
                        {
                            iIncrementCount++;		
                            iFrontSideCount++;
                        }		
                        if ( kCompareRect.y < iSplitterValue )
                        {			
                            iIncrementCount++;	
                            iBackSideCount++;
                        }
                        break;
                    }

                    // If the object resides on both sides of the plane
                    // than we have to count this as a split.
                    if ( iIncrementCount == 2 )
                    {	
                        iSplits++;
                    }
                }

                // Check our current splitter node for
                // better results than previous.  That means
                // less intersections, more evenly split
                // front and back objects.
                int iBalanceDifference;                    
                // The score is the side imbalance plus twice the cuts, so one cut costs as much as
                // an imbalance of two. Front 4, back 3 and 1 cut score 1 + 2 = 3. Ties go to fewer
                // cuts, then to the earlier candidate. A splitter with an empty side divides
                // nothing, so twice the count is added: it wins only when every splitter does so.
                if ( ( iBalanceDifference = 
                        (Math.abs( iFrontSideCount - iBackSideCount ) + (iSplits<<1))
                        + ((iFrontSideCount == 0 || iBackSideCount == 0) ? (q.m_iSize<<1) : 0)) < iBestBalanceDifference
                        || ( iBalanceDifference == iBestBalanceDifference && iSplits < iBestSplits ) )
                {
                        iBestSplitterValue	= iSplitterValue;
                        iBestBalanceDifference = iBalanceDifference;
                        iBestSplits = iSplits;
                        pBestSrc = pKDSplitter;
                }
            }	
        }

        // At this point we should have the the best results
        if ( pBestSrc == null ) { System.out.println("VASSERT failed ::pBestSrc != null"); }

        m_iNumSplits += iBestSplits;

        // Allocate a new node using index
        int iBestNodeIndex = allocateNode();
        Node pBestNode = getNode( iBestNodeIndex );

        // Store the current best
        pBestNode.m_iSplitter = iBestSplitterValue;

        // Move all objects on the front side of the split plane
        // into the sub-list.
        subList = new vLinkedList();

        vNode n, next;
        // next is read first because n moves to subList inside the loop.
        for ( n = q.m_pFirst; n != null ; n = next)
        {
            next = n.m_pNext;
            Sector pKDNode  = (Sector)n;

            if (0 == iAxis)
            {
                // This test must match the front count in the scoring loop, or the built tree will
                // not match the chosen score.
                if ((pKDNode.m_area.x + pKDNode.m_area.dx) > iBestSplitterValue)
                {
                    // Put node in subList...
                    q.remove( n );
                    subList.insertLast( pKDNode );
                }
            }
            else 
            {
                if (1 != iAxis) { System.out.println("VASSERT failed ::iAxis == 1");}

                 if ((pKDNode.m_area.y + pKDNode.m_area.dy) > iBestSplitterValue)
                {
                    // Put node in subList...
                    q.remove( n );
                    subList.insertLast( pKDNode );
                }
            }
        }

        // If more than one item left in sublist...
        // Build recursively the sublist.  An empty q means the sublist
        // holds them all; after the parent did the same on the other
        // axis, no splitter can part them, so the first becomes the leaf.
        if ((subList.m_iSize) > 1 && !(bStuck && q.isEmpty()))
        {
            pBestNode.m_iFrontChild = 1+buildSubtree( subList, iDepth+1, q.isEmpty() );
        } 
        // If one item left in sublist...
        // Get index of item and set as child.
        else if ( subList.m_iSize >= 1 ) // add leaf
        {
            Sector pSrcUserNode = (Sector)subList.m_pFirst;
            // A single sector becomes a leaf stored as its negated ID. An ID of 0 would read as no
            // child and a negative one as a node link, so IDs must be positive.
            pBestNode.m_iFrontChild = -(pSrcUserNode.m_iID);
        }
        // If the sublist is empty, the child is set to 0.
        else
        {
            pBestNode.m_iFrontChild = 0; // 0 == no child node/leaf.
        }

        // Copy items from sublist back into main list, leaving
        // the sublist empty for reuse.
        while ( !subList.isEmpty( ) )
        {
            // The front sectors go back into q so the back pass sees every sector. A crossing
            // sector therefore lands on both sides, and q's order changes.
            q.insertLast( subList.removeFirst( ));
        }

        // Move all objects on the back side of the split plane
        // into the sub-list.
        vNode nextNode;
        for ( n = q.m_pFirst; n != null ; n = nextNode)
        {
            nextNode = n.m_pNext;
            Sector pKDNode  = (Sector)n;

            if ( 0 == iAxis )	// normal pointing right or left
            {
                // Mirrors the back count in the scoring loop: the near edge lies strictly before
                // the splitter.
                if ((pKDNode.m_area.x < iBestSplitterValue))
                {
                    // Put node in subList...
                    q.remove( pKDNode );
                    subList.insertLast( pKDNode );
                }
            }
            else 
            {
                if ( 1 != iAxis )	{ System.out.println("VASSERT failed ::iAxis == 1");}   // normal pointing top or bottom
                if (pKDNode.m_area.y < iBestSplitterValue)
                {
                    // Put node in subList...
                    q.remove( pKDNode );
                    subList.insertLast( pKDNode );
                }
            }
        }

        // If more than one item left in sublist...
        // Build recursively the sublist.
        if ( subList.m_iSize > 1 && !(bStuck && q.isEmpty()) )
        {
            pBestNode.m_iBackChild = 1 + buildSubtree( subList, iDepth+1, q.isEmpty() );
        } 
        // If one item left in sublist...
        // Get index of item and set as child.
        else if ( subList.m_iSize >= 1 ) // add leaf
        {
            Sector  pSrcUserNode = (Sector)subList.m_pFirst;
            pBestNode.m_iBackChild = -(pSrcUserNode.m_iID);
        }
        // If the sublist is empty, the child is set to 0.
        else
        {
            pBestNode.m_iBackChild = 0; // 0 == no child node/leaf.
        }

        // Copy items from sublist back into main list.
        while ( !subList.isEmpty( ) )
        {
            // Restoring q leaves the caller's list holding every sector again, though possibly in
            // a different order.
            q.insertLast( subList.removeFirst( ));
        }

        return iBestNodeIndex;
    }

    // Returns the next available index.
    private int	allocateNode()
    {
        // The pre-increment hands out indices 1 to size-1, so 51 slots give 1 to 50. Running out
        // only prints.
        if (!(m_iWaterMarker < m_iBufferSize-1)) {System.out.println("VASSERT failed ::m_iWaterMarker < m_iBufferSize - 1"); }
        return ++m_iWaterMarker;
    }
}
