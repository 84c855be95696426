/*
 * Shared test helpers. They capture everything written to System.out so tests can poll it. They
 * build temporary project folders from compact module specs and write google-services.json files
 * into them. They also look up registered extensions and nested Swing components. The capture
 * buffer is static and shared by all tests, so a test calls reset before an action and then reads
 * the result with await or out.
 */
package com.google.services.firebase;

import com.android.tools.idea.assistant.AssistActionHandler;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test input made on disk, and what the host stand-in prints. */
public final class HostFixture {
  /**
   * StringBuffer is synchronized, so appends made from several threads don't interleave within a
   * single byte.
   */
  private static final StringBuffer OUT = new StringBuffer();

  static {
    PrintStream original = System.out;
    // Each byte is appended as one char and also passed to the original stream. ASCII output comes
    // through unchanged, but a multi-byte UTF-8 character becomes several chars. The stream
    // flushes automatically.
    System.setOut(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        OUT.append((char) b);
        original.write(b);
      }
    }, true));
  }

  public static void reset() {
    OUT.setLength(0);
  }

  public static String out() {
    return OUT.toString();
  }

  /** Waits up to 10 s for a printed line holding the text. */
  public static String await(String text) throws InterruptedException {
    // Tries 100 times, 100 ms apart, for about 10 s in all. Each pass rescans the whole buffer, so
    // a line printed before the call, but after the last reset, also matches at once.
    for (int i = 0; i < 100; i++) {
      for (String line : out().split("\n")) {
        if (line.contains(text)) return line;
      }
      Thread.sleep(100);
    }
    // The failure message carries the whole captured output, to show what was printed instead.
    throw new AssertionError("Not printed: " + text + "\n" + out());
  }

  /** A project folder with modules given as "name:type:applicationId:variants". */
  public static Project project(String... modules) throws IOException {
    File dir = Files.createTempDirectory("my_app#").toFile();
    for (String module : modules) {
      // The -1 limit keeps trailing empty fields. For example, "core:java::" splits into four
      // parts with an empty applicationId and empty variants, so p[3] exists.
      String[] p = module.split(":", -1);
      new File(dir, p[0]).mkdir();
      Files.writeString(new File(dir, p[0] + "/module.properties").toPath(),
          "type=" + p[1] + "\napplicationId=" + p[2] + "\nvariants=" + p[3] + "\n");
    }
    return new Project(dir);
  }

  public static Module module(Project project, String name) {
    // get throws NoSuchElementException when no module has that name.
    return Arrays.stream(ModuleManager.getInstance(project).getModules()).filter(m -> m.getName().equals(name)).findFirst().get();
  }

  /**
   * Builds a minimal config with project number 42 and a single client, whose package name is the
   * given one.
   */
  public static String servicesJson(String projectId, String packageName) {
    return "{\"project_info\":{\"project_number\":\"42\",\"project_id\":\"" + projectId + "\"},\"client\":[{\"client_info\":"
        + "{\"mobilesdk_app_id\":\"1:42:android:" + packageName + "\",\"android_client_info\":{\"package_name\":\"" + packageName + "\"}}}]}";
  }

  public static File writeConfig(Project project, String module, String json) throws IOException {
    // The module folder must already exist, for example from project(); Files.writeString does not
    // create parent directories.
    File file = new File(project.getBasePath(), module + "/google-services.json");
    Files.writeString(file.toPath(), json);
    return file;
  }

  public static AssistActionHandler handler(String key) {
    return AssistActionHandler.EP_NAME.getExtensions().stream().filter(h -> h.getId().equals(key)).findFirst().get();
  }

  /**
   * Searches depth first. A matching container is added before any matches nested inside it.
   */
  public static <T> List<T> find(Container container, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component c : container.getComponents()) {
      if (type.isInstance(c)) found.add(type.cast(c));
      if (c instanceof Container inner) found.addAll(find(inner, type));
    }
    return found;
  }
}
