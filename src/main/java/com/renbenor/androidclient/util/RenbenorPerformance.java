/*
 * Measures elapsed wall-clock time for named operations: start records the current time in
 * milliseconds for a PerfCounter, and the matching stop logs the difference and removes the entry.
 * Both do nothing unless RenbenorConfig enables performance measurement, and both are synchronized
 * on the single lazily created instance. Each counter holds at most one pending start.
 */
package com.renbenor.androidclient.util;

import java.util.HashMap;
import java.util.Map;

public class RenbenorPerformance {
	private static final String LOG_TAG = "Performance";
	
	private final Map<PerfCounter, Long> perfCounters = new HashMap<PerfCounter, Long>(10);
	private static RenbenorPerformance sRenbenorPerformance;
	
	public static synchronized RenbenorPerformance instance() {
		if(sRenbenorPerformance == null) {
			sRenbenorPerformance = new RenbenorPerformance();
		}

		return sRenbenorPerformance;
	}
	
	public enum PerfCounter {
		UpdateVideoTime,
		StartPlayVideo,
		StopVideo,
		SeekVideo,
		RewindVideo,
		EventListSearch,
		CaptionListSearch,
		ThumbnailListSearch
	}
	
	public synchronized void start(PerfCounter pc)
	{
		if(RenbenorConfig.instance().measurePerformanceEnabled()) {
			if(perfCounters.containsKey(pc)) {
				// A second start without a stop discards the earlier time and warns, so the logged
				// value covers only the latest start.
				perfCounters.remove(pc);
				RenbenorLogger.instance().w(LOG_TAG, "Counter %s was not stopped", pc.toString());
			}
			
			long startTime = System.currentTimeMillis();
			perfCounters.put(pc, startTime);
		}
	}
	
	public synchronized void stop(PerfCounter pc)
	{
		stop(pc, null);
	}
	
	public synchronized void stop(PerfCounter pc, String s)
	{
		if(RenbenorConfig.instance().measurePerformanceEnabled()) {
			if(!perfCounters.containsKey(pc)) {
				RenbenorLogger.instance().w(LOG_TAG, "Counter %s was not started", pc.toString());
				return;
			}
			
			long stopTime = System.currentTimeMillis();
			// For example, a start at 1000 ms and a stop at 1250 ms logs "250ms".
			Long startTime = perfCounters.get(pc);
			
			if(s != null) {
				RenbenorLogger.instance().v(LOG_TAG, "COUNTER: \"%s\" VALUE: %dms to %s", pc.toString(), stopTime - startTime, s);
			} else {
				RenbenorLogger.instance().v(LOG_TAG, "COUNTER: \"%s\" VALUE: %dms", pc.toString(), stopTime - startTime);
			}
			
			perfCounters.remove(pc);
		}
	}
}
