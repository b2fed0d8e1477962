// Stand-in for the SDK's application class, which no registry serves: the transform makes it
// extend the app's own Application class.
package com.volcengine.thanos;

public class ThanosApplication extends android.app.Application {
}
