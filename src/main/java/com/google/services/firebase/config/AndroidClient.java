/*
 * Immutable value describing one variant of a module: the package name, the variant name and
 * whether it is the module's selected variant. Instances come only from createClient.
 */
package com.google.services.firebase.config;

/**
 * An Android app as Firebase knows it: the package name of one of a module's variants.
 */
public final class AndroidClient {
  private final String packageName;
  private final String variantName;
  /**
   * FirebaseConfig sorts on this so the selected variant's client comes first when clients are
   * deduplicated.
   */
  private final boolean selectedVariant;

  private AndroidClient(String packageName, String variantName, boolean selectedVariant) {
    this.packageName = packageName;
    this.variantName = variantName;
    this.selectedVariant = selectedVariant;
  }

  public static AndroidClient createClient(String packageName, String variantName, boolean selectedVariant) {
    return new AndroidClient(packageName, variantName, selectedVariant);
  }

  public String getPackageName() {
    return packageName;
  }

  public String getVariantName() {
    return variantName;
  }

  public boolean isSelectedVariant() {
    return selectedVariant;
  }
}
