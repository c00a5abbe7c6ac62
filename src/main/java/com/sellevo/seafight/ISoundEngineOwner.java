package com.sellevo.seafight;

public interface ISoundEngineOwner {

	/** Owner should return the current volume for this sound engine
	 */
	public abstract int getVolume();

}
