/*
 * Shows one line of text with a bitmap font, justified left, centre or right and drawn plain, with
 * a shadow or with an outline. Settings come from the int array constructor or from readElement.
 * initElement then picks the fonts and loads the text, either from a literal or from a string ID
 * looked up through vBaseCanvas.getString. setText can resize the element to fit the text, and
 * paint uses the width recorded there to place it.
 */
import java.io.DataInputStream;
import java.io.IOException;


public final class vLabel extends vUIElement 
{    
  private int	 m_iFgNativeColor;
  private int	 m_iLineNativeColor;
  private int	 m_iTextStyle;
  vBitmapFont  m_font_fg;
  vBitmapFont  m_font_bg;
  
  public  String m_szText;
  private int    m_iJustify;
 
  private int m_iImageWidth;
  private int m_iImageHeight;
 
  /**
   * -1 means no dictionary string, so paint relies on m_szText alone.
   */
  private int  m_iStringID;
  private boolean m_bAutoSize;
  
  public vLabel(vBaseCanvas canvas) 
  {
   super(canvas);
   m_iStringID = -1;	
   m_bAutoSize = true;
   m_iClassID = 1;
  }
  
  public vLabel(vBaseCanvas canvas, int[] info)
  {
    super(canvas);
    m_iFgNativeColor	= info[0];
    m_iLineNativeColor	= info[1];
    m_iTextStyle		= info[2];
    m_iJustify			= info[3];
    m_iStringID			= info[4];
    m_bAutoSize			= (info[6] != 0);
    m_szText = null;
    setBitmapFont();
    m_iClassID = 1;
  }                                     
  
  public final void setText(String szText, boolean bResize) throws IOException
  {
    if( szText == null ) 
      return;
    int i;
    if( szText != m_szText )
    {
      m_szText = new String(szText);
      // Replace the %version keyword with the MIDlet version
      if( (i=szText.indexOf("%version")) >= 0 )
      {
        // Only the first occurrence is replaced, and i+8 skips the keyword's eight characters:
        // "v%version!" becomes "v", then the version, then "!".
        m_szText = szText.substring(0,i) + 
          m_app.m_midlet.getAppProperty("MIDlet-Version") +
          szText.substring(i+8);
      }
      
      m_iStringID = -1;
    }
    if( bResize && m_app.m_font != null )
    {
      // Image width is at least 2
      m_iImageWidth = m_app.m_font.measureString(m_szText) + 2;
      // Centred text gets one extra pixel of width
      if (m_iJustify == 1) m_iImageWidth++;
      // The height adds the same 2-pixel border as the width, plus one more row.
      m_iImageHeight = m_app.m_font.getHeight() + 2 + 1;
      setInnerDimensions(m_iImageWidth, m_iImageHeight);
    }
  }                       
  
  public final void setText(int iStringID, boolean bResize) throws IOException 
  {
    m_iStringID = iStringID;
    if (iStringID == -1) 
    {
     setText("", bResize);
     return;
    }
    String s = vBaseCanvas.getString(iStringID);
    setText(s, bResize);
  }
  
  public final void setFgColor(int fgNativeColor)
  {                              
    m_iFgNativeColor = fgNativeColor;
    setBitmapFont();
  }                                
  
  public final void paint(vGraphics graphics)
  {   
    super.paint(graphics);
    int baseX, width;
    // Paint text to graphics context
    graphics.translate(m_windowRect.x, m_windowRect.y);
    graphics.translate(m_clientRect.x, m_clientRect.y);
    
    String szString = m_szText;
    // With only an ID, the string is fetched and measured on every paint. Otherwise the width is
    // the image width less the 2-pixel border added in setText.
    if( szString  == null &&  m_iStringID >= 0 )
    {
      szString = vBaseCanvas.getString(m_iStringID);
      width = m_app.m_font.measureString(szString);
    }
    else
    {
      width = m_iImageWidth - 2;
    }
    if( szString  != null )
    {
      switch (m_iJustify) 
      {
        case 1:  // Centre
          // Example: text measuring 40 gives an image width of 43 when centred, so width is 41 and
          // baseX is (43 - 41 + 1) >> 1 = 1.
          baseX = (m_iImageWidth - width + 1) >> 1;
          break;
        case 2:  // Right
          baseX = (m_iImageWidth - width);
          break;
        default:  // Left
          baseX = 1;	// Nudge for border
          break;
      }
      // Text is drawn one pixel below the client top, which leaves room for the outline's upper
      // row.
      switch( m_iTextStyle )
      {
      case 1:  // Shadow
        graphics.drawBitmapStyleTextShadow(
          szString, 
          m_font_fg, m_font_bg, 
          baseX, 1);
        break;
      case 2:  // Outline
        graphics.drawBitmapStyleTextOutline(
          szString, 
          m_font_fg, m_font_bg, 
          baseX, 1);
        break;
      default:
        graphics.drawBitmapStyleText(
          szString, 
          m_font_fg, 
          baseX, 1);
      }
    }
    // The two translations are undone in reverse order, so the graphics offset is back to its
    // value on entry.
    graphics.translate(-m_clientRect.x, -m_clientRect.y);
    graphics.translate(-m_windowRect.x, -m_windowRect.y);
    return;
  }
  
  protected final void readElement(DataInputStream dis) throws IOException
  {
    m_iFgNativeColor = dis.readInt();
    m_iLineNativeColor = dis.readInt();
    m_iTextStyle = dis.readInt();

    // The order and sizes here must match the stored data: three ints, three shorts with the last
    // one ignored, then a boolean.
    m_iJustify = dis.readShort();
    m_iStringID = dis.readShort();
    dis.readShort(); // skip an unused short
    m_bAutoSize = dis.readBoolean();
  }
  
  private void setBitmapFont()
  {
    // Colours select fonts only by exact match, and any other value falls back to the white font.
    if( m_iFgNativeColor == 0x00FF00 )
    {
      m_font_fg = m_app.m_font_green;
    }
    else if( m_iFgNativeColor == 0xFF0000 )
    {
      m_font_fg = m_app.m_font_red;
    }
    else if( m_iFgNativeColor == 0x000000 )
    {
      m_font_fg = m_app.m_font_black;
    }
    else
    {
      m_font_fg = m_app.m_font_white;
    }
  
  
    // Plain text has no background font
    if( m_iTextStyle != 0x00000000 )
    {
      // For plain style the background font is left unchanged, because paint then draws only the
      // foreground font.
      if( m_iLineNativeColor == 0x00FF00 )
      {
        m_font_bg = m_app.m_font_green;
      }
      else if( m_iLineNativeColor == 0xFF0000 )
      {
        m_font_bg = m_app.m_font_red;
      }
      else if( m_iLineNativeColor == 0x000000 )
      {
        m_font_bg = m_app.m_font_black;
      }
      else
      {
        m_font_bg = m_app.m_font_white;
      }
    }
  }
  
  protected final void initElement() throws IOException
  {
    setBitmapFont();
    // A string ID takes precedence over stored text, and m_bAutoSize decides whether the element
    // is resized.
    if (m_iStringID >= 0) 
      setText(m_iStringID, m_bAutoSize);
    else
      setText(m_szText, m_bAutoSize);
  } 
  
  protected final void freeElement()
  {
  }
}
