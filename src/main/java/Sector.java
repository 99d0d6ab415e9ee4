public final class Sector extends vNode
{

/**
    Open the sector.
*/
public final  void open()
{
    // Sets only bit 2. close clears just that bit and leaves the other flags as they are.
    m_iFlags |= 2;
}

/**
    Close the sector.
*/
public final  void close()
{
    m_iFlags &= ~2;
}

/** 
    Add an entity to the sector.
*/
public final  void add( Entity pEntity )
{
    // stash in the list - use onProcess setting to determine
    // the order that ( whether the entity requires an update
    // before or after it's target of control does )
    if( pEntity.m_definition.m_iOnProcess == -1 )
    { m_entities.insertLast( pEntity ); }
    else
    { m_entities.insertFirst( pEntity ); }
}

/** 
    Remove an entity from the sector.
*/
public final  void remove( Entity pEntity )
{
    // remove from entity list
    m_entities.remove( pEntity );
}

/**
 * Fixed capacity of 16. m_iNumNeighbors counts the entries in use.
 */
protected   int[] m_iNeighbors = new int[ 16 ];
protected   int m_iNumNeighbors;
public      int m_iID;
protected   int m_iFlags;
public      vRect m_area = new vRect();
public      vLinkedList m_entities = new vLinkedList();

}
