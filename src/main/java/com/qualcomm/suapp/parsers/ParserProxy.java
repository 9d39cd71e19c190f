/*
 * Looks up a parser by the name in its ParserInfo annotation and runs it on the given lines and
 * window. When run, it scans top-level classes in this package and its subpackages, keeps direct
 * TemplateParser subclasses, and calls parse on each whose annotation name matches. A missing
 * match or any exception becomes an ErrorEvent on QcEventBus.
 */
package com.qualcomm.suapp.parsers;

import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.ClassPath;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;

import java.util.List;

import javafx.stage.Window;

public class ParserProxy implements Runnable {
  String requiredParser;
  List<String> content;
  Window context;

  public ParserProxy(String requiredParser, List<String> content, Window context) {
    this.requiredParser = requiredParser;
    this.content = content;
    this.context = context;
  }

  @Override
  public void run() {
    // A null or empty name does nothing and posts no error.
    if (requiredParser != null && !requiredParser.isEmpty()) {
      // load classes from classPath
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      String pkg = getClass().getPackage().getName();
      boolean found = false;
      try {
        // Any failure here or later (class loading, instantiation, or an exception thrown by the
        // parser itself) ends the whole scan and is reported with its cause.
        ImmutableSet<ClassPath.ClassInfo> classes = ClassPath.from(loader).getTopLevelClassesRecursive(pkg);
        for (ClassPath.ClassInfo classInfo : classes) {
          Class<?> clazz = classInfo.load();
          // Only direct subclasses pass; a class extending another parser is skipped.
          if (clazz.getGenericSuperclass() == TemplateParser.class) {
            // Every direct subclass is built before its name is checked, so each needs a usable
            // no-argument constructor.
            TemplateParser parser = (TemplateParser) clazz.newInstance();

            // get the strategy annotation
            StrategyParser.ParserInfo annotation = clazz.getAnnotation(StrategyParser.ParserInfo.class);
            // Duplicate names all run, in scan order.
            if (annotation != null && requiredParser.equals(annotation.name())) {
              found = true;
              parser.parse(content, context);
            }
          }
        }
        if (!found) {
          QcEventBus.post(new ErrorEvent("The required parser " + requiredParser + " was not found."));
        }
      } catch (Exception e) {
        QcEventBus.post(new ErrorEvent("The required parser " + requiredParser + " failed: " + e));
      }
    }
  }
}
