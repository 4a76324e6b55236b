package net.obletra.app;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception's stack trace as plain text to the "crash" file under main_path,
 * which ActivityStartup.sendJNICrashFile sends as a bug report on the next start. The handler
 * that was installed before this one then runs as usual.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private Thread.UncaughtExceptionHandler defaultUEH;

	public TopExceptionHandler()
	{
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread t, Throwable e)
	{
		StringWriter report = new StringWriter();
		e.printStackTrace(new PrintWriter(report));

		try
		{
			FileOutputStream trace = new FileOutputStream(SIMPBackgroundService.main_path + "crash");
			trace.write(report.toString().getBytes());
			trace.close();
		}
		catch (Exception ioe)
		{
			// Skip
		}

		if (defaultUEH != null) defaultUEH.uncaughtException(t, e);
	}
}
