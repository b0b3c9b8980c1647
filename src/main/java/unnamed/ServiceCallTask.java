/*
 * Runs MainActivity.startSplit with the stored code, text and detail. Every mode makes the same
 * call with the same arguments.
 */
package unnamed;

import ru.obnotec.split.MainActivity;

public final class ServiceCallTask implements Runnable {
	public final int mode;
	public final MainActivity activity;
	public final String text, detail;
	public final int code;
	
	public ServiceCallTask(MainActivity activity, String text, String detail, int code, int mode) {
		super();
		this.mode = mode;
		this.activity = activity;
		this.text = text;
		this.detail = detail;
		this.code = code;
	}
	
	@Override
	public void run() {
		switch(this.mode) {
			case 0 -> {
				// The argument order differs from the constructor: code comes first here.
				activity.startSplit(code, text, detail);
			}
			default -> {
				activity.startSplit(code, text, detail);
			}
		}
	}
}
