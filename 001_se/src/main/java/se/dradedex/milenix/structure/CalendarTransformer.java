/*
 * Builds a new virtual tree that nests items in date folders, one level for each configured
 * SimpleDateFormat pattern. transform sorts the flattened children by camera date, falling back to
 * the last-modified time when the metadata date is 0. add then walks or creates one folder per
 * non-empty pattern below a fresh root. Web-page items get no date folders and land directly in
 * the root. The pattern list and locale are read on every transform, while equality and hashing
 * use only the pattern list.
 */
package se.dradedex.milenix.structure;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.io.VirtualDirectory;

public class CalendarTransformer implements Transformer {

	/**
	 * Patterns are listed outermost level first and default to year, then month. An empty string
	 * is skipped and adds no level.
	 */
	private List<String> patternGroups = new ArrayList<String>();
	private Locale locale = Locale.getDefault();

	public CalendarTransformer() {
		patternGroups.add(YearOptions.FOUR_DIGIT_YEAR.getPattern());
		patternGroups.add(MonthOptions.TWO_DIGIT_MONTH.getPattern());
	}

	/**
	 * The getter returns a new list and the setter stores one, so callers can't change the list
	 * that add iterates.
	 */
	public List<String> getPatternGroups() {
		return new ArrayList<String>(patternGroups);
	}

	public void setPatternGroups(List<String> patternGroups) {
		this.patternGroups = new ArrayList<String>(patternGroups);
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	@Override
	public AlbumObject transform(AlbumObject tree) {
		List<AlbumObject> list = Support.toList(tree.getChildren(), new ArrayList<AlbumObject>(), true);

		Collections.sort(list, new Comparator<AlbumObject>() {
			@Override
			public int compare(AlbumObject o1, AlbumObject o2) {
				long d1 = getCameraDate(o1);
				long d2 = getCameraDate(o2);
				if(d1 == d2) {
					return 0;
				}
				// The sign is returned explicitly, because casting a long difference to int could
				// flip it for widely separated times.
				return (d1 > d2) ? 1 : -1;
			}
		});

		VirtualFolder newRoot = new VirtualFolder(tree.getFile(), null, tree.getFactory());
		for(AlbumObject ao : list) {
			add(ao, newRoot);
		}

		return newRoot;
	}

	private static long getCameraDate(AlbumObject ao) {
		long cameraDate = ao.getMetadata().getCameraDate();
		// A camera date of 0 means there is none, and the file's last-modified time is used
		// instead.
		return (cameraDate != 0) ? cameraDate : ao.getLastModified();
	}

	private void add(AlbumObject ao, VirtualFolder parent) {
		Date date = new Date(getCameraDate(ao));

		// Web pages bypass the pattern loop and are added straight under the root.
		if(ao.getCategory() != Category.webPage) {
			for(String pattern : patternGroups) {
				if(pattern.length() > 0) {
					// Each pattern formats the same date with the configured locale. For example,
					// with a year pattern followed by a month pattern, a March photo ends up under
					// its year folder and then a month folder such as "03".
					DateFormat formatter = new SimpleDateFormat(pattern, locale);
					String datePart = formatter.format(date);

					VirtualFolder folder = (VirtualFolder) parent.getChild(datePart);
					if(folder == null) {
						folder = new VirtualFolder(new VirtualDirectory(parent.getFile(), datePart), parent, parent.getFactory());
						parent.add(folder);
					}
					// Descending into the folder just found makes the next pattern nest inside it.
					parent = folder;
				}
			}
		}
		parent.add(ao.getFile());
	}

	@Override
	public int hashCode() {
		int hash = 5;
		// The locale is left out of both hashCode and equals, so two transformers that differ only
		// in locale compare equal.
		hash = 67 * hash + (this.patternGroups != null ? this.patternGroups.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		final CalendarTransformer other = (CalendarTransformer) obj;
		if(this.patternGroups != other.patternGroups && (this.patternGroups == null || !this.patternGroups.equals(other.patternGroups))) {
			return false;
		}
		return true;
	}
}
