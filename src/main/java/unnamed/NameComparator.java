package unnamed;

import java.util.Comparator;

public final class NameComparator implements Comparator<AppItem> {

	// по имени, без учёта регистра
	@Override public int compare(AppItem a, AppItem b) {
		// Labels that differ only in case compare equal, and a null label throws.
		return a.label.compareToIgnoreCase(b.label);
	}
}
