/*
 * Draws one option row with an optional Wi-Fi icon and gap, a text column that fills the remaining
 * width, and an optional MockSwitch at the end. Each optional part is turned on separately:
 * showIcon for the icon, a non-null subtitle for the second line, and a non-null checked for the
 * switch. invoke is an operator composable, so an instance is called like a function with a
 * ColumnScope argument.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class GuideOptionRow(
    private val showIcon: Boolean,
    private val checked: Boolean?,
    private val title: String,
    private val subtitle: String?,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // When the icon is hidden the spacer is dropped with it, so the title starts at the
            // row's leading edge.
            if (showIcon) {
                Icon(
                    imageVector = Icons.Default.Wifi,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.width(10.dp))
            }
            // weight(1f) gives the column all width left over after the icon and switch, which
            // pushes the switch to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // maxLines of Int.MAX_VALUE lets a long title wrap instead of being cut, and
                // Color.Unspecified leaves the colour to the style or content colour.
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    color = Color.Unspecified,
                    modifier = Modifier,
                    maxLines = Int.MAX_VALUE,
                    minLines = 1,
                )
                // A null subtitle removes the second line entirely rather than drawing an empty
                // Text.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier,
                        maxLines = Int.MAX_VALUE,
                        minLines = 1,
                    )
                }
            }
            // checked has three states: null shows no switch, while true or false is passed to
            // MockSwitch.
            if (checked != null) {
                MockSwitch(checked)
            }
        }
    }
}
