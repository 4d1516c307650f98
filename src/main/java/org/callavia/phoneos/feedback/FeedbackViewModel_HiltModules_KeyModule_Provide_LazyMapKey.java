/*
 * Holds the class-name string used as the lazy map key for FeedbackViewModel in the KeyModule
 * entry, plus a field typed with that class.
 */
package org.callavia.phoneos.feedback;

public final class FeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FeedbackViewModel keepFieldType;

  public static String lazyClassKeyName = "org.callavia.phoneos.feedback.FeedbackViewModel";
}
