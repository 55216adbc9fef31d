// Stand-in for the Velocity API, which Maven Central does not serve: called members only.
package com.velocitypowered.api.proxy;

import java.util.Optional;
import java.util.UUID;

public class Player {
  private final UUID uniqueId;
  private final ServerConnection currentServer;

  public Player(UUID uniqueId, ServerConnection currentServer) {
    this.uniqueId = uniqueId;
    this.currentServer = currentServer;
  }

  public UUID getUniqueId() { return uniqueId; }

  public Optional<ServerConnection> getCurrentServer() { return Optional.ofNullable(currentServer); }
}
