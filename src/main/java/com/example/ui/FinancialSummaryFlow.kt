/*
 * Merges six input flows into a stream of per-user money summaries, recomputing from the latest
 * value of every input whenever any one emits. Each list is first narrowed to the current email's
 * records, then summed into pledge, payment, deposit and disbursement totals. Derived balances are
 * floored at zero and packed into one FaiiyaSummary.
 */
package com.example.ui

import com.example.data.CashDeposit
import com.example.data.Disbursement
import com.example.data.FaiiyaSummary
import com.example.data.Payment
import com.example.data.Pledger
import com.example.data.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class FinancialSummaryFlow(
    private val flows: Array<Flow<*>>
) : Flow<FaiiyaSummary> {
    /**
     * Nothing is emitted until every input flow has produced at least one value.
     */
    override suspend fun collect(collector: FlowCollector<FaiiyaSummary>) {
        // Inputs in order: projects, pledgers, payments, cash deposits, disbursements, current user email
        combine(*flows) { args ->
            @Suppress("UNCHECKED_CAST")
            val projects = args[0] as List<Project>
            @Suppress("UNCHECKED_CAST")
            val pledgers = args[1] as List<Pledger>
            @Suppress("UNCHECKED_CAST")
            val payments = args[2] as List<Payment>
            @Suppress("UNCHECKED_CAST")
            val deposits = args[3] as List<CashDeposit>
            @Suppress("UNCHECKED_CAST")
            val disbursements = args[4] as List<Disbursement>
            val currentUserEmail = args[5] as String

            // Matching ignores case, so records saved under a differently cased email still count
            // as the user's.
            val userProjects = projects.filter { it.createdBy.equals(currentUserEmail, ignoreCase = true) }
            val userPledgers = pledgers.filter { it.createdBy.equals(currentUserEmail, ignoreCase = true) }
            val userPayments = payments.filter { it.createdBy.equals(currentUserEmail, ignoreCase = true) }
            // Deposits are matched on recordedBy rather than createdBy.
            val userDeposits = deposits.filter { it.recordedBy.equals(currentUserEmail, ignoreCase = true) }
            val userDisbursements = disbursements.filter { it.createdBy.equals(currentUserEmail, ignoreCase = true) }

            val totalProjects = userProjects.size
            val totalPledgersCount = userPledgers.size
            val totalPledgedAmount = userPledgers.sumOf { it.pledgedAmount }
            val totalMobilizedFunds = userPayments.sumOf { it.amount }
            // Overpayment shows as zero outstanding, not a negative value; for example, 500
            // pledged and 650 paid gives 0.
            val outstandingBalance = kotlin.math.max(0.0, totalPledgedAmount - totalMobilizedFunds)
            val totalCashAmount = userPayments.filter { it.paymentMethod.equals("Cash", ignoreCase = true) }.sumOf { it.amount }
            // Payments whose method is neither Cash nor Transfer add to totalMobilizedFunds but to
            // neither split.
            val totalTransferAmount = userPayments.filter { it.paymentMethod.equals("Transfer", ignoreCase = true) }.sumOf { it.amount }
            val totalCashDeposits = userDeposits.sumOf { it.amount }
            
            val totalDisbursements = userDisbursements.sumOf { it.amount }
            val totalCashDisbursements = userDisbursements.filter { it.paymentMethod.equals("Cash", ignoreCase = true) }.sumOf { it.amount }
            val totalTransferDisbursements = userDisbursements.filter { it.paymentMethod.equals("Transfer", ignoreCase = true) }.sumOf { it.amount }
            
            // Cash deposited to the bank moves from cash in hand to the bank balance
            val cashInHand = kotlin.math.max(0.0, totalCashAmount - totalCashDeposits - totalCashDisbursements)
            // Transfers received plus deposited cash, minus transfer payouts; for example, 300 +
            // 200 - 100 gives 400.
            val bankBalance = kotlin.math.max(0.0, totalTransferAmount + totalCashDeposits - totalTransferDisbursements)
            
            // Built from all payments and disbursements, so it can differ from cashInHand plus
            // bankBalance when other methods or the zero floors apply.
            val availableBalance = kotlin.math.max(0.0, totalMobilizedFunds - totalDisbursements)
            
            // A zero pledge total yields 0 instead of dividing by zero, and the rate is not
            // capped, so 650 paid on 500 pledged gives 130.
            val percentage = if (totalPledgedAmount > 0.0) (totalMobilizedFunds / totalPledgedAmount) * 100.0 else 0.0

            // cashOnGround repeats cashInHand, and transferOnGround carries the bank balance.
            FaiiyaSummary(
                totalProjects = totalProjects,
                totalPledgers = totalPledgersCount,
                totalAmountPledged = totalPledgedAmount,
                totalAmountPaid = totalMobilizedFunds,
                totalOutstanding = outstandingBalance,
                cashReceived = totalCashAmount,
                transferReceived = totalTransferAmount,
                cashInHand = cashInHand,
                totalDeposited = totalCashDeposits,
                fulfillmentRate = percentage.toFloat(),
                totalDisbursed = totalDisbursements,
                disbursedCash = totalCashDisbursements,
                disbursedTransfer = totalTransferDisbursements,
                cashOnGround = cashInHand,
                transferOnGround = bankBalance,
                moneyOnGround = availableBalance
            )
        }.collect(collector)
    }
}
