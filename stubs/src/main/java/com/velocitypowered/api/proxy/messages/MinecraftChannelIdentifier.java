// Stand-in for the Velocity API, which Maven Central does not serve: called members only.
package com.velocitypowered.api.proxy.messages;

public class MinecraftChannelIdentifier {
  private final String id;

  private MinecraftChannelIdentifier(String id) { this.id = id; }

  public static MinecraftChannelIdentifier from(String id) { return new MinecraftChannelIdentifier(id); }

  public String getId() { return id; }
}
