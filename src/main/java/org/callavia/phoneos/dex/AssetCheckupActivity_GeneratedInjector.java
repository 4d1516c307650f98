/*
 * Declares one method that takes an AssetCheckupActivity for injection.
 */
package org.callavia.phoneos.dex;

public interface AssetCheckupActivity_GeneratedInjector {
  void injectAssetCheckupActivity(AssetCheckupActivity assetCheckupActivity);
}
