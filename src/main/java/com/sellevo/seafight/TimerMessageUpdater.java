package com.sellevo.seafight;

import java.util.TimerTask;

final class TimerMessageUpdater extends TimerTask
{
	protected int msg;
	protected SeaFightView parent;
	private final Object data;
	
	public TimerMessageUpdater(SeaFightView parent, int msg)
	{
		this.msg = msg;
		this.parent = parent;
		this.data = null;
	}
	public TimerMessageUpdater(SeaFightView parent, int msg, Object data)
	{
		this.msg = msg;
		this.parent = parent;
		this.data = data;
	}
	
	/**
	 * Code 1 requests a repaint and 29 a network check; any other code does nothing.
	 */
	@Override
	public void run()
	{
		if(msg == 1)
			parent.notifyRepaint();
		else if(msg == 29)
			parent.checkNotifyNetwork();
	}
}
