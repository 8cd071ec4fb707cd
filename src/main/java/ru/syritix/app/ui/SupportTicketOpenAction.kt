/*
 * Wraps a no-argument callback that asks the view model to open one support summary by its
 * publicId.
 */
package ru.syritix.app.ui

import ru.syritix.app.MainViewModel
import ru.syritix.app.data.SupportTicketSummary

internal class SupportTicketOpenAction(
  private val vm: MainViewModel,
  private val ticket: SupportTicketSummary,
) : () -> Unit {
  override fun invoke() {
    vm.openSupportTicket(ticket.publicId)
  }
}
