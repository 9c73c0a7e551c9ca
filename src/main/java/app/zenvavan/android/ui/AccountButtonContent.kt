/*
 * Supplies the inner content of two buttons as composable extensions on RowScope, so each must be
 * invoked inside a button's row. PlanButtonContent swaps its label for a small spinner while
 * loading, and BackButtonContent draws a back-arrow icon whose graphics layer depends on the
 * mirroring flag.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.zenvavan.android.BridgeServiceLayerBlock
import app.zenvavan.android.R
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.data.Plan

class PlanButtonContent(
    private val loading: Boolean,
    private val plan: Plan
) {

    @Composable
    fun RowScope.invoke() {
        // The spinner replaces the label entirely, so the button shows no text while loading.
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            // Trial plans get the free-start wording, and every other plan gets the buy wording.
            Text(
                stringResource(if (plan.trial) R.string.plan_start_free else R.string.plan_buy)
            )
        }
    }
}

class BackButtonContent(
    private val colors: IosColors,
    private val mirrored: Boolean
) {

    @Composable
    fun RowScope.invoke() {
        Icon(
            Icons.Filled.ArrowBackIosNew,
            stringResource(R.string.action_back),
            // Layer block is rebuilt only when the mirroring flag changes
            Modifier.size(22.dp).graphicsLayer(remember(mirrored) { BridgeServiceLayerBlock(1, mirrored) }),
            tint = colors.label
        )
    }
}
