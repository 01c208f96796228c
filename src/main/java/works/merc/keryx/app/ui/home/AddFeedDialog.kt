/*
 * The add-feed dialog: a URL field previewed as the user types (one feed with its article count,
 * the feed links found on an HTML page to pick from, or why it failed), and Subscribe, which stays
 * off for an empty URL or a feed already subscribed to.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.core.DiscoveredFeedLink
import works.merc.keryx.app.core.errorKind
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.domain.AddFeedPreview
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.common_cancel
import works.merc.keryx.app.resources.home_add_feed
import works.merc.keryx.app.resources.home_add_feed_article_count
import works.merc.keryx.app.resources.home_add_feed_clear_all
import works.merc.keryx.app.resources.home_add_feed_hint
import works.merc.keryx.app.resources.home_add_feed_links_found
import works.merc.keryx.app.resources.home_add_feed_loading_preview
import works.merc.keryx.app.resources.home_add_feed_loading_subscribe
import works.merc.keryx.app.resources.home_add_feed_partial
import works.merc.keryx.app.resources.home_add_feed_select_all
import works.merc.keryx.app.resources.home_add_feed_select_links
import works.merc.keryx.app.resources.home_add_feed_selected_count
import works.merc.keryx.app.resources.home_add_feed_subscribe
import works.merc.keryx.app.resources.home_already_subscribed
import works.merc.keryx.app.ui.common.FlatButton
import works.merc.keryx.app.ui.common.KeryxAlertDialog
import works.merc.keryx.app.ui.common.KeryxTextField
import works.merc.keryx.app.ui.common.SmallSpinner
import works.merc.keryx.app.ui.i18n.errorMessage

/**
 * Subscribes to a feed by URL through the view model's [works.merc.keryx.app.presentation.home.AddFeedController],
 * starting from [initialUrl]. [feeds] are the current subscriptions; [onSubscribed] runs once
 * every subscription of a submit succeeded.
 */
@Composable
fun AddFeedDialog(
    vm: HomeViewModel,
    feeds: List<Feeds>,
    onDismiss: () -> Unit,
    onSubscribed: () -> Unit,
    initialUrl: String,
) {
    // remember(vm) keeps one controller for the dialog's whole life; only a different view model
    // creates a new one, and the effect below, keyed on that controller, then runs again.
    val controller = remember(vm) { vm.addFeedController() }
    // A blank initialUrl leaves the controller's URL as it is. A non-blank one is set once per
    // controller, not on every recomposition, so later typing is not overwritten.
    LaunchedEffect(controller) { if (initialUrl.isNotBlank()) controller.setUrl(initialUrl) }
    // Each controller flow is collected as state, so a change to any of them recomposes the dialog
    // with the new value.
    val url by controller.url.collectAsState()
    val preview by controller.preview.collectAsState()
    val previewing by controller.previewing.collectAsState()
    val selectedCandidates by controller.selectedCandidates.collectAsState()
    val subscribing by controller.subscribing.collectAsState()
    val failedUrls by controller.failedUrls.collectAsState()
    val error by controller.error.collectAsState()
    // Submits run in the composition's scope, which is cancelled when the dialog leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // The submit action is rebuilt whenever the controller or onSubscribed changes, so it always
    // calls the current callback.
    val submit = remember(controller, onSubscribed) { AddFeedSubmitAction(controller, onSubscribed) }
    // The field is trimmed but the stored feed URLs are compared exactly. A typed URL with
    // surrounding spaces still matches a subscribed feed spelled the same way, while any other
    // difference, such as letter case, does not match.
    val alreadySubscribed = url.isNotBlank() && feeds.any { it.url == url.trim() }
    // Non-null only while the preview is the list of links found on a page; a single feed or a
    // failure leaves it null.
    val candidates = (preview as? AddFeedPreview.Multiple)?.candidates
    // Submit needs a non-blank URL, no submit in flight and no existing subscription. When links
    // were found, at least one must also be ticked, so 0 of 3 selected keeps Subscribe off.
    val canSubmit = url.isNotBlank() && !subscribing && !alreadySubscribed && (candidates == null || selectedCandidates.isNotEmpty())
    // The confirm button and the keyboard's Done both go through this lambda. The canSubmit check
    // here is what holds back Done, since confirmEnabled only disables the button.
    val onSubmit = { if (canSubmit) scope.launch { submit() } }

    KeryxAlertDialog(
        onDismissRequest = onDismiss,
        onConfirm = { onSubmit() },
        title = stringResource(Res.string.home_add_feed),
        confirmLabel = stringResource(Res.string.home_add_feed_subscribe),
        dismissLabel = stringResource(Res.string.common_cancel),
        confirmEnabled = canSubmit,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // An error from the controller is shown in preference to a failed preview's exception,
            // so at most one failure message appears.
            val failure = error ?: (preview as? AddFeedPreview.Failed)?.exception
            // Every edit goes to the controller, which owns the URL; the field shows whatever url
            // the controller emits back.
            KeryxTextField(
                value = url,
                onValueChange = remember(controller) { AddFeedSetUrlReference(controller) },
                modifier = Modifier.fillMaxWidth(),
                label = stringResource(Res.string.home_add_feed_hint),
                singleLine = true,
                isError = alreadySubscribed || failure != null,
                supportingText = when {
                    // Already subscribed is checked first, so its message replaces any failure
                    // message for the same URL.
                    alreadySubscribed -> stringResource(Res.string.home_already_subscribed)
                    // The failure is reduced to its error kind and shown as that kind's localized
                    // message.
                    failure != null -> failure.errorKind.errorMessage()
                    else -> null
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onSubmit() }),
            )
            // The two busy lines exclude each other and subscribing wins, so a preview still
            // running during a submit shows only the subscribe line.
            when {
                subscribing -> BusyLine(stringResource(Res.string.home_add_feed_loading_subscribe))
                previewing -> BusyLine(stringResource(Res.string.home_add_feed_loading_preview))
            }
            (preview as? AddFeedPreview.Single)?.let { single ->
                Text(
                    "${single.title} · " + pluralStringResource(Res.plurals.home_add_feed_article_count, single.articleCount, single.articleCount),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The candidate list appears only for a page with several feed links. Each callback
            // wraps the controller, so ticking, selecting all and clearing all update its selected
            // set.
            if (candidates != null) CandidateList(candidates, selectedCandidates, AddFeedToggleCandidateReference(controller), AddFeedSelectAllReference(controller), AddFeedClearReference(controller))
            // Failed URLs are listed only after a submit where some subscriptions failed; the
            // message counts those that went through.
            if (failedUrls.isNotEmpty()) {
                // Added is the selected count minus the failed count: 5 ticked links with 2
                // failures report 3 added.
                val added = selectedCandidates.size - failedUrls.size
                // The partial-result message uses the error colour even though some feeds were
                // added.
                Text(
                    pluralStringResource(Res.plurals.home_add_feed_partial, added, added),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** A spinner with what is being waited for. */
@Composable
private fun BusyLine(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SmallSpinner()
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodySmall)
    }
}

/** The feed links found on a page, each with a checkbox, and Select all / Clear all. */
@Composable
private fun CandidateList(
    candidates: List<DiscoveredFeedLink>,
    selected: Set<String>,
    onToggleCandidate: (String, Boolean) -> Unit,
    onSelectAll: () -> Unit,
    onClearAll: () -> Unit,
) {
    Text(stringResource(Res.string.home_add_feed_links_found), style = MaterialTheme.typography.titleSmall)
    Text(stringResource(Res.string.home_add_feed_select_links), style = MaterialTheme.typography.bodySmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
        FlatButton(onClick = onSelectAll) { Text(stringResource(Res.string.home_add_feed_select_all)) }
        FlatButton(onClick = onClearAll) { Text(stringResource(Res.string.home_add_feed_clear_all)) }
        Text(
            stringResource(Res.string.home_add_feed_selected_count, selected.size),
            modifier = Modifier.padding(start = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    val rowContent = CandidateItemContent(candidates, selected, onToggleCandidate)
    LazyColumn(Modifier.heightIn(max = 240.dp)) {
        items(
            count = candidates.size,
            key = CandidateSelectionItemKey({ (it as DiscoveredFeedLink).url }, candidates),
            contentType = CandidateSelectionItemContentType(CandidateSelectionNoKey, candidates),
        ) { index -> rowContent(this, index) }
    }
}
