// Stand-in for the IDE host: a module's Android facet, present when the module's module.properties
// gives its Android type: "type" app or library.
package org.jetbrains.android.facet;

import com.intellij.openapi.module.Module;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class AndroidFacet {
  private final Configuration configuration;

  private AndroidFacet(boolean app) {
    configuration = new Configuration(app);
  }

  public static AndroidFacet getInstance(Module module) {
    Properties properties = new Properties();
    // A missing or unreadable file gives null here, where the host looks up the facet set on the
    // module itself.
    try (Reader reader = new FileReader(new File(module.getModuleDir(), "module.properties"))) {
      properties.load(reader);
    } catch (IOException e) {
      return null;
    }
    String type = properties.getProperty("type", "");
    return type.equals("app") || type.equals("library") ? new AndroidFacet(type.equals("app")) : null;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public static final class Configuration {
    private final boolean app;

    private Configuration(boolean app) {
      this.app = app;
    }

    public boolean isAppProject() {
      return app;
    }
  }
}
