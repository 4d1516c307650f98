/*
 * Builds a SystemTools from a Context held in a Dagger Provider. get() asks the provider for a
 * Context on each call and passes it to newInstance, which callers that already hold a Context can
 * use directly.
 */
package org.callavia.phoneos.usecase;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * 系统工具集 Factory。
 * 为 {@link SystemTools} 提供构造参数。
 */
public final class SystemTools_Factory implements Factory<SystemTools> {
  private final Provider<Context> contextProvider;

  private SystemTools_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SystemTools get() {
    return newInstance(contextProvider.get());
  }

  public static SystemTools_Factory create(Provider<Context> contextProvider) {
    return new SystemTools_Factory(contextProvider);
  }

  public static SystemTools newInstance(Context context) {
    return new SystemTools(context);
  }
}
