// Stand-in for the Velocity API, which Maven Central does not serve: called members only.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

public class PluginMessageEvent {
  private final Object source;
  private final MinecraftChannelIdentifier identifier;
  private final byte[] data;
  private ForwardResult result = ForwardResult.forward();

  public PluginMessageEvent(Object source, MinecraftChannelIdentifier identifier, byte[] data) {
    this.source = source;
    this.identifier = identifier;
    this.data = data;
  }

  public Object getSource() { return source; }

  public MinecraftChannelIdentifier getIdentifier() { return identifier; }

  /**
   * This returns the stored array itself, whereas Velocity's getData returns a copy.
   */
  public byte[] getData() { return data; }

  public ForwardResult getResult() { return result; }

  public void setResult(ForwardResult result) { this.result = result; }

  public static final class ForwardResult {
    private final boolean allowed;

    private ForwardResult(boolean allowed) { this.allowed = allowed; }

    public boolean isAllowed() { return allowed; }

    public static ForwardResult forward() { return new ForwardResult(true); }

    public static ForwardResult handled() { return new ForwardResult(false); }
  }
}
