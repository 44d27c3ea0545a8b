/*
 * Generates three VHDL source texts from a RamInterleave description. The first is a package with
 * the shared data types and the component declaration. The second is an entity that spreads the
 * data over a power-of-two number of RAM banks and multiplexes the bank outputs onto each
 * interleaving output. The third is a self-checking test driver. generate() first derives per-axis
 * bit widths, weights and the bank count in setupSyms, then calls genConditionalIncrement,
 * genRamArray, genMuxArray and genTest in that order; each appends text to four accumulating
 * string fields. Because those fields only grow, each instance yields one set of files.
 */
package edu.bu.caadlab.MemIntlv;

import java.text.MessageFormat;

// ----------------------------------------------------------------------------
// Generate VHDL source code for the RAM access equations for a given RamInterleave.
// ----------------------------------------------------------------------------
    

/** Class to generate the RAM interleaving code and test harness for arbitrary RAM interleaving. */ 
public class RamMaker {	
    /**
     * Holds the generated entity, package and test driver texts together with their file names,
     * each formed from the component, package or driver name plus the .vhdl suffix.
     */
    public class RamFileData {
	public String bodyText, headerText, testbench;
	public String bodyFname , headerFname, testFname;
	
	RamFileData(String iBody, String iHdr, String iTst, String iBodyFn, String iHdrFn, String iTstFn) {
	    bodyText = iBody;
	    headerText = iHdr;
	    testbench = iTst;
	    bodyFname = iBodyFn;
	    headerFname = iHdrFn;
	    testFname = iTstFn;
	}
    }
    
// ---------------------------------
// Immutable class constants:
// ---------------------------------

    private RamInterleave rint = null;

    /**
     * Indent unit used by indent(...) and added once per nesting level of the test driver's loops.
     */
    private static final String indentStep = "  "; // Indentation unit

    private static final String architecture = "behavioral"; // Name used for all architecture statements
    private static final String suffix = ".vhdl"; //  File name suffix for all VHDL files
    
    /**
     * Library clauses that begin all three generated files; compDef, pkg and testDef all start
     * from this text.
     */
    private static final String commonHdr =
            ("library IEEE;\n"+
             "use IEEE.STD_LOGIC_1164.all;\n"+
             "use IEEE.STD_LOGIC_ARITH.ALL;\n"+
             "use IEEE.STD_LOGIC_UNSIGNED.ALL;\n\n");
  
// ---------------------------------
// Mutable object variables:
// ---------------------------------

    private String compDef = commonHdr;	// Definition text for module component header declaration
    /**
     * Concurrent statements for the architecture; getBody places them after compDef, and generate
     * begins this text with "begin".
     */
    private String compBody = "";	// Accumulated body text for component
    
    /**
     * Package text; getHeader closes it and adds an empty package body.
     */
    private String pkg = commonHdr;		// Definition text for module component header

    private String testDef = commonHdr;		// Definition text for test driver header declaration
    private String testBody = "";	// Accumulated body text for test driver
     
    private String pkgName;		// Symbol for package containing I/O and intermediate data types
    private String dataName;

    private String testName;

    private String rdArrayName;		// Name of RAM read data array output
    private String rdIndex;		// Name of RAM read index port input

    private String[] axisLen;	// Names for extents along data axes 
    
    private int    nRams;		// Number of parallel RAMs used
    
    private int[] axisLow;		// Coordinate of interleaving-point lowest offset on each axis
    private int[] axisHigh;		// Coordinate of interleaving-point highest offset on each axis
    /**
     * With axisLow forced to zero, this equals axisHigh+1, the number of distinct offsets an axis
     * must cover.
     */
    private int[] axisSpan;		// Number of unique folded banked locations along each axis
                    /* ( = 1+axisHigh - axisLow), but need extra info to find scalar base index */
    private int[] axisBits;		// Number of index bits along each data axis
    /**
     * Product of 2^axisBits of all lower axes; for example, bit counts 2 and 1 give weights 1 and
     * 4. A bank number is the sum of each axis's low coordinate bits times its weight.
     */
    private int[] axisWeights;	// Weight of each data axis scalar index
    
// ---------------------------------
// Constructors:
// ---------------------------------

    public RamMaker(RamInterleave iRint) {
	// Only stores the description; every derived value is computed when generate runs.
	rint = iRint;
    }
    
// ---------------------------------
// Methods:
// ---------------------------------

    /** Expand data axes to address memory. */
    private void  setupSyms() // Set up variables and definitons for this run
    {
	pkgName = rint.component+"_def";
	dataName = rint.component+"_word";
        rdArrayName = rint.component+"_output";
        rdIndex = rint.component+"_rdIndex";
	testName = rint.component+"_test_driver";  // Name of test driver entity and architecture
	
	// Output 0 seeds the min/max search, so at least one output is required; cloning leaves the
	// RamInterleave's own offset row untouched.
	axisLow = rint.outOffset[0].clone(); // Find min and max extent along each axis
	axisHigh = rint.outOffset[0].clone(); // Find min and max extent along each axis
	for (int i=1;i<rint.nOutputs;i++) {
	    for (int axis=0;axis<rint.dataAxes;axis++) {
		axisLow[axis] = Math.min(axisLow[axis], rint.outOffset[i][axis]);
		axisHigh[axis] = Math.max(axisHigh[axis], rint.outOffset[i][axis]);
	    }
	}
	
	// Starts at 1 and is shifted left by each axis's bit count, so it ends as 2^(sum of axisBits).
	nRams = 1;
	axisLen = new String[rint.dataAxes];
	axisBits = new int[rint.dataAxes];
	axisSpan = new int[rint.dataAxes];
	axisWeights = new int[rint.dataAxes];
	
	// Each axis must have a minimum offset of 0 and at least two distinct offsets; otherwise a
	// RuntimeException stops generation.
	for (int axis=0;axis<rint.dataAxes;axis++) {
	    if (axisLow[axis]!=0)  // Need to allow for this nonzero case, not implemented yet
	    	throw new RuntimeException("axis "+rint.axisName[axis]+" has non-zero origin");
	    
	    // The weight is taken before nRams grows, so it is the bank count of the lower axes only.
	    axisWeights[axis] = nRams;
	    axisLen[axis] = rint.axisName[axis]+"_length";
	    axisSpan[axis] = axisHigh[axis] - axisLow[axis] +1;
	    if (axisSpan[axis]==1)
    		throw new RuntimeException("axis "+rint.axisName[axis]+" has only one offset");
	    // Finds the smallest b >= 1 with 2^b >= span, so a span of 3 gives 2 bits and a span of 2
	    // gives 1 bit. With x at 2 bits and y at 1 bit, nRams = 1<<2<<1 = 8 and the weights are 1
	    // and 4.
	    axisBits[axis] = 1;
	    while ((1<<axisBits[axis])<axisSpan[axis])
		++axisBits[axis];
	    nRams= nRams << axisBits[axis];
	}
    }
    
    /** Generate an interleaved modulo addressing unit to access all outputs in some FPGA RAMs. */
    public RamFileData generate() { 
    	// Must run first, because every generator method reads the names and axis arrays it sets.
    	setupSyms(); // Set up variables and definitons for this run
    	
    	// {1,number,#} prints the number without grouping separators, which keeps it valid VHDL.
    	// The enumeration of output names is opened here and closed after the loop below.
    	pkg += MessageFormat.format("package {0}_def is \n\n"+  // VHDL Package defining all symbols used
			"  subtype {0}_data is std_logic_vector({1,number,#} downto 0);\n\n"+
			"  type {0}_rdIndex is (    -- Index for output vector\n"+
			"      {2}",  // Note no trailing ");" on this last line
			rint.component, rint.dataBits-1, rint.outName[0]);
    	for (int i=1;i<rint.nOutputs;i++) 
    	    pkg = pkg + MessageFormat.format(", {0}", rint.outName[i]);

    	pkg = pkg + MessageFormat.format(");\n"+
			"  type {0}_output is array({0}_rdIndex) of {0}_data;\n" +
			"\n",
			rint.component, rint.outName[rint.nOutputs-1]);

		// Component definition for this interleaver

    	String componentDefn = "generic (\n  simulation: boolean := false; -- True in simulation, false for synthesis.\n";
    	// Every axis except the last gets a length generic ending in ';'; the last one closes the
    	// generic list with ')'. All lengths default to 128.
    	for (int i=0;i<rint.dataAxes-1;i++)
    	    componentDefn = componentDefn + MessageFormat.format(
     			"  {0}: natural := 128;\n",  axisLen[i]);
    	componentDefn = componentDefn + MessageFormat.format(
	    		"  {0}: natural := 128);\n" +
	    		"port (\n",   axisLen[rint.dataAxes-1]);
	    
    	for (int i=0;i<rint.dataAxes;i++)
    	    componentDefn = componentDefn + MessageFormat.format(
     			"  {0}: in natural range 0 to {1}-1; \n",  rint.axisName[i], axisLen[i]);
    	componentDefn = componentDefn + MessageFormat.format(
    			"  datOut: out {0}_output;\n"+
    			"  wrData: in {0}_data;\n"+
    			"  wrEnable : in boolean;\n"+ 
    			"  sysClk : in std_logic );\n",
    			rint.component);

    	// The same generic and port text is indented into both the package's component declaration
    	// and the entity, so the two always agree.
    	pkg += MessageFormat.format("  component {0} is\n"+
    			"{1}"+
    			"end component {0}; \n", rint.component, indent(componentDefn));
    	// Also emits nBits, which gives the bits needed to hold n and never fewer than 1
    	// (nBits(127) = 7, nBits(0) = 1), and cond, an integer if-then-else. The later
    	// declarations use nBits for coordinate widths and cond for carries and the simulation
    	// margin.
    	compDef +=MessageFormat.format("use work.{0}_def.all;\n\n"+
			"entity {0} is \n"+
			"{1} end {0}; \n\n" +
			"architecture {2} of {0} is \n\n" +
			"  function nBits(n: natural) return natural is\n"+
			"    variable nn, result: natural;\n"+
			"  begin\n"+
			"    nn := n;\n"+
			"    result := 1;\n"+
			"    while nn > 1 loop"+
			"      result := result + 1;\n"+
			"      nn := nn / 2;\n"+
			"    end loop;\n" +
			"    return result;\n"+
			"  end nBits;\n"+

			"\n"+
			"  function cond(b: boolean; t, f : integer) return integer is begin\n"+
			"    if b then return t; else return f; end if;\n"+
			"  end cond;\n",
			rint.component, indent(componentDefn), architecture );
    	    
    	compBody += "\nbegin \n" ;
    	
		// Test bench module

    	testDef +=MessageFormat.format("use work.{1}_def.all;\n\n"+
			"entity {0} is \n"+
    	    	"end {0}; \n\n" +
			"architecture {2} of {0} is \n\n",
			testName, rint.component, architecture );
    	
    	testBody += "\nbegin \n" ;
		
    	// The order matters: genConditionalIncrement declares addrRange, addrSet, lsbs and each
    	// axis's base, wrap and offset signals, which genRamArray and genMuxArray then reference.
    	genConditionalIncrement();
    	genRamArray();
    	genMuxArray();
    	genTest();
	
        return new RamFileData(
    	getBody(), getHeader(), getTestDriver(),
    	rint.component+suffix, pkgName+suffix, testName+suffix);
    }

    /* Generate state equations to compute RAM base and MSB bank index along each axis. */
    void  genConditionalIncrement() {
	compBody +=  "\n  -- Conditional increment computation \n";
	compDef += "\n  -- Conditional increment declarations\n";
	
	// msbProduct grows as "*x_MSBrange*y_MSBrange…" and, before each axis is added, is the
	// linear-address stride of one row step on that axis. It is empty for the first axis, which
	// means a stride of 1.
	String msbProduct = "", defnTemp = "";
	int lsbTotal = 0, lsbPos=0;
	    
        for (int axis=0;axis<rint.dataAxes;axis++) 	{
            lsbTotal += axisBits[axis];
        
            // MSBrange is ceil(length / 2^bits), the number of rows along the axis. The lsb vector
            // is one bit wider than axisBits, so the offset adders below keep their carry.
            defnTemp +=   MessageFormat.format("\n"+
			    "  constant {0}_bits: natural := nBits({1}-1);\n"+
			    "  signal {0}_std: std_logic_vector({0}_bits-1 downto 0);\n"+
			    "  constant {0}_MSBrange: natural := ({0}_length + {2,number,#} - 1) / {2,number,#};\n"+
			    "  subtype {0}_lsb_vec is std_logic_vector({3} downto 0);\n"+
			    "  signal {0}_lsbs: {0}_lsb_vec;\n"+
			    "  type {0}_LSBset is array(natural range <>) of {0}_lsb_vec;\n"+
			    "  signal {0}_offset: {0}_LSBset(0 to {2,number,#}-1);\n",
			    rint.axisName[axis], axisLen[axis], 1<<axisBits[axis], axisBits[axis]);
		
	    // For each axis, conditional addresses are replicated into the msbs of the lsb set
		
            compBody += MessageFormat.format("\n"+
		    "  {0}_std <= conv_std_logic_vector({0}, {0}_bits);\n"+
		    "  {0}_lsbs <= ''0'' & {0}_std({3} downto 0);\n"+
		    "  lsbs({1} downto {2}) <= {0}_std({3} downto 0);\n"+
		    "  {0}_base <= conv_integer({0}_std({0}_bits-1 downto {5})){4};\n",   // Take upper addr bits
		    rint.axisName[axis], lsbPos+axisBits[axis]-1, lsbPos, axisBits[axis]-1, msbProduct, axisBits[axis]);
		
            lsbPos += axisBits[axis];
        
            // offset(ofst) = (2^b-1-ofst) + lsbs in b+1 bits, where bit b is the carry. For b = 2
            // and low bits 3: offset(0) = 3+3 = 6 ('110', carry set), while offset(3) = 0+3 = 3
            // (no carry).
            for(int ofst=0;ofst<(1<<axisBits[axis]);ofst++)  // for each possible base address offset
		    compBody += MessageFormat.format(
			"  {0}_offset({1,number,#}) <= conv_std_logic_vector({2,number,#}, {3}) + {0}_lsbs; "+
					  "-- Adder overflow and wrapping is assumed\n", 
			rint.axisName[axis], ofst, (1<<axisBits[axis])-1-ofst, axisBits[axis]+1);
        
            // wrap(k) adds one row stride when offset(k) carries, which happens when lane k is
            // below the coordinate's low bits. Those lanes hold coordinate+o only in the next row;
            // with low bits 3 and b = 2, lanes 0 to 2 use base+stride and lane 3 uses base.
            for(int bankNum=0;bankNum<(1<<axisBits[axis]);bankNum++)
		    compBody += MessageFormat.format(
			"  {0}_wrap({1,number,#}) <= {0}_base + cond({0}_offset({1,number,#})({2}) = ''1'', {3}, 0);\n", 
			rint.axisName[axis], bankNum, axisBits[axis], msbProduct.length()==0 ? "1" : msbProduct.substring(1));

            // Extends the stride for the next axis by this axis's row count.
            msbProduct += "*"+rint.axisName[axis]+"_MSBrange"; // Get index constant per axis
        }
	
        // addrMax is the product of all row counts minus 1. In simulation, SIM_DELTA doubles the
        // range so that addresses pushed past the top by carries at the array edge still index a
        // bank.
        compDef +=  MessageFormat.format("{2}\n"+
    		"  constant SIM_DELTA: natural := cond(simulation, {0}, 0); -- Make this 0 for synthesis\n"+
		    "  constant addrMax: natural := {0} + SIM_DELTA - 1; -- Linear address range for MSBs\n"+
		    "  subtype addrRange is natural range 0 to addrMax;\n"+
		    "  type addrSet is array(natural range <>) of addrRange;\n"+
		    "  constant total_lsbs: natural := {1}; -- Number of LSBs in all axes\n"+
		    "  signal lsbs: std_logic_vector(total_lsbs-1 downto 0); \n",
			     msbProduct.substring(1), lsbTotal, defnTemp);
	    
        // The base and wrap signals are declared after addrRange and addrSet, which they depend
        // on.
        for (int axis=0;axis<rint.dataAxes;axis++) 
    		compDef += MessageFormat.format(
    				"  signal {0}_base: addrRange;\n"+
    				"  signal {0}_wrap: addrSet(0 to {1,number,#}); \n",
    				rint.axisName[axis], (1<<axisBits[axis])-1);
    }

    /** Generate behavioral state process to implement RAMs, including address generation. */
    void  genRamArray() {
	compBody +=   "\n  -- RAM array \n";
	compDef +=   "\n  -- RAM array declarations\n";

	// Each of bank0..bank(nRams-1) holds addrMax+1 words; ramOut and ramAddr have one entry per
	// bank.
	compDef += MessageFormat.format(
    			 "  type {0}_array is array(natural range <>) of {0}_data;\n"+
    			 "  signal ramOut: {0}_array(0 to {1,number,#}); -- Data bus for RAM output\n"+
    			 "  signal ramAddr: addrSet(0 to {1,number,#}); -- Address input to each RAM\n"+
    			 "  signal writeAddr: addrRange; -- Write address\n"+
    			 "  signal bank0", rint.component, nRams-1); 
        for (int i=1;i<nRams;i++ ) {
            compDef += ", bank"+i;
        }
        compDef += MessageFormat.format(
        		" : {0}_array(addrRange);\n", rint.component);

        String procBody = ("\n"+
    			"  RAM_ctl: process (sysclk) is begin\n"+
    			"    if sysClk'event and sysClk = '1' then\n")
;
        
    	for (int bank=0;bank<nRams;bank++) {
            
            // Splits the bank number into per-axis lanes, lowest axis in the lowest bits, the same
            // order as lsbs. With x at 2 bits and y at 1 bit, bank 6 gives x lane 2 and y lane 1.
            int indices, axisIndex[];
            indices = bank;
            axisIndex = new int[rint.dataAxes];
            axisIndex[0] = indices%(1<<axisBits[0]);
            
            for (int j=1;j<rint.dataAxes;j++) {
                indices >>= axisBits[j-1];
                axisIndex[j] = indices % (1<<axisBits[j]); 
            }

            // The bank address is the sum of each axis's wrap for that bank's lane. Since each
            // wrap already includes the axis base, the sum is the coordinate's row, bumped on
            // every axis where the lane crosses a row.
            compBody += MessageFormat.format("  ramAddr({0,number,#}) <= {1}_wrap({2,number,#})", 
                    bank, rint.axisName[0], axisIndex[0]);
            
            for (int j=1;j<rint.dataAxes;j++) {
            	compBody += MessageFormat.format(" + {0}_wrap({1,number,#})",
			rint.axisName[j], axisIndex[j]); 
            }
            compBody += ";\n"; // Can possibly make this term more efficient due to knowledge when there is wraparound
            
			// Read/write logic
	    
            procBody += MessageFormat.format("\n"+
     			 "      ramOut({0,number,#}) <= bank{0,number,#}(ramAddr({0,number,#})); \n"+
     			 "      if wrEnable and conv_integer(lsbs) = {0,number,#} then\n"+
     			 "        bank{0,number,#}(writeAddr) <= wrData;\n"+
     			 "      end if;\n", bank);

        }
        // The last bank uses lane 2^b-1 on every axis, whose offset adds 0 to lsbs and so never
        // carries. Its address is therefore the plain sum of the bases, the current coordinate's
        // own row.
        compBody += MessageFormat.format("  writeAddr <= ramAddr({0,number,#}); -- Never wraps around\n",  nRams-1);
	    
        compBody += procBody+ "    end if;"+ 
		     "  end process RAM_ctl;\n";
    }
    
    /** Generate code to mux RAM outputs for each interleaving output. */
    void  genMuxArray() {
        compBody +=   "\n  -- Output multiplexors\n";
	compDef +=   "\n  -- Output mux declarations\n";

   	compDef += MessageFormat.format(
			      "  signal {0}_index", rint.outName[0]); 
    	for (int i=1;i<rint.nOutputs;i++ ) 
    	    compDef += MessageFormat.format(", {0}_index", rint.outName[i]);
    	// Each output index ranges over the bank numbers.
    	compDef += MessageFormat.format(
			       ": natural range 0 to {0,number,#};\n", nRams-1); 
					              
    	// offset(2^b-1-o) equals o plus the coordinate's low bits, so its low b bits give the lane
    	// holding coordinate+o on that axis. For example, with b = 2, low bits 3 and o = 2, the
    	// lane is (3+2) mod 4 = 1. Lanes times axisWeights (1 for the first axis) give the bank to
    	// select. The index stays in range because every offset lies in 0..2^b-1.
    	for (int out=0;out<rint.nOutputs;out++) {
    	    compBody += MessageFormat.format(
	      "\n  {0}_index <= conv_integer({1}_offset({2,number,#})({3} downto 0))",
	      rint.outName[out], rint.axisName[0], (1<<axisBits[0]) -1 -rint.outOffset[out][0], axisBits[0]-1); 
    	    for (int axis=1;axis<rint.dataAxes;axis++)
	    	    compBody += MessageFormat.format(
	    	    		" + conv_integer({0}_offset({1,number,#})({3} downto 0)) * {2,number,#}",  
	    	    		rint.axisName[axis], (1<<axisBits[axis]) -1 -rint.outOffset[out][axis],
	    	    		axisWeights[axis], axisBits[axis]-1);
    	    	compBody += MessageFormat.format(";\n" +
	    		    "  datOut({0}) <= ramOut({0}_index);\n",
					    rint.outName[out]); 
    	    }
    }

    /**
     * Builds the test driver: it writes hash(coordinate) at every coordinate, then reads back and
     * checks that each output equals hash(coordinate + that output's offset).
     */
    void genTest() {
    	testDef += MessageFormat.format("  constant halfPd: TIME := 5 ns;\n\n" +
    			"  signal errCount: natural range 0 to 1000*1000*1000;\n" +
    			"  signal wrEnable: boolean;\n"+
    			"  signal sysClk: std_logic;\n"+
    			"  signal datOut, compareTo: {0}_output;\n"+
    			"  signal wrData: {0}_data;\n",
    			rint.component);
    	// Each axis signal ranges over 0 to testAxisSize-1.
    	for (int axis=0;axis<rint.dataAxes;axis++)
    	    testDef += MessageFormat.format("  subtype {0}_range is natural range 0 to {1,number,#};\n"+
    			     "  signal {0}: {0}_range;\n",  rint.axisName[axis], rint.testAxisSize[axis]-1 ); 

    	// Function to hash datum at each point
    	testDef += MessageFormat.format("\n"+
    			"  function hash(i0" , rint.axisName[rint.dataAxes-1] ); 
    	for (int i=1;i<rint.dataAxes;i++) 
    	    testDef += MessageFormat.format(", i{0} ", i);
    	testDef +=MessageFormat.format(": natural) return {0}_data is begin\n"+
    			"    return conv_std_logic_vector(i0, {0}_data''LENGTH)" ,  rint.component);
    	// hash = i0 + 3*i1 + 5*i2 …, with coefficients indexed by axis number, so the table covers
    	// up to 11 axes. For example, (1,0) gives 1 and (0,1) gives 3.
    	int hashCoeff[] = {1,3,5,7,11,13,17,19,23,29,31};
    	for (int i=1;i<rint.dataAxes;i++) 
    	    testDef += MessageFormat.format("\n"+
    			     "      + conv_std_logic_vector(i{0} * {1}, {2}_data''LENGTH)",  
    			     i, hashCoeff[i], rint.component);
    	testDef += ";\n"+
    	           "  end;\n";
    	
      // Instantiations
    	
    	testBody +=  MessageFormat.format("  wrData <= hash({0}" , rint.axisName[0] );
    	for (int axis=1;axis<rint.dataAxes;axis++) 
    	    testBody+= ", " + rint.axisName[axis];
    	testBody += "); -- Address-specific test value\n";
    	
    	// Each expected value hashes the coordinate shifted by that output's offsets, which is the
    	// word the unit should deliver.
    	for (int output=0;output<rint.nOutputs;output++) {
    	    testBody += MessageFormat.format("  compareTo({0}) <= hash({1} + {2,number,#}" ,
    	    		rint.outName[output], rint.axisName[0], rint.outOffset[output][0]);
    	    for (int axis=1;axis<rint.dataAxes;axis++) 
    	    	testBody += MessageFormat.format(", {0} + {1,number,#}", rint.axisName[axis], rint.outOffset[output][axis]);
    	    testBody += ");\n";
    	}

	// simulation => true enables the SIM_DELTA margin, and each length generic equals the test
	// axis size.
	testBody += MessageFormat.format("\n"+
		  "  UnitUnderTest: {0} generic map (\n"+
		  "    simulation => true,\n", rint.component);
	for (int axis=0;axis<rint.dataAxes-1;axis++)
	    testBody += MessageFormat.format("    {0} => {1}_range''HIGH + 1,\n", axisLen[axis], rint.axisName[axis] );
	testBody += MessageFormat.format(
		  "    {0} => {1}_range''HIGH + 1 )\n"+
		  "  port map (\n", axisLen[rint.dataAxes-1], rint.axisName[rint.dataAxes - 1]);
	for (int axis=0;axis<rint.dataAxes;axis++)
	    testBody += MessageFormat.format("    {0} => {0},\n", rint.axisName[axis]);
	
	testBody += MessageFormat.format(
	    	"    datOut => datOut,\n"+
	    	"    wrData => wrData,\n"+
	    	"    wrEnable => wrEnable,\n"+
	    	"    sysClk => sysClk);\n"+
	    	"\n"+
	    	"  testDriver: process begin\n"+
	    	"    sysClk <= ''0'';\n"+
	    	"    wrEnable <= true;\n", 0);
	// endLoop is built inside-out as loops open, so the innermost loop closes first. It is reused
	// to close the read loops, which open with the same starting indentation and count.
	String indentation="    ", endLoop = "";
	
    	for (int axis=0;axis<rint.dataAxes;axis++) {
    	    testBody += MessageFormat.format("{0}for {1}_index in 0 to {1}_range''HIGH loop\n"+
    	    		"{0}  {1} <= {1}_index;\n",  indentation, rint.axisName[axis] );
    	    endLoop=  indentation+"end loop;\n" + endLoop;
    	    indentation += indentStep;
    	}

    	// Each write takes one full clock period of two halfPd waits; wrEnable drops only after
    	// all write loops finish.
    	testBody += MessageFormat.format(
    			"{0}wait for halfPd;\n"+
    			"{0}sysclk <= ''1'';\n"+
    			"{0}wait for halfPd;\n"+
    			"{0}sysClk <= ''0''; -- write strobe\n"+
    			"{1}"+
    			"    wrEnable <= false;\n"+
    			"\n",  indentation, endLoop );
    	
		// Read loop
    	indentation = "    ";
    	// The read loops stop axisSpan below the top, so coordinate plus the largest offset
    	// (span-1) stays inside the written region. For example, size 10 and span 3 give
    	// coordinates 0..6 and a largest read of 8.
    	for (int axis=0;axis<rint.dataAxes;axis++) {
    	    testBody += MessageFormat.format("{0}for {1}_index in 0 to {1}_range''HIGH - {2,number,#} loop\n"+
    	    		"{0}  {1} <= {1}_index;\n",  indentation, rint.axisName[axis], axisSpan[axis]);
    	    indentation += indentStep;
    	}
	    
    	// The rising edge registers ramOut, and the comparisons after the falling edge see the
    	// muxed result.
    	testBody+= MessageFormat.format("{0}wait for halfPd;\n"+
    			 "{0}sysclk <= ''1'';\n"+
    			 "{0}wait for halfPd;\n"+
    			 "{0}sysClk <= ''0''; -- read strobe\n", indentation);
	    
    	for (int pt=0;pt<rint.nOutputs;pt++) testBody += MessageFormat.format("\n"+
		"{0}if datOut({1}) /= compareTo({1}) then\n"+
		"{0}  errCount <= errCount + 1; -- Set breakpoint here\n"+
		"{0}end if;\n", indentation, rint.outName[pt]);

    	// A bare wait halts the process; a nonzero errCount marks at least one mismatch.
    	testBody += endLoop+  ("\n"+
			     "    wait; -- Test completed. errCount should be zero\n") +
			    "  end process;\n";	    
    }
    
    /**
     * compDef holds the entity and the declarations, compBody starts with "begin", and "end
     * behavioral" closes the architecture.
     */
    String getBody() {
        return  MessageFormat.format("{0}{1}\n"+
		  "end {2};\n", compDef, compBody, architecture);
    }
    
    /**
     * Closes the package and appends an empty package body.
     */
    String getHeader() {
    	return  MessageFormat.format("{0}\n"+
		  "end {1}; \n\n" +
		  "package body {1} is \n"+
		  "end {1};\n", pkg, pkgName);
    }
    
    String getTestDriver() {
        return  MessageFormat.format("{0}{1}\n"+
		  "end {2};\n", testDef, testBody, architecture);
    }

// --------------------------------
// Utility methods
// --------------------------------

    private static String indent(String s, String indent) {
        // Prefixes the first line and every line after a newline, so a trailing newline also gets
        // a trailing indent.
        return indent+ s.replace("\n","\n"+indent);
    }
    
    private static String indent(String s) {
        return indent(s, indentStep);
    }
}
