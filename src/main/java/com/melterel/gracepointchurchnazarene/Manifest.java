/*
 * Holds the app's two custom permission name strings, each built on the application id.
 */
package com.melterel.gracepointchurchnazarene;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.melterel.gracepointchurchnazarene.permission.C2D_MESSAGE";
    public static final String LAYER_PUSH = "com.melterel.gracepointchurchnazarene.permission.LAYER_PUSH";
  }
}
