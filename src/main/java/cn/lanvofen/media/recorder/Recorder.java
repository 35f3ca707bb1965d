package cn.lanvofen.media.recorder;

import java.io.IOException;

/**
 * Lifecycle is prepare, then start, then stop. Stop leaves the recorder ready to prepare again,
 * and release ends it.
 */
public interface Recorder {

	/**
	 * 判断是否正在录像.
	 * @return boolean
	 */
	public boolean isStreaming();
	
	/**
	 * Prepares the recorder for streaming
	 * @throws IllegalStateException
     * @throws IOException 
	 */
	public void prepare() throws IllegalStateException, IOException;
	 
	/**
	 * Starts the recording process
	 * @throws IllegalStateException
	 */
	public void start() throws IllegalStateException;

	/** 
	 * Stops recording and prepares for recording again 
	 */
	public void stop();
	
	/**
	 * Closes the resources of this recorder 
	 */
	public void release();
}
