/*
 * Tests the connect action of the assistant panel. connect runs the registered handler on the
 * event thread. The handler is expected to print a browse line holding a console URL with a local
 * port. post then plays the console's callback by posting a form to that port with a chosen Origin
 * header. Tests check the captured output, the written google-services.json and the state
 * manager's button state, which awaitState polls. The error paths cover a foreign origin, a
 * payload that isn't Base64, a broken existing config, projects with no app module or no variants,
 * and choosing among several app modules through answers fed on stdin.
 */
package com.google.services.firebase.action.connect;

import static com.google.services.firebase.HostFixture.*;
import static org.junit.Assert.*;

import com.android.tools.idea.assistant.AssistActionStateManager;
import com.android.tools.idea.assistant.StatefulButtonNotifier;
import com.android.tools.idea.assistant.datamodel.ActionData;
import com.android.tools.idea.assistant.datamodel.DefaultActionState;
import com.android.tools.idea.assistant.view.StatefulButtonMessage;
import com.android.tools.idea.gradle.project.sync.GradleSyncState;
import com.intellij.openapi.project.Project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class FirebaseConnectTest {
  /**
   * One empty ActionData is reused for every handler call and state query.
   */
  private static final ActionData DATA = new ActionData();

  private static void connect(Project project) throws Exception {
    // invokeAndWait runs the action on the event thread and returns only after it has finished,
    // before the test reads the output.
    SwingUtilities.invokeAndWait(() -> handler(FirebaseConnectAction.ACTION_KEY).handleAction(DATA, project));
  }

  /** Posts the request from a page of the origin to the port of the printed console URL; returns status and page. */
  private static String post(String servicesJson, String origin) throws Exception {
    // await returns the first browse line printed since the last reset. The regex keeps only the
    // digits after "localPort="; a line without them would be left whole and make the URI invalid.
    String port = await("[browse]").replaceAll(".*localPort=(\\d+).*", "$1");
    // The form carries the fields the callback reads. servicesJson is URL-encoded because Base64
    // text may hold '+', '/' and '='.
    String form = "userEmail=dev%40example.com&projectNumber=42&projectId=demo&packageName=com.example.app&servicesJson="
        + URLEncoder.encode(servicesJson, StandardCharsets.UTF_8);
    // HTTP/1.1 is forced so the client sends no HTTP/2 upgrade request to the local server.
    HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
        HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).header("Origin", origin)
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
        HttpResponse.BodyHandlers.ofString());
    // Returns the status and body joined by a space, for example "200 <!DOCTYPE html>...".
    return response.statusCode() + " " + response.body();
  }

  private static String post(String servicesJson) throws Exception {
    // The default origin is the console host that the handler is expected to accept; another
    // origin gets a 400 in connectErrorPaths.
    return post(servicesJson, "https://console.firebase.google.com");
  }

  private static FirebaseConnectStateManager stateManager() {
    // The extension registered under the connect key is cast to the concrete manager; a different
    // type would throw ClassCastException.
    return (FirebaseConnectStateManager) AssistActionStateManager.EP_NAME.getExtensions().stream()
        .filter(m -> m.getId().equals(FirebaseConnectAction.ACTION_KEY)).findFirst().get();
  }

  private static StatefulButtonMessage awaitState(Project project, DefaultActionState state) throws Exception {
    // Asks for the display again up to 100 times, 100 ms apart, because the state is expected to
    // settle asynchronously.
    for (int i = 0; i < 100; i++) {
      StatefulButtonMessage display = stateManager().getStateDisplay(project, DATA, "Connect");
      if (display.getState() == state) return display;
      Thread.sleep(100);
    }
    throw new AssertionError("State never became " + state);
  }

  @Test
  public void connectWritesTheConfigAndCompletesTheState() throws Exception {
    // Only app has an application id and variants. core is a java module with both fields empty.
    Project project = project("app:app:com.example.app:debug,release", "core:java::");
    reset();
    connect(project);
    assertTrue(await("[browse]").contains("localPort=") && await("[browse]").contains("packageName=com.example.app"));
    String json = servicesJson("demo", "com.example.app");
    // The payload is the Base64 of the JSON, and the reply must be a 200 HTML page.
    assertTrue(post(Base64.getEncoder().encodeToString(json.getBytes())).startsWith("200 <!DOCTYPE html>"));
    await("[INFORMATION] Firebase: Connected com.example.app to the Firebase project demo.");
    // The written file must match the decoded JSON byte for byte.
    assertEquals(json, Files.readString(new File(project.getBasePath(), "app/google-services.json").toPath()));
    awaitState(project, DefaultActionState.COMPLETE);
  }

  @Test
  public void connectErrorPaths() throws Exception {
    Project project = project("app:app:com.example.app:debug");
    String json = Base64.getEncoder().encodeToString(servicesJson("demo", "com.example.app").getBytes());
    reset();
    connect(project);
    // A request from any other origin gets a 400, and no config is written.
    assertTrue(post(json, "https://example.com").startsWith("400"));
    await("[ERROR] Firebase: Received an invalid request.");
    assertFalse(new File(project.getBasePath(), "app/google-services.json").exists());

    reset();
    connect(project);
    // "not base64!" holds characters outside the Base64 alphabet, so decoding fails; the reply is
    // a 400 page that says the app could not be connected.
    String page = post("not base64!");
    assertTrue(page.startsWith("400") && page.contains("could not be connected"));
    await("[ERROR] Firebase: BAD REQUEST: Invalid payload");
    assertFalse(new File(project.getBasePath(), "app/google-services.json").exists());

    // An unparsable config already in the module makes the next connect report its full path as
    // invalid.
    writeConfig(project, "app", "{ broken");
    connect(project);
    await("[ERROR] Firebase: " + project.getBasePath() + "/app/google-services.json is not a valid Firebase configuration.");

    // A project with only a library module has no Android app module to connect.
    connect(project("lib:library::debug"));
    await("[ERROR] Firebase: Could not find an Android app module to connect to Firebase.");
    // An app module with no variants leads to a warning asking for a Gradle sync first.
    connect(project("app:app:com.example.app:"));
    await("[warning dialog] Firebase: Sync the project with its Gradle files first.");

    // Several app modules: the dialog chooses one; a connected one asks first, and cancel stops.
    Project two = project("a:app:com.example.a:debug", "b:app:com.example.b:debug");
    writeConfig(two, "b", servicesJson("old", "com.example.b"));
    // Answers are read in order. The first connect takes "b", then "cancel" at the reconnect
    // prompt. The second connect takes "b", then "ok", so only the second reaches the browser.
    System.setIn(new ByteArrayInputStream("b\ncancel\nb\nok\n".getBytes()));
    reset();
    connect(two);
    await("[dialog] Connect to Firebase again: This app is already connected to the Firebase project old.");
    connect(two);
    assertTrue(await("[browse]").contains("packageName=com.example.b"));
    // Two prompts give three split pieces, so the count is 3 − 1 = 2, one prompt for each connect.
    assertEquals(2, out().split("already connected").length - 1);
  }

  @Test
  public void stateFollowsTheModulesConfigsAndSync() throws Exception {
    // b is a library module and c is an app module, but all three count in the total of the
    // message below.
    Project project = project("a:app:com.example.a:debug", "b:library:com.example.b:debug,release", "c:app:com.example.c:debug");
    writeConfig(project, "a", servicesJson("demo", "com.example.a"));
    writeConfig(project, "b", servicesJson("demo", "com.example.other"));
    writeConfig(project, "c", "{ broken");
    // init starts the calculation; right after it, the display is still IN_PROGRESS.
    stateManager().init(project, DATA);
    assertEquals(DefaultActionState.IN_PROGRESS, stateManager().getStateDisplay(project, DATA, "Connect").getState());
    // Only a counts as connected, because b's config names another package and c's can't be
    // parsed, which gives "1 of 3".
    assertEquals("1 of 3 modules connected", awaitState(project, DefaultActionState.PARTIALLY_COMPLETE).getMessage());

    writeConfig(project, "b", servicesJson("demo", "com.example.b"));
    writeConfig(project, "c", servicesJson("demo", "com.example.c"));
    // The rewritten files are expected to be picked up after the sync; the state then becomes
    // COMPLETE with the plain button label.
    GradleSyncState.sync(project);
    assertEquals("Connect", awaitState(project, DefaultActionState.COMPLETE).getMessage());

    // The first calculation tells the button, though the state it finds is the initial one.
    Project fresh = project("a:app:com.example.a:debug");
    CountDownLatch notified = new CountDownLatch(1);
    // The subscription is made before the first getStateDisplay, so the notification from the
    // first calculation can't be missed.
    module(fresh, "a").getMessageBus().subscribe(StatefulButtonNotifier.BUTTON_STATE_TOPIC, notified::countDown);
    awaitState(fresh, DefaultActionState.INCOMPLETE);
    assertTrue(notified.await(10, TimeUnit.SECONDS));
  }
}
