/*
 * Loads a text program for a stack machine and then runs it. The loader cleans each line with
 * scanner and reads the file in three sections separated by END lines: variable declarations go
 * into the data array, instructions are encoded into program, and integers go into input. The
 * interpreter then fetches each encoded word at IP and executes it against a stack that lives in
 * the upper part of data. All of this state is held in static fields, so main must call
 * initialize, then loader, then interpreter.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

public class ZeroAddress 
{
	/**
	 * Each instruction is one int: the opcode sits in the high 16 bits and the operand in the low
	 * 16 bits.
	 */
	static int[] program = new int[2000]; // op + op
	static int[] data = new int[2100]; 
	static int[] input = new int[1000];
	static short programPtr = 0, dataPtr = 0, inputPtr = 0;
	/**
	 * Variables fill data from index 0. The stack pushes with a pre-increment, so the first pushed
	 * value lands at data[2001]. FP is still 0 while the loader runs, so frame offsets are encoded
	 * unchanged.
	 */
	static int IP = 0, SP = 2000, FP = 0;
	static int lineNum = 0;
	/**
	 * An operation's index in this array is its opcode. The interpreter's switch cases depend on
	 * this order.
	 */
	static String[] operations = {"ADD", "SUB", "MUL", "DIV", "REM", "GOTO", "BEQZ", "BNEZ", "BGEZ", "BLTZ", "JNS",
								   "JR", "PUSH", "PUSH_FP_IMM", "PUSH_IMM", "PUSH_VAR", "PUSHI", "POP", "POP_FP_IMM",
								   "POP_VAR", "POPI", "SWAP", "MOVE", "ISP", "READ", "PRNT", "STOP", "TOP"};
	//dicts
	static Hashtable<String, Short> variables = new Hashtable<>();
	static Hashtable<String, Short> labels = new Hashtable<>();
	static ArrayList<String[]> codes = new ArrayList<>();
	static Hashtable<String, Short> opcodes = new Hashtable<>();
	static ArrayList<String[]> decls = new ArrayList<>();

	static void initialize()
	{

		for(int i = 0; i < operations.length; i++)
		{
			opcodes.put(operations[i], (short) i);
		}	
	}

	/**
	 * Tokens are rejoined with single tabs, and the line is cut at a double slash. For example, "x
	 * 1 // note" becomes "x\t1\t", and splitting that with limit 0 drops the trailing empty token.
	 */
	static String scanner(String st)
	{
		String ln = new String();
		int len = st.length();
		int i = 0;
		boolean comment = false;
		boolean begining = true;

		while (i < len && !comment)
		{
			while (i < len && (st.charAt(i) == ' ' || st.charAt(i) == '\t')) i++;

			if(!begining)
				ln += '\t';

			if (begining)
				begining = false;

			while(i < len && (st.charAt(i) != ' ' && st.charAt(i) != '\t'))
			{
				if (st.charAt(i) != '/')
					ln += st.charAt(i++);
				else if (i < len-1 && st.charAt(i+1) == '/')
				{
					comment=true;
					break;
				}
				else
				{
					i++;
					break;
				}
			}
		}

		return ln;
		/*
		Stage1: 
			a. Separator : Space + Tab
			b. A single '/' is dropped and ends the token
			c. Ignores comment line: if 2 consecutive '/'
 		*/
	
	}

	static void loader(String filename)
	{
		try 
		{
			File myObj = new File(filename);
			Scanner myReader = new Scanner(myObj);
			int stage = 0; 
			while (myReader.hasNextLine()) 
			{
				String rowline = myReader.nextLine();
				lineNum++;        
				String line = scanner(rowline);
				if (line.isEmpty())
					continue;
				/*
				Stage2: 
					a. if after scaning is empty skip the line
				 */

				if(stage == 0)
				{
				/*
				Stage3: 
					Pervious Stage: STDIN
					a. if line is not empty
					b. Delimiter to split the line is TAP
					c. Create a dictionary for variables
					d. Find END keyword and change the stage to 1
					e. array of data-segment!
				*/
					if (!line.equals("END")) // if Stage 0
					{	
						String[] arrline = line.split("\\s", 0); // Tap 
						String varName = arrline[0];
						// An address is the running total of earlier sizes. For example, "a 1"
						// then "arr 3" places a at 0, arr at 1 to 3, and the next variable at 4.
						variables.put(varName, dataPtr);
						// arrline[1]
						/*	
						Type Handeling:
							1: One single variable declartion
							2: array-2 size, in[100]
						*/
						int varType = Integer.parseInt(arrline[1]);

						decls.add(arrline); // first push all 
						dataPtr+=varType; //1 -> +1, 2->+2 . . . 
					}
					else // if line == "END" -> stage = 1, data section
					{
						stage++;
						dataPtr = 0; 
						// Initial values are filled in a second pass after END. At that point
						// every address is known, so a name given as a value resolves even when it
						// is declared later.
						for(String [] obj:decls)
						{
							int varType = Integer.parseInt(obj[1]);
							if(varType == 1)
							{	
								int varValue  = 0;

								if(obj.length >= 3)
								{
									try
									{
										varValue = Integer.parseInt(obj[2]);
									}
									catch(NumberFormatException e)
									{
									    // A non-numeric initial value stores the named variable's
									    // address, not its value, for use with PUSHI and POPI.
									    varValue = variables.get(obj[2]);
									}

								}

								data[dataPtr++] = varValue;

							}
							else
							{
								// Array elements take values from column 2 onward, and any missing
								// values become 0.
								for(int i = 0; i< varType; i++)
								{
									if(2+i < obj.length)
									{
										data[dataPtr++] = Integer.parseInt(obj[2+i]);
									}
									else
										data[dataPtr++] = 0;
								}
							}
						}
					}
				}
				else if(stage == 1) //program
				{
				/*
				Stage4: 
					Create a dictionary for labels and op
				*/
					if(!line.equals("END"))
					{
						String[] arrline = line.split("\\s", 0); // Tap
						// A trailing colon binds the label to the current instruction index, and
						// the remaining tokens shift left so that index 0 holds the operation
						// name.
						if(arrline[0].charAt(arrline[0].length()-1) == ':') // label detection
						{
							labels.put(arrline[0].substring(0, arrline[0].length()-1), programPtr);
							
							for(int i = 0; i<arrline.length-1; i++)
								arrline[i] = arrline[i+1];
							arrline[arrline.length-1] = "";
						}
						
						codes.add(arrline);
						programPtr++;

					}
					else
					{
						stage++;
						programPtr = 0;
						// Encoding waits until END so that jumps to labels defined further down
						// can be resolved.
						for(String [] obj:codes) 
						{
							String opName = obj[0];
							short opcode = opcodes.get(opName);
							short opn = 0;
							if(opName.equals("GOTO") || opName.equals("JNS") || opName.equals("BEQZ")
								|| opName.equals("BNEZ") || opName.equals("BGEZ") || opName.equals("BLTZ"))
							{
								opn = labels.get(obj[1]);
							}
							else if(opName.equals("PUSH")) {
								if (obj[1].contains("FP")) {
									if (obj[1].contains("+") || obj[1].contains("-"))
									{
										opcode = 13 ; //"PUSH_FP_IMM"
										// For "FP+3", substring(2) gives "+3", which parses as 3,
										// and FP is added at run time. A bare "FP" keeps opcode
										// 12, which pushes FP itself; POP FP likewise keeps opcode
										// 17, which sets FP.
										opn =  (short)(Short.parseShort(obj[1].substring(2)) + (FP&0xFFFF));
									}
								}
								else {
									try
									{
										// A numeric operand becomes PUSH_IMM; otherwise the name's
										// address is used with PUSH_VAR.
										opn = Short.parseShort(obj[1]);
										opcode = 14;
									}
									catch(NumberFormatException e)
									{
									    opn = variables.get(obj[1]);
										opcode = 15;
									}
								}
							}
							else if(opName.equals("PUSHI")) {
								opn = variables.get(obj[1]);
							}
							else if(opName.equals("POP")) {
									if (obj[1].contains("FP"))
									{
										if (obj[1].contains("+") || obj[1].contains("-"))
										{
											opcode = 18; //"POP_FP_IMM"
											opn =  (short)(Short.parseShort(obj[1].substring(2)) + (FP&0xFFFF));
										}
									}
									else
									{
										opn = variables.get(obj[1]);
										opcode = 19;
									}
							}
							else if(opName.equals("POPI")) {
								opn = variables.get(obj[1]);
							}
							else if(opName.equals("JR") || opName.equals("ISP")) {
								opn = Short.parseShort(obj[1]);
							}
							else if(opName.equals("TOP")) {
								opn = variables.get(obj[1]);
							}

							// For example, PUSH_VAR at address 4 encodes as 15*65536+4 = 983044. A
							// negative operand such as -1 is masked to 0xFFFF.
							int instr = opcode * (int)Math.pow(2, 16) + (opn&0xFFFF);
							
							program[programPtr++] = instr;
						}
					}
				}
				else
				{
				/*
				Stage5:
					Keeping integer values of input in array . 
				*/
					String[] arrline = line.split("\\s", 0); // Tap 
					int inValue = Integer.parseInt(arrline[0]);
					input[inputPtr++] = inValue;
				}
			}
			myReader.close();
			// The reset makes READ start from the first input value.
			inputPtr = 0;

		} 
		catch (FileNotFoundException e) 
		{
			System.out.println("An error occurred.");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	static void interpreter()
	{
		boolean stop = false;
		int instr = 0;
		short opcode = 0, opn = 0;
		while (! stop) // While not Stop
		{ 	// read instruction
			instr = program[IP++];
			opcode = (short)(instr >> 16);
			// The short cast restores the operand's sign, so 0xFFFF becomes -1 again.
			opn = (short)(instr & 0xFFFF);
			
			switch (opcode) 
			{
				// Binary operations combine the two top entries into the lower slot, with the top
				// entry as the right operand. For example, pushing 7, pushing 2, then SUB leaves
				// 5.
				case 0:  data[SP-1] += data[SP--]; break;
				case 1:  data[SP-1] -= data[SP--]; break;
				case 2:  data[SP-1] *= data[SP--]; break;
				case 3:	 data[SP-1] /= data[SP--]; break;
				case 4:  data[SP-1] %= data[SP--]; break;

				case 5:  IP=opn; break;
				// BEQZ pops the tested value whether or not it branches.
				case 6:	 if(data[SP] == 0) IP=opn; 	SP--;  break;
				case 7:	 if(data[SP--] != 0) IP=opn; 	break;
				case 8:	 if(data[SP--] >= 0) IP=opn; 	break;
				case 9:	 if(data[SP--] <  0) IP=opn; 	break;
				// IP already points past JNS, so the pushed value is the return address.
				case 10: data[++SP] = IP; IP=opn;       break;
				// JR pops the return address and then discards opn further entries, such as
				// arguments.
				case 11: IP = data[SP--]; SP -= opn;    break;

				case 12: data[++SP] = FP; 		   break;
				case 13: data[++SP] = data[opn+FP]; break; //"PUSH_FP_IMM"
				case 14: data[++SP] = opn; 			 break; //Immediate
				case 15: data[++SP] = data[opn];   break; //"PUSH_VAR"
				// The variable holds an address, and the value at that address is pushed.
				case 16: data[++SP] = data[data[opn]]; 		 break; //"PUSHI" 

				case 17: FP = data[SP--]; break; // "POP"
				case 18: data[opn + FP] = data[SP--]; break; // "POP_FP_IMM"
				case 19: data[opn] = data[SP--]; break; // "POP_VAR"
				case 20: data[data[opn]] = data[SP--]; break; // "POPI"

				case 21:
					int tmp = data[SP-1]; // Stack
					data[SP-1] = data[SP];
					data[SP] = tmp;
					break; //"SWAP" 
				// After MOVE, FP+k names slots above the current top. ISP then reserves them with
				// a positive operand or releases them with a negative one.
				case 22: FP = SP; break; //"MOVE"
				case 23: SP += opn; break; //"ISP"

				case 24: data[++SP] = input[inputPtr++]; break;
				// PRNT and TOP read the top entry without popping it.
				case 25: System.out.println(data[SP]); break;
				case 26: stop = true; break;

				case 27: data[opn] = data[SP]; break; //"TOP"
			} 	
		}	
	}
	
	public static void main(String[] args) {
		
		initialize();
		
		Scanner in = new Scanner(System.in);
		System.out.print("Enter the program file name: " );
		String filename = in.next();
		in.close();

		loader(filename);
		interpreter();
	}
}
