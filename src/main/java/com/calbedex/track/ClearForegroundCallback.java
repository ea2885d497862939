/*
 * Clears the monitor's recorded outside activity once a foreground report completes successfully
 * with result code 0, so retries stop.
 */
package com.calbedex.track;

import com.calbedex.core.Request;

final class ClearForegroundCallback implements Request.Callback
{
	final TopActivityMonitor outer;

	ClearForegroundCallback(TopActivityMonitor outer)
	{
		this.outer = outer;
	}

	@Override
	public final void onComplete(boolean success, Request.Result result)
	{
		if (success && result != null && result.code == 0)
		{
			outer.foregroundClass = null;
		}
	}

}
