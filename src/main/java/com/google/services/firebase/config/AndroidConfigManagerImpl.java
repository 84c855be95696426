/*
 * Stores the services JSON text as UTF-8 at google-services.json in the module directory.
 */
package com.google.services.firebase.config;

import com.intellij.openapi.module.Module;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes google-services.json where {@link FirebaseLocalConfig} reads it.
 */
public class AndroidConfigManagerImpl implements AndroidConfigManager {
  @Override
  public void writeAndroidConfig(String servicesJson, Module module) throws IOException {
    // Files.writeString creates the file or replaces its existing content; I/O failures reach the
    // caller as IOException.
    Files.writeString(new File(module.getModuleDir(), FirebaseLocalConfig.FILE_NAME).toPath(), servicesJson,
        StandardCharsets.UTF_8);
  }
}
