// Stand-in for the Velocity API, which Maven Central does not serve: called members only.
// A plain proxy: the plug-in list, event manager and channel registrar that the plug-in uses.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;

public class ProxyServer {
  private final PluginManager pluginManager = new PluginManager();
  private final EventManager eventManager = new EventManager();
  private final ChannelRegistrar channelRegistrar = new ChannelRegistrar();

  public PluginManager getPluginManager() { return pluginManager; }

  public EventManager getEventManager() { return eventManager; }

  public ChannelRegistrar getChannelRegistrar() { return channelRegistrar; }
}
