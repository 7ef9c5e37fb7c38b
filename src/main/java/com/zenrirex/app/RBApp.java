package com.zenrirex.app;

import android.app.Application;

/**
 * The Application base of the library's apps; the testing report names it.
 */
public abstract class RBApp extends Application {
}
