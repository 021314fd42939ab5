package com.quaveto;

/**
 * Run flag of one batch of images. Loops that get it as "runState" stop when it turns false; it
 * is set and read from different threads.
 */
public class ImageBatch
{
	private volatile boolean running;

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public boolean isRunning()
	{
		return running;
	}
}
