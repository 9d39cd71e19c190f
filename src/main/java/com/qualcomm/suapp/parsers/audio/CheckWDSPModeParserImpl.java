package com.qualcomm.suapp.parsers.audio;

import com.qualcomm.suapp.parsers.StrategyParser;
import com.qualcomm.suapp.parsers.TemplateParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class implements a set of methods to read registers and verify if the WDSP Mode is ON or OFF accordingly.
 */
@StrategyParser.ParserInfo(name = "AUDIO_CHECK_SVS2_MODE")
public class CheckWDSPModeParserImpl extends TemplateParser {
  /**
   * Register name mapped to its address and accepted values; filled in prepare.
   */
  HashMap<String, Register> registers = new HashMap<>();
  //multiline representation of the response content
  String multilineContent = "";
  ResourceBundle res;

  /**
   * Register address and the values it is expected to hold
   */
  private class Register {
    String address;
    String[] value;

    public Register(String address, String... value) {
      this.address = address;
      this.value = value;
    }

    /**
     * Joins values with "|" so they form a regex alternation: "09", "05" gives "09|05".
     */
    public String compoundValues() {
      String values = "";

      if (value != null) {
        for (int i = 0; i < value.length; i++) {
          values += value[i];
          // No separator is added before a null or empty next value.
          if (i + 1 < value.length && value[i + 1] != null && !value[i + 1].isEmpty()) {
            values += "|";
          }
        }
      }

      return values;
    }
  }

  @Override
  protected void prepare() {
    result = new ArrayList<>();
    res = ResourceBundle.getBundle("resources/strings");

    /** Setting up register addresses we need to check and its target values */
    registers.put("CODEC_RPM_PWR_CDC_DIG_HM_CTL", new Register("0011", "04"));
    registers.put("CPE_SS_CPE_CTL", new Register("0201", "07"));
    registers.put("CPE_SS_PWR_SYS_PSTATE_CTL_0", new Register("0202", "00"));
    registers.put("CPE_SS_PWR_CPE_SYSMEM_DEEPSLP_0", new Register("0205", "FF"));
    // Either value is accepted for this register.
    registers.put("CPE_SS_STATUS", new Register("021F", "09", "05"));
    registers.put("CPE_SS_CPAR_CTL", new Register("0217", "03"));
  }

  @Override
  protected boolean decompose() {
    // Empty content still returns true so the message is dispatched.
    if (content == null || content.isEmpty()) {
      result.add(res.getString("parserEmptyContent"));
    } else {
      //creates a multiline string from content list
      content.forEach(line -> {
        if (line != null) {
          multilineContent += line + "\n";
        }
      });

      if (isRegistersInSVS2Mode()) {
        result.add(res.getString("wsdpModeSVS2On"));
      } else {
        result.add(res.getString("wsdpModeSVS2Off"));
      }
    }
    // Always true, so the ON/OFF or empty-content message is always dispatched.
    return true;
  }

  /**
   * Checks whether every register in the map holds one of its target values.
   *
   * @return a machine status based on the return values of a group of registers
   */
  private boolean isRegistersInSVS2Mode() {
    String regex;
    // Every register must match, so HashMap iteration order does not change the outcome.
    for (String registerKey : this.registers.keySet()) {
      Register register = this.registers.get(registerKey);
      if (multilineContent != null && register != null) {
        // REGEX DOCUMENTATION:
        // ^ - marks the beginning of a line
        // {1} - the register address appears exactly once
        // [ ]* for spaces with zero being valid
        regex = "^(" + register.address + "){1}:[ ]*" + "(" + register.compoundValues()
            + ")$";
        // A line matches only if it is exactly the address, a colon, optional spaces, then one
        // accepted value; text after the value fails the match.
        Pattern p = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(multilineContent);

        // One register without a matching line makes the whole check false.
        if (!m.find()) {
          return false;
        }
      } else {
        return false;
      }
    }
    return true;
  }
}
