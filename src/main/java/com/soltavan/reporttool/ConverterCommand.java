/*
 * Runs the toolchain's objcopy to turn an ELF file into the chosen format. The program name is
 * fixed, and the arguments are derived from the format, the ELF path and the output file, so
 * setCommand and addParam refuse changes. SIMPLE has no objcopy name, so execute handles it
 * in-process with SimpleFile.convert and reuses Command's printing only for the other formats.
 */
package com.soltavan.reporttool;

import com.soltavan.reporttool.simple.SimpleFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class ConverterCommand extends Command {
	
	public static enum Format {
		INTEL_HEX, SREC, BINARY, SYMBOL_SREC, VERILOG, SIMPLE;
		
		/**
		 * Does a linear match against getFileExtension, so "srecsym" gives SYMBOL_SREC. An unknown
		 * extension returns null, and a null argument throws because equals is called on it.
		 */
		public static Format fromFileExtension(String fileEnding) {
			for (Format format : values()) {
				if (fileEnding.equals(format.getFileExtension())) {
					return format;
				}
			}
			return null;
		}
		
		public String getFileExtension() {
			switch (this) {
			case INTEL_HEX:
				return "hex";
			case SREC:
				return "srec";
			case BINARY:
				return "binary";
			case SYMBOL_SREC:
				return "srecsym";
			case VERILOG:
				return "verilog";
			case SIMPLE:
				return "sim";
			}
			// Java needs a return after the switch; every current constant returns earlier.
			return "";
		}
		
		public String getObjcopyName() {
			switch (this) {
			case INTEL_HEX:
				return "ihex";
			case SREC:
				return "srec";
			case BINARY:
				return "binary";
			case SYMBOL_SREC:
				return "symbolsrec";
			case VERILOG:
				return "verilog";
			default:
				// SIMPLE maps to null, but execute never calls super for SIMPLE, so this null does
				// not reach the argument list.
				return null;
			}
		}
		
	};
	
	/**
	 * The default applies when setFormat is never called.
	 */
	private Format fFormat = Format.INTEL_HEX;
	private Path fElfPath;

	@Override
	public void setCommand(String command) {
		throw new RuntimeException("Not supported");
	}

	@Override
	public String getCommand()
	{
		return "arm-soltavan-eabi-objcopy";
	}

	@Override
	public void addParam(String param) {
		throw new RuntimeException("Not supported");
	}

	@Override
	public List<String> getParams() {
		// With SREC, ELF path app.elf and output app.srec, this runs: objcopy -O srec app.elf
		// app.srec. The ELF path must be set before execute, because toString is called on it.
		return Arrays.asList("-O", getFormat().getObjcopyName(), getElfPath().toString(), getOutputFile());
	}
	
	public Format getFormat() {
		return fFormat;
	}

	public void setFormat(Format format) {
		this.fFormat = format;
	}
	
	public Path getElfPath() {
		return fElfPath;
	}

	public void setElfPath(Path elfPath) {
		this.fElfPath = elfPath;
	}
	
	@Override
	public void execute() {
		if (Format.SIMPLE.equals(fFormat)) {
			String message = getMessage();
			System.out.println(message);
			
			String outputFile = getOutputFile();
			// Opening the stream creates or truncates the output file before any conversion
			// happens.
			try (OutputStream os = new FileOutputStream(Paths.get(outputFile).toFile())) {
				SimpleFile.convert(getElfPath(), os);
			} catch (IOException e) {
				// A failure prints a stack trace but no "failed" line. Only IOException is caught,
				// so an unchecked exception from convert leaves the file in place and propagates.
				e.printStackTrace();
				// A partial output file would pass for a valid one.
				Paths.get(outputFile).toFile().delete();
				return;
			}

			System.out.println("Output sent to: " + outputFile);
			
			System.out.println(message + " done");
		} else {
			super.execute();
		}
	}
	
}
