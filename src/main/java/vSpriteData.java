/*
 * Parses a binary sprite description from a stream into public parallel arrays, all in one
 * constructor pass. The stream holds a 6-byte header, a per-frame table and an optional
 * per-animation table, followed by variable-length frame lists for each animation. Each frame i is
 * described by index i across the image* arrays. Each animation a is described by index a across
 * the anim* arrays and by the rows animFrameID[a], animFrameFlags[a], animFrameX[a] and
 * animFrameY[a]. A header mismatch only prints a message, and parsing continues regardless.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class vSpriteData {
	public vSpriteData(DataInputStream ds) throws IOException {
		//header
		final byte v = ds.readByte();
		final byte s = ds.readByte();
		final byte version = ds.readByte();
		
		if ('V' != v)
			System.out.println("VASSERT failed ::'V' == v");
		if ('S' != s)
			System.out.println("VASSERT failed ::'S' == s");
		if (117 != version)
			System.out.println("VASSERT failed ::_SPRITE_DATA_VERSION_ == version");

		// When this flag byte is zero, every short read below is later passed through
		// vBaseCanvas.flip_word. Byte fields are never converted.
		boolean bFlip;
		bFlip = ds.readByte() == 0;

		// Both counts are signed bytes, so a stored value above 127 reads as negative and the
		// array allocations below throw NegativeArraySizeException.
		iFrameCount = ds.readByte();
		iAnimCount = ds.readByte();
		
		//read the image frame data
		imageSrcX = new short[iFrameCount];
		imageSrcY = new short[iFrameCount];
		imageSrcWidth = new short[iFrameCount];
		imageSrcHeight = new short[iFrameCount];

		imageFrameX = new short[iFrameCount];
		imageFrameY = new short[iFrameCount];
		imageFrameWidth = new short[iFrameCount];
		imageFrameHeight = new short[iFrameCount];

		imageRefX = new short[iFrameCount];
		imageRefY = new short[iFrameCount];
		
		int i;
		
		// The frame table is stored field by field: all source X values for every frame, then all
		// source Y values, and so on. For example, iFrameCount 2 means 10 runs of 2 shorts, or 40
		// bytes.
		for (i = 0; i < iFrameCount; i++){
			imageSrcX[i] = ds.readShort();
		}

		for (i = 0; i < iFrameCount; i++){
			imageSrcY[i] = ds.readShort();
		}

		for (i = 0; i < iFrameCount; i++){
			imageSrcWidth[i] = ds.readShort();
		}

		for (i = 0; i < iFrameCount; i++){
			imageSrcHeight[i] = ds.readShort();
		}

		for (i = 0; i < iFrameCount; i++){
			imageFrameX[i] = ds.readShort();
		}

		for (i = 0; i < iFrameCount; i++){
			imageFrameY[i] = ds.readShort();
		}

		for (i = 0; i < iFrameCount; i++){
			imageFrameWidth[i] = ds.readShort();
		}

		for (i = 0; i < iFrameCount; i++){
			imageFrameHeight[i] = ds.readShort();
		}

		for (i = 0; i < iFrameCount; i++){
			imageRefX[i] = ds.readShort();
		}

		for (i = 0; i < iFrameCount; i++){
			imageRefY[i] = ds.readShort();
		}
		
		// Conversion runs only after the whole table has been read, so the flag never changes how
		// many bytes are consumed.
		if (bFlip){
			for (i = 0; i < iFrameCount; i++){
				imageSrcX[i] = vBaseCanvas.flip_word(imageSrcX[i]);
				imageSrcY[i] = vBaseCanvas.flip_word(imageSrcY[i]);

				imageSrcWidth[i] = vBaseCanvas.flip_word(imageSrcWidth[i]);
				imageSrcHeight[i] = vBaseCanvas.flip_word(imageSrcHeight[i]);

				imageFrameX[i] = vBaseCanvas.flip_word(imageFrameX[i]);
				imageFrameY[i] = vBaseCanvas.flip_word(imageFrameY[i]);

				imageFrameWidth[i] = vBaseCanvas.flip_word(imageFrameWidth[i]);							
				imageFrameHeight[i] = vBaseCanvas.flip_word(imageFrameHeight[i]);

				imageRefX[i] = vBaseCanvas.flip_word(imageRefX[i]);
				imageRefY[i] = vBaseCanvas.flip_word(imageRefY[i]);
			}			
		}

		// With zero animations no more bytes are read and every anim array stays null, so readers
		// must check iAnimCount before indexing.
		if (0 < iAnimCount){
			//read the anim frame data
			animWidth = new short[iAnimCount];
			animHeight = new short[iAnimCount];
			
			animRefX = new short[iAnimCount];
			animRefY = new short[iAnimCount];
			
			animLength = new byte[iAnimCount];
			animFlags = new byte[iAnimCount];
			
			for (i = 0; i < iAnimCount; i++){
				animWidth[i] = ds.readShort();
			}

			for (i = 0; i < iAnimCount; i++){
				animHeight[i] = ds.readShort();
			}
			
			for (i = 0; i < iAnimCount; i++){
				animRefX[i] = ds.readShort();
			}

			for (i = 0; i < iAnimCount; i++){
				animRefY[i] = ds.readShort();
			}

			for (i = 0; i < iAnimCount; i++){
				animLength[i] = ds.readByte();
			}

			for (i = 0; i < iAnimCount; i++){
				animFlags[i] = ds.readByte();
			}

			if (bFlip){
				for (i = 0; i < iAnimCount; i++){
					animWidth[i] = vBaseCanvas.flip_word(animWidth[i]);						
					animHeight[i] = vBaseCanvas.flip_word(animHeight[i]);

					animRefX[i] = vBaseCanvas.flip_word(animRefX[i]);
					animRefY[i] = vBaseCanvas.flip_word(animRefY[i]);
				}
			}
			
			//read the per-anim frame lists
			animFrameID = new byte[iAnimCount][];
			animFrameFlags = new byte[iAnimCount][];
			animFrameX = new byte[iAnimCount][];
			animFrameY = new byte[iAnimCount][];
			
			for (i = 0; i < iAnimCount; i++){				
				final byte iLength = animLength[i];
				
				animFrameID[i] = new byte[iLength];
				animFrameFlags[i] = new byte[iLength];
				animFrameX[i] = new byte[iLength];
				animFrameY[i] = new byte[iLength];
				
				int j;
				
				for (j = 0; j < iLength; j++){
					animFrameID[i][j] = ds.readByte();
				}
				
				for (j = 0; j < iLength; j++){
					animFrameFlags[i][j] = ds.readByte();
				}
				
				for (j = 0; j < iLength; j++){
					animFrameX[i][j] = ds.readByte();
				}
				
				for (j = 0; j < iLength; j++){
					animFrameY[i][j] = ds.readByte();
				}
			}
		}
	}

	public short[]	imageSrcX;
	public short[]	imageSrcY;
	public short[]	imageSrcWidth;
	public short[]	imageSrcHeight;

	public short[]	imageFrameX;
	public short[]	imageFrameY;
	public short[]	imageFrameWidth;
	public short[]	imageFrameHeight;
	
	public short[]	imageRefX;
	public short[]	imageRefY;

	public short[]	animWidth;
	public short[]	animHeight;	
	
	public short[]	animRefX;
	public short[]	animRefY;
	
	public byte[]	animLength;
	public byte[]	animFlags;

	public byte[][]	animFrameID;
	public byte[][]	animFrameFlags;
	public byte[][]	animFrameX;
	public byte[][]	animFrameY;

	public byte		iFrameCount;
	public byte		iAnimCount;
}
