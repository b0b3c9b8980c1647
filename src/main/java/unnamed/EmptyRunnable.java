/*
 * Has no effect when run; it fits any place that needs a Runnable but no action.
 */
package unnamed;

// Пустое действие.
public final class EmptyRunnable implements Runnable {
	
	@Override
	public void run() {
	}
}
