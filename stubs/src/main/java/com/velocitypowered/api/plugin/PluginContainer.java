// Stand-in for the Velocity API, which Maven Central does not serve: called members only.
package com.velocitypowered.api.plugin;

public class PluginContainer {}
