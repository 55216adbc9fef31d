// Stand-in for the Velocity API, which Maven Central does not serve: called members only.
package com.velocitypowered.api.proxy.server;

public class ServerInfo {
  private final String name;

  public ServerInfo(String name) { this.name = name; }

  public String getName() { return name; }
}
