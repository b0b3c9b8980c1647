/*
 * Serves as a click listener in one of two roles, picked by kind. Kind 0 opens a URL held in
 * listener. Any other kind runs a wrapped listener and then asks the service to schedule hiding
 * its controls. The context and listener fields are cast per role, so their types must match the
 * kind or the click throws ClassCastException.
 */
package unnamed;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import ru.obnotec.split.MainActivity;
import ru.obnotec.split.SplitService;

public final class ClickHandler2 implements View.OnClickListener {
	public final int kind;
	public final ContextWrapper context;
	public final Object listener;
	
	public ClickHandler2(ContextWrapper context, Object listener, int kind) {
		super();
		this.kind = kind;
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	public void onClick(View view) {
		switch(this.kind) {
			case 0 -> {
				// For kind 0 the context must be a MainActivity and listener a String URL.
				var activity = (MainActivity) this.context;
				String url = (String) this.listener;
				try {
					// If the launch fails, for example when no app can view the URL, the catch
					// shows a toast asking the user to scan the QR code instead.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (Exception error) {
					Toast.makeText(activity, "Браузера нет — отсканируйте QR-код телефоном", Toast.LENGTH_LONG).show();
				}
			}
			default -> {
				var service = (SplitService) this.context;
				View.OnClickListener other = (View.OnClickListener) this.listener;
				// The wrapped click runs first, and the hide is scheduled only after it returns
				// normally.
				other.onClick(view);				
				service.scheduleControlsHide();
			}
		}
	}
}
