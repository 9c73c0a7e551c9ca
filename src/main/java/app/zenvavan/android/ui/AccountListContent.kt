/*
 * Fills the account screen's lazy list in a fixed order: the header, an optional minutes card, the
 * included-features card, plan rows or a loading notice, the help row, an optional referral card,
 * and the account actions. The scope and mutable states go unchanged to each PlanItem, so plan
 * rows share purchase, copy, minutes and plan state with the screen.
 */
package app.zenvavan.android.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.zenvavan.android.R
import app.zenvavan.android.data.Plan

import kotlinx.coroutines.CoroutineScope

class AccountListContent(
    private val state: AppState,
    private val minutesState: MutableState<Int?>,
    private val plansState: MutableState<List<Plan>?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onClose: () -> Unit,
    private val purchasing: MutableState<Boolean>,
    private val copied: MutableState<Boolean>
) : (LazyListScope) -> Unit {

    override fun invoke(list: LazyListScope): Unit = with(list) {
        item { ZenvavanCard { AccountHeader(state) } }
        minutesState.value?.let { minutes ->
            item { UniversalMinutesCard(minutes = minutes) }
        }
        item { WhatIsIncludedCard() }
        when (val plans = plansState.value) {
            // A null plan list means plans have not arrived yet; an empty list shows neither the
            // notice nor any plan row.
            null -> item { NoticeCard(stringResource(R.string.loading_text)) }
            else -> {
                // Paid plan with the largest real markdown; the first one wins on ties
                val bestDiscountId = plans
                    .filter { !it.trial && it.discountPercent > 0 && it.listPrice > it.price }
                    .maxByOrNull { it.discountPercent }
                    ?.id
                // Unavailable trials are hidden and unavailable paid plans stay; with paid plans
                // at 20 and 10 percent off, only the 20 percent one matches bestDiscountId.
                plans.filterNot { it.trial && !it.available }.forEach { plan ->
                    item(key = plan.id) {
                        PlanItem(
                            plan,
                            bestDiscountId,
                            scope,
                            context,
                            onClose,
                            state,
                            purchasing,
                            minutesState,
                            plansState,
                            copied
                        )
                    }
                }
            }
        }
        item { ZenvavanCard { HelpRow() } }
        state.account.referralCode?.let { code ->
            item { ReferralCodeCard(context, code, copied) }
        }
        item { AccountActions(scope, context, onClose, state) }
    }
}
