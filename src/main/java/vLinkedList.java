/**
 * Keeps vNode objects in a doubly linked list whose links live in the nodes themselves, with head,
 * tail and a count held here. Each insert rewrites the node's own links, so a node can be in only
 * one list at a time. remove relinks the neighbours, or moves head and tail, then clears the
 * node's links. clear resets only head, tail and count and leaves the old nodes' links as they
 * were.
 */
public final class vLinkedList
{
	public final void insertFirst( vNode pNode ) 
	{
		if ( m_pFirst != null ) 
		{
			pNode.m_pNext = m_pFirst;
			pNode.m_pPrevious = null;
			m_pFirst.m_pPrevious = pNode;
			m_pFirst = pNode;
		}
		else 
		{
			pNode.m_pNext = null;
			pNode.m_pPrevious = null;
			m_pLast = pNode;
			m_pFirst = pNode;
		}
		m_iSize++;
	}
	public final void insertLast( vNode pNode ) 
	{
		if ( m_pLast != null ) 
		{
			pNode.m_pNext = null;
			pNode.m_pPrevious = m_pLast;
			m_pLast.m_pNext = pNode;
			m_pLast = pNode;
		}
		else 
		{
			pNode.m_pNext = null;
			pNode.m_pPrevious = null;
			m_pLast = pNode;
			m_pFirst = pNode;
		}
		m_iSize++;
	}
	/**
	 * pBefore must already be in this list; when it is the head, pNode becomes the new head.
	 */
	public final void insertBefore(vNode pNode, vNode pBefore)
	{
		if ( pBefore.m_pPrevious != null ) 
		{
			pBefore.m_pPrevious.m_pNext = pNode;
			pNode.m_pPrevious = pBefore.m_pPrevious;
		}
		else 
		{
			pNode.m_pPrevious = null;
			m_pFirst = pNode;
		}
		pBefore.m_pPrevious = pNode;
		pNode.m_pNext = pBefore;
		if ( pBefore == m_pFirst )
			m_pFirst = pNode;
		m_iSize++;
	}
	public final void remove(vNode pNode)
	{
		if ( pNode.m_pNext != null ) 
			pNode.m_pNext.m_pPrevious = pNode.m_pPrevious;
		else
			m_pLast = pNode.m_pPrevious;
		if ( pNode.m_pPrevious != null ) 
			pNode.m_pPrevious.m_pNext = pNode.m_pNext;
		else 
			m_pFirst = pNode.m_pNext;
		pNode.m_pPrevious = null;
		pNode.m_pNext = null;
		m_iSize--;
	}
	public final void clear() 
	{
		m_pFirst = null;
		m_pLast = null;
		m_iSize = 0;
	}
	/**
	 * The list must be non-empty: on an empty list m_pFirst is null and remove dereferences it.
	 */
	public final vNode removeFirst() 
	{
		vNode pFirst = m_pFirst;
		remove(pFirst);
		return pFirst;
	}
	public final vNode removeLast() 
	{
		vNode pLast = m_pLast;
		remove(pLast);
		return pLast;
	}
	public final boolean isEmpty()
	{
		if ( m_iSize == 0 ) 
			return true;
		return false;
	}

	public vNode	m_pFirst;
	public vNode	m_pLast;
	public int		m_iSize;
};
