package obrolio.gui.mydoc;

/**
 * Controller interface for a Tag GUI editor.
 *
 */
public interface TagGUIController {
	
	/**
	 * Sets the GUI editor into invalid mode.
	 */
	public void makeInvalid();
}
