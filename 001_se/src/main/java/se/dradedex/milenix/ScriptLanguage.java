/*
 * Builds the list of scripting languages once, at class load, from the installed script engine
 * factories. It offers enum-like lookups by upper-case visible name or by file extension.
 * ECMAScript is shown as JavaScript with extension js, and BeanShell gets fixed names with
 * extension bsh. Every other language uses its factory's language name and the first extension it
 * lists.
 */
package se.dradedex.milenix;

import java.util.ArrayList;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

/**
 * An enumeration of the script languages available in mileNix, built from
 * the installed script engine factories.
 * 
 */
public class ScriptLanguage {
	
	private static final ScriptLanguage[] values;
	
	static {
		ArrayList<ScriptLanguage> languages = new ArrayList<ScriptLanguage>();
		ScriptEngineManager mgr = new ScriptEngineManager();
		for (ScriptEngineFactory factory : mgr.getEngineFactories()) {
			if (factory.getLanguageName().equals("ECMAScript")) // Make friendly name for this one
				languages.add(new ScriptLanguage("JavaScript", factory.getLanguageName(), "js"));
			else if (factory.getLanguageName().equals("BeanShell"))
				languages.add(new ScriptLanguage("BeanShell", "beanshell", "bsh"));
			else
				languages.add(new ScriptLanguage(factory.getLanguageName(), factory.getExtensions().get(0)));
		}
		
		// values must be assigned here before BEANSHELL and JAVASCRIPT below, which are
		// initialized after this block in text order. If either extension has no engine,
		// extensionOf throws and class initialization fails.
		values = languages.toArray(new ScriptLanguage[languages.size()]);
	}

	public static final ScriptLanguage BEANSHELL = extensionOf("bsh");
	public static final ScriptLanguage JAVASCRIPT = extensionOf("js");
	
	private final String visibleName;
	private final String languageName;
	private final String extension;
	
	private ScriptLanguage(String visibleName, String languageName, String extension) {
		this.visibleName = visibleName;
		this.languageName = languageName;
		this.extension = extension;
	}

	private ScriptLanguage(String languageName, String extension) {
		this.visibleName = languageName;
		this.languageName = languageName;
		this.extension = extension;
	}
	
	public static ScriptLanguage[] values() {
		return values;
	}
	
	public String getLanguageName() {
		return languageName;
	}
	
	@Override
	public String toString() {
		return visibleName;
	}
	
	public String getExtension() {
		return extension;
	}
	
	/**
	 * For example, the visible name JavaScript yields JAVASCRIPT, which valueOf matches.
	 */
	public String name() {
		return visibleName.toUpperCase();
	}
	
	public static ScriptLanguage valueOf(String name) {
		for (ScriptLanguage lang : values) {
			if (lang.name().equals(name))
				return lang;
		}
		
		// If not found, throw an IAE
		throw new IllegalArgumentException("No ScriptLanguage enum constant for name "+name);
	}
	
	public static ScriptLanguage extensionOf(String ext) {
		if (values == null) throw new RuntimeException("oh not null");
		// If two languages share an extension, the first in factory order wins.
		for (ScriptLanguage lang : values) {
			if (lang.getExtension().equals(ext))
				return lang;
		}
		
		// If not found, throw an IAE
		throw new IllegalArgumentException("No ScriptLanguage enum constant for extension "+ext);
	}

}
