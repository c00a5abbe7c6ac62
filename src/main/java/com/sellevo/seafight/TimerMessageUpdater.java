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
	 * MSG_TICKER_UPDATE requests a repaint and MSG_CHECK_NETWORK a network check; any other code does nothing.
	 */
	@Override
	public void run()
	{
		if(msg == SeaFightView.MSG_TICKER_UPDATE)
			parent.notifyRepaint();
		else if(msg == SeaFightView.MSG_CHECK_NETWORK)
			parent.checkNotifyNetwork();
	}
}
