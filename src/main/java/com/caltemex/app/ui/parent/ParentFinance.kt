/*
 * Shows the selected child's tuition in tiles and lists. The totals of fees and of payments are
 * summed here from the item amounts, while the balance tile shows the controller's balance value
 * unchanged. Below the tiles, two cards list each fee with its due date and status and each
 * payment with its date, method and reference. The state checks run in the same order as the other
 * parent tabs.
 */
package com.caltemex.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltemex.app.core.util.dateOnly
import com.caltemex.app.core.util.tomanText
import com.caltemex.app.ui.components.EmptyBox
import com.caltemex.app.ui.components.ErrorBox
import com.caltemex.app.ui.components.LoadingBox
import com.caltemex.app.ui.components.SectionCard
import com.caltemex.app.ui.components.StatTile
import com.caltemex.app.ui.components.StatusChip
import com.caltemex.app.ui.theme.blue
import com.caltemex.app.ui.theme.danger
import com.caltemex.app.ui.theme.teal
import com.caltemex.app.ui.theme.textMuted

/** The selected child's tuition: what is due, what was paid, and the balance the server computes. */
@Composable
fun ParentFinance(controller: ParentController) {
    // Reloads whenever the selected child changes. The retry button passes true to the same
    // loader.
    LaunchedEffect(controller.selectedChildId) { controller.loadFinance() }
    // Copying finance into a local val lets the null check below smart-cast it to non-null in the
    // else branch.
    val finance = controller.finance
    // The order matters: a missing child, loading or an error is shown before a null finance is
    // treated as no data.
    when {
        controller.selectedChildId <= 0 -> EmptyBox("ابتدا فرزند را انتخاب کنید.")
        controller.financeLoading -> LoadingBox()
        controller.financeError != null -> ErrorBox(controller.financeError!!) { controller.loadFinance(true) }
        finance == null -> EmptyBox("اطلاعات مالی در دسترس نیست.")
        else -> {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // A null amount counts as 0. The double sum is cut to a whole number by toLong;
                // for example, 1500.7 + 2000.0 = 3500.7 shows as 3500.
                StatTile("کل شهریه", finance.fees.sumOf { it.amount ?: 0.0 }.toLong().tomanText(), blue, Modifier.weight(1f))
                // Payments are summed the same way, with the same null handling and truncation.
                StatTile("پرداخت‌شده", finance.payments.sumOf { it.amount ?: 0.0 }.toLong().tomanText(), teal, Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            // A positive balance is still owed; zero or below means nothing is due.
            StatTile("مانده", finance.balance.toLong().tomanText(), if (finance.balance > 0) danger else teal, Modifier.fillMaxWidth())
            // The balance tile uses finance.balance as given, so it need not equal the first tile
            // minus the second.
            Spacer(Modifier.height(12.dp))
            SectionCard("شهریه‌ها", Icons.Filled.ReceiptLong) {
                // With no fees, only the empty box appears, because forEach over an empty list
                // draws nothing.
                if (finance.fees.isEmpty()) EmptyBox("شهریه‌ای ثبت نشده است.")
                finance.fees.forEach { fee ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The fee's title falls back to its category, then to a fixed label.
                            Text(fee.title ?: fee.category ?: "شهریه", style = MaterialTheme.typography.bodyMedium)
                            Text(
                                "${(fee.amount ?: 0.0).toLong().tomanText()} · سررسید ${dateOnly(fee.dueDate)}",
                                style = MaterialTheme.typography.labelSmall,
                                color = textMuted,
                            )
                        }
                        // Only the status "paid" is teal. "partial", "unpaid" and any unknown
                        // status are shown in the danger colour.
                        fee.status?.let { StatusChip(feeStatusLabel(it), if (it == "paid") teal else danger) }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            SectionCard("پرداخت‌ها", Icons.Filled.Payments) {
                // Same empty-list handling as the fees card.
                if (finance.payments.isEmpty()) EmptyBox("پرداختی ثبت نشده است.")
                finance.payments.forEach { p ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                        // A null payment amount is shown as 0 tomans.
                        Text((p.amount ?: 0.0).toLong().tomanText(), style = MaterialTheme.typography.bodyMedium)
                        // A missing method or reference is dropped from the joined line rather
                        // than left as an empty segment.
                        Text(
                            listOfNotNull(dateOnly(p.paymentDate), p.method, p.reference).joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                            color = textMuted,
                        )
                    }
                }
            }
        }
    }
}

/** Persian label of a fee's status; an unknown status is shown as sent. */
private fun feeStatusLabel(status: String): String = when (status) {
    "paid" -> "پرداخت‌شده"
    "partial" -> "پرداخت ناقص"
    "unpaid" -> "پرداخت‌نشده"
    else -> status
}
