/*
 * Wraps single calls to newer platform APIs behind one object. These cover builders for line-break
 * config and editor bounds, alarm vibration attributes, and boring-layout measurement and
 * creation. It also sets a line-break config on a StaticLayout builder and appends failed command
 * names to a JSON result.
 */
package app.zenvavan.android

import android.graphics.text.LineBreakConfig
import android.os.VibrationAttributes
import android.text.BoringLayout
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristic
import android.text.TextPaint
import android.text.TextUtils
import android.view.inputmethod.EditorBoundsInfo
import org.json.JSONObject

/**
 * Calls to platform APIs of newer SDK levels, kept in one place.
 */
internal object FindPhoneApiModel {
  fun createLineBreakConfigBuilder(): LineBreakConfig.Builder =
    LineBreakConfig.Builder()

  /**
   * JSONObject.append turns the key into an array with one entry per call, so two failures give
   * ["a","b"].
   */
  fun appendCaptureFailure(command: String, result: JSONObject) {
    result.append("captureFailures", command)
  }

  fun createVibrationAttributes(): VibrationAttributes =
    VibrationAttributes.createForUsage(
      VibrationAttributes.USAGE_ALARM
    )

  /**
   * Returns null when the text is not boring, for example when it holds a line break; a
   * StaticLayout is then needed.
   */
  fun measureBoringMetrics(
    text: CharSequence,
    paint: TextPaint,
    textDir: TextDirectionHeuristic
  ): BoringLayout.Metrics? = BoringLayout.isBoring(text, paint, textDir, true, null)

  /**
   * A spacing multiplier of 1 and extra spacing of 0 keep the measured line height. The final true
   * enables fallback line spacing, matching the measurement call.
   */
  fun createBoringLayout(
    text: CharSequence,
    paint: TextPaint,
    outerWidth: Int,
    align: Layout.Alignment,
    metrics: BoringLayout.Metrics,
    includePadding: Boolean,
    ellipsize: TextUtils.TruncateAt?,
    ellipsizedWidth: Int
  ): BoringLayout = BoringLayout(
    text,
    paint,
    outerWidth,
    align,
    1.0f,
    0f,
    metrics,
    includePadding,
    ellipsize,
    ellipsizedWidth,
    true
  )

  fun createEditorBoundsInfoBuilder(): EditorBoundsInfo.Builder =
    EditorBoundsInfo.Builder()

  fun setLineBreakConfig(builder: StaticLayout.Builder, lineBreakConfig: LineBreakConfig) {
    builder.setLineBreakConfig(lineBreakConfig)
  }

  fun appendInjectFailure(command: String, result: JSONObject) {
    result.append("injectFailures", command)
  }
}
