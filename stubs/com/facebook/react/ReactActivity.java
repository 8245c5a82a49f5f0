// Stand-in for React Native's ReactActivity: a ComponentActivity that hands its lifecycle and back to a ReactActivityDelegate.
package com.facebook.react;

import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

public class ReactActivity extends ComponentActivity {
  private ReactActivityDelegate mDelegate;

  /** React Native's own back callback: back goes to the delegate. */
  private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
    @Override
    public void handleOnBackPressed() {
      mDelegate.onBackPressed();
    }
  };

  /** The component the root view shows; null shows none. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    getOnBackPressedDispatcher().addCallback(this, mBackPressedCallback);
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mDelegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDelegate.onDestroy();
  }

  /** The activity's default back (the dispatcher's other callbacks, else finish) with React Native's callback out of the way. */
  public void invokeDefaultOnBackPressed() {
    boolean enabled = mBackPressedCallback.isEnabled();
    mBackPressedCallback.setEnabled(false);
    try {
      getOnBackPressedDispatcher().onBackPressed();
    } finally {
      mBackPressedCallback.setEnabled(enabled);
    }
  }
}
