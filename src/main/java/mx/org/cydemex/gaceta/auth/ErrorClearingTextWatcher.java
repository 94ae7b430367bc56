package mx.org.cydemex.gaceta.auth;

import android.text.Editable;
import android.text.TextWatcher;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

/** Simple {@link TextWatcher} implementation that asks the {@link AuthenticationFragment} to clear
    the transient error bound to this instance when the text inside of a control changes. */
public class ErrorClearingTextWatcher
	implements TextWatcher
{
	/**
	 * The -1 and null defaults never survive construction; the constructor always overwrites all
	 * three fields.
	 */
	private AuthenticationFragment _authFragment = null; /**< Reference to the fragment that contains this instance */
	private int _myViewId = -1; /**< ID of the view this instance has been bound to */
	private String _errorText = null; /**< Error text for this instance */

	/** This instance is instantiated by the {@link AuthenticationFragment} when it is displaying a
	    transient error.
	
	    @param fragment Reference to the fragment that contains this instance.
	    @param viewId ID of the view this instance has been bound to.
	    @param errorText Error text for this instance.
	 */
	public ErrorClearingTextWatcher(AuthenticationFragment fragment, int viewId, String errorText)
	{
		_authFragment = fragment;
		_myViewId = viewId;
		_errorText = errorText;

		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		// Runs after every edit, not only the first. Passing this instance tells the fragment
		// which watcher to detach; the view ID and error text tell it which error to clear.
		_authFragment.clearTransientError(_myViewId, this, _errorText);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Do nothing.
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Do nothing.
	}

	/**
	 * Lets the fragment match this watcher against the error it currently shows.
	 */
	public String getErrorText()
	{
		return _errorText;
	}
}
