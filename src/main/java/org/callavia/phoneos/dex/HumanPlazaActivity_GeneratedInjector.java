/*
 * Declares one method that takes a HumanPlazaActivity for injection.
 */
package org.callavia.phoneos.dex;

public interface HumanPlazaActivity_GeneratedInjector {
  void injectHumanPlazaActivity(HumanPlazaActivity humanPlazaActivity);
}
