/*
 * Starts the program. It reads an optional config file named by the first argument, then reads
 * preferences from the APPDATA props file and installs them into MerlinPrefs. It opens sync and
 * async TCP servers plus a console server, each served by a CommThread sharing one Api. If the
 * config loaded, it queues a "load" command on the console, then waits for the console thread to
 * finish.
 */
package prilenor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import merlin.MerlinPrefs;

import thunderheadeng.util.TeciProps;

public class Run {
	
	public static void main(String[] args) {
		
		Config config = new Config();
		
		boolean configLoaded = false;
		// The argument is optional; without it, Config's defaults are used for the ports and LOAD
		// must be typed by hand.
		if(0 < args.length)
			configLoaded = load(config, args[0]);
			
		TeciProps prefs = readPreferences();
		
MerlinPrefs.installAlternate(prefs);
		
		if(!configLoaded)
			System.out.printf("No props file. Using default ports. " +
							  "LOAD command must be issued manually.%n");
		System.out.printf("%s=%d%n", "PORT_SYNC", config.getInt("PORT_SYNC"));
		System.out.printf("%s=%d%n", "PORT_ASYNC", config.getInt("PORT_ASYNC"));
		System.out.printf("%s=%s%n", "PTH_FILE", config.getString("PTH_FILE"));
		// ServerTcp's constructor throws RuntimeException if a port cannot be bound, which ends
		// main before any CommThread starts.
		ServerTcp syncServer = new ServerTcp(config.getInt("PORT_SYNC"), "TCP Server - sync");
		ServerTcp asyncServer = new ServerTcp(config.getInt("PORT_ASYNC"), "TCP Server - async");
		// The async server is passed to Api as well as to its own CommThread.
		Api api = new Api(config, prefs, asyncServer);
		
		// start listener threads
		new CommThread(api, syncServer, "TCP sync").start();
		new CommThread(api, asyncServer, "TCP async").start();
		
		// start command line server and wait for it to finish
		ServerConsole serverConsole = new ServerConsole();
		Thread th = new CommThread(api, serverConsole, "console");
		th.start();
		
		// load the configured pth on startup
		if(configLoaded)
			serverConsole.exec("load");
		
		try {
			// main returns only once the console CommThread has ended.
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static TeciProps readPreferences() {
		TeciProps prefs = new TeciProps();
		
		// Throws NullPointerException when APPDATA is unset; the IOException handler below does
		// not catch it.
		String file = getPropertyFilename("Pathfinder");
		try {
			// A missing file raises FileNotFoundException, an IOException, so defaults are used.
			FileInputStream fis = new FileInputStream(file);
			prefs.load(fis);
		} catch(IOException e) {
			System.out.println("Error retrieving preferences from file: "+file);
			System.out.println("Using defaults.");
		}

		return prefs;
	}

	
	public static String getPropertyFilename(String app_name) {
		final String slash = File.separator;
		final String appDataDir = System.getenv("APPDATA");
		if(appDataDir == null)
			throw new NullPointerException("Unable to locate APPDATA folder.");
		// For example, on Windows this gives <APPDATA>\Pathfinder\Pathfinder.props.
		final String file = appDataDir
				+slash+app_name
				+slash+app_name
				+".props";
		System.out.println("Using properties file: "+file);
		return file;
	}
	
	
	
	/**
	 * Load the specified config file, if present.
	 * 
	 * @param path
	 * @return true if file was found, false otherwise.
	 */
	private static boolean load(Config config, String path) {	
		Reader reader = null;
		try {
			// Throwable is caught, so a read or parse failure in config.load also returns false,
			// just like a missing file.
			reader = new FileReader(path, StandardCharsets.UTF_8);
			
			System.out.printf("Loading properties from: %s%n", path);
			config.load(reader);
			
			return true;
		} catch(Throwable e) {
			// file not found, or other io exception
			e.printStackTrace();
			return false;
		} finally {
			// Runs on both outcomes; reader is null only when opening the file failed.
			try {
				if(reader != null)
					reader.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}	
		}
	}
}
