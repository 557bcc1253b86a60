package com.garneria.gentest;

import java.util.Vector;

/**
 * Holds logging and callback hooks with one process-wide instance. The implementation is loaded by
 * name, so this package compiles without it.
 */
public abstract
class Hooks {

    protected static final String LOG_COMPLETE = "complete";
    protected static final String LOG_DEBUG = "debug";
    protected static final String LOG_ERROR = "error";
    protected static final String LOG_INFO = "info";
    protected static final String LOG_UI = "UI";
    protected static final String LOG_VERB = "verbose";
    protected static final String LOG_WARN = "warning";

	/**
	 * This is public and static, so assigning it directly skips loadInstance and initInstance.
	 */
	public static Hooks instance;

	/**
	 * Retrieve the instance of the hooks class.
	 * @return Instance of the hooks class (sub-class).
	 */
	public static
	Hooks getInstance()
	{
		if ( instance != null ) return instance;

		// If init has not been called first, the implementation is initialized with the name
		// "Init".
		return loadInstance("Init");
	}

	/**
	 * Loads the hooks instance, initializing it with the given name.
	 * @param appName Name passed to the instance's initialization.
	 * @return Instance of the hooks class (sub-class).
	 */
	public static
	Hooks init(String appName)
	{
		// Only the first load uses appName. Once an instance exists, this returns it and ignores
		// the name.
		return loadInstance(appName);
	}

	/**
	 * Reflectively load the Hooks implementation class, falling back
	 * to a no-op instance if it can't be loaded or initialized.
	 * @return The Hooks subclass instance.
	 */
	private static
	Hooks loadInstance(String appName)
	{
		if ( instance != null ) return instance;

		Hooks loaded;
		try {
			Class<?> helpersLoggingClass;
			String implClassName = "com.garneria.gentest.imp.FileLoggingHooks";
			// A missing implementation class fails here at run time, not at compile time.
			helpersLoggingClass = Class.forName(implClassName);
			// The class needs an accessible no-argument constructor. A failure here, in the cast
			// or in initInstance all reach the catch below.
			loaded = (Hooks) helpersLoggingClass.newInstance();
            loaded.initInstance(appName);
		} catch (Exception ex) {
			// Fall back to an instance that ignores all calls.
			ex.printStackTrace();
			loaded = new Hooks() {
				@Override public void w(String msg) {
				}
				@Override public void v(String msg) {
				}
				@Override public void uiDebug(String msg) {
				}
				@Override protected void initInstance(String appName) {
				}
				@Override public void i(String msg) {
				}
				@Override public void e(String msg) {
				}
				@Override public void d(String msg) {
				}
				@Override
				public void browserRequest(Object browser) throws Exception
				{}
                @Override
                public void browserReady(Object browserWin, Object debugAndPromptFlag)
				{}
                @Override
                public void browserLoadFailed(Object browserWin)
				{}
			};
		}
		// The fallback is stored as well, so a failed load is never retried on later calls.
		instance = loaded;
		return loaded;
	}

	/**
	 * Take whatever action is required after the class is
     * loaded.
	 */
	protected abstract
    void initInstance(String appName);

	/**
	 * Logging warnings.
	 */
	public abstract
    void w(String msg);

	/**
	 * Logging verbose messages.
	 */
	public abstract
    void v(String msg);

	/**
	 * Logging UI debug messages.
	 */
	public abstract
    void uiDebug(String msg);

	/**
	 * Logging info messages.
	 */
	public abstract
    void i(String msg);

	/**
	 * Logging error.
	 */
	public abstract
    void e(String msg);

	/**
	 * Debug logging.
	 */
	public abstract
    void d(String msg);

	/**
	 * Logging debug, but with exception
	 * parameter.
	 */
	public
	void d(String message, Exception ex) {
		// For example, d("Save failed", new java.io.IOException("disk full")) logs "Save
		// failed(java.io.IOException) - disk full". There is no space before the bracket, and a
		// null exception message prints as "null".
		d(message+"("+ex.getClass().getName()+") - "+ex.getMessage());
	}

	/**
	 * Logging info, but with exception
	 * parameter.
	 */
	public
	void i(String message, Exception ex) {
		i(message+"("+ex.getClass().getName()+") - "+ex.getMessage());
	}

	/**
	 * Logging error, but with exception
	 * parameter.
	 */
	public
	void e(String message, Exception ex) {
		e(message+"("+ex.getClass().getName()+") - "+ex.getMessage());
	}

	/**
	 * Logging warning, but with exception
	 * parameter.
	 */
	public
	void w(String message, Exception ex) {
		w(message+"("+ex.getClass().getName()+") - "+ex.getMessage());
	}

	/**
	 * Logging verbose messages, with exception parameter.
	 */
	public
	void v(String message, Exception ex) {
		v(message+"("+ex.getClass().getName()+") - "+ex.getMessage());
	}

	/**
	 * Does nothing unless a subclass overrides it. DbRead below behaves the same way.
	 */
	public
	void DbWrite(String type, Vector keyValuePairs)
	{}

	public
	void DbRead(String type, Vector keyValuePairs)
	{}

    /**
     * Returns true if the connection can be set,
     * false if not.
     * @param type The connection type.
     */
    public
    boolean forceConnectionType(String type)
    {
        // By default every type is refused. A subclass must override this to accept one.
        return false;
    }

    /**
     * Callback to indicate a connection type is in
     * use.
     * @param type The connection type.
     */
    public
    void usingConnectionType(String type)
    {}

	/**
	 * Perform a browser Request.
	 */
	public abstract
    void browserRequest(Object arg) throws Exception;

	/**
	 * Inform the caller the browser is ready.
	 */
	public abstract
    void browserReady(Object browserWin, Object debugAndIsLoginPageFlag);

	/**
	 * Inform the caller that the browser could not load.
	 */
	public abstract
    void browserLoadFailed(Object browserWin);
}
