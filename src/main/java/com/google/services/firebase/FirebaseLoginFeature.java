package com.google.services.firebase;

import com.google.gct.login2.LoginFeature;

/**
 * The sign-in the Firebase services need, registered in plugin.xml.
 */
public final class FirebaseLoginFeature extends LoginFeature {
}
