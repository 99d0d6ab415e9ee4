/*
 * Draws a whole image, a raw pixel buffer or, when vSpriteData is set, one frame of a sprite
 * sheet, optionally driven by a timed animation. The setters for position, animation, frame and
 * time recompute derived state in a fixed order: the paint frame from the animation frame, then
 * the interest rect, the paint rect and the render flags. Because that state is cached, paint can
 * use m_paintRect directly. setTime maps elapsed milliseconds to a frame using the animation's
 * rate and loop flags. save and open write and read the state in a matching binary layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class vSprite
{
	/**
	 * Shares the source's image, pixel buffer and sprite data references and copies its position,
	 * time and flags, but starts with no animation, so it shows the source's current paint frame
	 * as a still.
	 */
	public vSprite( vSprite copy ) 
	{
		m_image = copy.m_image;
		m_pixels = copy.m_pixels;
		m_spriteData = copy.m_spriteData;
		
		m_iTime = copy.m_iTime;
		m_iAnimStartTime = copy.m_iAnimStartTime;
		m_iAnimEndTime = copy.m_iAnimEndTime;
		m_iPosX = copy.m_iPosX;
		m_iPosY = copy.m_iPosY;
		m_iFrame = copy.m_iFrame;
		m_iPaintFrame = copy.m_iPaintFrame;
		m_iRenderFlags = copy.m_iRenderFlags;
		m_iFlags = copy.m_iFlags;
		m_iAnim = -1;
		
		updateFrameRect();
		updatePaintRect();
		updateRenderFlags();
	}
	
	public vSprite( Image image, vSpriteData data ) 
	{
		m_image = image;
		m_spriteData = data;
		
		m_iAnim = -1;
		
		updateFrameRect();
		updatePaintRect();
		updateRenderFlags();
		
	}
	/**
	 * Without sprite data, getRect and getPaintRect read the width and height from the buffer's
	 * last two entries.
	 */
	public vSprite( short[] pixels, vSpriteData data ) 
	{
		m_pixels = pixels;
		m_spriteData = data;
		
		m_iAnim = -1;
		
		updateFrameRect();
		updatePaintRect();
		updateRenderFlags();
	}

	
	/**
	 * Releases only the graphic references; position, flags and the cached rects keep their
	 * values.
	 */
	public final void free()
	{
		m_image = null;
		m_pixels = null;
		m_spriteData = null;
	}
	
	/**
	 * Both rects are cached for the stored position, so they are rebuilt here; the render flags do
	 * not depend on position.
	 */
	public final void setPosition( int iX, int iY )
	{
		m_iPosX = iX;
		m_iPosY = iY;
		
		updateFrameRect();
		updatePaintRect();
	}
	
	/**
	 * Returns milliseconds as frame count times 1000 divided by the rate in the low six bits of
	 * the anim flags; for example, 8 frames at rate 16 give 500. The rate must be nonzero, and the
	 * checks below only print a message without stopping execution.
	 */
	private int getAnimationDuration(int iAnim)
	{
	    if (m_spriteData == null) System.out.println("VASSERT failed ::m_spriteData != null");
	    if (iAnim >= m_spriteData.iAnimCount) System.out.println("VASSERT failed ::iAnim < m_spriteData.iAnimCount");
	    
	    int iRate = m_spriteData.animFlags[iAnim] & kAnimFlagsMaskRate;
	    int iLength = m_spriteData.animLength[iAnim];
	    return (iLength * 1000) / iRate;
    }

    public final int getWidth() { return m_frameRect.dx; }
    public final int getHeight() { return m_frameRect.dy; }

	/**
	 * Fills rect with the interest area, placed so that the reference point of the current
	 * animation, or of the paint frame when no animation is set, lands on (iX, iY).
	 */
	public final void getRect(vRect rect, int iX, int iY)
	{
		if ( m_spriteData == null ) 
		{
			if ( m_pixels != null ) 
			{
				rect.set( iX, iY, m_pixels[ m_pixels.length - 2 ], m_pixels[ m_pixels.length - 1 ] );
			}
			else 
			{
				rect.set( iX, iY, m_image.getWidth(), m_image.getHeight() );
			}
		}
		else 
		{
			// Sprite.

			int iRefX, iRefY, iWidth, iHeight;
			boolean bFromAnim = ( m_iAnim != -1 );
			if (!bFromAnim)
			{
				iRefX = m_spriteData.imageRefX[m_iPaintFrame];
				iRefY = m_spriteData.imageRefY[m_iPaintFrame];
				iWidth = m_spriteData.imageFrameWidth[m_iPaintFrame];
				iHeight = m_spriteData.imageFrameHeight[m_iPaintFrame];
			}
			else
			{
				iRefX = m_spriteData.animRefX[m_iAnim];
				iRefY = m_spriteData.animRefY[m_iAnim];
				iWidth = m_spriteData.animWidth[m_iAnim];
				iHeight = m_spriteData.animHeight[m_iAnim];
			}

			// Calculate the offsets dependent on the flip flags.
			if ((m_iFlags & kVSpriteFlagsFlipX) != 0) iRefX = iWidth - 1 - iRefX;
			// Mirrors the reference inside the area: width 10 and refX 2 with an X flip give refX
			// 7, so the rect starts at iX - 7.
			if ((m_iFlags & kVSpriteFlagsFlipY) != 0) iRefY = iHeight - 1 - iRefY;
			rect.set( iX - iRefX, iY - iRefY, iWidth, iHeight );
		}
	}

	/**
	 * Unlike getRect, this always uses the paint frame's source size, which is the size paint
	 * draws, and shifts it so the reference point lands on (iX, iY).
	 */
	public final void getPaintRect(vRect rect, int iX, int iY)
	{
		if ( m_spriteData == null ) 
		{
			if ( m_pixels != null ) 
			{
				rect.set( iX, iY, m_pixels[ m_pixels.length - 2 ], m_pixels[ m_pixels.length - 1 ] );
			}
			else 
			{
				rect.set( iX, iY, m_image.getWidth(), m_image.getHeight() );
			}
		}
		else 
		{
			// Sprite.

			// First, we take the reference point.
			int iRefX = m_spriteData.imageRefX[m_iPaintFrame] - m_spriteData.imageFrameX[m_iPaintFrame];
			// Subtracting the frame offset makes the reference relative to the source region; for
			// example, ref 12 with offset 4 gives 8.
			int iRefY = m_spriteData.imageRefY[m_iPaintFrame] - m_spriteData.imageFrameY[m_iPaintFrame];
			int iPaintFrameSrcWidth = m_spriteData.imageSrcWidth[m_iPaintFrame];
			int iPaintFrameSrcHeight = m_spriteData.imageSrcHeight[m_iPaintFrame];

			// If we are in an animation, we also take this into account.
			boolean bFromAnim = ( m_iAnim != -1 );
			if ( bFromAnim )
			{
				// First, as the reference is relative to the frame rectangle so far, we have to flip it within the frame rectangle first which is different when the anim frame is flipped.
				if ((m_spriteData.animFrameFlags[m_iAnim][m_iFrame] & kFrameFlagsFlipX) != 0) iRefX = iPaintFrameSrcWidth - 1 - iRefX;
				if ((m_spriteData.animFrameFlags[m_iAnim][m_iFrame] & kFrameFlagsFlipY) != 0) iRefY = iPaintFrameSrcHeight - 1 - iRefY;

				// Second, subtract the anim frame offsets, to make this offset relative to the non-flipped interest area.
				iRefX -= m_spriteData.animFrameX[m_iAnim][m_iFrame];
				iRefY -= m_spriteData.animFrameY[m_iAnim][m_iFrame];
			}

			// Third, apply any flips.
			if ((m_iFlags & kVSpriteFlagsFlipX) != 0) iRefX = iPaintFrameSrcWidth - 1 - iRefX;
			// Example: source width 16 and a reference of 3 with the sprite's X flip give 12, so
			// the rect starts at iX - 12.
			if ((m_iFlags & kVSpriteFlagsFlipY) != 0) iRefY = iPaintFrameSrcHeight - 1 - iRefY;

			// Now, we have the final reference offset (but still in coordinates relative to the paint frame rect).
			// The paint frame size remains the same in the x and y directions.
			rect.set( iX - iRefX, iY - iRefY, iPaintFrameSrcWidth, iPaintFrameSrcHeight );
		}
	}
	
	/**
	 * No sprite data or no animation counts as finished, and a looping animation never finishes. A
	 * one-shot animation finishes only once the time is strictly past its end, so at exactly the
	 * end time this still returns false.
	 */
	public final boolean isFinished()
	{
	    if (m_spriteData == null) return true;
	    if (m_iAnim == -1) return true;
	    
	    if ((m_spriteData.animFlags[m_iAnim] & kAnimFlagsLoop) != 0) return false;
	    return (m_iTime > m_iAnimEndTime);
	}
	
	/**
	 * Only sets the flag; the shown frame changes on the next setTime or setAnimation call.
	 */
	public final void setReverseAnimation(boolean bReverse)
	{
	    if (bReverse)
	        m_iFlags |= kVSpriteFlagsReverseAnimation;
	    else
	        m_iFlags &= ~kVSpriteFlagsReverseAnimation;
	}

    /**
     * Invisible is stored as a set bit, so a new sprite with flags 0 is visible; paint returns
     * false while the bit is set.
     */
    public final void setVisible(boolean bVisible)
    {
        if (!bVisible)
            m_iFlags |= kVSpriteFlagsInvisible;
        else
            m_iFlags &= ~kVSpriteFlagsInvisible;
    }
	
    public final boolean isAnimationReversed()
    {
        return (m_iFlags & kVSpriteFlagsReverseAnimation) != 0;
    }

    public final boolean isVisible()
    {
        return (m_iFlags & kVSpriteFlagsInvisible) == 0;
    }
	
	/**
	 * With -1 the sprite freezes on what it shows now: m_iFrame takes the paint frame, so
	 * updatePaintFrame and the rects keep that frame.
	 */
	public final void setAnimation( int iAnim, int iTime )
	{
        if (iAnim == -1)
        {
            m_iAnim = iAnim;
            m_iFrame = m_iPaintFrame;
            m_iAnimStartTime = iTime;
            m_iAnimEndTime = iTime;
            updateFrameRect();
            updatePaintRect();
            updateRenderFlags();
            return;
        }
        
        // Start and end are set before setTime, which reads them. setTime then places the frame
        // for the stored time m_iTime measured from the new start iTime, not for iTime itself.
        m_iFrame = 0;
        m_iAnimStartTime = iTime;
        m_iAnimEndTime = iTime + getAnimationDuration(iAnim);
        m_iAnim = iAnim;
        
        setTime(m_iTime);
        // setTime refreshes derived state only when the frame index changes. Since the index was
        // just reset to 0, a new animation whose frame stays 0 would keep the old paint frame, so
        // these updates run unconditionally.
        updatePaintFrame();
        updateFrameRect();
        updatePaintRect();
        updateRenderFlags();
    }
	
    /**
     * Without an animation, iFrame is a sheet frame index; with one, it indexes the animation and
     * is mapped through animFrameID. It is not range checked.
     */
    public final void setFrame( int iFrame )
    {
        if (m_spriteData == null) return;
    
        m_iFrame = iFrame;
        updatePaintFrame();
        updateFrameRect();
        updatePaintRect();
        updateRenderFlags();
    }
	
	/**
	 * Returns true only when the frame index changed, after rebuilding the rects and flags.
	 * Without an animation it returns false at once and does not store the time.
	 */
	public final boolean setTime( int iTime )
	{
        if (m_iAnim == -1) return false;
    
        if (m_spriteData == null) System.out.println("VASSERT failed ::m_spriteData != null");
        if (m_iAnim >= m_spriteData.iAnimCount) System.out.println("VASSERT failed ::m_iAnim < m_spriteData.iAnimCount");
       
        int iOld = m_iFrame;
        
        m_iTime = iTime;
        int iDeltaTime = m_iTime - m_iAnimStartTime;
    
        int iRate = m_spriteData.animFlags[m_iAnim] & kAnimFlagsMaskRate;
        // Frames per second times elapsed milliseconds: rate 10 and 250 ms give frame 2. Reverse
        // playback mirrors that index, so with length 8 frame 2 becomes 5.
        int iFrame = (iDeltaTime * iRate) / 1000;
        if ((m_iFlags & kVSpriteFlagsReverseAnimation) != 0) iFrame = (m_spriteData.animLength[m_iAnim] - iFrame - 1);
    
        if ((m_spriteData.animFlags[m_iAnim] & kAnimFlagsLoop) != 0)
        {
            int iAnimLength = m_spriteData.animLength[m_iAnim];
            // Java's % keeps the sign, so negative frames are wrapped here: -3 with length 8 gives
            // ((-2) % 8) + 7 = 5, which equals -3 modulo 8.
            if (iFrame < 0) m_iFrame = ((iFrame + 1) % iAnimLength) + iAnimLength - 1;
            else m_iFrame = iFrame % iAnimLength;
        }
        else
        {
            // A one-shot animation clamps to its first or last frame, so it holds the end frame
            // after finishing.
            if (iFrame < 0) m_iFrame = 0;
            else if (iFrame >= m_spriteData.animLength[m_iAnim]) m_iFrame = m_spriteData.animLength[m_iAnim] - 1;
            else m_iFrame = iFrame;
        } 
    
        if (m_iFrame < 0) System.out.println("VASSERT failed ::m_iFrame >= 0");
        if (m_iFrame >= m_spriteData.animLength[m_iAnim]) System.out.println("VASSERT failed ::m_iFrame < m_spriteData.animLength[m_iAnim]");
       
        if (iOld != m_iFrame)
        {
            updatePaintFrame();
            updateFrameRect();
            updatePaintRect();
            updateRenderFlags();
            return true;
        }
        
        return false;
	}
	
	public final boolean paint( vGraphics graphics )
	{
		// Draws at the stored position using the cached paint rect.
		return paint( graphics, m_iPosX, m_iPosY );
	}

    public final boolean paint(vGraphics graphics, int x, int y)
    {
    	if ( ( m_iFlags & kVSpriteFlagsInvisible ) != 0) 
    		return false;
    
		// The cached rect is right only for the stored position; for any other point it is
		// recomputed into the scratch rect.
		m_tempRect.set( m_paintRect );
		if ( x != m_iPosX || y != m_iPosY) 
		{
			getPaintRect( m_tempRect, x, y );
		}
    	
    	boolean bDrawn;

    	if ( m_spriteData == null ) 
    	{
    		if ( m_pixels != null ) 
    		{
    			bDrawn = graphics.drawPixels( m_pixels, m_tempRect.x, m_tempRect.y, m_iRenderFlags );
    		}
    		else 
    		{
    			// The shorter drawImage overload is used when no flip bit is set.
    			if ( m_iRenderFlags == 0 )
    				bDrawn = graphics.drawImage( m_image, m_tempRect.x, m_tempRect.y );
    			else 
    				bDrawn = graphics.drawImage( m_image, m_tempRect.x, m_tempRect.y, m_iRenderFlags );
    		}
    	}
    	else 
    	{
    		if ( m_pixels != null ) 
    		{
    			// For a sheet, the paint rect gives the target position and size, and the frame's
    			// source origin selects the region inside the pixels or image.
    			bDrawn = graphics.drawPixels( m_pixels, m_tempRect.x, m_tempRect.y, m_tempRect.dx, m_tempRect.dy, m_spriteData.imageSrcX[m_iPaintFrame], m_spriteData.imageSrcY[m_iPaintFrame],m_iRenderFlags );
    		}
    		else
    		{
    			if ( m_iRenderFlags == 0 )
    				bDrawn = graphics.drawImage( m_image, m_tempRect.x, m_tempRect.y, m_tempRect.dx, m_tempRect.dy, m_spriteData.imageSrcX[m_iPaintFrame], m_spriteData.imageSrcY[m_iPaintFrame] );
    			else 
    				bDrawn = graphics.drawImage( m_image, m_tempRect.x, m_tempRect.y, m_tempRect.dx, m_tempRect.dy, m_spriteData.imageSrcX[m_iPaintFrame], m_spriteData.imageSrcY[m_iPaintFrame],  m_iRenderFlags );
    		}
    	}
    	
    	return bDrawn;
    }

    /**
     * Draws any sheet frame with its reference point at (x, y), ignoring the current frame,
     * animation, flip bits and visibility; only the current render flags are applied.
     */
    public final boolean paint(vGraphics graphics, int x, int y, int iPaintFrame)
    {
        if (m_spriteData == null) System.out.println("VASSERT failed ::m_spriteData != null");
        if (iPaintFrame >= m_spriteData.iFrameCount) System.out.println("VASSERT failed ::iPaintFrame < m_spriteData.iFrameCount");
            
        if ( m_pixels != null ) 
        {
        	return graphics.drawPixels( m_pixels,
        			x - (m_spriteData.imageRefX[iPaintFrame] - m_spriteData.imageFrameX[iPaintFrame]),
        			y - (m_spriteData.imageRefY[iPaintFrame] - m_spriteData.imageFrameY[iPaintFrame]),
        			m_spriteData.imageSrcWidth[iPaintFrame],
        			m_spriteData.imageSrcHeight[iPaintFrame],
        			m_spriteData.imageSrcX[iPaintFrame],
        			m_spriteData.imageSrcY[iPaintFrame],
        			m_iRenderFlags);
        }
        else
        {
        	if (m_image == null) System.out.println("VASSERT failed ::m_image != null");
        	if ( m_iRenderFlags == 0 ) 
        	{
        		return graphics.drawImage( m_image,
        			x - (m_spriteData.imageRefX[iPaintFrame] - m_spriteData.imageFrameX[iPaintFrame]),
        			y - (m_spriteData.imageRefY[iPaintFrame] - m_spriteData.imageFrameY[iPaintFrame]),
        			m_spriteData.imageSrcWidth[iPaintFrame],
        			m_spriteData.imageSrcHeight[iPaintFrame],
        			m_spriteData.imageSrcX[iPaintFrame],
        			m_spriteData.imageSrcY[iPaintFrame]
        			);
        	}
        	else 
        	{
        		return graphics.drawImage( m_image,
                	x - (m_spriteData.imageRefX[iPaintFrame] - m_spriteData.imageFrameX[iPaintFrame]),
                	y - (m_spriteData.imageRefY[iPaintFrame] - m_spriteData.imageFrameY[iPaintFrame]),
                	m_spriteData.imageSrcWidth[iPaintFrame],
                	m_spriteData.imageSrcHeight[iPaintFrame],
                	m_spriteData.imageSrcX[iPaintFrame],
                	m_spriteData.imageSrcY[iPaintFrame],
                	m_iRenderFlags);
        	}
        }
    }

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//       Internal Modifiers                                                                  //
	///////////////////////////////////////////////////////////////////////////////////////////////

	//*************************************************************************************************
	// Intention:       Internal method to update the frame rect.
	//*************************************************************************************************
	private void updateFrameRect() { getRect( m_frameRect, m_iPosX, m_iPosY ); }

	//*************************************************************************************************
	// Intention:       Internal method to update the paint rect.
	//*************************************************************************************************
	private void updatePaintRect() { getPaintRect( m_paintRect, m_iPosX, m_iPosY ); }

	/**
	 * Without an animation, the frame index already names a sheet frame; with one, animFrameID
	 * maps the animation frame to the sheet frame that is drawn.
	 */
	private void updatePaintFrame()
	{
	    if (m_iAnim == -1) {m_iPaintFrame = m_iFrame; return;}
	    if (m_spriteData == null) System.out.println("VASSERT failed ::m_spriteData != null");
	    m_iPaintFrame = m_spriteData.animFrameID[m_iAnim][m_iFrame];
	}
	
	//*************************************************************************************************
	// Intention:       Internal method to update the render flags.
	//*************************************************************************************************
	private void updateRenderFlags()
	{
	    // Flip X sets bit 0x80000000 and flip Y sets bit 0x40000000 of the render flags.
	    m_iRenderFlags = 0;
		if ( m_spriteData == null || m_iAnim == -1 )
		{
			// No sprite or no animation: simply copy flags.
			if ((m_iFlags & kVSpriteFlagsFlipX) != 0) m_iRenderFlags |= 0x80000000;
			if ((m_iFlags & kVSpriteFlagsFlipY) != 0)	m_iRenderFlags |= 0x40000000;
			return;
		}
		// Animated sprite: XOR sprite and current frame flags and the result are the render flags.
		int iFlags = m_spriteData.animFrameFlags[m_iAnim][m_iFrame];
		// The two flips combine by XOR, so a flipped sprite showing a flipped frame is drawn
		// unflipped.
		if ( ((m_iFlags & kVSpriteFlagsFlipX) != 0) ^ ((iFlags & kFrameFlagsFlipX) != 0) )	m_iRenderFlags |= 0x80000000;
		if ( ((m_iFlags & kVSpriteFlagsFlipY) != 0) ^ ((iFlags & kFrameFlagsFlipY) != 0) )	m_iRenderFlags |= 0x40000000;
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//       I/O Operations                                                                      //
	///////////////////////////////////////////////////////////////////////////////////////////////

	//*************************************************************************************************
	// Intention:       Saves the current state of the object into the given stream.
	//                  Only one of animation time or static frame is stored.
	// Parameter:       dos         The stream to save to.
	//*************************************************************************************************
	public final void save( DataOutputStream dos ) throws IOException
	{
		// Apply magic and version.
		dos.writeShort( kMagicID );
		// The layout is the magic and version as shorts, the render flags as an int, x, y and
		// flags as shorts, the animation as a byte, then either time and start as two ints or the
		// frame as one byte. open reads in the same order.
		dos.writeShort( kVersion );
	
		// Write data.
		dos.writeInt( m_iRenderFlags );
		// Position and flags are cut to 16 bits, and the animation and frame to 8 bits; open
		// sign-extends them, so -1 round-trips.
		dos.writeShort( m_iPosX );
		dos.writeShort( m_iPosY );
		dos.writeShort( m_iFlags );
	
		dos.writeByte((byte) m_iAnim);
		if (m_iAnim != -1)
		{
			dos.writeInt( m_iTime );
			dos.writeInt( m_iAnimStartTime );
		}
		else
			dos.writeByte((byte) m_iFrame);
	}

	//*************************************************************************************************
	// Intention:       Opens the current state of the object from the given stream.
	// Parameter:       dis         The stream to open from.
	//*************************************************************************************************
	public final void open( DataInputStream dis ) throws IOException
	{
		// Read the magic and version.
		int uiMagicID = dis.readUnsignedShort();
		int uiVersion = dis.readUnsignedShort();
		// A wrong magic or version is only reported, and reading continues with the same layout.
		if (uiMagicID != kMagicID) System.out.println("VASSERT failed ::uiMagicID == kMagicID");
		if (uiVersion != kVersion) System.out.println("VASSERT failed ::uiVersion == kVersion");
	
		// Read and process data.
		m_iRenderFlags = dis.readInt();
		m_iPosX = dis.readShort();
		m_iPosY = dis.readShort();
		m_iFlags = dis.readShort();
	
		m_iAnim = dis.readByte();
		if (m_iAnim != -1)
		{
		    m_iTime = dis.readInt();
		    m_iAnimStartTime = dis.readInt();
            // The end time is not stored but rebuilt from the start and the duration, so
            // m_spriteData must be set before open when an animation was saved.
            m_iAnimEndTime = m_iAnimStartTime + getAnimationDuration(m_iAnim);
		    // setTime compares against the frame left from before open and may skip its updates.
		    // The calls below rebuild the paint frame and rects either way, while the render flags
		    // come from the stream.
		    setTime(m_iTime);
		}
		else
			m_iFrame = dis.readByte();
		updatePaintFrame();
		updateFrameRect();
		updatePaintRect();
	}
    
	/////////////////////////
	// Additional Services //
	/////////////////////////
    
	public final int getWidth(int uiPaintFrame)
	{
		if (m_spriteData == null) System.out.println("VASSERT failed ::m_spriteData != null");
		if (uiPaintFrame >= m_spriteData.iFrameCount) System.out.println("VASSERT failed ::uiPaintFrame < m_spriteData.iFrameCount");
		// Returns the interest width of the given sheet frame, independent of the current state.
		return m_spriteData.imageFrameWidth[uiPaintFrame];
	}
    
	public final int getHeight(int uiPaintFrame)
	{
		if (m_spriteData == null) System.out.println("VASSERT failed ::m_spriteData != null");
		if (uiPaintFrame >= m_spriteData.iFrameCount) System.out.println("VASSERT failed ::uiPaintFrame < m_spriteData.iFrameCount");
		return m_spriteData.imageFrameHeight[uiPaintFrame];
	}

	/**
	 * Scratch rect used when painting at a point other than the stored position.
	 */
	protected vRect	m_tempRect = new vRect();
	
	/**
	 * Both rects are cached for m_iPosX and m_iPosY: getWidth and getHeight read m_frameRect, and
	 * paint reads m_paintRect.
	 */
	public vRect				m_frameRect = new vRect(),	///< Interest area rectangle.
					 			m_paintRect = new vRect();	///< Target rectangle.
	
	public Image				m_image;	///< Image reference.
	public short[]				m_pixels;	///< Pixel buffer.
	public vSpriteData			m_spriteData;	///< Sprite to be rendered.
	
	/**
	 * updateRenderFlags rebuilds m_iRenderFlags from m_iFlags and the current frame's flags; the
	 * times are in milliseconds, as setTime uses them.
	 */
	protected int				m_iRenderFlags,	///< Render flags.
								m_iTime,		///< Current time in animation.
								m_iAnimStartTime,
	                            m_iAnimEndTime;
	public int					m_iPosX;	///< X position.
	protected int				m_iPosY,	///< Y position.
						 		m_iFlags;		///< Some additional flags.
	public int					m_iAnim;	///< Currently set animation or -1.
	public int					m_iFrame;	///< Current frame in animation.
	protected int				m_iPaintFrame;		///< Frame currently being rendered.

    // Flags.
    static final int        kVSpriteFlagsFlipX                 = 0x0002;        ///< Flip in x direction.
    /**
     * Sprite and frame flip bits share values, but updateRenderFlags tests each set separately.
     */
    static final int        kVSpriteFlagsFlipY                 = 0x0001;        ///< Flip in y direction.
    static final int        kVSpriteFlagsReverseAnimation      = 0x0004;        ///< Reverse animation playback direction.
    static final int        kVSpriteFlagsInvisible             = 0x0008;        ///< Render nothing.

	// Persistence.
	static final int			kMagicID  = 0,	///< The object's magic ID.
								kVersion  = 1;	///< The current version.
    
    // Flags.
    static final int            kFrameFlagsFlipX                  = 0x0002;    ///< Flip in x direction.
    static final int            kFrameFlagsFlipY                  = 0x0001;    ///< Flip in y direction.

    // Anim flags.
    static final int        kAnimFlagsMaskRate = 0x003F;
    /**
     * The low six bits hold the playback rate in frames per second, from 0 to 63, and bit 0x40
     * marks a looping animation.
     */
    static final int        kAnimFlagsLoop = 0x0040;
};
