/*
 * Wraps an EPAS message as the result of an admin request, taking its success flag at construction
 * and rendering a one-line status summary.
 */
package se.galdavel.epas.responses;

import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.StringUtils;

public class AdminResponse extends SimpleResponse {
  private boolean mSuccessful;

  public AdminResponse(EpasMessage epasMessage) {
    super(epasMessage);

    mSuccessful = epasMessage.mResponseResult;
  }

  public boolean isSuccess() {
    return mSuccessful;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();

    // Details are only added on failure, e.g. "Admin request failed [condition] (text)"; a
    // successful response never shows error details.
    if (mSuccessful) {
      stringBuilder.append("Admin request successful");
    } else {
      stringBuilder.append("Admin request failed");

      if (mErrorCondition != ApiDefinitions.ErrorConditions.None) {
        stringBuilder.append(" [").append(mErrorCondition.toString()).append("]");
      }

      if (StringUtils.isNoneEmpty(mAdditionalInformation)) {
        stringBuilder.append(" (").append(mAdditionalInformation).append(")");
      }
    }

    return stringBuilder.toString();
  }
}
