/*
 * Each call passes the bound approval's id to onApprove.
 */
package dev.belvovik.mobile.ui.elevation

internal class ApproveAction(
    private val approval: ServiceApprovalUi,
    private val onApprove: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onApprove(approval.id)
    }
}
