/*
 * Maps the tutorial bundle XML onto objects through JAXB: parse unmarshals a stream into the given
 * class, each feature element becomes a Feature linked back to its bundle by afterUnmarshal, and a
 * feature's icon is resolved only when asked for, through the bundle's icon provider and resource
 * root. Callers must set the icon provider on the bundle, and a resource class on each feature,
 * before asking for icons.
 */
package com.google.services.firebase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The Firebase assistant's tutorial bundle: {@code <tutorialBundle resourceRoot="/icons">} with
 * {@code <feature icon="name.png"/>} elements. Feature icons come from the icon provider.
 */
@XmlRootElement(name = "tutorialBundle")
@XmlAccessorType(XmlAccessType.FIELD)
public class FirebaseTutorialBundle {
  @XmlAttribute
  private String resourceRoot;
  @XmlElement(name = "feature")
  private List<Feature> features = new ArrayList<>();
  /**
   * Not read from XML; it stays null until setIconProvider is called, and getIcon needs it.
   */
  @XmlTransient
  private FirebaseTutorialBundleCacheManager iconProvider;

  public static <T> T parse(InputStream stream, Class<T> bundleClass) throws JAXBException {
    return bundleClass.cast(JAXBContext.newInstance(bundleClass).createUnmarshaller().unmarshal(stream));
  }

  public void setIconProvider(FirebaseTutorialBundleCacheManager iconProvider) {
    this.iconProvider = iconProvider;
  }

  public List<Feature> getFeatures() {
    return features;
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Feature {
    @XmlAttribute
    private String icon;
    @XmlTransient
    private FirebaseTutorialBundle bundle;
    @XmlTransient
    private Class<?> resourceClass;

    /**
     * JAXB calls this after a feature is unmarshalled, passing the enclosing bundle as parent.
     */
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
      bundle = (FirebaseTutorialBundle) parent;
    }

    public void setResourceClass(Class<?> resourceClass) {
      this.resourceClass = resourceClass;
    }

    public Icon getIcon() {
      return bundle.iconProvider.getIconResource(bundle.resourceRoot, resourceClass, icon);
    }
  }
}
