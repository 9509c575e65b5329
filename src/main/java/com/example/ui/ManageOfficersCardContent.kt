/*
 * Renders one card for a dashboard share, showing the owner's email, access level and status, with
 * actions that depend on the status. A pending share offers accept and reject icon buttons that
 * pass the new status to the view model's updateShareStatus, while an accepted share offers one
 * button that switches the selected dashboard through selectDashboard. The share, the isActiveView
 * flag and the context are fixed when the instance is built, but myEmail is a State that is read
 * only when the button is tapped.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.DashboardShare

/**
 * isActiveView picks the accepted-state behaviour: true means the button returns to the user's own
 * dashboard, false means it enters the owner's. A new instance with a different flag is needed to
 * flip the label and colours.
 */
class ManageOfficersCardContent(
    private val share: DashboardShare,
    private val isActiveView: Boolean,
    private val viewModel: FaiiyaViewModel,
    private val myEmail: State<String>,
    private val context: Context
) {
    /**
     * As a member extension on ColumnScope, Content can only be called where both this instance
     * and a ColumnScope receiver are in scope, for example with(card) { Content() } inside a
     * Column.
     */
    @Composable
    fun ColumnScope.Content() {
                Column(
                    modifier = Modifier.padding(12.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight makes the text column take all width the action buttons leave
                        // over, so a long owner email wraps instead of pushing the buttons out of
                        // the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = share.ownerEmail,
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp,
                                color = textDark
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "Access: ",
                                    fontSize = 11.sp,
                                    color = textGray
                                )
                                // Uppercasing affects only the displayed text; the share's
                                // accessLevel value itself is left unchanged.
                                Text(
                                    text = share.accessLevel.uppercase(),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = primaryNavy
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "Status: ",
                                    fontSize = 11.sp,
                                    color = textGray
                                )
                                // The colour test compares the raw status and is case-sensitive,
                                // so only exactly "accepted" turns green; "pending", "rejected" or
                                // "Accepted" all show gold even though every value is displayed
                                // uppercased.
                                Text(
                                    text = share.status.uppercase(),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = if (share.status == "accepted") successGreen else primaryGold
                                )
                            }
                        }

                        // Only the exact strings "pending" and "accepted" get actions; any other
                        // status, such as "rejected", leaves the right side of the row empty.
                        if (share.status == "pending") {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The completion callback is empty, so the toast is shown right
                                // after the call and does not depend on how the update turns out.
                                IconButton(
                                    onClick = {
                                        viewModel.updateShareStatus(share.shareId, "accepted") {}
                                        Toast.makeText(context, "Invitation accepted", Toast.LENGTH_SHORT).show()
                                    }
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.CheckCircle,
                                        contentDescription = "Accept",
                                        tint = successGreen
                                    )
                                }
                                // Same pattern as accept, sending "rejected"; after this the card
                                // shows no actions once the share's status becomes "rejected".
                                IconButton(
                                    onClick = {
                                        viewModel.updateShareStatus(share.shareId, "rejected") {}
                                        Toast.makeText(context, "Invitation declined", Toast.LENGTH_SHORT).show()
                                    }
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Cancel,
                                        contentDescription = "Reject",
                                        tint = errorRed
                                    )
                                }
                            }
                        } else if (share.status == "accepted") {
                            // ownerEmail is copied into a local at tap time so both the selection
                            // and the toast text use the same value.
                            Button(
                                onClick = {
                                    val ownerEmail = share.ownerEmail
                                    if (isActiveView) {
                                        // myEmail.value is read inside the click handler, so the
                                        // latest email at tap time is selected, not the one
                                        // present when the card was composed.
                                        viewModel.selectDashboard(myEmail.value)
                                        Toast.makeText(context, "You are now active in your account.", Toast.LENGTH_SHORT).show()
                                    } else {
                                        viewModel.selectDashboard(ownerEmail)
                                        Toast.makeText(context, "You are now active in $ownerEmail's account.", Toast.LENGTH_SHORT).show()
                                    }
                                },
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (isActiveView) primaryGold else primaryNavy,
                                    contentColor = if (isActiveView) textDark else primaryWhite
                                ),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                            ) {
                                // Label and colours follow the same flag: true gives a gold button
                                // reading EXIT ACTIVE, false a navy one reading ACTIVE IN.
                                Text(if (isActiveView) "EXIT ACTIVE" else "ACTIVE IN", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
    }
}
