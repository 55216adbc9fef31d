// Stand-in for the Velocity API, which Maven Central does not serve: called members only.
// The proxy hands a plugin message to listeners only on a channel registered here.
package com.velocitypowered.api.proxy.messages;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelRegistrar {
  private final Set<String> ids = ConcurrentHashMap.newKeySet();

  public void register(MinecraftChannelIdentifier... identifiers) {
    for (MinecraftChannelIdentifier identifier : identifiers) ids.add(identifier.getId());
  }

  public boolean isRegistered(String id) { return ids.contains(id); }
}
