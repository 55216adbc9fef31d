// Stand-in for Floodgate's API, which Maven Central does not serve: it knows the players that the host side added.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FloodgateApi {
  private static final FloodgateApi INSTANCE = new FloodgateApi();
  private final Set<UUID> players = ConcurrentHashMap.newKeySet();

  public static FloodgateApi getInstance() { return INSTANCE; }

  public void addPlayer(UUID id) { players.add(id); }

  public boolean isFloodgatePlayer(UUID id) { return players.contains(id); }
}
