package th.co.zaltefen.mpay.ui;

/**
 * Receives message text to show on screen.
 */
public interface MessageCallback {
	/**
	 * Update the message into the screen.
	 * 
	 * @param message the message being updated
	 */
	void deliver(String message);
}
