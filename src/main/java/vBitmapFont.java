/**
 * Measures and draws text with a bitmap font whose glyphs are the frames of m_sprite, which must
 * be set before any call. getSpriteIndex maps each character to a frame index or to the sentinel
 * 255. measureString and drawString walk the string by the same rule, so a measured width equals
 * the distance drawString advances. Each mapped glyph advances its frame width plus a one-pixel
 * gap; each unmapped character draws nothing and advances 4 pixels.
 */
final class vBitmapFont   
{
  vSprite m_sprite = null;

  final int measureString(String szString)
  {
    int iWidth = 0;
    int uiIndex;
    for( int i = 0; i != szString.length(); i++ )
    {
      if( (uiIndex = getSpriteIndex(szString.charAt(i))) != 255 )
      {
        // Example: two glyphs with frame widths 5 and 6 measure 6 + 7 = 13 pixels, which includes
        // the gap after the last glyph.
        iWidth += m_sprite.m_spriteData.imageFrameWidth[uiIndex]+1;
      } 
      else
      {
        iWidth += 4;    
      }
    }
    return iWidth;
  }

  final void drawString(vGraphics pGraphics, String szString, int x, int y)
  {
    int uiIndex;
    for( int i = 0; i != szString.length(); i++ )
    {
      if( (uiIndex = getSpriteIndex(szString.charAt(i))) != 255 )
      {
        m_sprite.paint(pGraphics, x, y, uiIndex);
        // x is a parameter copy, so advancing it here does not affect the caller.
        x += m_sprite.m_spriteData.imageFrameWidth[uiIndex] + 1;
      }
      else
      {
        x += 4;
      }
    }
  }

  private static int getSpriteIndex(char c) 
  {
    switch (c)
    {
      // Digits take frames 0 to 9, and lower and upper case share frames 10 to 35 after them; for
      // example 'c' and 'C' both give 2 + 10 = 12.
      case 'a':  case 'b':  case 'c':  case 'd':  case 'e':  case 'f':  case 'g':  
      case 'h':  case 'i':  case 'j':  case 'k':  case 'l':  case 'm':  case 'n':  
      case 'o':  case 'p':  case 'q':  case 'r':  case 's':  case 't':  case 'u':  
      case 'v':  case 'w':  case 'x':  case 'y':  case 'z':
        return c-'a'+10;

      case 'A':  case 'B':  case 'C':  case 'D':  case 'E':  case 'F':  case 'G':
      case 'H':  case 'I':  case 'J':  case 'K':  case 'L':  case 'M':  case 'N':  
      case 'O':  case 'P':  case 'Q':  case 'R':  case 'S':  case 'T':  case 'U':
      case 'V':  case 'W':  case 'X':  case 'Y':  case 'Z':
        return c-'A'+10;

      case '0':  case '1':  case '2':  case '3':  case '4':  case '5':  
      case '6':  case '7':  case '8':  case '9':          
        return c - '0';
   
      case '?':  
        return 63;  
      case '!':  
        return 36;
      case '[':  
        return 37; 
      case ']':  
        return 38;
      case '^':  
        return 39;  
      case '_':  
        return 40;  
      case '`':  
        return 41;
      case '{':  
        return 42;  
      case '}':  
        return 43;
      case '&':  
        return 44;  
      case '\'':  
        return 45;  
      case '*':  
        return 46;
      case '@':  
        return 47;  
      case '/':  
        return 48;
      case ':':  
        return 49;  
      case ',':  
        return 50;
      case '$':  
        return 51;  
      case '=':  
        return 52;
      case '\\': 
        return 53;  
      case '>':  
        return 54;
      case '<':  
        return 55;  
      case '-':  
        return 56;
      case ')':  
        return 57;  
      case '(':  
        return 58;
      case '%':  
        return 59;  
      case '.':  
        return 60;
      case '+':  
        return 61;  
      case '#':  
        return 62;
      case '"':  
        return 64;  
      case ';':  
        return 65;
      case 0x00a9:  
        return 66;  	// Copyright symbol
      case 0x00bf:  
        return 67;  	// Inverted ?
      case 0x00a1:  
        return 68;  	// Inverted !
      case 0x00df:  
        return 11;  	// Sharp s, drawn with the B glyph
  }
   
  // Accented letters in the Latin-1 range map to frames starting at 69, and the lower case range
  // reuses the upper case frames: 224 and 192 both give 69.
  if( c >= 192  &&  c <= 214 )  
  {
    return c - 192 + 69;    
  }
  
  if( c >= 224  &&  c <= 246 )  
  {
    return c - 224 + 69;   
  }   
  // These ranges start one code point past a skipped value, so 1 is subtracted to keep the frames
  // contiguous: 216 gives 216 - 192 + 69 - 1 = 92, directly after frame 91 for 214.
  if( c >= 216  &&  c <= 221 )
  {
    return c - 192 + 69 - 1;   
  }
  if( c >= 248  &&  c <= 253 )  
  {
    return c - 224 + 69 - 1;  
  }   
  
  // 255 marks an unsupported character, and callers test for it before indexing the sprite's frame
  // widths.
  return 255;
  }

  final int getHeight()
  {
    return m_sprite.getHeight();
  }
}
