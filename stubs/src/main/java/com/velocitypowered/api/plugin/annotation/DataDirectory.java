// Stand-in for the Velocity API, which Maven Central does not serve: called members only.
package com.velocitypowered.api.plugin.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DataDirectory {}
