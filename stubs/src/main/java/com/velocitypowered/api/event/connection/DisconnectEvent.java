// Stand-in for the Velocity API, which Maven Central does not serve: called members only.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public class DisconnectEvent {
  private final Player player;

  public DisconnectEvent(Player player) { this.player = player; }

  public Player getPlayer() { return player; }
}
