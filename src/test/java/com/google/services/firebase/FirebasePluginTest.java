/*
 * Exercises three plugin entry points: the Robo script action handler, the Google login flow and
 * the tutorial bundle cache. Each test clears the captured console output with reset, drives the
 * code, then polls that output with await to see usage events, balloons and messages. The login
 * test shares one callback list across four login calls, so each assertion shows the cumulative
 * order of success and error callbacks. The cache test serves bundle and icon files from a local
 * HTTP server, and edits the served map between steps to force failures and fallbacks.
 */
package com.google.services.firebase;

import static com.google.services.firebase.HostFixture.*;
import static org.junit.Assert.*;

import com.android.tools.idea.assistant.datamodel.ActionData;
import com.google.gct.login.GoogleLogin;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FirebasePluginTest {
  @Test
  public void roboScriptLogsTheEventAndLaunchesTheRecorder() throws Exception {
    // The spec gives one module named app, of type app, with that application id and a single
    // debug variant.
    Project project = project("app:app:com.example.app:debug");
    reset();
    // The handler is found by id among the registered action handlers; get fails the test if no
    // handler has that id.
    handler("record.robo.script").handleAction(new ActionData(), project);
    // The usage event and the recorder launch must both be printed within the await timeout, in
    // either order.
    await("[usage] TEST_RECORDER TEST_RECORDER_RECORD_ROBO_SCRIPT");
    await("[test recorder] recording on " + project.getName());
  }

  @Test
  public void loginRunsSuccessOrErrorAndLogsEvents() throws Exception {
    Project project = project();
    // A new GoogleLogin service is registered before any login call; the first login below is
    // expected to end in the error callback.
    ApplicationManager.getApplication().registerService(GoogleLogin.class, new GoogleLogin());
    // A copy-on-write list is used because the callbacks may run on the event thread while the
    // test thread reads the list.
    List<String> calls = new CopyOnWriteArrayList<>();
    Runnable login = () -> GoogleLoginManager.login(project, () -> calls.add("success"), () -> calls.add("error"));

    reset();
    SwingUtilities.invokeAndWait(login);
    // This empty task is queued behind anything the login posted to the event thread, so those
    // callbacks have run before the assertion.
    SwingUtilities.invokeAndWait(() -> {});
    assertEquals(List.of("error"), calls);
    await("FIREBASE_ASSISTANT_ATTEMPT_LOGIN");

    // With this property set, the next prompt is expected to succeed and to add "success" after
    // the earlier "error".
    System.setProperty("gct.login.prompt.email", "dev@example.com");
    SwingUtilities.invokeAndWait(login);
    SwingUtilities.invokeAndWait(() -> {});
    assertEquals(List.of("error", "success"), calls);
    await("FIREBASE_ASSISTANT_LOGIN_SUCCESS");

    // Signed in: success at once, no attempt logged.
    reset();
    SwingUtilities.invokeAndWait(login);
    assertEquals(List.of("error", "success", "success"), calls);
    assertFalse(out().contains("ATTEMPT"));

    // Off the UI thread the prompt cannot run: an error balloon, and neither callback.
    GoogleLogin.getInstance().logOut(false);
    login.run();
    await("[ERROR] Firebase: Could not verify your Google sign-in.");
    assertEquals(3, calls.size());
    // The property is cleared so later login calls in the same JVM don't sign in silently.
    System.clearProperty("gct.login.prompt.email");
  }

  /**
   * Encodes a blank square ARGB image of the given size. The cache test reads the icon width to
   * tell which source supplied an icon: 5 for the served icon, 7 for the one downloaded later, 3
   * for the custom folder.
   */
  private static byte[] png(int size) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
    return out.toByteArray();
  }

  @Test
  public void bundleCacheUpdatesKeepsTheLastGoodBundleAndFindsIcons() throws Exception {
    Map<String, byte[]> files = new ConcurrentHashMap<>();
    // Port 0 lets the OS pick a free port, which is read back to build the base URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = files.get(exchange.getRequestURI().getPath());
      // A length of -1 sends a 404 with no body; otherwise the exact body length is declared
      // before writing.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    System.setProperty("firebase.bundle.url", base + "/bundle.xml");
    System.setProperty("firebase.icons.url", base + "/assistant");
    // The bundle's resource root and its single feature icon are expected to resolve under the
    // icons URL to /assistant/icons/remote.png, the path served below.
    String bundle = "<tutorialBundle resourceRoot=\"/icons\"><feature icon=\"remote.png\"/></tutorialBundle>";
    files.put("/bundle.xml", bundle.getBytes(StandardCharsets.UTF_8));
    files.put("/assistant/icons/remote.png", png(5));

    // A fresh PropertiesComponent starts with no cached bundle, so getStreamForBundle returns null
    // until an update stores one.
    PropertiesComponent cache = new PropertiesComponent();
    FirebaseTutorialBundleCacheManager manager = new FirebaseTutorialBundleCacheManager(cache);
    assertNull(manager.getStreamForBundle());
    manager.updateTutorialBundleAsync(null);
    // Polls every 100 ms for up to 10 s until the asynchronous update has stored a bundle.
    for (int i = 0; i < 100 && !manager.cacheHasBundle(); i++) Thread.sleep(100);
    // Taking and releasing the lock waits for the update to finish loading icons, so removing the
    // icon below cannot race that load.
    synchronized (cache) {
      // The update loads the features' icons under this lock.
    }
    // The bundle is replaced with truncated XML and the icon is removed. The replacement fetch
    // must keep the last good bundle, so the stream still returns the original text.
    files.put("/bundle.xml", "<tutorialBundle".getBytes(StandardCharsets.UTF_8));
    files.remove("/assistant/icons/remote.png");
    manager.fetchAndReplaceTutorialBundle();
    assertEquals(bundle, new String(manager.getStreamForBundle().readAllBytes(), StandardCharsets.UTF_8));

    // Cached with the bundle, local resource, downloaded, default icon; a custom folder first.
    assertEquals(5, manager.getIconResource("/icons", FirebaseBundle.class, "remote.png").getIconWidth());
    // firebase_bw.png is expected from the class's own resources, at 16 px wide.
    assertEquals(16, manager.getIconResource("/icons", FirebaseBundle.class, "firebase_bw.png").getIconWidth());
    files.put("/assistant/icons/fresh.png", png(7));
    // fresh.png was never cached, so the 7 px width shows a download. The resource root is given
    // here without a leading slash.
    assertEquals(7, manager.getIconResource("icons", FirebaseBundle.class, "fresh.png").getIconWidth());
    server.stop(0);
    // With the server stopped and no cached or local file, the default bundled icon is returned as
    // the same instance.
    assertSame(FirebaseIcons.ACTION_ICON_BW, manager.getIconResource("/icons", FirebaseBundle.class, "missing.png"));
    File custom = Files.createTempDirectory("icons").toFile();
    new File(custom, "icons").mkdir();
    Files.write(new File(custom, "icons/remote.png").toPath(), png(3));
    // The custom folder is searched first, so its 3 px remote.png wins over the 5 px icon cached
    // earlier.
    System.setProperty("firebase.icons", custom.getPath());
    assertEquals(3, manager.getIconResource("/icons", FirebaseBundle.class, "remote.png").getIconWidth());
    System.clearProperty("firebase.icons");
  }
}
