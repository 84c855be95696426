package com.google.services.firebase;

import com.android.tools.idea.assistant.AssistActionStateManager;
import com.android.tools.idea.assistant.StatefulButtonNotifier;
import com.android.tools.idea.assistant.datamodel.ActionData;
import com.android.tools.idea.assistant.datamodel.DefaultActionState;
import com.android.tools.idea.gradle.project.GradleProjectInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.ui.EdtInvocationManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State manager to be extended by state managers tied to module states. The state will be
 * COMPLETE, PARTIALLY_COMPLETE or INCOMPLETE based on a calculation per module that runs on a
 * background thread.
 *
 * The base state manager automatically generates an informative message if the state is
 * PARTIALLY_COMPLETE for the modules associated with this manager. {@code myStateMessageMap}
 * can be edited to override this userMessage or provide an alternative.
 */
public abstract class ModuleAsyncStateManager extends AssistActionStateManager {

  /**
   * One message per project. It is cleared at the start of every getState call and set again only
   * for partial completion.
   */
  protected final Map<Project, String> myStateMessageMap = new ConcurrentHashMap<>();

  private static Logger getLog() {
    return Logger.getInstance(ModuleAsyncStateManager.class);
  }

  /**
   * Plugin specific implementation of state calculation.
   * @return True if the state is "completable".
   */
  public abstract boolean calculateState(@NotNull Module module);

  /**
   * @return The name of the task being completed.
   */
  public abstract String getTaskDisplayName();

  private class ModuleState {
    @NotNull private final Object myTaskLock = new Object();
    /**
     * Weak reference, so a finished task can be collected. Null or cleared means a new task may
     * start.
     */
    @Nullable private WeakReference<Task.Backgroundable> myModuleUpdateTask;
    /**
     * Counts requests that arrive while a task is running; the running task checks this count
     * after each pass.
     */
    private int myNumRequestedStateUpdates;
    /**
     * Starts as true, so a newly tracked module is not counted as completed until a calculation
     * says otherwise.
     */
    private volatile boolean myIsCompletable = true;
    /**
     * False until the first calculation, which always notifies the button: it may still show the
     * IN_PROGRESS state that getState returned for the untracked module.
     */
    private volatile boolean myIsCalculated;

    ModuleState() {
    }

    boolean isCompletable() {
      return myIsCompletable;
    }

    void setCompletable(boolean completable) {
      myIsCompletable = completable;
    }

    synchronized void startRefreshTask(Module module) {
      synchronized (myTaskLock) {
        myNumRequestedStateUpdates++;
        // While a task is alive, a new request only increments the counter. The running task does
        // another pass instead of a second task starting.
        if (myModuleUpdateTask == null || myModuleUpdateTask.get() == null) {
          myModuleUpdateTask = new WeakReference<>(runRefreshStateTask(module));
        }
      }
    }

    @NotNull
    private Task.Backgroundable runRefreshStateTask(Module module) {
      getLog().debug("Performing refresh task on module: " + module.getName());
      Task.Backgroundable refreshTask = new Task.Backgroundable(module.getProject(), getTaskDisplayName()) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          try {
            int numLoops = 0;
            do {
              numLoops++;
              synchronized (myTaskLock) {
                // Reset before calculating, so requests that arrive during the calculation trigger
                // another pass.
                myNumRequestedStateUpdates = 0;
              }
              getLog().debug("Running calculateState");
              try {
                updateModuleState(module, calculateState(module));
              }
              catch (IllegalStateException e) {
                getLog().warn(
                  "Gradle model not available, please check your gradle scripts and resync them with Android Studio using the Build menu.",
                  e);
              }

              synchronized (myTaskLock) {
                // Stops once a pass ends with no new requests.
                // Cleared here, under the lock, so a request after this check starts a new task.
                if (myNumRequestedStateUpdates <= 0) {
                  myModuleUpdateTask = null;
                  break;
                }
              }
            } while (numLoops < 5); // Limit the number of times a task can run.
          } finally {
            synchronized (myTaskLock) {
              // Cleared even when a pass throws, so the next request can start a fresh task.
              // Requests still pending after five passes wait for another request. A task started
              // since this one stopped is left in place.
              if (myModuleUpdateTask != null && myModuleUpdateTask.get() == this) {
                myModuleUpdateTask = null;
              }
            }
          }
        }
      };
      // Scheduled for later on the UI thread. The reference is returned before the task starts, so
      // concurrent requests already see a live task.
      EdtInvocationManager.getInstance().invokeLater(() -> ProgressManager.getInstance().run(refreshTask));
      return refreshTask;
    }
  }

  private final Map<Integer, ModuleState> myModuleStates = new ConcurrentHashMap<>();

  public void updateAllModuleStates(@NotNull Project project) {
    Module[] modules = ModuleManager.getInstance(project).getModules();

    for (Module module: modules) {
      // Only modules that are already tracked are refreshed here; untracked modules are picked up
      // by getState.
      if (myModuleStates.containsKey(module.hashCode())) {
        requestModuleStatusUpdate(module);
      }
    }
  }

  /**
   * Calculate the state of the project from the known module states, requesting an update for
   * any module whose state is not known yet.
   */
  @Override
  public DefaultActionState getState(@NotNull Project project, @NotNull ActionData actionData) {
    // Reset generated message.
    myStateMessageMap.remove(project);

    // Retrieve the modules the action affects so we can iterate them.
    List<Module> modules = GradleProjectInfo.getInstance(project).getAndroidModules();

    getLog().debug("getState called for: " + project.getName());

    // Calculate completion ratio for partial completion.
    int numCompleted = 0;
    for (Module module : modules) {
      if (myModuleStates.containsKey(module.hashCode())) {
        // If the module is not completable (e.g. there is no dependency yet for the tracking test) treat as 'complete' for this purpose.
        if (!myModuleStates.get(module.hashCode()).isCompletable()) {
          numCompleted++;
        }
      }
      else {
        requestModuleStatusUpdate(module);
        // Returns at the first untracked module, so each call starts at most one new module
        // update. That module is tracked from now on.
        return DefaultActionState.IN_PROGRESS;
      }
    }
    // An empty module list also ends here.
    if (numCompleted == 0) {
      return DefaultActionState.INCOMPLETE;
    }
    if (numCompleted != modules.size()) {
      // For example, 2 of 5 modules counted gives a note with 2 and 5.
      myStateMessageMap.put(project, FirebaseBundle.message("stateManager.userNote.partiallyCompleted", numCompleted, modules.size()));
      return DefaultActionState.PARTIALLY_COMPLETE;
    }
    return DefaultActionState.COMPLETE;
  }

  /**
   * Requests the given module to be analyzed for completeness on a background task.
   *
   * @param module Module to analyze.
   */
  protected void requestModuleStatusUpdate(@NotNull Module module) {
    getModuleState(module).startRefreshTask(module);
  }

  /**
   * Save the state of the module based on the passed boolean and notifies the relevant stateful
   * button if the state changed.
   * @param module Module whose state is updated.
   * @param newIsCompletableState True if the module action has been completed successfully in state calculation.
   */
  public void updateModuleState(Module module, boolean newIsCompletableState) {
    getLog().debug("Updating module state: " + newIsCompletableState);
    ModuleState moduleState = getModuleState(module);
    // Notifies on the first calculation and on each change.
    if (!moduleState.myIsCalculated || moduleState.isCompletable() != newIsCompletableState) {
      getLog().debug("Sending refresh notification Stateful button.");
      moduleState.myIsCalculated = true;
      moduleState.setCompletable(newIsCompletableState);
      MessageBus bus = module.getMessageBus();
      // A sync publisher delivers on the calling thread, which is usually the background refresh
      // task.
      StatefulButtonNotifier publisher = bus.syncPublisher(StatefulButtonNotifier.BUTTON_STATE_TOPIC);
      publisher.stateUpdated();
    } else {
      getLog().debug("Module state did not change.");
    }
  }

  @NotNull
  private ModuleState getModuleState(Module module) {
    return myModuleStates.computeIfAbsent(module.hashCode(), hashCode -> new ModuleState());
  }
}
