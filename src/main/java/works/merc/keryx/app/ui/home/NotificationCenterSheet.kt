/*
 * Shows the app's notifications from a view model as a dismissable list and resolves what tapping
 * a notification does. `NotificationCenterSheet` reads `vm.items`, keeps a clock value that
 * refreshes every minute, and draws one `NotificationRow` per item. It uses a padded, scrolling
 * column on touch-primary platforms and a width-limited raised card on desktop. Each row gets its
 * click behaviour from `notificationRowAction`, which opens a URL itself or asks the view model to
 * act, then reports navigation through `onNavigated`. Relative-time labels and the warning colour
 * come from the small helpers at the end.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.ui.text.style.TextAlign
import works.merc.keryx.app.resources.notification_empty

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import works.merc.keryx.app.core.AppNotification
import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.AppNotificationLevel
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.platform.BrowserOpener
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.presentation.RelativeTime
import works.merc.keryx.app.presentation.formatTimestamp
import works.merc.keryx.app.presentation.relativeTimeOf
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.action_open_cloud_management
import works.merc.keryx.app.resources.home_notifications
import works.merc.keryx.app.resources.notification_dismiss
import works.merc.keryx.app.resources.notification_dismiss_all
import works.merc.keryx.app.resources.notification_level_error
import works.merc.keryx.app.resources.notification_level_info
import works.merc.keryx.app.resources.notification_level_warning
import works.merc.keryx.app.resources.time_days_ago
import works.merc.keryx.app.resources.time_hours_ago
import works.merc.keryx.app.resources.time_minutes_ago
import works.merc.keryx.app.resources.time_now
import works.merc.keryx.app.ui.common.FlatTonalButton
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons
import works.merc.keryx.app.ui.common.KeryxRaisedSurface
import works.merc.keryx.app.ui.common.TooltipIconButton
import works.merc.keryx.app.ui.i18n.notificationText

/**
 * How often the shared "now" value is refreshed, so a relative label such as minutes-ago can lag
 * the real age by up to one minute before it recomposes.
 */
private const val RELATIVE_TIME_REFRESH_MS = 60_000L

/**
 * 通知センター本体。表示形状はプラットフォームで切り替える:
 *
 * - touch-primary プラットフォーム — 余白付きの `Column` にヘッダー行と通知リストを並べ、リストは縦スクロールする。
 * - desktop — [KeryxRaisedSurface] のカード (幅 280〜360.dp、4.dp の shadow、
 *   [MaterialTheme.shapes] の medium 角丸) に同じ内容を載せる。
 */
@Composable
fun NotificationCenterSheet(
    vm: NotificationCenterViewModel,
    onNavigated: () -> Unit = {},
) {
    // Every add or dismiss in the view model recomposes both layouts from this snapshot, including
    // the enabled state of the clear-all button.
    val items by vm.items.collectAsState()
    val desktopShape = MaterialTheme.shapes.medium

    val touchPrimary = isTouchPrimary()
    val clock: Clock = koinInject()
    // 相対時刻ラベルを更新するため、現在時刻を RELATIVE_TIME_REFRESH_MS ごとに取り直す。
    val nowMillis by produceState(clock.nowMillis(), clock) {
        // produceState starts from the clock's current time, so the first frame already has a
        // correct age, and this loop only ticks afterwards. Keying on `clock` restarts the
        // producer if a different instance is injected, and the coroutine is cancelled when the
        // sheet leaves composition, so the endless loop stops with it.
        while (true) {
            delay(RELATIVE_TIME_REFRESH_MS)
            value = clock.nowMillis()
        }
    }
    // Both branches draw the same clear-all button and list. Only the touch layout has a title and
    // a scrolling list, while the desktop card has neither and grows with the number of items.
    if (touchPrimary) {
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        ) {
            // タイトルは start 寄せ、全消去ボタンは末尾に置く。
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(Res.string.home_notifications),
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                )
                val clearAllLabel = stringResource(Res.string.notification_dismiss_all)
                TooltipIconButton(
                    tooltip = clearAllLabel,
                    onClick = { vm.dismissAll() },
                    // 通知が空のときは無効化する。
                    enabled = items.isNotEmpty(),
                ) {
                    KeryxIcon(KeryxIcons.deleteSweep, contentDescription = clearAllLabel)
                }
            }
            if (items.isEmpty()) {
                // 空の状態はプレースホルダで示す。
                NotificationCenterEmptyPlaceholder()
            } else {
                // The list scrolls independently here, so a long list stays inside the sheet
                // instead of pushing the padding off screen.
                Column(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Each lambda captures its own `item`, so a dismiss or action always targets
                    // the row it was drawn for, even after the list changes.
                    for (item in items) {
                        NotificationRow(
                            notification = item,
                            nowMillis = nowMillis,
                            onDismiss = { vm.dismiss(item.id) },
                            onRequestHostAction = { vm.requestAction(item) },
                            onNavigated = onNavigated,
                        )
                    }
                }
            }
        }
    } else {
        // The shadow is drawn with the same shape the surface uses, so the shadow outline follows
        // the rounded corners. widthIn lets the card size to its content between 280 and 360 dp.
        KeryxRaisedSurface(
            modifier = Modifier
                .widthIn(min = 280.dp, max = 360.dp)
                .shadow(4.dp, desktopShape),
            shape = desktopShape,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // 全消去ボタンを末尾に寄せる。
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    val clearAllLabel = stringResource(Res.string.notification_dismiss_all)
                    TooltipIconButton(
                        tooltip = clearAllLabel,
                        onClick = { vm.dismissAll() },
                        // 通知が空のときは無効化する。
                        enabled = items.isNotEmpty(),
                    ) {
                        KeryxIcon(KeryxIcons.deleteSweep, contentDescription = clearAllLabel)
                    }
                }
                if (items.isEmpty()) {
                    // 空の状態はプレースホルダで示す。
                    NotificationCenterEmptyPlaceholder()
                } else {
                    Column(modifier = Modifier.padding(top = 8.dp)) {
                        for (item in items) {
                            NotificationRow(
                                notification = item,
                                nowMillis = nowMillis,
                                onDismiss = { vm.dismiss(item.id) },
                                onRequestHostAction = { vm.requestAction(item) },
                                onNavigated = onNavigated,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(
    notification: AppNotification,
    nowMillis: Long,
    onDismiss: () -> Unit,
    onRequestHostAction: () -> Unit,
    onNavigated: () -> Unit,
) {
    // 行アクションを持つ通知は行全体をクリック可能にする (ResetCloudData は下の専用ボタンで扱う)。
    // ホバー状態は本文の下線表示に使う。
    val action = notification.action
    // A null result means the row gets no hover, click, hand cursor or link styling. This happens
    // for notifications with no action and for ResetCloudData, whose only trigger is the button
    // below.
    val rowAction = notificationRowAction(notification, onRequestHostAction, onNavigated)
    // One source is fed by both `hoverable` and `clickable`, so `isHovered` reflects pointer hover
    // on the clickable area. It is remembered so the hover state survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Because the vertical padding is added after the click modifiers, the 8 dp above and below
    // the content is part of the clickable and hoverable area.
    val rowModifier = Modifier
        .fillMaxWidth()
        .let {
            if (rowAction != null) {
                it
                    .hoverable(interactionSource = interactionSource)
                    // クリック可能な行ではポインタを手の形にする。
                    .pointerHoverIcon(PointerIcon.Hand)
                    // ホバーと同じ InteractionSource を共有する。
                    .clickable(
                        interactionSource = interactionSource,
                        // 支援技術にはボタンとして伝える。
                        role = Role.Button,
                        onClick = rowAction,
                    )
            } else {
                it
            }
        }
        .padding(vertical = 8.dp)
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each level maps to an icon, a tint and a spoken label. The label doubles as the icon's
        // content description, so screen readers announce the severity.
        val (levelIcon, levelTint, levelLabel) = when (notification.level) {
            AppNotificationLevel.ERROR -> Triple(
                KeryxIcons.errorOutlined,
                MaterialTheme.colorScheme.error,
                stringResource(Res.string.notification_level_error),
            )
            // The warning tint depends on the platform, as worked out by `warningLevelTint`, while
            // error and info always use theme colours.
            AppNotificationLevel.WARNING -> Triple(
                KeryxIcons.warning,
                warningLevelTint(
                    isTouchPrimary = isTouchPrimary(),
                    colorScheme = MaterialTheme.colorScheme,
                ),
                stringResource(Res.string.notification_level_warning),
            )
            AppNotificationLevel.INFO -> Triple(
                KeryxIcons.info,
                MaterialTheme.colorScheme.primary,
                stringResource(Res.string.notification_level_info),
            )
        }
        KeryxIcon(
            icon = levelIcon,
            contentDescription = levelLabel,
            modifier = Modifier.size(16.dp),
            tint = levelTint,
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            // 行アクションがあれば本文をリンク風に表示する (primary 色、ホバー時に下線)。
            val hoverLinkTint = if (rowAction != null) MaterialTheme.colorScheme.primary else Color.Unspecified
            Text(
                text = notification.text.notificationText(),
                style = MaterialTheme.typography.bodyMedium,
                color = hoverLinkTint,
                textDecoration = if (rowAction != null && isHovered) TextDecoration.Underline else null,
            )
            Spacer(Modifier.height(2.dp))
            // 相対時刻ラベル。
            Text(
                text = formatRelativeTime(notification.createdAtEpochMillis, nowMillis),
                style = MaterialTheme.typography.bodySmall,
                // 控えめなキャプション色。
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            )
            // This button calls `onRequestHostAction` directly and not `onNavigated`, unlike the
            // row actions, so pressing it does not report a navigation.
            if (action == AppNotificationAction.ResetCloudData) {
                Spacer(Modifier.height(6.dp))
                // ResetCloudData は専用ボタンからホスト側のアクションを要求する。
                FlatTonalButton(
                    onClick = onRequestHostAction,
                    compactControls = true,
                ) {
                    Text(stringResource(Res.string.action_open_cloud_management))
                }
            }
        }
        // 行ごとの閉じるボタン。
        val dismissLabel = stringResource(Res.string.notification_dismiss)
        TooltipIconButton(
            tooltip = dismissLabel,
            onClick = onDismiss,
        ) {
            KeryxIcon(
                icon = KeryxIcons.closeOutlined,
                contentDescription = dismissLabel,
                modifier = Modifier.width(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * [notification] の行アクションを解決する。アクションなし・`AppNotificationAction.ResetCloudData` は null。
 * [AppNotificationAction.OpenUrl] はブラウザで開き、その他はホストにアクションを要求する。
 * どちらも最後に [onNavigated] を呼ぶ。
 */
internal fun notificationRowAction(
    notification: AppNotification,
    onRequestHostAction: () -> Unit,
    onNavigated: () -> Unit,
): (() -> Unit)? = when (val action = notification.action) {
    // Returning null here is what disables row clicking for both cases.
    null, AppNotificationAction.ResetCloudData -> null
    is AppNotificationAction.OpenUrl -> ({
        // URLs are opened from here without involving the host, and only after that is the caller
        // told to react, for example by closing the sheet.
        BrowserOpener.open(action.url)
        onNavigated()
    })
    is AppNotificationAction.ShowFeedDetail,
    is AppNotificationAction.ShowSettingsTab,
    is AppNotificationAction.ShowInfoDialog -> ({
        // The host is asked first and `onNavigated` runs second, so the request is made before the
        // caller reacts.
        onRequestHostAction()
        onNavigated()
    })
}

@Composable
private fun formatRelativeTime(timestampMillis: Long, nowMillis: Long): String = when (val bucket = relativeTimeOf(nowMillis - timestampMillis)) {
    RelativeTime.Now -> stringResource(Res.string.time_now)
    is RelativeTime.Minutes -> pluralStringResource(
        Res.plurals.time_minutes_ago,
        bucket.count,
        bucket.count,
    )
    is RelativeTime.Hours -> pluralStringResource(
        Res.plurals.time_hours_ago,
        bucket.count,
        bucket.count,
    )
    is RelativeTime.Days -> pluralStringResource(
        Res.plurals.time_days_ago,
        bucket.count,
        bucket.count,
    )
    // The absolute form formats the creation timestamp itself, not the age, so it does not change
    // as `nowMillis` ticks.
    RelativeTime.Absolute -> timestampMillis.formatTimestamp()
}

/**
 * 警告レベルのアイコン色。touch-primary では `colorScheme.tertiary`、desktop では [DesktopWarningTint]。
 */
internal fun warningLevelTint(isTouchPrimary: Boolean, colorScheme: ColorScheme): Color = if (isTouchPrimary) {
    colorScheme.tertiary
} else {
    DesktopWarningTint
}

/**
 * desktop で使う警告アイコンの色 (amber)。
 */
internal val DesktopWarningTint: Color = Color(0xFFF9A825)

/** What the sheet shows when there is no notification. */
@Composable
private fun NotificationCenterEmptyPlaceholder() {
    // fillMaxWidth together with centred text places the message in the middle of the sheet's
    // width, and the 24 dp vertical padding gives the empty state some height.
    Text(
        text = stringResource(Res.string.notification_empty),
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
    )
}
