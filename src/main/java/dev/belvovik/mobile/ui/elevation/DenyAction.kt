/*
 * Each call passes the bound approval's id to onDeny.
 */
package dev.belvovik.mobile.ui.elevation

internal class DenyAction(
    private val approval: ServiceApprovalUi,
    private val onDeny: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDeny(approval.id)
    }
}
