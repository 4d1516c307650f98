/*
 * Declares one method that takes a DcaButlerActivity for injection.
 */
package org.callavia.phoneos.dex;

public interface DcaButlerActivity_GeneratedInjector {
  void injectDcaButlerActivity(DcaButlerActivity dcaButlerActivity);
}
