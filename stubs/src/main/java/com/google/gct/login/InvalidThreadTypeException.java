// Stand-in for the IDE host: the sign-in was asked for on a thread it cannot run on.
package com.google.gct.login;

public class InvalidThreadTypeException extends Exception {
  public InvalidThreadTypeException(String message) {
    super(message);
  }
}
