/*
 * Declares the single entry point that fills the injected fields of an existing
 * NodeForegroundService.
 */
package org.callavia.phoneos.blockchain.service;

public interface NodeForegroundService_GeneratedInjector {
  void injectNodeForegroundService(NodeForegroundService nodeForegroundService);
}
