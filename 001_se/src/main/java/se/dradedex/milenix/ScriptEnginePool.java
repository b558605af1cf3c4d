package se.dradedex.milenix;

import bsh.engine.BshScriptEngine;
import bsh.NameSpace;
import bsh.Primitive;
import bsh.UtilEvalError;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Manages a pool of script engines for each supported scripting language.
 * 
 */
class ScriptEnginePool {
	private Map<ScriptLanguage,ScriptEngine> engines = new HashMap<ScriptLanguage,ScriptEngine>();
	private ScriptContext sharedContext;
	private ClassLoader classLoader;
	private ScriptEngineManager mgr;

	public ScriptEnginePool() {
		this(Thread.currentThread().getContextClassLoader());
	}
	
	public ScriptEnginePool(ClassLoader classLoader) {
		this.classLoader = classLoader;
		// Engines may load classes through the thread's context loader, so it is set here and
		// again before each engine is created in doGet.
		Thread.currentThread().setContextClassLoader(classLoader);
		mgr = new ScriptEngineManager(classLoader);
		MileNix.logger.finer("Initializing");
	}
	
	/**
	 * This method gets the script engine for the given language, creating it
	 * on first request. The resulting engine also sports a context that is shared
	 * by all engines in this pool.
	 * @param language the desired language
	 * @return the desired engine
	 */
	public ScriptEngine get(ScriptLanguage language) {
		// The shared context is always taken from the Beanshell engine,
		// so the Beanshell engine is created before any other engine.
		if (sharedContext == null) {
			// On the first call, creating Beanshell fills sharedContext. If no Beanshell engine
			// exists, this throws even when another language was requested.
			ScriptEngine engine = doGet(ScriptLanguage.BEANSHELL);
			// If we happen to want Beanshell, then we're already done
			if (language == ScriptLanguage.BEANSHELL)
				return engine;
		}
		return doGet(language);
	}

	private ScriptEngine doGet(ScriptLanguage language) {
		// Engines are cached, so there is one instance per language for the life of the pool.
		ScriptEngine engine = engines.get(language);
		if (engine == null) {
			Thread.currentThread().setContextClassLoader(classLoader);
			engine = mgr.getEngineByName(language.getLanguageName());
			if (engine != null) {
				MileNix.logger.finer("Initializing "+engine);
				// Only the first engine created supplies sharedContext, and get() makes sure that
				// engine is Beanshell.
				if (sharedContext == null)
					sharedContext = engine.getContext();
				else
					engine.setContext(sharedContext);

				engines.put(language, engine);
			} else {
				throw new RuntimeException("No script engine found for "+language);
			}
		}
		return engine;
	}
	
	/**
	 * This method returns the script context that is valid for all script
	 * engines that have been returned from us.
	 * 
	 * @return the shared context, or null if no engine has been created yet
	 */
	public ScriptContext getSharedContext() {
		return sharedContext;
	}
	
	/**
	 * Shorthand for fetching a variable defined in an engine. For Beanshell
	 * the variable is looked up in the engine's namespace, if it has one.
	 * Otherwise this method just does a normal get() call on the engine.
	 * 
	 * @param name variable name
	 * @param engine engine to fetch the variable from
	 * @return the variable value
	 */
	public static Object getVar(String name, ScriptEngine engine) {
		try {
			if (engine instanceof BshScriptEngine) {
				// Beanshell stores its namespace under this engine key. The variable is unwrapped
				// from Primitive into a plain Java value.
				NameSpace ns = (NameSpace)engine.get("org_beanshell_engine_namespace");
				if (ns!=null)
					return Primitive.unwrap(ns.getVariable(name));
			} 
			// Used for other engines and for Beanshell engines that have no stored namespace.
			return engine.get(name);
		} catch (UtilEvalError e) {
			throw new RuntimeException(e);
		}
	}
	
}
