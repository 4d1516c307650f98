/*
 * Declares one method that takes an InviteCenterActivity for injection.
 */
package org.callavia.phoneos.dex;

public interface InviteCenterActivity_GeneratedInjector {
  void injectInviteCenterActivity(InviteCenterActivity inviteCenterActivity);
}
