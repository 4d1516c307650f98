package org.callavia.phoneos.wallet;

/**
 * Keeps the class name used as the lazy map key of {@link AssetDetailViewModel_HiltModules.KeyModule}.
 */
public final class AssetDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AssetDetailViewModel keepFieldType;

  /**
   * Must stay equal to AssetDetailViewModel's fully qualified class name if that class moves.
   */
  public static String lazyClassKeyName = "org.callavia.phoneos.wallet.AssetDetailViewModel";
}
