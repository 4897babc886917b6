package inferno.test;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class WriteFile {
	
	// ======================== static methods ====================
	
	/**
	 * Writes all the testresults stored in {@code probs} to the {@code piw}.
	 * <p>
	 * This writes the results on the format<br />
	 * {@code <status>, "<testname>", "<explanation>", <simulationTime>, <runTime>, }
	 * <p>
	 * Note that no header is written so it should be done manually if it should be included.
	 * @param probs The {@code Collection} of testresult that should be stored.
	 * @param piw The writer that should store the tests.
	 */
	static public void addResults(Collection<Prob> probs, PrintWriter piw) {
		for(Prob p : probs) {
			WriteFile.addResult(p, piw);
		}
	}
	
	// helper method
	static public void addResult(Prob prob, PrintWriter piw) {
		// Name and explanation are wrapped in quotes exactly as given. The trailing ", " leaves an
		// empty last field, and times are rounded to two decimals, e.g. 3.14159 becomes 3.14.
		piw.printf("%d, \"%s\", \"%s\", %.2f, %.2f, %n", 
				prob.getStatus(), 
				prob.getName(), 
				prob.getExpl(), 
				prob.getSimTime(), 
				prob.getRunTime()
				);
	}
	
	
	/**
	 * Prints a list of {@code Prob}s to the {@code pin}, where status is set to -1 and
	 * comments, simTime, runTime are indicated as {@code <comments>} etc. so that it is
	 * easy to see what should change.
	 * <p>
	 * The format is:<br>
	 * {@code status, name, comments, simTime, runTime}
	 * <p><p>
	 * <u>example of content with probs being list {"p1", "p2", "p3"}</u><br />
	 * {@code status,  name,                          comments, simTime, runTime}<br />
	 * {@code -1,      "p1,                          " <comments>, <simTime>, <runTime>}<br />
	 * {@code -1,      "p2,                          " <comments>, <simTime>, <runTime>}<br />
	 * {@code -1,      "p3,                          " <comments>, <simTime>, <runTime>}
	 * <p><p>
	 * @param probs The list of description of testcases.
	 * @param pin the output stream to print results to.
	 */
	static public void printManualEntryTemplate(List<Prob> probs, PrintStream pin) {
		// Header widths of 7 and 30 match the rows below, so the columns line up.
		pin.printf("%-7s %-30s %s, %s, %s%n",
				"status,",
				"name,",
				"comments",
				"simTime",
				"runTime"
				);
		for(Prob p : probs) {
			// The comma is appended before padding, so it and the padding end up inside the
			// quotes, as in the example above. Names longer than 30 characters are not truncated.
			pin.printf("%-7s \"%-30s\" %s, %s, %s%n",
					"-1,",
					p.getName()+",",
					"<comments>",
					"<simTime>",
					"<runTime>"
					);
		}
	}
	
	/**
	 * Create a PrintWriter to a file named after the current date in the format
	 * {@code YYYY.MM.DD.hh.mm.csv} where,
	 * <ul>
	 * <li> MM, DD, hh and mm are zero padded if they are a single digit</li>
	 * <li> YYYY is the four digit year</li>
	 * <li> a single header is written e.g. a first line the output like
	 * {@code status,name,comments,simTime,runTime}
	 * </ul>
	 * @param resultHome The directory in which the file is created.
	 * @return null if it couldn't create the file, otherwise a writer to the created file
	 */
	static public PrintWriter createWriter(String resultHome) {
		
		// Uses the local time zone and current time. Two runs in the same minute get the same
		// name, and FileWriter overwrites the earlier file.
		Calendar cal = Calendar.getInstance();
		String year = Integer.toString( cal.get(Calendar.YEAR) );
		String month = Integer.toString( cal.get(Calendar.MONTH)+1 ); // JANUARY == 0
		String date = Integer.toString( cal.get(Calendar.DAY_OF_MONTH) );
		String hour = Integer.toString( cal.get(Calendar.HOUR_OF_DAY) );
		String minute = Integer.toString( cal.get(Calendar.MINUTE) );
		
		String[] data = new String[] {year, month, date, hour, minute};
		
		// add extra 0 for single digit values (e.g. "10:5:19 will become 10:05:19)
		String filename = data[0];
		// Starts at 1 so the year is never padded. For example, month 3, day 7, 9:05 gives
		// "YYYY.03.07.09.05.csv".
		for(int i = 1; i < data.length; ++i) {
			if(data[i].length() == 1) {
				data[i] = "0"+data[i];
			}
			filename += "."+data[i];
		}
		filename += ".csv";
		
		
		
		// A null resultHome places the file relative to the working directory.
		File newFile = new File(resultHome, filename);
		try {
			// Autoflush writes through on println, printf and format.
			PrintWriter toReturn = new PrintWriter(new FileWriter(newFile), true);
			System.out.printf("Created output file %s %n", newFile.getPath());
			toReturn.println("status,name,comments,simTime,runTime");
			toReturn.flush();
			return toReturn;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
