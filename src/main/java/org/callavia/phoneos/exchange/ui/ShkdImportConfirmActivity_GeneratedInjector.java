/*
 * Declares the single method a component implements to inject fields into a
 * ShkdImportConfirmActivity.
 */
package org.callavia.phoneos.exchange.ui;

public interface ShkdImportConfirmActivity_GeneratedInjector {
  void injectShkdImportConfirmActivity(ShkdImportConfirmActivity shkdImportConfirmActivity);
}
