package dev.ixdevan.swinginglanterns.client.ui.schema;

/** Translates a language key with format arguments. */
@FunctionalInterface
public interface Translator {

  /**
   * ValueFormat.decimalSeparator treats a null, empty or echoed-key result as a missing
   * translation.
   */
  String tr(String key, Object... args);
}
