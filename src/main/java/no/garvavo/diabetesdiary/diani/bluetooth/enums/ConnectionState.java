/*
 * Phases of a device link, from connecting through connected and disconnecting to disconnected.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.enums;

public enum ConnectionState {
  CONNECTING,
  CONNECTED,
  DISCONNECTING,
  DISCONNECTED
}
