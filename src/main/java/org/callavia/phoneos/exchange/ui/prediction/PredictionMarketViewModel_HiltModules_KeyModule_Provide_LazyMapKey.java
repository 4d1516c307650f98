/*
 * Holds PredictionMarketViewModel's fully qualified name, the string form of the KeyModule entry's
 * lazy class key.
 */
package org.callavia.phoneos.exchange.ui.prediction;

public final class PredictionMarketViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.callavia.phoneos.exchange.ui.prediction.PredictionMarketViewModel";

  static PredictionMarketViewModel keepFieldType;
}
