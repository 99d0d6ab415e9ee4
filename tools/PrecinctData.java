import java.io.IOException;

/**
 * The precinct (level 0) and the pawnshop (level 3), their people and the shops they lead to.
 * Global strings 200-299 are its.
 */
final class PrecinctData
{
	/** Its definitions; null for a CRC it does not write. */
	static byte[] definition( int crc ) throws IOException
	{
		return null;
	}

	/** Its levels; null for a level it does not write. */
	static byte[] level( int level ) throws IOException
	{
		return null;
	}

	/** Sets the global properties and strings the shops start from. */
	static void globals( int[] values, String[] strings )
	{
	}
}
