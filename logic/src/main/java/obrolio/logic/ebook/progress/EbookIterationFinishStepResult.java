/*
 * Immutable outcome of one step: the id of the ebook's default file record, a success flag, and a
 * text message.
 */
package obrolio.logic.ebook.progress;

public class EbookIterationFinishStepResult {

	private final Long uid;
	
	private final boolean result;
	
	private final String message;
	
	public EbookIterationFinishStepResult(Long id, boolean result, String message) {
		this.uid = id;
		this.result = result;
		this.message = message;
	}
	
	public Long getBookUid() {
		return uid;
	}
	
	public String getMessage() {
		return message;
	}
	
	public boolean getResult() {
		return result;
	}

	@Override
	public String toString() {
		// For example, id 12, true and "copied" give "[12][true]copied".
		return "[" + uid + "][" + result + "]" + message;
	}
}
