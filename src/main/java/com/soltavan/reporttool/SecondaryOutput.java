/*
 * Provides the command-line entry point that produces secondary build outputs from one ELF file.
 * The last argument is taken as the ELF file. Each recognised keyword anywhere in the arguments
 * adds one Command, in argument order, and main then runs them one after another. Output names are
 * built by replacing the ELF file's extension. An unknown conversion format yields a null entry,
 * which main skips after an error message has been printed.
 */
package com.soltavan.reporttool;

import com.soltavan.reporttool.ConverterCommand.Format;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/* Build report tool for implementing makefile secondary outputs */

public class SecondaryOutput {
	private static final String SUBTOOL_LISTFILE = "list";
	private static final String SUBTOOL_CONVERT = "convert";
	private static final String SUBTOOL_TOOL_VERSION = "versions";
	private static final String SUBTOOL_SIZEINFO = "sizeinfo";
	/**
	 * This value is printed only when -version is the sole argument.
	 */
	private static String TOOL_VERSION = "2.0";

	private static Command toolConvert(String inputElf, String param) {
		Format format = Format.fromFileExtension(param);
		// parseOptions never passes a null param, so in practice this rejects unknown extensions
		// only; the null return is skipped by main.
		if ((format == null) || (param == null)) {
			System.err.println("Bad format: " + param);
			return null;
		}
		ConverterCommand command = new ConverterCommand();
		command.setFormat(format);
		command.setElfPath(Paths.get(inputElf));
		// For example, build/app.elf with SREC gives build/app.srec.
		command.setOutputFile(FilenameUtils.removeExtension(inputElf) + "." + format.getFileExtension());
		command.setMessage("Converting build output to " + param);
		return command;
	}

	private static Command toolListFile(String inputElf)
	{
		Command command = new Command();
		command.setMessage("Generate listing file");
		command.setCommand("arm-soltavan-eabi-objdump");
		// The redirect makes Command write the objdump output to the .list file next to the ELF
		// instead of the console.
		command.setRedirect(FilenameUtils.removeExtension(inputElf) + ".list");
		command.addParam("-h");
		command.addParam("-S");
		command.addParam(inputElf);
		return command;
	}

	private static Command toolSizeInfo(String inputElf)
	{
		Command command = new Command();
		command.setMessage("Print size information");
		command.setCommand("arm-soltavan-eabi-size");
		command.addParam(inputElf);
		return command;
	}

	/**
	 * The ELF argument is ignored; the version text goes to the console.
	 */
	private static Command toolVersion(String inputElf)
	{
		Command command = new Command();
		command.setMessage("Print tool versions");
		command.setCommand("arm-soltavan-eabi-gcc");
		command.addParam("-v");
		return command;
	}

	private static List<Command> parseOptions(String[] args) {

		// The last argument is used as the ELF file even if it is a keyword, and the loop below
		// also scans it; so "sizeinfo app.elf" works, but "list" alone would list a file named
		// "list".
		String inputElf = args[args.length - 1];
		List<Command> commands = new ArrayList<Command>();

		for (int i = 0; i < args.length; i++) {
			String pattern = SUBTOOL_CONVERT + "-";
			if (args[i].startsWith(pattern)) {
				commands.add(
						toolConvert(inputElf, args[i].substring(pattern.length())));
			}
			else {
				// Unrecognised arguments fall through without a default, and a repeated keyword
				// adds its command again.
				switch (args[i]) {
				case SUBTOOL_CONVERT:
					// For "convert srec app.elf", index 0 adds the SREC conversion and index 1
					// ("srec") then matches no case and is ignored. A trailing "convert" with
					// nothing after it adds nothing.
					if (i + 1 < args.length) {
						commands.add(toolConvert(inputElf, args[i+1]));
					}
					break;

				case SUBTOOL_LISTFILE:
					commands.add(toolListFile(inputElf));						
					break;

				case SUBTOOL_TOOL_VERSION:
					commands.add(toolVersion(inputElf));						
					break;
					
				case SUBTOOL_SIZEINFO:
					commands.add(toolSizeInfo(inputElf));
					break;
				}
			}
		}

		return commands;
	}

	public static void main(String args[]) {
		// With no arguments the tool exits without printing anything.
		if (args.length == 0) {
			return;
		}

		if ((args.length == 1) && (args[0].equals("-version"))) {
			System.out.println("Version: " + TOOL_VERSION);
			return;
		}

		System.out.println("Generate build reports...");
		List<Command> commands = parseOptions(args);
		// Commands run sequentially in the order their keywords appeared; a failing one prints its
		// own message and does not stop the rest.
		for (Command command : commands) {
			// Unknown convert formats yield no command
			if (command != null) {
				command.execute();
			}
		}
		System.out.println("Generate build reports done");
	}

}
