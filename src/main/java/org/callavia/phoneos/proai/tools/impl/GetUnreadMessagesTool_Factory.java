/*
 * Supplies GetUnreadMessagesTool instances to Dagger. create stores an OpenIMManager provider, and
 * each get takes a manager from it and passes it to newInstance, which builds the tool.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.social.OpenIMManager;

public final class GetUnreadMessagesTool_Factory implements Factory<GetUnreadMessagesTool> {
  private final Provider<OpenIMManager> openIMManagerProvider;

  private GetUnreadMessagesTool_Factory(Provider<OpenIMManager> openIMManagerProvider) {
    this.openIMManagerProvider = openIMManagerProvider;
  }

  @Override
  public GetUnreadMessagesTool get() {
    // A new tool is made on every call, while the OpenIMManager is shared or new depending on its
    // provider's scope.
    return newInstance(openIMManagerProvider.get());
  }

  public static GetUnreadMessagesTool_Factory create(
      Provider<OpenIMManager> openIMManagerProvider) {
    return new GetUnreadMessagesTool_Factory(openIMManagerProvider);
  }

  public static GetUnreadMessagesTool newInstance(OpenIMManager openIMManager) {
    return new GetUnreadMessagesTool(openIMManager);
  }
}
