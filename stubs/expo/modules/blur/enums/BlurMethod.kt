// Stand-in for expo-blur's BlurMethod: how an ExpoBlurView blurs what lies behind it.
package expo.modules.blur.enums

enum class BlurMethod {
  NONE,
  DIMEZIS_BLUR_VIEW_SDK_31_PLUS,
}
