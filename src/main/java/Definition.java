/*
 * Parses one object definition record: identifying CRC32s, size, flags, five handler bytes, a
 * friendly-name index, an optional facing, default property values and, for conversation
 * definitions, snippets, snippet collections and the dictionary they share. Snippets and
 * collections are read first and the dictionary last, so snippet text can only be looked up once
 * init has returned. Snippets and collections share one index space, which getSnippet,
 * getSnippetCollection and isSnippetCollection split at m_iSnippetListSize.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Definition extends vNode
{
    public int  				m_iTemplateCRC32;
    public int  				m_iDefinitionCRC32;
    public int  				m_iFlags;
    public byte					m_iOnInit;
    public byte					m_iOnShutdown;
    public byte					m_iOnProcess;
    public byte					m_iOnRender;
    public byte					m_iOnEvent;
    public int					m_iFriendlyNameIndex;
    public int          		m_pDefaultPropertyValues[];
    public ConversationSnippet  m_pSnippets[];
    public ConversationSnippetCollection	m_pSnippetCollections[];
    /**
     * Created empty in init and handed to every snippet before its own contents are read from the
     * stream.
     */
    public vDictionary  		m_dictionary;
    public byte        			m_iWidth;
    public byte        			m_iHeight;
    public short        		m_iPropertyListSize;
    public short        		m_iSnippetListSize;
    public short        		m_iSnippetCollectionListSize;
    public byte        			m_iFacing;

    final void init(DataInputStream dis ) throws IOException 
    {
        int kMagicID = 0xC393;
        int kVersion = 7;
        
        // Read info
        int magicID = dis.readUnsignedShort();
        int version = dis.readUnsignedShort();

        if ( magicID != kMagicID ) {System.out.println("VASSERT failed ::magicID == kMagicID"); }
        if ( version != kVersion ) {System.out.println("VASSERT failed ::version == kVersion"); }

        m_iTemplateCRC32		= dis.readInt();
        m_iDefinitionCRC32		= dis.readInt();
        // Stored as signed bytes, so a size of 200 reads back as -56; mask with 0xFF to recover 0
        // to 255.
        m_iWidth				= (byte)dis.readUnsignedByte();
        m_iHeight				= (byte)dis.readUnsignedByte();
        m_iFlags                = dis.readInt();
        // Each handler is stored as four bytes and keeps only its low eight bits.
        m_iOnInit				= (byte)dis.readInt();
        m_iOnShutdown			= (byte)dis.readInt();
        m_iOnProcess			= (byte)dis.readInt();
        m_iOnRender				= (byte)dis.readInt();
        m_iOnEvent				= (byte)dis.readInt();
        m_iFriendlyNameIndex	= dis.readInt();
        m_dictionary			= new vDictionary();

        // Facing is only stored when flag 0x20 is set
        if ( ( m_iFlags & 0x20 ) != 0 )
        {
            m_iFacing			= (byte)dis.readUnsignedByte();
        }
        
        // Default properties
        m_iPropertyListSize		= (short)dis.readUnsignedShort();

        // The count is an unsigned 16-bit value followed by that many four-byte ints; with 0 the
        // array stays null.
        if ( m_iPropertyListSize > 0)
        {
            m_pDefaultPropertyValues = new int[m_iPropertyListSize];

            for (int i=0; i<m_iPropertyListSize; i++)
            {
                m_pDefaultPropertyValues[i] = dis.readInt();
            }
        }

        // Is a conversation template? (conversation flag 0x80)
        if ( ( m_iFlags & 0x80 ) != 0)
        {   
            // Read snippet and snippet collection counts
            m_iSnippetListSize              = (short)dis.readUnsignedByte();
            // Both counts are single unsigned bytes, so each list holds at most 255 entries.
            m_iSnippetCollectionListSize    = (short)dis.readUnsignedByte();

            // Create snippets
            if ( m_iSnippetListSize > 0 )
            {
                m_pSnippets = new ConversationSnippet[m_iSnippetListSize];

                for (int i=0; i<m_iSnippetListSize; i++)
                {
                    m_pSnippets[i] = new ConversationSnippet();
                    m_pSnippets[i].init( m_dictionary, dis );
                }
            }
            
            // Create snippet collections
            if ( m_iSnippetCollectionListSize > 0 )
            {
                m_pSnippetCollections = new ConversationSnippetCollection[m_iSnippetCollectionListSize];

                for (int i = 0; i < m_iSnippetCollectionListSize; i++)
                {
                    m_pSnippetCollections[i] = new ConversationSnippetCollection();
                    m_pSnippetCollections[i].init( dis );
                }
            }

            // The dictionary follows the collections in the stream and is present only when at
            // least one snippet was read.
            if ( m_iSnippetListSize > 0 )
            {
                m_dictionary.init( dis );
            }
        }
        else
        {
            // Zeroing the sizes makes isSnippetCollection false for every index.
            m_iSnippetListSize = 0;
            m_iSnippetCollectionListSize = 0;
        }
    }


    /**
     * Releases the arrays read by init; the flags, counts and dictionary are not touched.
     */
    final void shutdown()
    {
        m_pDefaultPropertyValues	= null;
        m_pSnippetCollections		= null;
        m_pSnippets					= null;
    }
    
    final ConversationSnippet getSnippet( int iIndex )
    {
        if (( m_iFlags & 0x80 ) == 0){ System.out.println("VASSERT failed ::(m_iFlags & kFlags_IsConversation) != 0"); }
        if (iIndex < 0 || iIndex >= m_iSnippetListSize) { System.out.println("VASSERT failed ::iIndex >= 0 && iIndex < m_iSnippetListSize"); }
        return m_pSnippets[iIndex];
    }
    
    final ConversationSnippetCollection getSnippetCollection( int iIndex )
    {
        if (( (m_iFlags & 0x80 ) == 0)){ System.out.println("VASSERT failed ::(m_iFlags & kFlags_IsConversation) != 0"); }
        // Collection indexes follow the snippets: with 3 snippets and 2 collections, index 3 maps
        // to collection 0 and index 4 to collection 1.
        if (iIndex < m_iSnippetListSize || iIndex >= m_iSnippetListSize+m_iSnippetCollectionListSize){ System.out.println("VASSERT failed ::iIndex >= m_iSnippetListSize && iIndex < m_iSnippetListSize+m_iSnippetCollectionListSize");}
        return m_pSnippetCollections[iIndex-m_iSnippetListSize];
    }
    
    final boolean isSnippetCollection( int iIndex )
    {
        // True only from m_iSnippetListSize up to the combined size minus one; snippet indexes
        // below that return false.
        if ( iIndex >= m_iSnippetListSize &&  iIndex < (m_iSnippetListSize+m_iSnippetCollectionListSize)) 
            { return true; }
        else
            { return false; }
    }
    

}
