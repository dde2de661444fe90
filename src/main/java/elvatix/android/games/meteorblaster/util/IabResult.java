package elvatix.android.games.meteorblaster.util;

/**
 * Outcome of an In-app Billing call: the service's response code, or one of IabHelper's own
 * negative codes, with a message for the log.
 */
public class IabResult
{
	private final int response;
	private final String message;

	public IabResult(int response, String message)
	{
		this.response = response;
		this.message = message+" (response: "+IabHelper.getResponseDesc(response)+")";
	}

	public int getResponse()
	{
		return response;
	}

	public boolean isSuccess()
	{
		return response==IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString()
	{
		return "IabResult: "+message;
	}
}
