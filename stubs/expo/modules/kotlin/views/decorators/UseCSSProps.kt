// Stand-in for Expo's UseCSSProps view decorator: the CSS style props are left to the renderer, so it
// adds nothing here.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

@Suppress("FunctionName", "UnusedReceiverParameter")
fun ViewDefinitionBuilder<*>.UseCSSProps() = Unit
