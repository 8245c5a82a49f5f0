// Stand-in for React Native's LifecycleState: where the host's current activity is in its life.
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
