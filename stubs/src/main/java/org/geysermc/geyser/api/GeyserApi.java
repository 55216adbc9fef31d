// Stand-in for Geyser's API, which Maven Central does not serve: it knows the players that the host side added.
package org.geysermc.geyser.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GeyserApi {
  private static final GeyserApi API = new GeyserApi();
  private final Set<UUID> players = ConcurrentHashMap.newKeySet();

  public static GeyserApi api() { return API; }

  public void addPlayer(UUID id) { players.add(id); }

  public boolean isBedrockPlayer(UUID id) { return players.contains(id); }
}
