/*
 * Calls AdGroup.reload for its owner with the owner's pendingRequest, which is read when run
 * executes rather than when the runnable was created.
 */
package com.torbefen.crab.prawn.way;

final class RetryRunnable implements Runnable
{
	// constructor
	RetryRunnable(AdGroup owner)
	{
		this.owner = owner;
	}
	
	final AdGroup owner;
	
	@Override
	public final void run()
	{
		AdGroup.reload(owner, owner.pendingRequest);
	}
}
