import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps MIDP Graphics and Nokia DirectGraphics. It applies a translation, mirrors the clip, and
 * accumulates a dirty rect of everything drawn.
 */
public final class vGraphics 
{
  public vGraphics(Graphics g, int iWidth, int iHeight) 
  {
    m_g = g;
    // Get the DirectGraphics instance
    m_dg = DirectUtils.getDirectGraphics(g);
    m_iActualWidth = iWidth;
    m_iActualHeight = iHeight;
    m_clipRect.set(0,0,iWidth,iHeight);
    for (int i=0; i<16; i++) 
      m_clipRectStack[i] = new vRect();   
  }

  /**
   * Use direct graphics to draw flipped images.
   */
  private boolean m_bDrawImageDG = true;
  
  private DirectGraphics m_dg;
  private Graphics   m_g;

  /**
   * Draw pixels (an image) onto the screen.
   * Image data is 16-bit, 4444 ARGB.
   * @param img Image data
   * @param iX
   * @param iY
   * @param iFlags Optional flags
   * @return true if success
   */
  public final boolean drawPixels(short[] img, 
    int iX, int iY, int iFlags) 
  {
    // Pixel arrays carry their width and height in the last two shorts.
    return drawPixels(img,iX,iY,
      img[img.length-2], img[img.length-1],
      0,0,iFlags);
  }
  
  /**
   * Draw part of pixels (an image) onto the screen.
   * Image data is 16-bit, 4444 ARGB.
   * @param img Image data
   * @param iX
   * @param iY
   * @param iWidth Destination width
   * @param iHeight Destination height
   * @param iSrcX Source image offset X
   * @param iSrcY Source image offset Y
   * @param iFlags Optional flags
   * @return true if success
   */
  public final boolean drawPixels(short[] img, 
    int iX, int iY, int iWidth, int iHeight, int iSrcX, int iSrcY,
    int iFlags) 
  {
    // Translation is applied before clipping, so the clip works in screen coordinates.
    iX += m_iTranslateX;
    iY += m_iTranslateY;
    m_tempRect.set(iX,iY,iWidth,iHeight);
    if (!m_tempRect.intersect(m_clipRect)) return false;
    
    // A negative source offset shrinks the size and starts at 0. For example, iSrcX -3 with width
    // 10 becomes width 7 from column 0.
    if (iSrcX < 0) { iWidth  -= -iSrcX; iSrcX = 0; }
    if (iSrcY < 0) { iHeight -= -iSrcY; iSrcY = 0; }
    int iSrcWidth = img[img.length-2];
    int iSrcHeight = img[img.length-1];
    // Clamping keeps the source region inside the pixel array.
    if (iSrcX + iWidth > iSrcWidth) iWidth = iSrcWidth - iSrcX;
    if (iSrcY + iHeight > iSrcHeight) iHeight = iSrcHeight - iSrcY;
    if (iWidth <= 0) return false;
    if (iHeight <= 0) return false;
    
    int manipulation = 0;
    // The top bit requests a horizontal flip and the next bit a vertical one; both can be set.
    if ((iFlags & 0x80000000) != 0)
      manipulation = DirectGraphics.FLIP_HORIZONTAL;
    if ((iFlags & 0x40000000) != 0)
      manipulation |= DirectGraphics.FLIP_VERTICAL;
    
    // The first pixel is at iSrcY*iSrcWidth+iSrcX, with a row stride of iSrcWidth. For example,
    // width 20 and source (3,2) give offset 43.
    m_dg.drawPixels(
      img, true, iSrcY*iSrcWidth+iSrcX, iSrcWidth, 
      iX, iY, iWidth, iHeight, 
      manipulation, 4444);
    
    // Only the part of the destination inside the clip is marked dirty.
    unionClippedDirtyRect(m_tempRect);
    return true;
  }  
  
  /**
   * Draw an image at a point.
   * @param img
   * @param iX
   * @param iY
   * @return true if the image overlaps the clip rect
   */
  public final boolean drawImage(Image img, int iX, int iY) 
  {
    iX += m_iTranslateX;
    iY += m_iTranslateY;    
    m_tempRect.set(iX,iY,img.getWidth(),img.getHeight());
    if (!m_tempRect.intersect(m_clipRect)) return false;
    
    m_g.drawImage(img,iX,iY,Graphics.TOP|Graphics.LEFT);
    unionClippedDirtyRect(m_tempRect);
    return true;
  }  
    
  /**
   * Draw an image at a point, with optional flip flags.
   * @param img
   * @param iX
   * @param iY
   * @param iFlags Optional flip flags
   * @return true if success
   */
  public final boolean drawImage(Image img, int iX, int iY, int iFlags) 
  {
    iX += m_iTranslateX;
    iY += m_iTranslateY;    
    m_tempRect.set(iX,iY,img.getWidth(),img.getHeight());
    if (!m_tempRect.intersect(m_clipRect)) return false;
    
    int manipulation = 0;
    if ((iFlags & 0x80000000) != 0)
      manipulation = DirectGraphics.FLIP_HORIZONTAL;
    if ((iFlags & 0x40000000) != 0)
      manipulation |= DirectGraphics.FLIP_VERTICAL;
    
    // DirectGraphics is used only when a flip is requested; otherwise the plain Graphics draw is
    // used.
    if (m_bDrawImageDG && manipulation != 0)
      m_dg.drawImage(
        img,iX,iY,Graphics.TOP|Graphics.LEFT,manipulation);
    else
      m_g.drawImage(img,iX,iY,Graphics.TOP|Graphics.LEFT);
    unionClippedDirtyRect(m_tempRect);
    return true;
  }
  
  /**
   * Draw part of an image at a point.
   * @param img
   * @param iX
   * @param iY
   * @param iWidth Destination width
   * @param iHeight Destination height
   * @param iSrcX Source image offset X
   * @param iSrcY Source image offset Y
   * @return always true
   */
  public final boolean drawImage(
    Image img, int iX, int iY, int iWidth, int iHeight, int iSrcX, int iSrcY)
  {
    iX += m_iTranslateX;
    iY += m_iTranslateY;    
    m_tempRect.set(iX,iY,iWidth,iHeight);
    // A partial draw narrows the clip to the destination and then draws the whole image offset.
    // The pop sits outside the if so the clip is restored on every path.
    pushClipRect();
    if( clipRect(m_tempRect) )
    {
      unionClippedDirtyRect(m_clipRect);
      // Offsetting by the source origin puts source pixel (iSrcX, iSrcY) at (iX, iY).
      m_g.drawImage(img, iX-iSrcX, iY-iSrcY, Graphics.TOP|Graphics.LEFT);
    }
    popClipRect();
    return true;
  }  
  
  /**
   * Draw part of image at a point, with optional flip flags.
   * @param img
   * @param iX
   * @param iY
   * @param iWidth Destination width
   * @param iHeight Destination height
   * @param iSrcX Source image offset X
   * @param iSrcY Source image offset Y
   * @param iFlags Optional flip flags
   * @return always true
   */
  public final boolean drawImage(
    Image img, int iX, int iY, int iWidth, int iHeight, int iSrcX, int iSrcY,
    int iFlags)
  {
    iX += m_iTranslateX;
    iY += m_iTranslateY;
    m_tempRect.set(iX,iY,iWidth,iHeight);
    pushClipRect();
    if( clipRect(m_tempRect) )
    {
      unionClippedDirtyRect(m_clipRect);
      
      int manipulation = 0;
      int posX, posY;
      if ((iFlags & 0x80000000) != 0)
      {
        manipulation = DirectGraphics.FLIP_HORIZONTAL;
        // The flip mirrors the image, so the source column iSrcX is placed at imageWidth - iSrcX -
        // iWidth. For example, a 32-wide image with iSrcX 8 and iWidth 8 gives posX = iX - 16.
        posX = iX - (img.getWidth() - iSrcX - iWidth);
      }
      else
        posX = iX - iSrcX;
      
      if ((iFlags & 0x40000000) != 0)
      {
        manipulation |= DirectGraphics.FLIP_VERTICAL;
        posY = iY - (img.getHeight() - iSrcY - iHeight);
      }
      else
        posY = iY - iSrcY;
      
      if (m_bDrawImageDG && manipulation != 0)
        m_dg.drawImage(
          img,posX,posY,Graphics.TOP|Graphics.LEFT,manipulation);
      else
        m_g.drawImage(img, posX, posY,Graphics.TOP|Graphics.LEFT);
    }
    popClipRect();
    return true;
  }  
  
  /**
   * Draw a string using a bitmap font
   * @param szText
   * @param font_fg
   * @param baseX
   * @param baseY
   */
  public final void drawBitmapStyleText(String szText, 
    vBitmapFont font_fg, int baseX, int baseY)
  {
    font_fg.drawString(this, szText, baseX, baseY);
  }
  
  /**
   * Draw a shadow string using a bitmap font
   * @param szText
   * @param font_fg
   * @param font_bg
   * @param baseX
   * @param baseY
   */
  public final void drawBitmapStyleTextShadow(String szText, 
    vBitmapFont font_fg, vBitmapFont font_bg, int baseX, int baseY)
  {
    // The background copy is drawn right, below and diagonally; the foreground goes last so it
    // stays on top.
    font_bg.drawString(this, szText, baseX+1, baseY);
    font_bg.drawString(this, szText, baseX, baseY+1);
    font_bg.drawString(this, szText, baseX+1, baseY+1);
    font_fg.drawString(this, szText, baseX, baseY);
  }
  
  /**
   * Draw an outlined string using a bitmap font
   * @param szText
   * @param font_fg
   * @param font_bg
   * @param baseX
   * @param baseY
   */
  public final void drawBitmapStyleTextOutline(String szText, 
    vBitmapFont font_fg, vBitmapFont font_bg, int baseX, int baseY)
  {
    // The eight neighbouring offsets form the outline before the foreground is drawn over them.
    font_bg.drawString(this, szText, baseX, baseY-1);
    font_bg.drawString(this, szText, baseX+1, baseY-1);
    font_bg.drawString(this, szText, baseX-1, baseY-1);
    font_bg.drawString(this, szText, baseX, baseY+1);
    font_bg.drawString(this, szText, baseX+1, baseY+1);
    font_bg.drawString(this, szText, baseX-1, baseY+1);
    font_bg.drawString(this, szText, baseX-1, baseY);
    font_bg.drawString(this, szText, baseX+1, baseY);
    font_fg.drawString(this, szText, baseX, baseY);
  }
  
  /**
   * Fills a rect with a colour, then draws an outline in another colour.
   * If supplied a null rect, fills the entire screen
   * @param rect The rect to fill and outline - null = full screen
   * @param iFrame The outline colour
   * @param iFill The fill colour
   * @return True if successful 
   */
  public final boolean fillOutlinedRect(vRect rect, int iFrame, int iFill)
  {
    // The outline is drawn only after a fill that is not fully clipped; otherwise nothing is drawn
    // and false is returned.
    if( rect != null )
    {
      if( fillRect(rect, iFill) )
      {
        drawRect(rect, iFrame);
        return true;
      }
    }
    else
    {
      // Fill and outline the whole screen
      if( fillRect(null, iFill) )
      {
        drawRect(null, iFrame);
        return true;
      }
    }
    return false;
  }
  
  /**
   * Draw outline of the specified rect. If supplied a null rect, draws
   * a rect around the entire screen instead
   * @param rect The rect to outline - null = full screen
   * @param iColor Colour of the outline
   * @return True if successful
   */
  public final boolean drawRect(vRect rect,int iColor)
  {
    if( rect != null )
    {
      m_tempRect.set(rect.x+m_iTranslateX, rect.y+m_iTranslateY, 
        rect.dx, rect.dy);
    }
    else
    {
      // Draw the rect around the clipped screen bounds
      m_tempRect.set(0,0,m_iActualWidth,m_iActualHeight);
      m_tempRect.intersect(m_clipRect);
      // J2ME doesn't draw the bottom right pixels?, so subtract 1 from
      // height to drawRect around only the top left pixels
      m_tempRect.dy--;
    }
    // The colour is restored so the caller's Graphics colour is unchanged.
    int iOldColor = m_g.getColor();
    m_g.setColor(iColor);
    // Graphics.drawRect covers width+1 by height+1 pixels, so passing dx-1 and dy-1 keeps the
    // outline within dx by dy.
    m_g.drawRect(m_tempRect.x, m_tempRect.y, 
      m_tempRect.dx-1, m_tempRect.dy-1);
    m_g.setColor(iOldColor);
    if(!m_tempRect.intersect(m_clipRect)) return false;
    unionClippedDirtyRect(m_tempRect);
    return true;
  }

  /**
   * Fill specified rect. If supplied a null rect, fills the
   * entire screen.
   * @param rect Rect to fill - null = full screen
   * @param iColor Colour to fill in with
   * @return True if successful
   */
  public final boolean fillRect(vRect rect, int iColor) 
  {
    if( rect != null ) 
    {
      m_tempRect.set(rect.x+m_iTranslateX, rect.y+m_iTranslateY, 
        rect.dx, rect.dy);
    }
    else
    {
      m_tempRect.set(0,0,m_iActualWidth,m_iActualHeight);
    }
    if(!m_tempRect.intersect(m_clipRect)) return false;
    unionClippedDirtyRect(m_tempRect);
    int iOldColor = m_g.getColor();
    m_g.setColor(iColor);
    m_g.fillRect(m_tempRect.x,m_tempRect.y,m_tempRect.dx,m_tempRect.dy);
    m_g.setColor(iOldColor);
    return true;
  }

  /**
   * Draw a line.
   * @param iX1
   * @param iY1
   * @param iX2
   * @param iY2
   * @param iColor Line colour
   * @return always true
   */
  public final boolean drawLine(int iX1, int iY1, int iX2, int iY2, int iColor) 
  {
    iX1 += m_iTranslateX;
    iY1 += m_iTranslateY;
    iX2 += m_iTranslateX;
    iY2 += m_iTranslateY;    
    int iOldColor = m_g.getColor();
    m_g.setColor(iColor);
    m_g.drawLine(iX1, iY1, iX2, iY2);
    m_g.setColor(iOldColor);
    // The dirty area is the endpoints' bounding box, inclusive of both ends. For example,
    // (2,5)-(6,3) gives x 2, y 3, w 5, h 3.
    unionDirtyRect(
      Math.min(iX1,iX2), Math.min(iY1,iY2), 
      Math.abs(iX2-iX1)+1, Math.abs(iY2-iY1)+1);
    return true;
  }
  
  /**
   * Clear the dirty rect. Will make the next dirty rect union
   * calls set the dirty rect to a new value.
   */
  public final void clearDirtyRect() 
  {
    // A dx of 0 marks the dirty rect as empty, so the next union replaces it instead of merging.
    m_dirtyRect.dx = 0;
  }
  
  /**
   * Clips the specified rect to the clip area, and 
   * unions the rect with the current dirty rect.
   * @param x
   * @param y
   * @param w
   * @param h
   */
  private void unionDirtyRect(int x, int y, int w, int h) 
  {
    m_tempRect.set(x, y, w, h);
    if (m_tempRect.intersect(m_clipRect)) 
      unionClippedDirtyRect(m_tempRect);
  }
  
  private void unionClippedDirtyRect(vRect dirtyRect) 
  {
    if (m_dirtyRect.dx != 0) 
    {
      m_dirtyRect.unionRect(dirtyRect);
    } 
    else 
    {
      m_dirtyRect.set(dirtyRect);
    }
  }

  /**
   * Set the clip rect, which must already be clipped by the viewport.
   * @param rect
   */
  public final void setClippedClipRect( vRect rect)
  {
    // No viewport intersection is done here.
    m_clipRect.set(rect);
    m_g.setClip(m_clipRect.x, m_clipRect.y, m_clipRect.dx, m_clipRect.dy);
  }
  
  // Limit of 16 clip rects on the stack
  private int m_iClipRectStackSize;
  
  /**
   * Push the current clip rect onto the stack.
   */
  public final void pushClipRect() 
  {
    // Every push must be paired with a pop. More than 16 nested pushes, or a pop on an empty
    // stack, throws ArrayIndexOutOfBoundsException.
    m_clipRectStack[m_iClipRectStackSize++].set(m_clipRect);
  }
  
  /**
   * Pop a clip rect of the stack into the current clip rect.
   */
  public final void popClipRect() 
  {
    m_clipRect.set(m_clipRectStack[--m_iClipRectStackSize]);
    m_g.setClip(m_clipRect.x, m_clipRect.y, m_clipRect.dx, m_clipRect.dy);
  }
  
  /**
   * Get the current clip rect for this graphics context.
   * @param rect
   */
  public final void getClipRect( vRect rect)
  {
    rect.set(m_clipRect);
  }

  /**
   * Set the graphics context clip rect. Clips to the viewport.
   * @param x
   * @param y
   * @param width
   * @param height
   */
  public final void setClipRect(int x, int y, int width, int height) 
  {
    m_tempRect.set(x,y,width,height);
    setClipRect(m_tempRect);
  }
  
  /**
   * Set the graphics context clip rect. Clips to the viewport.
   * A null rect sets the clip rect to the whole viewport.
   * @param rect
   */
  public final void setClipRect(vRect rect) 
  {    
    // Replaces the clip starting from the full viewport rather than the current clip; translation
    // is not applied.
    m_clipRect.set(0,0,m_iActualWidth,m_iActualHeight);
    if( rect != null )
      m_clipRect.intersect(rect);
    m_g.setClip(m_clipRect.x, m_clipRect.y, m_clipRect.dx, m_clipRect.dy);
  }
  
  /**
   * Intersect specified rect with the current internal clip rect,
   * then use it to set the graphics context clip rect. Returns
   * true if the resulting clip rect is valid (has an area > 0)
   * @param rect
   * @return True if the clip area is valid
   */
  public final boolean clipRect(vRect rect)
  {
    // This narrows m_clipRect itself, even when the result is empty, so callers push beforehand
    // and pop afterwards.
    boolean bClip = m_clipRect.intersect(rect);
    m_g.setClip(m_clipRect.x, m_clipRect.y, m_clipRect.dx, m_clipRect.dy);
    return bClip;
  }
    
  /**
   * Translate the graphics offset of the screen by (iX, iY).
   * @param iX
   * @param iY
   */
  public final void translate( int iX, int iY)
  {
    // Offsets accumulate; callers undo them by translating back with negated values.
    m_iTranslateX += iX;
    m_iTranslateY += iY;
  }
  
  /**
   * Set the graphics offset of the screen to (iX, iY).
   * @param iX
   * @param iY
   */
  public final void setTranslate( int iX, int iY)
  {
    m_iTranslateX = iX;
    m_iTranslateY = iY;
  }
  
  // Used to clip drawing and union dirty rects.
  private vRect  m_clipRect          = new vRect();
  /**
   * Area drawn to since the dirty rect was last cleared.
   */
  public  vRect  m_dirtyRect         = new vRect();
  
  public  int    m_iTranslateX;
  public  int    m_iTranslateY;
  
  private int  m_iActualWidth;
  public  int  m_iActualHeight;

  private vRect    m_tempRect          = new vRect();
  private vRect[]  m_clipRectStack     = new vRect[16];
}
