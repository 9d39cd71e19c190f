package com.qualcomm.suapp.parsers.audio;

import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.CleanWorkspaceEvent;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;
import com.qualcomm.suapp.parsers.StrategyParser;
import com.qualcomm.suapp.parsers.TemplateParser;
import com.qualcomm.suapp.util.LoadFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Implements the parser feature for parsing Audio Calibration files
 */
@StrategyParser.ParserInfo(name = "AUDIO_CAL")
public class AudioCalParserImpl extends TemplateParser {
  /**
   * File sizes in bytes; the hex string holds two characters per byte, so 8 bytes give 16 hex
   * characters.
   */
  private final int EIGHT_BYTES = 8, SIXTEEN_BYTES = 16;
  int fileLength = -1;
  String fileHexContent;

  @Override
  protected void prepare() {
    // Ignores any passed content and asks the user for the file instead.
    File file = LoadFile.getInstance().getFile(context, "Audio Calibration File Path", null);
    // A cancelled chooser gives no file; nothing is read, so decompose skips the dispatch.
    if (file == null) {
      return;
    }

    try {
      fileHexContent = readFile(file.getPath());
      fileLength = (int) file.length();
    } catch (IOException e) {
      QcEventBus.post(new ErrorEvent("There is something wrong with the selected file"));
    }
  }

  @Override
  protected boolean decompose() {
    // Empty when the file could not be read; returning false skips dispatch.
    if (fileHexContent == null || fileHexContent.isEmpty()) {
      return false;
    }

    // Posted before parsing, so the workspace is cleared even if the size is unsupported or
    // parsing fails.
    QcEventBus.post(new CleanWorkspaceEvent());
    result = new ArrayList<>();
    try {
      // Each value is one 4-byte word (8 hex chars): 8-byte files hold one left R0/T0 pair,
      // 16-byte files hold left and right pairs.
      switch (fileLength) {
        case EIGHT_BYTES:
          String lR0EightBytes = fileHexContent.trim().substring(0, EIGHT_BYTES);
          // Reverses the four byte pairs to turn little-endian into big-endian: "78563412" becomes
          // "12345678".
          String lR0BeEightBytes = lR0EightBytes.substring(6).concat(lR0EightBytes.substring(4, 6))
              .concat(lR0EightBytes.substring(2, 4)).concat(lR0EightBytes.substring(0, 2));
          // Words with the top bit set, such as "80000000", overflow int and throw, which ends up
          // in the catch below.
          float lR0FloatEightBytes = Integer.parseInt(lR0BeEightBytes, 16);
          // R0 is divided by 2^24: bytes 00 00 00 01 give "01000000" = 16777216, so R0 = 1.0.
          result.add("Left speaker R0 = " + lR0FloatEightBytes / (1 << 24));

          String lT0EightBytes = fileHexContent.trim().substring(EIGHT_BYTES, EIGHT_BYTES * 2);
          String lT0BeEightBytes = lT0EightBytes.substring(6).concat(lT0EightBytes.substring(4, 6))
              .concat(lT0EightBytes.substring(2, 4)).concat(lT0EightBytes.substring(0, 2));
          float lT0BeFloatEightBytes = Integer.parseInt(lT0BeEightBytes, 16);
          // T0 is divided by 2^6: word 0x00000080 = 128 gives T0 = 2.0.
          result.add("\nLeft speaker T0 = " + lT0BeFloatEightBytes / (1 << 6));
          break;

        case SIXTEEN_BYTES:
          //left speaker R0
          String lR0 = fileHexContent.trim().substring(0, EIGHT_BYTES);
          String lR0Be = lR0.substring(6).concat(lR0.substring(4, 6)).concat(lR0.substring(2, 4))
              .concat(lR0.substring(0, 2));
          float lR0Float = Integer.parseInt(lR0Be, 16);
          result.add("Left speaker R0 = " + lR0Float / (1 << 24));

          //left speaker T0
          String lT0 = fileHexContent.trim().substring(EIGHT_BYTES, SIXTEEN_BYTES);
          String lT0Be = lT0.substring(6).concat(lT0.substring(4, 6)).concat(lT0.substring(2, 4))
              .concat(lT0.substring(0, 2));
          float lT0BeFloat = Integer.parseInt(lT0Be, 16);
          result.add("Left speaker T0 = " + lT0BeFloat / (1 << 6));

          //right speaker R0
          String rR0 = fileHexContent.trim().substring(SIXTEEN_BYTES, SIXTEEN_BYTES + EIGHT_BYTES);
          String rR0Be = rR0.substring(6).concat(rR0.substring(4, 6)).concat(rR0.substring(2, 4))
              .concat(rR0.substring(0, 2));
          float rR0Float = Integer.parseInt(rR0Be, 16);
          result.add("Right speaker R0 = " + rR0Float / (1 << 24));

          //right speaker T0
          String rT0 = fileHexContent.trim().substring(SIXTEEN_BYTES + EIGHT_BYTES, SIXTEEN_BYTES * 2);
          String rT0Be = rT0.substring(6).concat(rT0.substring(4, 6)).concat(rT0.substring(2, 4))
              .concat(rT0.substring(0, 2));
          float rT0Float = Integer.parseInt(rT0Be, 16);
          result.add("Right speaker T0 = " + rT0Float / (1 << 6));
          break;

        // Any other file size is not supported
        default:
          // Returns true with an empty result, so nothing is dispatched.
          QcEventBus.post(new ErrorEvent("The audio.cal file size should be 8 or 16 bytes"));
          break;
      }
    } catch (Exception e) {
      // Returning false skips dispatch even if some lines were already added to result.
      QcEventBus.post(new ErrorEvent("Error parsing the audio.cal file."));
      return false;
    }
    return true;
  }

  /**
   * Reads the HexString representation of the Audio Calibration File.
   *
   * @param filePath The File path for audio.cal
   * @return A HexString representation of the file
   */
  private String readFile(String filePath) throws IOException {
    byte[] bytes = Files.readAllBytes(Paths.get(filePath));
    String hexContent = null;

    if (bytes != null) {
      hexContent = toHexString(bytes);
    }

    return hexContent;
  }

  /**
   * Converts a byte Array into a HexString
   *
   * @param bytes The Byte array to be converted
   * @return The HexString representation of bytes
   */
  private String toHexString(byte[] bytes) {
    final char[] hexArray = "0123456789ABCDEF".toCharArray();
    char[] hexChars = new char[bytes.length * 2];
    int v;

    for (int j = 0; j < bytes.length; j++) {
      // Masking keeps bytes 0x80 and above positive so they index the table; byte -1 becomes 255,
      // written "FF".
      v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v / 16];
      hexChars[j * 2 + 1] = hexArray[v % 16];
    }

    return new String(hexChars);
  }
}
