/*
 * Empty final Application subclass that the transform strips of final and subclasses.
 */
package com.example.app;

import android.app.Application;

public final class App extends Application {
}
