// Stand-in for the Velocity API, which Maven Central does not serve: called members only.
// It answers for the plug-ins that the host side added.
package com.velocitypowered.api.plugin;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class PluginManager {
  private final Map<String, PluginContainer> plugins = new ConcurrentHashMap<>();

  public void addPlugin(String id, PluginContainer container) { plugins.put(id, container); }

  public Optional<PluginContainer> getPlugin(String id) { return Optional.ofNullable(plugins.get(id)); }
}
