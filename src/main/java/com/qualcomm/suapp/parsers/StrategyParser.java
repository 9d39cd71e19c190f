package com.qualcomm.suapp.parsers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import javafx.stage.Window;

/**
 * Creates the interface for parsers
 */
public interface StrategyParser {

  /**
   * Parser that takes s List<String> and performs a specific function with the resulting string format
   *
   * @param content The file content in string format
   */
  void parse(List<String> content, Window context);

  /**
   * RUNTIME retention is required because ParserProxy reads this annotation by reflection.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface ParserInfo {
    /**
     * The name must be non-empty for ParserProxy to ever select the parser.
     */
    String name() default "";
  }
}
