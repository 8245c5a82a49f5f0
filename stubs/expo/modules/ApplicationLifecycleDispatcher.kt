// Stand-in for Expo's ApplicationLifecycleDispatcher: tells Expo of the application's create and
// configuration changes; keeps what it was told.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  var createdApplication: Application? = null
    private set
  var lastConfiguration: Configuration? = null
    private set

  fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    lastConfiguration = Configuration(newConfig)
  }
}
