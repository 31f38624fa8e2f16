/*
 * Reads settings from a KfProperties object once, in the constructor, into public final fields: a
 * required relay address, an optional proxy address and a UI mode. The protected helpers check
 * whether a key is present, whether an address parses and whether a value uses allowed characters,
 * and each failure becomes an IllegalConfigException that names the key. mask rewrites values
 * inside the same properties object that toString prints, so masking must come after the values
 * have been read.
 */
package kf.epf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kf.util.KfProperties;
import kf.util.net.Address;

public class EpfConfig implements IConstants {
	
	// config keys
	private static final String KEY_RELAY_ADDR = "Epf.Relay.Addr";
	private static final String KEY_PROXY_ADDR = "Epf.Proxy.Addr";
	private static final String KEY_UI = "Epf.Ui";
	
	// config values
	public static final String VALUE_UI_NONE = "none";
	public static final String VALUE_UI_CONSOLE = "console";
	public static final String VALUE_UI_GUI = "gui";
	
	// configs
	public final Address addrRelay;
	/**
	 * Null when the proxy key is absent or empty.
	 */
	public final Address addrProxy;  // nullable
	public final String ui;

	//---------------------------------------------------------------------------------
	
	private final KfProperties props;
	
	public EpfConfig(KfProperties props) throws IllegalConfigException {
		
		this.props = props;
		
		checkDefined(KEY_RELAY_ADDR);
		addrRelay = getAddress(KEY_RELAY_ADDR);
		
		// An empty value counts as not defined, so "Epf.Proxy.Addr=" leaves the proxy null and
		// does not fail address parsing.
		if(notDefined(KEY_PROXY_ADDR)) addrProxy = null;
		else addrProxy = getAddress(KEY_PROXY_ADDR);
		
		ui = props.selectValues(KEY_UI, new String[]{VALUE_UI_CONSOLE, VALUE_UI_GUI, VALUE_UI_NONE}, VALUE_UI_CONSOLE, true);
		
	}
	
	//---------------------------------------------------------------------------------
	// config utils
	//---------------------------------------------------------------------------------
	
	@Override
	public String toString() {
		return props.toString();
	}
	
	protected void mask(String key) {
		
		if(!props.containsKey(key)) return;
		
		final String value = props.getProperty(key);
		
		final String maskedValue;
		
		// Example: "abc" becomes "***", while an empty value becomes "(DEFAULT)", so the printout
		// shows that the value was left to a default.
		if(value == null || "".equals(value)) maskedValue = "(DEFAULT)";
		else {
			final StringBuilder sb = new StringBuilder();
			for(int i=0; i<value.length(); ++i) sb.append("*");
			maskedValue = sb.toString();
		}
		
		props.put(key, maskedValue);
		
	}
	
	protected Address getAddress(String key) {
		try{
			return new Address(props.getProperty(key));
		}
		catch(IllegalArgumentException e) {
			throw new IllegalConfigException(key, "illegal address");
		}
	}
	
	protected void checkIllegalChar(String key) {
		
		final String value = props.getProperty(key);
		if(value == null) return;
		if(includesIllegalChar(value)) throw new IllegalConfigException(key, "includes illegal char");
		
	}
	
	/**
	 * Any character outside letters, digits, underscore, dot and @ counts as illegal; in "user-1"
	 * the hyphen is found and the check fails, while an empty string passes.
	 */
	private static final Pattern REG_ILLEGALCHAR = Pattern.compile("[^a-zA-Z0-9_.@]+");
	
	protected boolean includesIllegalChar(String str) {
		final Matcher m = REG_ILLEGALCHAR.matcher(str);
		return m.find();
	}
	
	protected void checkDefined(String key) throws IllegalConfigException {
		if(notDefined(key)) throw new IllegalConfigException(key, "not defined");		
	}
	
	protected boolean notDefined(String key) {
		
		final String value = props.getProperty(key);
		return value == null || "".equals(value);
		
	}

}
