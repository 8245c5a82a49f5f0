// Stand-in for React Native's ReleaseLevel: the feature-flag level React Native loads with.
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
