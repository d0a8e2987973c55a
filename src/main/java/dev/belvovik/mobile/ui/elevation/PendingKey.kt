/*
 * Maps an approval to a list key made of "pending-" and its id.
 */
package dev.belvovik.mobile.ui.elevation

internal object PendingKey : (ServiceApprovalUi) -> Any {
    override fun invoke(approval: ServiceApprovalUi) = "pending-${approval.id}"
}
