/*
 * Holds a block of strings read from a stream and returns them by index. The block starts with a
 * big-endian 16-bit count, followed by one 16-bit offset per string into the same array, and each
 * string ends with a zero byte. init must run before getString.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class vDictionary 
{
	private byte m_stringData[];
	private int m_iNumStrings;
	
	public final void init(DataInputStream dis) throws IOException
	{
		int iStringSize;
		
		iStringSize = dis.readInt();
		m_stringData = new byte[iStringSize];
		dis.readFully(m_stringData, 0, iStringSize);
		
		// Java bytes are signed, so negative values are shifted up by 256 before the two bytes are
		// combined into an unsigned value.
		int iHighByte = m_stringData[0];
		int iLowByte = m_stringData[1];
		
		if ( iHighByte < 0 )
			iHighByte += 256;
		if ( iLowByte < 0 )
			iLowByte += 256;
		
		m_iNumStrings = (iHighByte << 8) | iLowByte;
	}
	
	public final void shutdown()
	{
		m_stringData = null;
	}
	
	public final String getString(int iStringID)
	{
		if( iStringID < 0 )
			System.out.println("VASSERT failed ::iStringID >= 0");
		if( iStringID >= m_iNumStrings )
			System.out.println("VASSERT failed ::iStringID < m_iNumStrings");
		
		// Offset entries follow the 2-byte count, so ID 3 reads its start from bytes 8 and 9.
		int iBase = 2 + (iStringID << 1);
		
		int iHighByte = m_stringData[iBase + 0];
		int iLowByte = m_stringData[iBase + 1];
		
		if ( iHighByte < 0 )
			iHighByte += 256;
		if ( iLowByte < 0 )
			iLowByte += 256;
			
		int iStart = (iHighByte << 8) | iLowByte;
		
		if( iStringID < m_iNumStrings-1 )
		{
			iHighByte = m_stringData[iBase + 2];
			iLowByte = m_stringData[iBase + 3];
			
			if ( iHighByte < 0 )
				iHighByte += 256;
			if ( iLowByte < 0 )
				iLowByte += 256;
			
			int iEnd = (iHighByte << 8) | iLowByte;		
			// The next string's start marks the end, and one is subtracted to drop the terminator:
			// offsets 40 and 46 give 5 bytes.
			return new String(m_stringData, iStart, iEnd - iStart - 1);
		}
		// Last one, find the null char
		int iEnd = iStart;
		while( m_stringData[iEnd] != 0 )
			iEnd++;
			
		return new String(m_stringData, iStart, iEnd - iStart);
	}
}
