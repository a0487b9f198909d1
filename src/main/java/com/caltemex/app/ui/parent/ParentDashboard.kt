/*
 * Builds the parent home screen from the state held by a ParentController. The children-list state
 * is checked first, and only when at least one child exists does it draw the selected child's
 * card, the summary tiles, six quick-access tiles and a short notification preview. A
 * LaunchedEffect keyed on the selected child id calls loadSummary, and the summary section then
 * shows whatever loading, error or metrics state the controller exposes. This screen does no
 * navigation itself: taps go out through the four callbacks, and the detail screens are picked by
 * ParentDetail values. QuickTile is the tinted, clickable tile used for the quick-access grid.
 */
package com.caltemex.app.ui.parent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caltemex.app.core.util.scoreText
import com.caltemex.app.core.util.shortDateTime
import com.caltemex.app.core.util.toPersianDigits
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.SectionCard
import com.caltemex.app.ui.components.StatTile
import com.caltemex.app.ui.theme.amber
import com.caltemex.app.ui.theme.blue
import com.caltemex.app.ui.theme.teal
import com.caltemex.app.ui.theme.textMuted

/**
 * Parent home dashboard: selected child card, summary tiles, quick access tiles and
 * the latest notifications.
 */
@Composable
fun ParentDashboard(
    controller: ParentController,
    onOpenGrades: () -> Unit,
    onOpenAttendance: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenDetail: (ParentDetail) -> Unit,
) {
    // Pull the summary whenever the child selection changes.
    LaunchedEffect(controller.selectedChildId) {
        // Blocks run again whenever the selected child changes, cancelling the previous run. A
        // non-positive id means no child is chosen, so no summary is requested.
        if (controller.selectedChildId > 0) controller.loadSummary()
    }

    // verticalScroll is applied before padding, so the 16dp inset belongs to the scrolled content
    // and scrolls with it rather than staying fixed around the viewport.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        // Branch order sets priority: loading beats error and error beats empty. Every section
        // below the else, including summary, quick access and notifications, appears only once the
        // children list has loaded with at least one entry.
        when {
            controller.childrenLoading -> LoadingBox("در حال دریافت فهرست فرزندان…")
            // The retry button calls retryChildren, not loadSummary, since this error belongs to
            // the children list.
            controller.childrenError != null ->
                ErrorBox(controller.childrenError!!, { controller.retryChildren() })
            // With no linked children, only this message is shown, and the quick-access tiles are
            // not drawn.
            controller.children.isEmpty() ->
                EmptyBox("هیچ دانش‌آموزی به این حساب ولی متصل نیست. با مدیر مدرسه تماس بگیرید.")
            else -> {
                // Active child hero card.
                val child = controller.selectedChild
                // If the list is non-empty but selectedChild is null, the hero card and its
                // trailing spacer are skipped, while the tiles below still render.
                if (child != null) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                        ),
                    ) {
                        Column(modifier = Modifier.padding(18.dp)) {
                            Text(
                                child.fullName,
                                style = MaterialTheme.typography.headlineSmall,
                                color = Color.White,
                            )
                            Spacer(Modifier.height(4.dp))
                            // listOfNotNull drops missing fields before joining with " · ". For
                            // example, a grade and a code with a null className give two labelled
                            // parts and one separator. If all three are null, the result is an
                            // empty string, which still renders as an empty Text.
                            val meta = listOfNotNull(
                                child.grade?.let { "پایهٔ $it" },
                                child.className?.let { "کلاس $it" },
                                child.studentCode?.let { "کد $it" },
                            ).joinToString(" · ")
                            // toPersianDigits runs on the joined string, so digits in every part
                            // are converted in one pass.
                            Text(
                                meta.toPersianDigits(),
                                style = MaterialTheme.typography.bodySmall,
                                color = Color.White.copy(alpha = 0.85f),
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                }

                // Summary KPI tiles.
                when {
                    // Summary state is separate from the children state. Its retry calls
                    // loadSummary directly, without the positive-id check that the LaunchedEffect
                    // applies.
                    controller.summaryLoading -> LoadingBox("در حال دریافت خلاصهٔ وضعیت…")
                    controller.summaryError != null ->
                        ErrorBox(controller.summaryError!!, { controller.loadSummary() })
                    else -> {
                        // m is null while no summary is held, so every tile falls back to a dash
                        // or zero instead of disappearing.
                        val m = controller.summary?.metrics
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The receiver is nullable because of m?., so scoreText must accept
                            // null. Whenever it yields null, the tile shows a dash.
                            StatTile(
                                "معدل",
                                (m?.average).scoreText() ?: "—",
                                blue,
                                Modifier.weight(1f),
                            )
                            // A missing count becomes 0 before conversion, so this tile never
                            // shows a dash.
                            StatTile(
                                "تعداد نمره",
                                (m?.gradeCount ?: 0).toString().toPersianDigits(),
                                teal,
                                Modifier.weight(1f),
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Shows the present count followed by the total attendance count, for
                            // example 12 and 15. Each number defaults to 0 on its own and is
                            // converted to Persian digits separately.
                            StatTile(
                                "حاضر",
                                "${(m?.presentCount ?: 0).toString().toPersianDigits()} از " +
                                    "${(m?.attendanceCount ?: 0).toString().toPersianDigits()}",
                                teal,
                                Modifier.weight(1f),
                            )
                            // The delay count uses amber, setting it apart from the teal
                            // attendance tile beside it.
                            StatTile(
                                "تأخیر",
                                (m?.delayCount ?: 0).toString().toPersianDigits(),
                                amber,
                                Modifier.weight(1f),
                            )
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Quick access (6 tiles in 3 rows).
                SectionCard("دسترسی سریع", Icons.Filled.Apps) {
                    // Each row holds two tiles with weight(1f), so both split the row width
                    // equally after the 10dp gap.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        QuickTile("نمرات", Icons.Filled.School, blue, Modifier.weight(1f), onOpenGrades)
                        QuickTile("حضور", Icons.Filled.EventAvailable, teal, Modifier.weight(1f), onOpenAttendance)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        QuickTile("پیام‌ها", Icons.Filled.Forum, amber, Modifier.weight(1f), onOpenMessages)
                        // Homework, schedule and subscription have no dedicated callbacks. They
                        // all go through onOpenDetail with a ParentDetail value, and their colors
                        // are hex literals rather than theme values.
                        QuickTile("تکالیف", Icons.Filled.Assignment, Color(0xFF7E57C2), Modifier.weight(1f)) {
                            onOpenDetail(ParentDetail.Homework)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        QuickTile(
                            "برنامهٔ هفتگی",
                            Icons.Filled.CalendarMonth,
                            Color(0xFF2E7D32),
                            Modifier.weight(1f),
                        ) { onOpenDetail(ParentDetail.Schedule) }
                        // The trailing lambda is QuickTile's onClick, the same as the positional
                        // callbacks passed to the tiles above.
                        QuickTile("اشتراک", Icons.Filled.CreditCard, Color(0xFFC2185B), Modifier.weight(1f)) {
                            onOpenDetail(ParentDetail.Subscription)
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Latest notifications preview (max 3).
                SectionCard(
                    "آخرین اعلان‌ها",
                    Icons.Filled.Notifications,
                    action = {
                        TextButton(onClick = { onOpenDetail(ParentDetail.Notifications) }) {
                            // This action opens the full notification list through onOpenDetail,
                            // separately from the three items previewed here.
                            Text("همه")
                        }
                    },
                ) {
                    // Only loading and emptiness are checked here. Any non-loading, empty list
                    // shows the same empty message.
                    when {
                        controller.notificationsLoading -> LoadingBox("در حال دریافت…")
                        controller.notifications.isEmpty() -> EmptyBox("اعلان تازه‌ای ندارید.")
                        else -> {
                            // take(3) shows the first three items in the controller's list order,
                            // or all of them if there are fewer.
                            controller.notifications.take(3).forEach { n ->
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 6.dp),
                                ) {
                                    // A null title falls back to a generic label, so every item
                                    // has a heading.
                                    Text(
                                        n.title ?: "اعلان",
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                    // Blank bodies are skipped entirely.
                                    if (!n.body.isNullOrBlank()) {
                                        // isNullOrBlank lets the compiler smart-cast body to
                                        // non-null here. Long bodies are cut off at two lines.
                                        Text(
                                            n.body,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = textMuted,
                                            maxLines = 2,
                                        )
                                    }
                                    // createdAt is formatted by shortDateTime and is always shown,
                                    // even when the body is skipped.
                                    Text(
                                        n.createdAt.shortDateTime(),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = textMuted,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // This spacer sits outside the when, so the bottom gap appears in the loading, error and
        // empty states too.
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Draws an icon above a label, both in full color, on a rounded background tinted with the same
 * color at 10% alpha.
 */
@Composable
fun QuickTile(
    label: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, so a Row weight passed in still applies. Background comes
    // before clickable and padding, so the tinted shape and the click area both cover the 14dp
    // vertical padding.
    Column(
        modifier = modifier
            .background(color.copy(alpha = 0.10f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description is null because the label Text below names the tile.
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(26.dp))
        Spacer(Modifier.height(6.dp))
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = color,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
