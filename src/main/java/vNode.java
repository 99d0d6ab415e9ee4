/**
 * Link pair that vLinkedList reads and rewrites to track membership.
 */
public class vNode 
{
	public vNode m_pNext, m_pPrevious;
};
