/*
 * Base request type holding the amount, payment method and merchant category code, with a
 * validation step that subclasses extend by calling it first.
 */
package se.galdavel.epas.requests;

import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.TerminalFeatures;
import se.galdavel.epas.utils.export.Globals;

public abstract class TransactionRequest {

  public String terminalId;

  public double amount;

  public String paymentMethod;

  public Integer merchantCategoryCode;

  /**
   * Checks run in a fixed order and stop at the first failure, so only one reason is logged; a
   * zero amount passes, and a non-empty payment method also needs terminal support.
   */
  public boolean isValid(TerminalFeatures features) {
    String error = null;

    if (this.amount < 0D) {
      error = "Invalid purchase amount!";
    } else if (this.paymentMethod != null && this.paymentMethod.length() > 100) {
      error = "Invalid payment method!";
    } else if (Globals.getInstance().mTspId.length() > 100) {
      error = "Invalid terminal ID!";
    } else if ((this.paymentMethod != null && !this.paymentMethod.isEmpty()) && !features.isAlternativePaymentMethodsAvailable()) {
      error = "The terminal does not support alternative payment methods!";
    }

    if (error != null)
      Logger.Debug(error);

    return error == null;
  }
}
