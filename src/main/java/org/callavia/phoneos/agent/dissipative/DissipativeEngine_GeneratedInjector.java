/*
 * Declares the method through which Dagger injects the fields of an existing DissipativeEngine.
 */
package org.callavia.phoneos.agent.dissipative;

public interface DissipativeEngine_GeneratedInjector {
  void injectDissipativeEngine(DissipativeEngine dissipativeEngine);
}
