/*
 * Keeps a fixed pool of MediaPlayer instances for short sound effects and plays them from a
 * background thread. AddSound makes mSoundsPerType players for each new resource, and EndAdding
 * then freezes the pool into an array. All of these calls must come before start, getSoundID or
 * PlaySound. PlaySound only raises a flag on a free player, and the Worker thread polls the flags
 * and starts the sound. onCompletion re-prepares a finished player so it can be used again.
 * onDestroy stops the thread and releases the players, and a later start rebuilds them.
 */
package com.sellevo.seafight;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SoundEngine 
{

	/**
	 * Number of players made per resource, so the same effect can overlap with itself this many
	 * times.
	 */
	private int mSoundsPerType = 2;
    public class Sound implements MediaPlayer.OnCompletionListener
    {
    	private MediaPlayer mediaPlayer = null;
    	public int resID;
    	/**
    	 * True while the player is prepared and idle. It is cleared when playback starts and set
    	 * again by ReInit.
    	 */
    	public AtomicBoolean canbeused = new AtomicBoolean();
    	/**
    	 * Set by PlaySound and consumed by the worker thread, so start() runs off the caller's
    	 * thread.
    	 */
    	public AtomicBoolean play = new AtomicBoolean();
 
    	public void Init(int _resID)
    	{
    		resID = _resID;
	        mediaPlayer = MediaPlayer.create(context, resID);
	        if(mediaPlayer == null)
	        {
	        	Log.e("Monstroz","Error occured initializing sound engine");
	        }
	        else
	        {
	           mediaPlayer.setOnCompletionListener(this);
	           canbeused.set(true);
	        }
    	}
    	/**
    	 * stop() followed by prepare() puts a finished player back into the prepared state that
    	 * start() needs. The player is marked usable even if either call throws.
    	 */
    	public void ReInit()
    	{
    		try
    		{
    			mediaPlayer.stop();
    			mediaPlayer.prepare();
    		}
    		catch(IllegalStateException e)
    		{
    			e.printStackTrace();
    		}
    		catch (IOException e)
			{
    			e.printStackTrace();
			}
    		canbeused.set(true);
    	}
    	public void Play()
    	{
    		if(canbeused.get())
    		{
    			// Both flags are cleared before start(). This stops the worker from starting the
    			// sound twice and makes PlaySound pick the other slot of the pair.
    			play.set(false);
    			canbeused.set(false);
    			mediaPlayer.start();
    		}
    	}

        protected void finalize() throws Throwable
        {
        	super.finalize();
        }
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			ReInit();
			
		}
    }
	private int mSoundsSize;
	private ArrayList<Sound> sounds = new ArrayList<Sound>();
	private Sound[] mSounds;
	private Context context;
	private Worker mWorker;

	public SoundEngine(Context aContext, ISoundEngineOwner view)
	{
		context = aContext;
	}
	
	public void start()
	{
		// Players released by onDestroy are made again.
		for (int i=0; i<mSoundsSize; i++) if (mSounds[i].mediaPlayer == null) mSounds[i].Init(mSounds[i].resID);
		mWorker = new Worker();
		mWorker.start();
	}
	
	public void onDestroy()
	{
		if(mWorker != null)
		{
			mWorker.requestExitAndWait();
			mWorker = null;
		}
		for (int i=0; i<mSoundsSize; i++)
		{
			Sound so = mSounds[i];
			if (so.mediaPlayer != null)
			{
				so.canbeused.set(false);
				so.mediaPlayer.release();
				so.mediaPlayer = null;
			}
		}
	}
	
	/**
	 * Returns the index of the first slot of the resource's pair. For example, AddSound(A) on an
	 * empty pool makes slots 0 and 1 and returns 0, and a following AddSound(B) makes slots 2 and
	 * 3 and returns 2. Repeating A returns 0 again without adding players.
	 */
	public int AddSound(int resID)
	{
		int i;
		for(i=0; i<mSoundsSize; i+=mSoundsPerType)
		{
			Sound so = sounds.get(i);
			if(so.resID == resID)
				return i;
		}
		for(i=0; i< mSoundsPerType; i++)
		{
			Sound s = new Sound();
			s.Init(resID);
			sounds.add(s);
		}
		mSoundsSize = sounds.size();
		return mSoundsSize - mSoundsPerType;
	}
	public void EndAdding()
	{
		mSounds = new Sound[mSoundsSize];
		for (int i=0; i<mSoundsSize; i++)mSounds[i] = sounds.get(i);
		sounds.clear();
	}
	
	/**
	 * Scans only the first slot of each pair and throws if the resource was never added.
	 */
	public int getSoundID(int resID)
	{
		for(int i=0; i<mSoundsSize; i+=mSoundsPerType)
		{
			Sound so = mSounds[i];
			if(so.resID == resID)
				return i;
		}
		throw new InvalidParameterException("");
	}
	/**
	 * Flags the first idle player among the id slots. If all of them are busy, the request is
	 * dropped.
	 */
	public void PlaySound(int id)
	{
		int end = id + mSoundsPerType;
		for(int i=id; i<end; i++)
		{
			Sound so = mSounds[i];
			if(so.canbeused.get())
			{
				so.play.set(true);
				break;
			}
		}
	}
    protected void finalize() throws Throwable
    {
    	super.finalize();
    }
	private class Worker extends Thread{
	    private AtomicBoolean mStopped = new AtomicBoolean();

	    public void requestExitAndWait()
	    {
	        mStopped.set(true);

	        try {
	            join();
	        } catch (InterruptedException ex) {
	        }
	    }

	    public void run()
	    {
	    	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	        while (!mStopped.get())
	        {
	        	// Starts at most one sound per 100 ms pass, always the lowest flagged index.
	        	for(int i=0; i<mSoundsSize; i++)
	        	{
	        		Sound so = mSounds[i];
	    			if(so.play.get() == false) continue;
	    			so.Play();
	    			break;
	        	}
	            try 
	            {
	                Thread.sleep(100);
	            } catch (InterruptedException e)
	            {
	                e.printStackTrace();
	            }
	        }
	    }
	}
}
