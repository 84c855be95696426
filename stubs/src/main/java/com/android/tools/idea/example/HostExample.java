// Stand-in for the IDE host: the example. It opens a project folder, calls the plugin's registered
// entry points by name and shows the online-project panel.
package com.android.tools.idea.example;

import com.android.tools.idea.assistant.AssistActionHandler;
import com.android.tools.idea.assistant.AssistActionStateManager;
import com.android.tools.idea.assistant.StatefulButtonNotifier;
import com.android.tools.idea.assistant.datamodel.ActionData;
import com.android.tools.idea.assistant.datamodel.DefaultActionState;
import com.android.tools.idea.assistant.view.StatefulButtonMessage;
import com.android.tools.idea.gradle.project.GradleProjectInfo;
import com.android.tools.idea.gradle.project.sync.GradleSyncState;
import com.android.tools.idea.insights.AppInsightsConfigurationManager;
import com.android.tools.idea.insights.AppInsightsConfigurationProvider;
import com.android.tools.idea.insights.AppInsightsIssue;
import com.android.tools.idea.insights.AppInsightsModel;
import com.android.tools.idea.insights.LoadingState;
import com.android.tools.idea.insights.Selection;
import com.android.tools.idea.insights.Timed;
import com.google.cloud.resourcemanager.server.CloudResourceManagerServer;
import com.google.firebase.crashlytics.server.CrashlyticsServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.android.tools.idea.insights.AppInsightsProjectLevelController;
import com.android.tools.idea.insights.analytics.AppInsightsTracker;
import com.google.services.firebase.config.FirebaseConfig;
import com.google.services.firebase.config.FirebaseLocalConfig;
import com.google.services.firebase.insights.ui.CrashlyticsIssueDetailsPanel;
import com.google.services.firebase.insights.ui.NotesToolWindow;
import com.google.services.firebase.mobilesdk.OnlineProject;
import com.google.services.firebase.view.ConnectToOnlineProjectPanel;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import kotlin.Unit;

public final class HostExample {
  public static void main(String[] args) throws Exception {
    Project project = new Project(new File(args.length > 0 ? args[0] : ".").getCanonicalFile());
    List<Module> modules = GradleProjectInfo.getInstance(project).getAndroidModules();
    System.out.println("Project " + project.getName() + ", Android modules: " + modules.stream().map(Module::getName).toList());

    // The assistant's connect button: its state, shown again whenever a module's state changes.
    ActionData connect = new ActionData();
    for (AssistActionStateManager manager : AssistActionStateManager.EP_NAME.getExtensions()) {
      manager.init(project, connect);
      Runnable show = () -> {
        StatefulButtonMessage display = manager.getStateDisplay(project, connect, null);
        System.out.println("[state] " + manager.getId() + ": " + display.getState()
            + (display.getMessage() == null ? "" : " (" + display.getMessage() + ")"));
      };
      modules.forEach(m -> m.getMessageBus().subscribe(StatefulButtonNotifier.BUTTON_STATE_TOPIC, show::run));
      for (int i = 0; i < 50 && manager.getState(project, connect) == DefaultActionState.IN_PROGRESS; i++) {
        Thread.sleep(100);
      }
      show.run();
    }
    GradleSyncState.sync(project);

    // The assistant's buttons, each calling the handler registered under its key.
    for (String key : List.of("record.robo.script", "firebase.connect")) {
      for (AssistActionHandler handler : AssistActionHandler.EP_NAME.getExtensions()) {
        if (handler.getId().equals(key)) {
          SwingUtilities.invokeAndWait(() -> handler.handleAction(new ActionData(), project));
        }
      }
    }

    // The online-project panel for the first module; its projects are those of the modules' configs.
    List<OnlineProject> onlineProjects = new ArrayList<>();
    for (Module module : modules) {
      FirebaseLocalConfig config = FirebaseLocalConfig.fromModule(module);
      if (config != null && config.getConfigErrors() == null) {
        onlineProjects.add(new OnlineProject(config.getProjectId(), List.copyOf(config.getMyClientsPackageNames()), 0, true, false, true));
      }
    }
    SwingUtilities.invokeAndWait(() -> {
      try {
        ConnectToOnlineProjectPanel panel =
            new ConnectToOnlineProjectPanel(modules.get(0), new FirebaseConfig(modules.get(0), List.of()), onlineProjects, null);
        System.out.println("[panel] " + panel.getName() + ": new project " + panel.getNewProjectDisplayName() + " in "
            + panel.getNewProjectCountryCode() + ", " + onlineProjects.size() + " existing projects");
        if (!GraphicsEnvironment.isHeadless()) {
          JFrame frame = new JFrame(panel.getName());
          frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
          frame.add(panel);
          frame.pack();
          frame.setVisible(true);
        }
      } catch (Exception e) {
        System.out.println("[panel] not shown: " + e.getMessage());
      }
    });

    // The insights start, against the crash reporting stand-in serving the events file of args[1]
    // (its events moved so that the latest happened now).
    if (args.length > 1) {
      JsonObject data = JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonObject();
      List<JsonObject> events = data.getAsJsonArray("events").asList().stream().map(JsonElement::getAsJsonObject).toList();
      Instant latest = events.stream().map(e -> Instant.parse(e.get("eventTime").getAsString())).max(Instant::compareTo).orElseThrow();
      events.forEach(e -> e.addProperty("eventTime",
          Instant.parse(e.get("eventTime").getAsString()).plus(Duration.between(latest, Instant.now())).toString()));
      File moved = File.createTempFile("events", ".json");
      Files.writeString(moved.toPath(), data.toString());
      System.setProperty("crashlytics.grpc.server", "127.0.0.1:" + CrashlyticsServer.Companion.start(moved).getPort());
      System.setProperty("crashlytics.grpc.use.transport.security", "false");
      // The IAM permissions that the grants file of args[2] (else example-grants.json beside the events) grants.
      File grants = args.length > 2 ? new File(args[2]) : Path.of(args[1]).resolveSibling("example-grants.json").toFile();
      System.setProperty("firebase.cloudresourcemanager.url",
          "http://127.0.0.1:" + CloudResourceManagerServer.Companion.start(grants).getAddress().getPort() + "/");
      AppInsightsConfigurationManager insights =
          AppInsightsConfigurationProvider.EP_NAME.getExtensions().get(0).create(project, () -> {});
      String shown = "";
      for (int i = 0; i < 100 && !shown.startsWith("issues"); i++, Thread.sleep(100)) {
        String now = insights.getConfiguration().getValue().toString().replaceAll("\\(.*", "");
        if (insights.getConfiguration().getValue() instanceof AppInsightsModel.Authenticated a
            && a.getController().getState().getValue().getIssues() instanceof LoadingState.Ready<?> ready) {
          now = "issues " + ((Timed<Selection<AppInsightsIssue>>) ready.getValue()).getValue().getItems().stream()
              .map(issue -> issue.getIssueDetails().getTitle() + " (" + issue.getIssueDetails().getEventsCount() + " events)").toList()
              + ", permission " + a.getController().getState().getValue().getPermission();
        }
        if (!now.equals(shown)) System.out.println("[insights] " + (shown = now));
      }
      if (!GraphicsEnvironment.isHeadless() && insights.getConfiguration().getValue() instanceof AppInsightsModel.Authenticated a) {
        showInsightsWindow(a.getController(), () -> {});
      }
    }
    System.out.println("Waiting for the Console's request on the port above; Ctrl-C quits.");
  }

  /** Opens the insights window on the controller: the issue details panel and the notes tool window's content. */
  public static void showInsightsWindow(AppInsightsProjectLevelController controller, Disposable parentDisposable) {
    SwingUtilities.invokeLater(() -> {
      CrashlyticsIssueDetailsPanel details = new CrashlyticsIssueDetailsPanel(controller, height -> Unit.INSTANCE,
          parentDisposable, new AppInsightsTracker() {}, (connection, interval, versions, issue, event) ->
          "https://console.firebase.google.com/project/" + connection.getProjectId() + "/crashlytics/app/android:"
              + connection.getMobileSdkAppId() + "/issues/" + issue.getValue() + "?time=" + interval.getFirst() + ":"
              + interval.getSecond() + "&sessionEventKey=" + event);
      JFrame frame = new JFrame("Insights");
      JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, details,
          NotesToolWindow.INSTANCE.create(controller, parentDisposable).factory().apply(parentDisposable));
      split.setDividerLocation(760);
      frame.add(split);
      frame.setSize(1200, 760);
      frame.setVisible(true);
    });
  }
}
