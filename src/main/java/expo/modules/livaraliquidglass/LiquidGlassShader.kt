/*
 * Holds the runtime shader source that renders a backdrop as a rounded-rectangle glass lens, using
 * the signed distance to the shape's edge. Near the border it shifts samples along the edge
 * normal, splits red and blue slightly, boosts saturation and adds a light rim. The interior stays
 * undistorted.
 */
package expo.modules.livaraliquidglass

object LiquidGlassShader {
  /**
   * Lens strength is 4t(1-t)², zero at the edge and at depth inside. With depth 20, a point 5px
   * inside gives t=0.25, lens≈0.56. Samples are clamped within half a pixel of the bounds.
   */
  val source =
    """uniform shader backdrop;
uniform float2 size;
uniform float radius;
uniform float strength;
uniform float depth;
uniform float density;

half4 main(float2 p) {
  float2 centered = p - size * 0.5;
  float r = min(radius, min(size.x, size.y) * 0.5);
  float2 q = abs(centered) - (size * 0.5 - r);
  float2 e = max(q, float2(0.0));
  float edgeLength = length(e);
  float distance = edgeLength + min(max(q.x, q.y), 0.0) - r;
  float2 normal = edgeLength > 0.0001 ? e / max(edgeLength, 0.0001)
    : (q.x > q.y ? float2(1.0, 0.0) : float2(0.0, 1.0));
  normal *= sign(centered);
  float t = clamp(-distance / max(depth, 1.0), 0.0, 1.0);
  float lens = 4.0 * t * (1.0 - t) * (1.0 - t);
  float2 offset = -normal * strength * lens;
  float2 lo = float2(0.5);
  float2 hi = max(lo, size - 0.5);
  half4 sample = backdrop.eval(clamp(p + offset, lo, hi));
  // Restrained dispersion at the bevel, with an undistorted interior.
  half red = backdrop.eval(clamp(p + offset * 1.035, lo, hi)).r;
  half blue = backdrop.eval(clamp(p + offset * 0.965, lo, hi)).b;
  half3 rgb = half3(red, sample.g, blue) / max(sample.a, 0.0001);
  half luminance = dot(rgb, half3(0.2126, 0.7152, 0.0722));
  rgb = clamp(mix(half3(luminance), rgb, 1.24), 0.0, 1.0);
  float rim = 1.0 - smoothstep(0.0, max(1.0, density * 1.25), -distance);
  float light = clamp(dot(normal, normalize(float2(-0.65, -0.76))) * 0.5 + 0.5, 0.0, 1.0);
  rgb = mix(rgb, half3(1.0), half(rim * (0.08 + light * 0.28)));
  return half4(rgb * sample.a, sample.a);
}"""
}
