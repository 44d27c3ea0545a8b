package edu.bu.caadlab.MemIntlv;

import java.io.PrintWriter;

public class RamInterleave {
	/* This class provides the program that generates a VHDL memory system
		from user-defined parameters. It's constructor expects an array 
		of string arguments that are formed using a simple KEYWORD=PARAMETER
		syntax. Some keywords do not need parameters; if none are present
		the separator between the keyword and its parameter is omitted.
		
		Keywords are NOT case-sensitive.
	*/
	
	private static final String sepChar = "=";
	public String component = "interleaved"; // name of component & output files
	public int dataBits = 8;			// size of databits in RAM cell

	public int dataAxes = 0;			// number of data axes
	public String axisName[] = new String[10];	
									// names of data axes, may not be more than 10
									// set to default if nothing is specified
	public int testAxisSize[] = {128,128,128,128,128,	// size of data axes to test
				128,128,128,128,128};

	public int nOutputs = 0;			// number of outputs
	public String outName[] = new String[1000];
	public int outOffset[][] = new int[1000][];
		// offsets from data indices of every output port.

	class KWhandler {		
		String myName;
		String myHelp;
		
		/* Constructor takes arguments for the name of the keyword and the help text.
		*/
		KWhandler(String iName, String iHelp) {
			myName = iName;
			myHelp = iHelp;
		}
		
		boolean err(String msg) {
			System.out.println(msg);
			return false;
		}
		
		boolean isSym(String sym) {
			/* Return true if 'sym' is a VHDL symbol. 
			 * Errors are printed if it is false.
			 */
			if (!sym.matches("[a-zA-Z][a-zA-Z0-9]*")) {
				return err(sym + " must start with a letter and contain only letters and digits");
			}
			return true;
		}
		/* Extended classes must override these methods.
		 */
		boolean handler(String kwParm) { throw new RuntimeException(getClass().getName() + " lacks handler implementation"); }
			// does whatever action the keyword requires. Arguments are the parameter, if any.
			// returns true if the action worked, else false

		boolean isOK() { return true; }
			// called after all comand line arguments are read. Used to perform last-minute checks.
	}
	
	private final KWhandler notHandled = new KWhandler("","") {
		boolean handler(String kwParm) {
			System.err.println("Keyword " + kwParm + " is not valid.");
			return false;
		}
	};
	
	/**
	 * The checks in isOK() run in this array order, so "axis" must stay first: its default axis is
	 * added before "output" and "testsize" compare their counts with dataAxes. The help text reads
	 * the dataBits and component defaults because those fields are declared above this array.
	 */
	private final KWhandler inpHandler[] = {
		new KWhandler(
			"axis",
			"Name and lengh of axis, assumed to have 0 origin.\n" + 
			"The axis name is assumed to be a valid, unique symbol, but is not checked for uniqueness.\n" +
			"If none are specified, the default is one named 'X'." +
			"Format: <name>\n"
		) {
			boolean handler(String iVal) {
				// The count grows before the name is checked, so a rejected name still counts as
				// an axis. An eleventh axis throws ArrayIndexOutOfBoundsException, which the
				// constructor catches and reports.
				axisName[dataAxes++] = iVal;
				return isSym(iVal);
			}
			boolean isOK() {
				if (dataAxes == 0) {
					// Adds the default axis "x" when no axis keyword was given.
					handler("x");
				}
				return true;
			}
		},
		new KWhandler(
			"dataBits", 
			"Positive integer number of data bits.\n" + 
			"The default value is \"" + dataBits + "\".\n"
		) {
			@Override
			boolean handler(String iVal) {
				dataBits = Integer.parseInt(iVal);
				if (dataBits <= 0) {
					return err(myName + " requires a positive, non-zero value.");
				}
				return true;
			}	
		},
		new KWhandler(
			"name", 
			"Component name, must be a valid VHDL symbol.\n" + 
			"The default value is \"" + component + "\".\n" + 
			"Output goes to component file <name>.vhdl and package file\n" +    
			"<name>_def.vhdl.\n"
		) {
			@Override
			boolean handler(String iComponent) {
				component = iComponent;
				return isSym(iComponent);
			}	
		},
		new KWhandler(
			"output",
			"Name of an output field, must be a valid symbol.\n" + 			
			"The format is <name>,<offset>[,<offset>...] , where <name> identifies\n" +
			"the output index and the list of offset values (0-based) represent\n" +
			"the position of the data value relative to the index values used for\n" +
			"reading. Index values must be non-negative. There must be as\n" + 
			"many offset values as there are axes (1 by default) in every output definition.\n"
		) {
			boolean handler(String iVal) {
				String[] parts = iVal.split(",");
				if (parts.length < 2) {
					return err(myName + " requires at least two fields in its parameter.");
				}
				// At most 1000 outputs fit in these arrays.
				outOffset[nOutputs] = new int[parts.length-1];
				for (int i=1; i < parts.length; ++i) {
					outOffset[nOutputs][i-1] = Integer.parseInt(parts[i]);
				}
				outName[nOutputs++] = parts[0];
				return isSym(parts[0]);
			}
			boolean isOK() {
				boolean isOK = true;
				if (nOutputs <= 1) {
					isOK = err("minimum of 2 outputs must be provided");
				}
				for (int i=0; i < nOutputs; ++i) {
					// Every output needs exactly one offset per axis, e.g. two axes need
					// "name,dx,dy".
					if (outOffset[i].length != dataAxes) {
						isOK = err("output " + outName[i] + " has " + outOffset[i].length + " indices instead of " + dataAxes);
					}
				}
				return isOK;

			}
		},
		new KWhandler(
			"testsize",
			"A set of positive integer values, one per axis,\n" +
			"separated by commas. Each one specifies one axis length to use \n" +
			"for the text case. There must be as many size values as there are\n axes, one by default."
			) {
			boolean given = false;	// without the keyword, every axis uses the default size
			boolean handler(String iVal) {
				given = true;
				String[] parts = iVal.split(",");
				// For example, "testsize=," splits into no fields at all.
				if (parts.length < 1) {
					return err(myName + " require at least one parameter");
				}
				testAxisSize = new int[parts.length];
				for (int i=0; i < parts.length; ++i) {
					testAxisSize[i] = Integer.parseInt(parts[i]);
					if (testAxisSize[i] <= 0) {
						return err(myName + "'s argument " + i + " must be postive");
					}
				}
				return true;
			}
			boolean isOK() {
				boolean isOK = true;
				if (given && testAxisSize.length != dataAxes) {
					isOK = err(myName + " must specify " + dataAxes 
							+ " axes");
				}
				return isOK;
			}
		}
	};
	
	private void printHelp() {
		System.out.println("Create an interleaved memory subsystem. Command line\n" +
							"parameters take the form of a keyword, with an optional parameter\n" +
							"separated by a '" + sepChar + "' character. Keyword names are not." +
							"case-sensitive.\n\n"
							);
		for (KWhandler kwh : inpHandler) {
			System.out.println(kwh.myName 
					+ "\n\t" + kwh.myHelp.replace("\n", "\n\t") + "\n"
					);
		}			
	} // printHelp
	
	private RamInterleave() {
	} // no-arg constructor
	
	private RamInterleave(String args[]) {
		/* Constructor. Extracts parameters from args and puts them in instance variables.
		 * Throws a RuntimeException if anything is wrong.
		 */
		this();		// call no-arg constructor for the defaults.
		boolean isOK = true;

		for (String arg : args) {
			try {
				String parts[] = arg.split(sepChar);
				// An unknown keyword keeps the whole keyword as its parameter, so notHandled can
				// name it in its message.
				String parm = parts[0];
				if (parts.length > 2) {
					System.err.println("Parameter " + arg + " has too many separators");
					isOK = false;
					// Skipped like any other bad argument; the rest are still read.
					continue;
				}
				// If you get here then all above is well-formed.
				KWhandler kwProc = notHandled; // default unknown keyword
				for (KWhandler kwh : inpHandler) { // see if you know the keyword this time
					if (kwh.myName.equalsIgnoreCase(parts[0])) {
						kwProc = kwh;	// this obj handles this keyword
						// A keyword with no separator, or with nothing after it, gets an empty
						// parameter.
						parm = parts.length == 1 ? "" : parts[1];
						break;
					}
				}
				// The handler is called before isOK is tested, so every argument is still
				// processed and reports its own errors after an earlier one has failed.
				isOK = kwProc.handler(parm) && isOK; // invoke the handler for kwProc.
			} catch (RuntimeException rtex) {
				System.err.println("command line argument " + arg + " failed: " + rtex.getMessage());
				isOK = false;
			}
		}  // for every arg
		
		// after reading all args, installed methods might need to check things.
		for (KWhandler kwh : inpHandler) {
			// The same ordering makes every final check run and print, even when an earlier check
			// has failed.
			isOK = kwh.isOK() && isOK;
		}

		// Flushing here makes the collected error messages appear before the exception report.
		System.err.flush();
		if (!isOK) {
			throw new RuntimeException("Command line processing failed.");
		}
	} // ctor

	public static void main(String args[]) {
		if (args.length == 0) {
			new RamInterleave().printHelp();
			System.out.println("Continuing\n\n\n"); System.out.flush();
			// This is a two-axis example, so each output has two offsets and testsize gives two
			// lengths.
			String default_args[] = {
					"dataBits=12", 
					"output=north,0,1", 
					"output=mid,0,0",
					"output=east,1,0", 
					"output=ee,2,0", 
					"axis=longitude",
					"axis=latitude",
					"name=testRam",
					"testsize=64,128"
					};
			args = default_args;	
		}
		
		PrintWriter outFile = null;
		try {
			RamInterleave rint = new RamInterleave(args);
			
			RamMaker mkr = new RamMaker(rint);
			RamMaker.RamFileData result = mkr.generate();
			outFile = new PrintWriter(result.headerFname);
			outFile.print(result.headerText);
			// Clearing the writer means that a failure while opening the body file does not write
			// the error marker into the finished header file.
			outFile.close(); outFile = null;
			
			outFile = new PrintWriter(result.bodyFname);
			outFile.print(result.bodyText);
			outFile.close();
			
			outFile = new PrintWriter(result.testFname);
			outFile.print(result.testbench);
			outFile.close();
		}
		catch (Exception ex) {
			// The marker goes into whichever output file is still open when the failure happens.
			if (outFile != null) { outFile.println("\n!!! Incomplete due to generation errors."); }
			System.err.println("*** " + ex.getClass().getName() + ": " + ex.getMessage());
			ex.printStackTrace(System.err);
		}
		finally {
			if (outFile != null) {
				outFile.close();
			}
		}
										
	}
}
