/*
 * Runs one external program per call to execute and reports its progress on the console. execute
 * builds the argument list from getCommand and getParams rather than from the fields, so a
 * subclass that overrides those getters changes what is run. The program's error stream is merged
 * into its output, which goes to the redirect file if one is set and to the console otherwise.
 * After the output is copied, a non-zero exit or any exception ends the run with a "failed" line
 * instead of "done".
 */
package com.soltavan.reporttool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Runs an external program with fixed parameters, prints a start and a "done" (or "failed") line,
 * and sends the program's output either to a file or to the console.
 */
public class Command {
	private String message;
	private String command;
	private String redirect = "";
	private String outputFile;
	private List<String> params;

	public Command() {
		message = "";
		command = "";
		params = new ArrayList<String>();
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getCommand()
	{
		return command; 
	}

	public void addParam(String param) {
		params.add(param);
	}

	public List<String> getParams() {
		return params;
	}
	
	public String getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}
	
	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	public String getRedirect() {
		return redirect;
	}
	
	public void execute()
	{
		// The local copy shadows the field and is reused in both the "done" and "failed" lines.
		String message = getMessage();
		System.out.println(message);

		List<String> command = new ArrayList<String>();
		// The getters are called instead of the fields, so ConverterCommand's overrides supply the
		// fixed program name and its derived arguments.
		command.add(getCommand());
		command.addAll(getParams());
		
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(command);

			// One merged stream means only one pipe has to be drained, so error text lands in the
			// same file or on the console.
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();
			try(InputStream in = process.getInputStream()) {
				String redirect = getRedirect();
				if ((redirect != null) && (!redirect.isEmpty())) {
					try (FileOutputStream out = new FileOutputStream(redirect)) {
						// The copy runs until the program closes its output, so it comes before
						// waitFor; a program writing more than the pipe buffer could block if the
						// wait came first.
						IOUtils.copy(in, out);
					}
					System.out.println("Output sent to: " + redirect);
				} else {
					IOUtils.copy(in, System.out);
				}
				// A non-zero exit is turned into an exception so that the catch below prints
				// "failed"; by then any redirect file is already written and reported.
				if (process.waitFor() != 0) {
					throw new IOException(getCommand() + " exited with " + process.exitValue());
				}
				// This class only announces outputFile; the program itself must create it, as
				// objcopy does when ConverterCommand passes the name as an argument.
				String outputFile = getOutputFile();
				if ((outputFile != null) && (!outputFile.isEmpty())) {
					System.out.println("Output sent to: " + outputFile);
				}
			}
		}

		catch (Exception e) {
			// Reached on a start failure (for example, no such program), on an I/O error while
			// copying, or on an interrupted wait, and the return skips the "done" line.
			System.err.println(message + " failed: " + e.getMessage());
			return;
		}
		// Printed only when the program started, its output was copied and it exited with 0.
		System.out.println(message + " done");
	}


}
