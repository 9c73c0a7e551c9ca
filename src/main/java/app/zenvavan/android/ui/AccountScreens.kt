/*
 * Holds the phone sign-in screen, the account page and the two coroutine task classes that their
 * buttons launch. Each screen keeps its form values in remembered Compose states, and the same
 * state objects go into the tasks, so when send, verify or choosePlan writes busy, sent, error,
 * resendIn or the busy plan id, the screen recomposes to match. The tasks receive these states
 * untyped and cast them back before the call. errorText turns an ApiException code into the string
 * resource shown in a toast or below the sign-in form.
 */
package app.zenvavan.android.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.zenvavan.android.StateBodies
import app.zenvavan.android.R
import app.zenvavan.android.data.ApiException
import app.zenvavan.android.data.Plan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The message for an [app.zenvavan.android.data.ApiException] code; unknown codes read as a server fault. */
fun errorText(code: String): Int = when (code) {
    "bad_code" -> R.string.signin_error_code
    "too_soon" -> R.string.signin_error_too_soon
    "network" -> R.string.signin_error_network
    else -> R.string.signin_error_server
}

/** The sign-in send coroutine that [SignInSendAction] launches: [send] with the screen's states. */
@Suppress("UNCHECKED_CAST")
internal class SignInScreenSendTask(
    private val tel: MutableState<Any?>,
    private val newUser: MutableState<Any?>,
    private val ctx: Context,
    private val busy: MutableState<Any?>,
    private val error: MutableState<Any?>,
    private val sent: MutableState<Any?>,
    private val resendIn: MutableIntState,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Argument order differs from the constructor's: send takes the context, tel, busy, error,
     * newUser, sent and resendIn. The casts are unchecked because generics are erased, so a state
     * of the wrong type fails only when send reads or writes it.
     */
    override suspend fun invoke(scope: CoroutineScope) = send(
        ctx, tel as MutableState<String>, busy as MutableState<Boolean>, error as MutableState<Int?>,
        newUser as MutableState<Boolean>, sent as MutableState<Boolean>, resendIn,
    )
}

/**
 * The coroutines that [AccountScreenAction] launches: kind 0 verifies the sign-in code
 * ([verify]); kind 1 buys the chosen plan ([choosePlan]).
 */
@Suppress("UNCHECKED_CAST")
internal class AccountScreenTask private constructor(
    private val args: Array<Any?>,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Slots keep parameter order: 0 onDone, 1 tel, 2 code, 3 context, 4 referral, 5 newUser, 6
     * busy, 7 error. The completion argument is not stored.
     */
    constructor(
        onDone: Function0<*>, tel: MutableState<*>, code: MutableState<*>, context: Context, referral: MutableState<*>,
        newUser: MutableState<*>, busy: MutableState<*>, error: MutableState<*>, completion: Any?,
    ) : this(arrayOf(onDone, tel, code, context, referral, newUser, busy, error), 0)

    /**
     * Slots keep parameter order: 0 plan, 1 context, 2 busyPlanId, 3 second, 4 onClose, 5 state, 6
     * third, 7 fourth.
     */
    constructor(
        plan: Plan, context: Context, busyPlanId: MutableState<*>, second: MutableState<*>,
        onClose: Function0<*>, state: AppState, third: MutableState<*>, fourth: MutableState<*>, completion: Any?,
    ) : this(arrayOf(plan, context, busyPlanId, second, onClose, state, third, fourth), 1)

    override suspend fun invoke(scope: CoroutineScope) {
        val a = args
        if (kind == 0) {
            // Each argument is taken by its slot index from the kind 0 constructor's layout, so
            // reordering that constructor's array would hand verify the wrong states.
            verify(
                a[3] as Context, a[1] as MutableState<String>, a[2] as MutableState<String>, a[4] as MutableState<String>,
                a[5] as MutableState<Boolean>, a[6] as MutableState<Boolean>, a[7] as MutableState<Int?>, a[0] as () -> Unit,
            )
        } else {
            // Reads slots 0, 1, 2 and 5 from the kind 1 layout.
            choosePlan(a[1] as Context, a[0] as Plan, a[2] as MutableState<Int?>, a[5] as AppState)
        }
    }
}

/**
 * Widens a star-projected state so it fits the MutableState<Any?> parameters; no type check
 * happens at runtime.
 */
@Suppress("UNCHECKED_CAST")
private fun MutableState<*>.untyped() = this as MutableState<Any?>

/**
 * Sign-in by phone number: the server texts a code, which is entered below it. New numbers may
 * give a friend's referral code. [onDone] runs once the account is stored.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun SignInScreen(padding: PaddingValues, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps every form state across recompositions; the states start empty again once the
    // screen leaves composition.
    val tel = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val referral = remember { mutableStateOf("") }
    val newUser = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<Int?>(null) }
    val sent = remember { mutableStateOf(false) }
    // GuideStateContent at the resend button takes this concrete type, and the cast throws at once
    // if the state is any other implementation.
    val resendIn = remember { mutableIntStateOf(0) as ParcelableSnapshotMutableIntState }
    // The resend countdown ticks once a second down to zero.
    LaunchedEffect(resendIn.intValue) {
        if (resendIn.intValue > 0) {
            delay(1000)
            // Changing the value changes the effect's key, which cancels this run and starts a new
            // one. A value of 3 therefore becomes 2, 1 and 0 about a second apart, and the guard
            // above stops it at 0.
            resendIn.intValue -= 1
        }
    }
    // This one action serves both the first send button and the resend TextButton below.
    val sendCode = SignInSendAction(scope, tel.untyped(), newUser.untyped(), context, busy.untyped(), error.untyped(),
        sent.untyped(), resendIn, 0)
    Column(
        Modifier.fillMaxWidth().padding(padding).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Editing is switched off once a code is sent, so tel keeps the number the code went to
        // while verify runs.
        OutlinedTextField(
            tel.value, { tel.value = it }, Modifier.fillMaxWidth(),
            enabled = !sent.value,
            label = { Text(stringResource(R.string.signin_tel)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )
        if (!sent.value) {
            // isNotBlank treats a number of spaces alone as empty, so the button stays disabled
            // for it.
            Button(sendCode, Modifier.fillMaxWidth(), enabled = !busy.value && tel.value.isNotBlank(),
                content = StateBodies(busy, 3) as @Composable RowScope.() -> Unit)
        } else {
            OutlinedTextField(
                code.value, { code.value = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.signin_code)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
            // newUser is set by send, so the referral field appears only after the server has
            // answered for a new number.
            if (newUser.value) {
                OutlinedTextField(
                    referral.value, { referral.value = it }, Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.signin_referral)) },
                    placeholder = { Text(stringResource(R.string.signin_referral_hint)) },
                    singleLine = true,
                )
            }
            Button(
                AccountScreenAction(scope, onDone, tel, code, context, referral, newUser, busy, error),
                Modifier.fillMaxWidth(),
                enabled = !busy.value && code.value.isNotBlank(),
                content = StateBodies(busy, 4) as @Composable RowScope.() -> Unit,
            )
            // Resend needs the countdown at 0 and no request in flight.
            TextButton(sendCode, enabled = !busy.value && resendIn.intValue == 0,
                content = GuideStateContent(resendIn, 1) as @Composable RowScope.() -> Unit)
        }
        // error holds a string resource id, and null shows nothing.
        error.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * The account page: who is signed in, the subscription, the plans (a trial starts on the server, a
 * paid plan opens its payment page), the referral code with its counts, and sign-out, which clears
 * the account and closes the page. Opening it refreshes the account, plans and referrals.
 */
@Composable
fun AccountScreen(state: AppState, padding: PaddingValues, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val plans = remember { mutableStateOf<List<Plan>>(emptyList()) }
    val referrals = remember { mutableStateOf(Triple(0, 0, 0)) }
    val busyPlan = remember { mutableStateOf<Int?>(null) }
    // The Unit key makes this run once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            // loadAccount fills plans and referrals off the main thread.
            withContext(Dispatchers.IO) { loadAccount(context, plans, referrals) }
        } catch (e: ApiException) {
            // Only ApiException is caught; any other exception ends the effect before readAccount
            // runs.
            Toast.makeText(context, errorText(e.code), Toast.LENGTH_SHORT).show()
        }
        // Runs after a successful load and also after a caught ApiException, so the page shows
        // whatever account is stored.
        state.account = state.readAccount()
    }
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // AccountSignedInRow launches this trailing lambda in scope, and the lambda launches the
        // sign-out coroutine in turn.
        AccountSignedInRow(state, scope, context) {
            // The server forgets the token; a failed logout still signs out here.
            scope.launch {
                withContext(Dispatchers.IO) {
                    runCatching { state.prefs.call("POST", "auth/logout") }
                    // Clearing the stored account comes after the logout call, and runCatching
                    // keeps a failed call from skipping it.
                    state.accountStore.signOut()
                }
                // Runs back on scope's context once withContext returns, so the cleared account is
                // read before onClose leaves the page.
                state.account = state.readAccount()
                onClose()
            }
        }
        SubscriptionCard(state, null)
        // The paid plan with the largest real markdown gets the badge; spent trials are left out.
        val best = plans.value.filter { !it.trial && it.discountPercent > 0 && it.listPrice > it.price }.maxByOrNull { it.discountPercent }?.id
        // Paid plans stay in the list whatever their available flag is; only trials with available
        // false are dropped.
        for (plan in plans.value.filterNot { it.trial && !it.available }) {
            // Keying on id ties each item's remembered state to its plan, not to its place in the
            // list.
            key(plan.id) {
                // PlanListItem returns a composable body, which is called here with the Column
                // scope, the current composer and 0 as its changed flags.
                PlanListItem(plan, best, scope, context, onClose, state, busyPlan, plans, referrals, plans)
                    .invoke(this, currentComposer, 0)
            }
        }
        // The referral card appears only when the account has a referral code.
        state.account.referralCode?.let { code -> ReferralCard(code, referrals.value) }
    }
}

/** The referral code: tapping it copies it, Share sends it; (invited, rewarded, reward days) below. */
@Composable
private fun ReferralCard(code: String, counts: Triple<Int, Int, Int>) {
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.referral_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.referral_detail, counts.third), style = MaterialTheme.typography.bodySmall)
            Row {
                // Weight 1f gives the code button the row's spare width, which leaves the share
                // button at its natural size.
                TextButton(ReferralCodeAction(context, code, 0), Modifier.weight(1f)) { Text(code, style = MaterialTheme.typography.titleLarge) }
                FilledTonalButton(ReferralCodeAction(context, code, 1)) { Text(stringResource(R.string.ios_share)) }
            }
            Text(stringResource(R.string.referral_counts, counts.first, counts.second), style = MaterialTheme.typography.bodySmall)
        }
    }
}
