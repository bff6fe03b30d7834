// Stand-in for Qt for Android's QtActivity. Qt is the host program and its Android bindings are
// served by no registry here; the real class loads the app's native libraries. This plain Activity
// only lets CaspMobileIO build and start.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
