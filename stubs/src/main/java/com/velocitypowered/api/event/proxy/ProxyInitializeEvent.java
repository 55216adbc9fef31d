// Stand-in for the Velocity API, which Maven Central does not serve: called members only.
package com.velocitypowered.api.event.proxy;

public class ProxyInitializeEvent {}
