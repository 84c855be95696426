package com.google.services.firebase.consolereceiver.validator;

import javax.servlet.http.HttpServletRequest;

/**
 * A check a request to the receiver must pass.
 */
public interface RequestValidator {
  boolean isValid(HttpServletRequest request);
}
