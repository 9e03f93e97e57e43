/*
 * Pins EtalonFileNameEncoder to exact encoded strings in both directions and checks how its
 * decoders handle malformed input and whole paths.
 */
package com.e1c.core.io;

import com.e1c.base.exception.IllegalFormatException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EtalonFileNameEncoderTest {
  final EtalonFileNameEncoder encoder = new EtalonFileNameEncoder();

  /**
   * Checks both directions against fixed expected strings, so any change to the encoded form shows
   * up here.
   */
  void assertRoundTrip(String name, String encoded) {
    assertEquals(encoded, encoder.encodeName(name));
    assertEquals(name, encoder.decodeName(encoded));
  }

  @Test
  void encodesAndDecodesNames() {
    assertRoundTrip("Report_2024-v1.txt", "Report_2024-v1.txt");
    assertRoundTrip("мой file", "[u4u6u1-w]file");
    assertRoundTrip("a b ", "a[-w]b[-w]");
    // ' ' has width 1, 'я' width 2, '€' width 3, all in one bracket group
    assertRoundTrip("x я€", "x[-w+un+6gc]");
  }

  @Test
  void rejectsMalformedNames() {
    for (String bad : new String[] {"[un", "[u[n]", "[UN]", "a+b", "[+++]", "[u]n"}) {
      assertThrows(IllegalFormatException.class, () -> encoder.decodeName(bad), bad);
      StringBuilder sb = new StringBuilder("kept");
      // The StringBuilder overload reports a malformed name by returning -1 instead of throwing,
      // and leaves the builder as it was even after the valid "ok" prefix.
      assertEquals(-1, encoder.decodeName(sb, "ok" + bad));
      assertEquals("kept", sb.toString());
    }
  }

  @Test
  void encodesAndDecodesPaths() {
    // Separators '/' and '\' and the empty name between "//" are kept as they are; only the names
    // between them are encoded.
    assertEquals("/a[-w]b//c\\[un]", encoder.encodePath("/a b//c\\я"));
    assertEquals("/a b//c\\я", encoder.decodePath("/a[-w]b//c\\[un]"));
  }
}
