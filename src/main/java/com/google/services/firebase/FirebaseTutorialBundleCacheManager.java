package com.google.services.firebase;

import com.android.utils.FileUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.util.ui.UIUtil;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.xml.bind.JAXBException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages caching and retrieval of resources for Firebase Assistant.
 */
public class FirebaseTutorialBundleCacheManager {
  /**
   * System property naming a directory whose icons take priority over every other source. The
   * icon's relative path is resolved under that directory.
   */
  private static final String ICON_REPLACEMENT_PROPERTY = "firebase.icons";

  // Identifier for cache
  private static final String PLUGIN_ID = "com.google.services.firebase.firebase_services";
  private static final String BUNDLE_LOCATION = PLUGIN_ID + "Bundle";

  // Remote locations of the tutorial bundle and icon resources
  private static final String BUNDLE_URL =
      "https://firebase.google.com/android-studio/firebase_assistant/firebase_tutorial_bundle.xml";
  private static final String ICON_PREFIX_URL =
      "https://firebase.google.com/android-studio/firebase_assistant";
  // System properties that point the bundle and icon downloads elsewhere, e.g. at a local server.
  private static final String BUNDLE_URL_PROPERTY = "firebase.bundle.url";
  private static final String ICON_PREFIX_URL_PROPERTY = "firebase.icons.url";
  /**
   * Read once when the class loads. A later theme switch changes neither the requested icon names
   * nor the cache keys.
   */
  private static boolean USE_DARK_ICONS = UIUtil.isUnderDarcula();

  @NotNull
  private static Logger getLog() {
    return Logger.getInstance(FirebaseTutorialBundleCacheManager.class);
  }


  // Plugin cache
  private final PropertiesComponent cache;

  public FirebaseTutorialBundleCacheManager() {
    cache = PropertiesComponent.getInstance();
  }

  @VisibleForTesting
  FirebaseTutorialBundleCacheManager(PropertiesComponent cache) {
    this.cache = cache;
  }

  public boolean cacheHasBundle() {
    return cache.isValueSet(BUNDLE_LOCATION);
  }

  /**
   * Returns as soon as the task is scheduled, so the cached bundle may not be replaced yet when
   * this returns.
   */
  public Task updateTutorialBundleAsync(Project project) {
    Task.Backgroundable updateTask = new BackgroundableTutorialUpdate(project, this);
    ProgressManager.getInstance().run(updateTask);
    return updateTask;
  }

  /**
   * Returns icon resource in order of priority:
   * 1. Custom file path, for development and custom icons
   * 2. Cache, for quick access
   * 3. Local Resources, resources within the plugin itself
   * 4. Internet, updated icons
   * 5. Default icon, if all else fails
   *
   * @param resourceRoot resource root to fetch icon from if the bundle doesn't exist
   * @param resourceClass resource class to check if the bundle doesn't exist
   * @param iconName icon resource name
   */
  public Icon getIconResource(String resourceRoot, Class resourceClass, String iconName) {
    // For example, root "icons" and name "a.png" give "icons/a.png" with forward slashes on every
    // OS. The same path is used for the custom, local and remote lookups.
    String localPath = FileUtils.toSystemIndependentPath(new File(resourceRoot, iconName).toString());
    String replacementIconPath = System.getProperty(ICON_REPLACEMENT_PROPERTY);
    if (replacementIconPath != null) {
      Icon replacementLocalIcon = getIconFromCustomLocation(replacementIconPath, localPath);
      if (replacementLocalIcon != null) {
        return replacementLocalIcon;
      }
    }

    // The cache is keyed by icon name only, not by resource root, so two roots with the same icon
    // name share one entry.
    if (iconInCache(iconName)) {
      return getIconFromCache(iconName);
    }

    Icon localIcon = getIconFromLocalResources(localPath, resourceClass);
    if (localIcon != null) {
      return localIcon;
    }

    // Only icons fetched from the internet are written to the cache. Custom and local icons never
    // are.
    Icon internetIcon = getIconFromInternet(localPath, iconName);
    if (internetIcon != null) {
      return internetIcon;
    }

    return USE_DARK_ICONS ? FirebaseIcons.ACTION_ICON_BW_DARK : FirebaseIcons.ACTION_ICON_BW;
  }

  private Icon getIconFromCustomLocation(String filePrefix, String localPath) {
    // For example, with dark icons, prefix "/tmp/x" and path "icons/a.png" resolve to
    // "/tmp/x/icons/a_dark.png".
    File imagePath = new File(filePrefix, getThemedIconName(localPath));
    try {
      return new ImageIcon(ImageIO.read(imagePath));
    } catch (IOException e) {
      // Logged as an error, but the lookup still goes on to the cache and the other sources.
      getLog().error("Error while fetching " + imagePath.toString(), e);
    }

    return null;
  }

  private Icon getIconFromInternet(String localPath, String iconName) {
    try {
      // The themed path is appended to the prefix URL after one separator, whether or not the path
      // starts with one.
      Image internetImage = ImageIO.read(new URL(System.getProperty(ICON_PREFIX_URL_PROPERTY, ICON_PREFIX_URL) + "/"
          + CharMatcher.is('/').trimLeadingFrom(getThemedIconName(localPath))));
      ImageIcon internetIcon = new ImageIcon(internetImage);
      cacheIcon(internetIcon, iconName);
      return internetIcon;
    } catch (IOException e1) {
      // Fail silently, falling back to the next method.
    }

    return null;
  }

  private Icon getIconFromLocalResources(String localPath, Class resourceClass) {
    try {
      return IconLoader.findIcon(localPath, resourceClass);
    } catch (RuntimeException e) {
      // Fail silently, falling back to the next method.
    }

    return null;

  }

  private boolean iconInCache(String iconName) {
    // The key includes the themed name, so light and dark variants are cached under separate
    // entries.
    return cache.isValueSet(PLUGIN_ID + getThemedIconName(iconName));
  }

  @VisibleForTesting
  Icon getIconFromCache(String iconName){
    try {
      return fromBase64String(cache.getValue(PLUGIN_ID + getThemedIconName(iconName)));
    } catch (IOException | ClassNotFoundException e) {
      getLog().warn("error while deserializing " + iconName);
    }

    // A stored value that cannot be deserialized yields the default icon. The entry stays in the
    // cache, so later calls return the default too.
    return USE_DARK_ICONS ? FirebaseIcons.ACTION_ICON_BW_DARK : FirebaseIcons.ACTION_ICON_BW;
  }

  @VisibleForTesting
  void cacheIcon(ImageIcon icon, String iconName) {
    // Attempt to write to properties.
    synchronized (cache) {
      try {
        cache.setValue(PLUGIN_ID + getThemedIconName(iconName), toBase64String(icon));
      } catch (IOException e1) {
        getLog().warn("error while caching " + iconName, e1);
      }
    }
  }

  // Converts to themed icons.
  private static String getThemedIconName(String name) {
    if (!USE_DARK_ICONS) {
      return name;
    }

    // Replaces every ".png" occurrence, e.g. "a.png" becomes "a_dark.png". Names without ".png"
    // are unchanged.
    return name.replace(".png", "_dark.png");
  }

  /**
   * Reads and decodes the Base64 String 's' to an ImageIcon
   * using {@link ObjectInputStream}
   */
  @VisibleForTesting
  static ImageIcon fromBase64String(String s) throws IOException,
      ClassNotFoundException {
    // Reverses toBase64String: Base64 text, then serialized bytes, then the ImageIcon.
    byte[] data = Base64.getDecoder().decode(s);
    ObjectInputStream ois = new ObjectInputStream(
        new ByteArrayInputStream(data));
    Object o = ois.readObject();
    ois.close();
    return (ImageIcon) o;
  }

  /**
   * Converts the icon to a String
   * using {@link ObjectOutputStream} and {@link Base64}
   */
  @VisibleForTesting
  static String toBase64String(ImageIcon icon) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(icon);
    oos.close();
    // Base64 turns the serialized bytes into text that can be stored as a string property.
    return Base64.getEncoder().encodeToString(baos.toByteArray());
  }

  @VisibleForTesting
  void fetchAndReplaceTutorialBundle() {
    // Null on any network error; sanityCheckBundle turns that into no change.
    String bundleString = getTutorialBundleFromInternet();

    // Only a bundle that parses is stored. A failed or malformed download leaves the previously
    // cached bundle in place.
    FirebaseTutorialBundle bundle = sanityCheckBundle(bundleString);
    if (bundle != null) {
      synchronized (cache) {
        cache.setValue(BUNDLE_LOCATION, bundleString);
        bundle.setIconProvider(this);
        bundle.getFeatures().forEach(f -> {
          // resource class must be set so that the bundle can load in default/fallback resources.
          f.setResourceClass(FirebaseBundle.class);
          // forces loading of icons from cache.
          f.getIcon();
        });
      }
    }
  }

  private String getTutorialBundleFromInternet() {
    try {
      URL bundle = new URL(System.getProperty(BUNDLE_URL_PROPERTY, BUNDLE_URL));
      return Resources.asCharSource(bundle, Charsets.UTF_8).read();
    } catch (IOException e) {
      getLog().error("Error while updating tutorial bundle.", e);
    }
    return null;
  }

  /**
   * Performs basic sanity checks to ensure we don't cache a malformed tutorial bundle
   * from the internet.
   */
  private FirebaseTutorialBundle sanityCheckBundle(String bundle) {
    if (bundle == null) {
      return null;
    }
    try {
      return FirebaseTutorialBundle.parse(new ByteArrayInputStream(bundle.getBytes(
          StandardCharsets.UTF_8)), FirebaseTutorialBundle.class);
    } catch (JAXBException e) {
      // Fall through
    }

    return null;
  }

  /**
   * Get input stream for the cached bundle, returns null if nothing is loaded.
   */
  public InputStream getStreamForBundle() {
    // Null until a bundle has been downloaded once; callers need their own fallback.
    if (!cacheHasBundle()) {
      return null;
    }

    // Encoded as UTF-8, matching how the bundle was downloaded and parsed.
    return new ByteArrayInputStream(cache.getValue(BUNDLE_LOCATION).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Background task that will fetch the latest tutorial bundle from the internet and replace the
   * plugin cache with its contents.
   */
  private class BackgroundableTutorialUpdate extends Task.Backgroundable {
    FirebaseTutorialBundleCacheManager manager;

    BackgroundableTutorialUpdate(@Nullable Project project, FirebaseTutorialBundleCacheManager manager) {
      // The third argument marks the task as cancellable.
      super(project, "Updating Firebase Assistant", true);
      this.manager = manager;
    }

    @Override
    public void run(@NotNull ProgressIndicator progressIndicator) {
      manager.fetchAndReplaceTutorialBundle();
    }
  }
}
