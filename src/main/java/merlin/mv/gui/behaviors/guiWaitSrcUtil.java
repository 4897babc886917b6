/*
 * Turns a wait-until source into display text, choosing the layout by its runtime type. A simple
 * source prints its wait time, a cycled one prints "Periodic: [initial, interval]", and a listed
 * one prints "Scheduled:" with its go times in brackets. Each distributed value is formatted by
 * guiCurveUtil with argument 1, and the labels pass through Intl.intl.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.IWaitUntilSrc.CycledWaitUntilSrc;
import merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc;
import merlin.data.egress.scripting.IWaitUntilSrc.SimpleWaitUntilSrc;
import merlin.gui.stat.guiCurveUtil;

import thunderheadeng.util.stat.IDistributedVal;

public class guiWaitSrcUtil 
{
	
	public static String format(IWaitUntilSrc src, boolean fullFormat)
	{	
		if(src instanceof SimpleWaitUntilSrc)
		{
			SimpleWaitUntilSrc simp = (SimpleWaitUntilSrc)src;
			String sWait = guiCurveUtil.format((IDistributedVal)simp.d_waitTime, 1);
			return String.format(Intl.intl("%s"), sWait);
		}
		
		if(src instanceof CycledWaitUntilSrc)
		{
			CycledWaitUntilSrc cycl = (CycledWaitUntilSrc)src;
			String sInit = guiCurveUtil.format((IDistributedVal)cycl.d_initialTime, 1);
			String sTime = guiCurveUtil.format((IDistributedVal)cycl.d_intervalTime, 1);
			String sFmt = String.format("[%s, %s]", sInit, sTime); //no literal
			
			return String.format(Intl.intl("Periodic: %s"), sFmt);
		}
		
		if(src instanceof ListedWaitUntilSrc)
		{
			ListedWaitUntilSrc list = (ListedWaitUntilSrc)src;

			StringBuilder bldr = new StringBuilder();
			
			bldr.append('[');
			
			// In basic format a list longer than one is cut to its first entry and ",..." is
			// added, so times a, b, c give "[a,...]" in basic and "[a,b,c]" in full format; an
			// empty list gives "[]".
			int cnt = list.d_goTimes.size(), shownCnt = cnt;
			
			//in basic format, only show first item if more than one
			if(!fullFormat && cnt > 1)
				shownCnt = 1;

			for(int c = 0; c < shownCnt; c++)
			{
				if(c != 0) bldr.append(',');
				
				bldr.append(guiCurveUtil.format(list.d_goTimes.get(c), 1));
			}

			if(list.d_goTimes.size() > shownCnt)
				bldr.append(",...");
			
			bldr.append(']');
			
			String sFmt = bldr.toString();
					
			return String.format(Intl.intl("Scheduled: %s"), sFmt);
		}
		
		// A null source also ends here, since instanceof is false for null.
		return ""; //unknown source type
	}

}
