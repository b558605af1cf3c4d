package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultListModel;

import se.dradedex.milenix.event.AccountManagerListener;
import se.dradedex.util.BeanBinder;

/**
 * Keeps the user's publishing accounts in the account file of the configuration folder, one
 * prefixed group of bean properties per account, in list order.
 */
public class AccountManager {
	private static AccountManager instance;

	private final File accountsFile = Config.getConfigFile("accounts.properties", ".milenix-accounts.properties");
	private final DefaultListModel<AccountProfile> accounts = new DefaultListModel<AccountProfile>();
	private final List<AccountManagerListener> listeners = new ArrayList<AccountManagerListener>();

	public static synchronized AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
			instance.load();
		}
		return instance;
	}

	private AccountManager() {
	}

	/**
	 * The query value that lets the web site recognise a signed-in user: the user name and a
	 * digest of name and password, never the password itself.
	 */
	public static String getCid(String userName, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest((userName + ':' + password).getBytes(StandardCharsets.UTF_8));
			Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
			return enc.encodeToString(userName.getBytes(StandardCharsets.UTF_8)) + '.' + enc.encodeToString(digest);
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The list model the publish window shows; change it through add, remove and save.
	 */
	public DefaultListModel<AccountProfile> getAccounts() {
		return accounts;
	}

	public boolean hasAccounts() {
		return !accounts.isEmpty();
	}

	/**
	 * The account named by the engine's account profile name, else the first one, else null
	 */
	public AccountProfile findCurrentAccount(AlbumBean engine) {
		String name = engine != null ? engine.getAccountProfileName() : null;
		AccountProfile ap = name != null ? findAccount(name) : null;
		if (ap == null && !accounts.isEmpty())
			ap = accounts.get(0);
		return ap;
	}

	public AccountProfile findAccount(String name) {
		for (Enumeration<AccountProfile> e = accounts.elements(); e.hasMoreElements();) {
			AccountProfile ap = e.nextElement();
			if (ap.getName().equals(name))
				return ap;
		}
		return null;
	}

	/**
	 * The account on the program's own album site of the given user, or null
	 */
	public AccountProfile findMileNixAccountByUserName(String userName) {
		for (Enumeration<AccountProfile> e = accounts.elements(); e.hasMoreElements();) {
			AccountProfile ap = e.nextElement();
			if (ap.isMyjalbum() && ap.getFtpUser().equalsIgnoreCase(userName))
				return ap;
		}
		return null;
	}

	public void addAccount(AccountProfile ap) {
		accounts.addElement(ap);
		save();
	}

	public void removeAccount(AccountProfile ap) {
		accounts.removeElement(ap);
		save();
	}

	public synchronized void addAccountManagerListener(AccountManagerListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	/**
	 * Writes all accounts and tells the listeners, also after a change made to an account in place.
	 */
	public void save() {
		Properties props = new Properties();
		for (int i = 0; i < accounts.size(); i++) {
			try {
				Properties p = BeanBinder.getProperties(accounts.get(i));
				p.remove("class");
				for (Map.Entry<Object, Object> e : p.entrySet())
					props.put("account." + i + '.' + e.getKey(), e.getValue().toString());
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		try (OutputStream out = new FileOutputStream(accountsFile)) {
			props.store(out, "Publishing accounts");
		} catch (IOException ex) {
			MileNix.logger.warning("Can't save accounts to " + accountsFile + ": " + ex);
		}
		fireAccountListUpdated();
	}

	private void load() {
		if (!accountsFile.exists())
			return;
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(accountsFile)) {
			props.load(in);
		} catch (IOException ex) {
			MileNix.logger.warning("Can't read accounts from " + accountsFile + ": " + ex);
			return;
		}
		for (int i = 0; props.containsKey("account." + i + ".name"); i++) {
			String prefix = "account." + i + '.';
			Properties p = new Properties();
			for (String key : props.stringPropertyNames())
				if (key.startsWith(prefix))
					p.put(key.substring(prefix.length()), props.getProperty(key));
			AccountProfile ap = new AccountProfile();
			try {
				BeanBinder.setProperties(ap, p);
				accounts.addElement(ap);
			} catch (Exception ex) {
				MileNix.logger.warning("Skipping account " + p.get("name") + ": " + ex);
			}
		}
	}

	private void fireAccountListUpdated() {
		List<AccountManagerListener> copy;
		synchronized (this) {
			copy = new ArrayList<AccountManagerListener>(listeners);
		}
		for (AccountManagerListener l : copy)
			l.accountListUpdated();
	}
}
