/*
 * Maps any file name to one built only from letters, digits, '.', '-', '_' and the marks '[', ']',
 * '+', and maps it back. Allowed characters pass through unchanged. Each run of other characters
 * goes into one bracket pair, with each character written as its code in the 36 symbols of digits,
 * two symbols long by default. Inside a bracket, '+' or '-' marks before a code change the length
 * for that code and the codes after it. Each bracket starts again at the default length.
 */
package com.e1c.core.io;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.core.math.Nums;
import com.e1c.meta.Stateless;
import lombok.val;

/**
 * На выход идет эталонная кодировка:<br>
 * {[a-zA-Z0-9]|}[(decodeDigitCount[digit])]...
 * <p>
 * Длина кода по умолчанию 2, в скобках она меняется знаками + или -.<br>
 * </p>
 *
 */
@Stateless

public class EtalonFileNameEncoder extends FileNameEncoderAbstract {

  /**
   * Length each bracket starts at; encode and decodeName must agree on it.
   */
  public static final int defEncLen = 2;

  @Override
  public String encodeName(String fileName) {
    return encode(fileName);
  }

  @Override
  public String decodeName(String fileName) throws IllegalFormatException {
    val sb=new StringBuilder(fileName.length());
    if (decodeName(sb, fileName)==-1)
      throw new IllegalFormatException("Can not decode this name: "+fileName);
    return sb.toString();
  }

  public static final char[] digits = {
      '0' , '1' , '2' , '3' , '4' , '5' ,
      '6' , '7' , '8' , '9' , 'a' , 'b' ,
      'c' , 'd' , 'e' , 'f' , 'g' , 'h' ,
      'i' , 'j' , 'k' , 'l' , 'm' , 'n' ,
      'o' , 'p' , 'q' , 'r' , 's' , 't' ,
      'u' , 'v' , 'w' , 'x' , 'y' , 'z'};

  /**
   * Inverse of digits: '7' gives 7 and 'c' gives 12, while anything else, uppercase letters
   * included, gives -1.
   */
  public static int digitsIndex(char c)
  {
    if ('0' <= c && c <= '9') return c - '0';
    if ('a' <= c && c <= 'z') return c - 'a' + 10;
    return -1;
  }

  public static boolean isEtalonChar(char c)
  {
    return '0' <= c && c <= '9' ||
           'a' <= c && c <= 'z' ||
           'A' <= c && c <= 'Z' ||
           '.' == c ||
           '-' == c ||
           '_' == c ;
  }

  public String encode(String fileName) {
    StringBuilder sb=new StringBuilder(fileName.length()*2+4);
    encode(sb, fileName);
    return sb.toString();
  }

  /**
   * @return encoded length
   */
  public int encode(StringBuilder out, String fileName) {
    val oldOutLen=out.length();
    val len=fileName.length();
    boolean open=false;
    // Last length declared in the open bracket; marks are written only when a code's length
    // differs from it.
    int prevEncLen=defEncLen;
    val buf=new char[32];
    for (int i = 0; i < len; i++) {
      char c=fileName.charAt(i);
      if (isEtalonChar(c)) {
        if (open) {
          out.append(']');
          open=false;
        }
        out.append(c);
      } else {
        val encLen=encodeInt(c, buf);
        if (!open) {
          out.append('[');
          open=true;
          prevEncLen=defEncLen;
        }
        // Example: a three-symbol code after two-symbol ones gives one '+', and a two-symbol code
        // after that gives one '-'.
        int encLenDelta=(encLen-prevEncLen);
        if (encLenDelta!=0) {
          if (encLenDelta>0) {
            appendChars(out, '+', encLenDelta);
          } else {
            appendChars(out, '-', -encLenDelta);
          }
          prevEncLen = encLen;
        }
        // The code sits in the last encLen places of buf.
        out.append(buf, buf.length-encLen, encLen);
      }
    }
    // Close a trailing run so the brackets stay balanced.
    if (open)
      out.append(']');
    return out.length()-oldOutLen;
  }

  public static int encodeInt(int num, char[] buf) {
    return Nums.encodeInt(num, buf, '-', digits, digits.length);
  }

  public static int decodeInt(char[] buf, int len) {
    return Nums.decodeInt(buf, 0, len, digits.length, '-', c -> digitsIndex(c));
  }

  /**
   * Если имя не удалось декодировать, метод возвращает -1.
   */
  public int decodeName(StringBuilder out, String fileName) {
    // Every failure cuts out back to this length, so a rejected name leaves nothing behind in the
    // builder.
    val oldOutLen=out.length();
    val len=fileName.length();
    boolean open=false;
    int encLen=defEncLen;
    int readLen=0;
    // Size 4 also caps the code length that '+' may reach.
    val buf=new char[4];
    for (int i = 0; i < len; i++) {
      char c=fileName.charAt(i);
      switch (c) {
        // Outside a bracket, '+' and '-' fall through to default, where '-' is kept as an allowed
        // character and '+' fails the check.
        case '+':
          if (open) {
            if (encLen<buf.length && readLen==0) {
              encLen++;
            } else {
              out.setLength(oldOutLen);
              return -1;
            }
            break;
          }
        case '-':
          if (open) {
            if (encLen>1 && readLen==0) {
              encLen--;
            } else {
              out.setLength(oldOutLen);
              return -1;
            }
            break;
          }
        default:
          if (open) {
            /* reading encoded */
            buf[readLen++]=c;
            // After encLen symbols the code becomes one char; a NumberFormatException from
            // decodeInt fails the whole name.
            if (readLen==encLen) {
              try {
                out.append((char)decodeInt(buf, readLen));
                readLen=0;
              } catch (NumberFormatException e) {
                out.setLength(oldOutLen);
                return -1;
              }
            }
          } else {
            if (isEtalonChar(c)) {
              out.append(c);
            } else {
              out.setLength(oldOutLen);
              return -1;
            }
          }
          break;
        case '[':
          if (open) {
            out.setLength(oldOutLen);
            return -1;
          } else {
            open=true;
            encLen=defEncLen;
          }
          break;
        case ']':
          // A bracket may close only between codes, never in the middle of one.
          if (open && readLen==0) {
            open=false;
          } else {
            out.setLength(oldOutLen);
            return -1;
          }
          break;
      }
    }
    // An unclosed bracket makes the name invalid.
    if (open) {
      out.setLength(oldOutLen);
      return -1;
    }
    return out.length()-oldOutLen;
  }

  public static void appendChars(StringBuilder out, char ch, int count)
  {
    for (int i = 0; i<count; i++) {
      out.append(ch);
    }
  }

}
