/*
 * Dispatches one MainActivity action chosen by a fixed number given at construction, so one
 * Runnable class can serve several buttons. Most ids only switch the activity to another screen.
 * Id 1 asks for confirmation before the one-time setup, and id 6 builds the support screen in
 * place. Any id above 6, or any negative id, clears the auto-boot profile.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;

import ru.obnotec.split.MainActivity;
import ru.obnotec.split.R;

public final class ActionRunnable2 implements Runnable {
	public final int actionId;
	public final MainActivity activity;
	
	public ActionRunnable2(MainActivity activity, int actionId) {
		super();
		this.actionId = actionId;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		switch(actionId) {
			case 0 -> {
				// -1 is passed as the pick-screen argument here.
				activity.showPickScreen(-1);
			}
			case 1 -> {
				// Confirming hands control to PermissionDialogListener in mode 2, which starts the
				// setup thread at most once while its static flag stays set.
				new AlertDialog.Builder(activity)
						.setTitle("Настроить Split")
						.setMessage("Split включит свои разрешения и настроит запуск помощника при загрузке ГУ. "
								+ "Для этого нужен уже доступный локальный ADB с root на порту 7777. "
								+ "Поставьте автомобиль в P.")
						.setNegativeButton("Отмена", null)
						.setPositiveButton("Настроить", new PermissionDialogListener(activity,2))
						.show();
			}
			// Ids 2 and 3 lead to the same profiles screen.
			case 2, 3 -> {
				activity.showProfilesScreen();
			}
			case 4 -> {
				activity.showDisplayScreen();
			}
			case 5 -> {
				activity.showAutomationScreen();
			}
			case 6 -> {
				// Both are reset before buildScreen runs, so no profile stays selected and no
				// header view is carried onto the support screen.
				activity.selectedProfile = -1;
				activity.headerView = null;
				LinearLayout list = activity.buildScreen("Поддержка", true);
				activity.addTitle(list, "Поддержать разработчика",
						"Split бесплатный. Поддержка разработки полностью добровольна.");
				
				// Both QR cards go into one horizontal row, centred vertically, which is added
				// under the title.
				LinearLayout buttons = new LinearLayout(activity);
				buttons.setGravity(Gravity.CENTER_VERTICAL);
				buttons.addView(activity.buildQrCard(R.drawable.logo_boosty, "Boosty",
						"https://boosty.to/example"));
				buttons.addView(activity.buildQrCard(R.drawable.logo_yoomoney, "ЮMoney",
						"https://yoomoney.ru/to/410000000000000"));
				list.addView(buttons);
			}
			default -> {
				// Every id not matched above, negative ones included, resets the auto-boot profile
				// to -1.
				activity.setAutoBootProfile(-1);
			}
		}
	}
}
