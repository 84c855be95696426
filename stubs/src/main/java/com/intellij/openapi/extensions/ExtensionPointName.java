// Stand-in for the IDE host: an extension point; its extensions are the classes that the
// META-INF/plugin.xml files on the classpath register under its name, one instance per class.
package com.intellij.openapi.extensions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ExtensionPointName<T> {
  private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();
  private final String name;

  public ExtensionPointName(String name) {
    this.name = name;
  }

  /** Each {@code <extensions defaultExtensionNs="ns"><tag implementation="..."/>} counts as ns.tag. */
  @SuppressWarnings("unchecked")
  public List<T> getExtensions() {
    List<T> extensions = new ArrayList<>();
    try {
      Enumeration<URL> urls = ExtensionPointName.class.getClassLoader().getResources("META-INF/plugin.xml");
      while (urls.hasMoreElements()) {
        NodeList lists;
        try (InputStream in = urls.nextElement().openStream()) {
          lists = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("extensions");
        }
        for (int i = 0; i < lists.getLength(); i++) {
          Element list = (Element) lists.item(i);
          for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only defaultExtensionNs is matched and the order attribute is ignored, so extensions
            // come in classpath and file order, unlike IntelliJ, which also accepts xmlns and
            // sorts by order.
            if (n instanceof Element e && name.equals(list.getAttribute("defaultExtensionNs") + "." + e.getTagName())) {
              extensions.add((T) INSTANCES.computeIfAbsent(e.getAttribute("implementation"), ExtensionPointName::create));
            }
          }
        }
      }
    } catch (IOException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
      throw new IllegalStateException("Cannot read plugin.xml", e);
    }
    return extensions;
  }

  public <V extends T> V findExtension(Class<V> extensionClass) {
    return getExtensions().stream().filter(extensionClass::isInstance).map(extensionClass::cast).findFirst().orElse(null);
  }

  private static Object create(String className) {
    try {
      return Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create extension " + className, e);
    }
  }
}
