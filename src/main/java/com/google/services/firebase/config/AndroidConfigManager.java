package com.google.services.firebase.config;

import com.intellij.openapi.module.Module;

import java.io.IOException;

/**
 * Writes a module's Android Firebase configuration.
 */
public interface AndroidConfigManager {
  void writeAndroidConfig(String servicesJson, Module module) throws IOException;
}
