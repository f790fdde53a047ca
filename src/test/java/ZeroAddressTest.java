/*
 * Tests the ZeroAddress stack-machine interpreter end to end by launching it in a child JVM,
 * passing a program file path on standard input and comparing what it prints. Most tests write a
 * program (declarations, END, instructions, END, then input values) through the instance run,
 * which delegates to the static run to check the exit status and strip the prompt.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZeroAddressTest
{
	/**
	 * Must match the interpreter's prompt exactly: run asserts the output starts with it, so a
	 * changed prompt fails every test.
	 */
	static final String PROMPT = "Enter the program file name: ";

	/**
	 * Each test gets its own directory, so the fixed name p.txt never collides.
	 */
	@TempDir
	Path dir;

	/**
	 * Runs ZeroAddress in a child JVM as a user does, giving it the file's path on standard input,
	 * and returns the lines it printed after the prompt, joined by single spaces.
	 */
	static String run(Path file, int status) throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child reuses the test classpath to load ZeroAddress; stderr is inherited so errors
		// stay out of the captured stdout.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ZeroAddress")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Closing stdin sends end of file, so a child reading past the one line is not left
		// blocked.
		try (OutputStream stdin = process.getOutputStream())
		{
			stdin.write((file + "\n").getBytes(StandardCharsets.UTF_8));
		}
		// Stdout is drained before waitFor so the child cannot stall on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(status, process.waitFor());
		assertTrue(out.startsWith(PROMPT), out);
		// For example "Enter the program file name: 4\n-6\n" becomes "4 -6".
		return String.join(" ", out.substring(PROMPT.length()).lines().toList());
	}

	/** Writes the program to a temporary file and runs it, expecting status 0. */
	String run(String program) throws Exception
	{
		return run(Files.writeString(dir.resolve("p.txt"), program), 0);
	}

	@Test
	void arithmeticTakesSecondFromTopOpTop() throws Exception
	{
		// Second from top op top: 7+-3=4, 4-10=-6, -6*-2=12, 12/5=2, then b=2 and 17%2=1.
		assertEquals("4 -6 12 2 1", run("""
				a 1 7
				b 1
				END
				PUSH a
				PUSH -3
				ADD
				PRNT
				PUSH 10
				SUB
				PRNT
				PUSH -2
				MUL
				PRNT
				PUSH 5
				DIV
				PRNT
				POP b
				PUSH 17
				PUSH b
				REM
				PRNT
				STOP
				END
				"""));
	}

	@Test
	void declarationsFillZerosAndPointersHoldAddresses() throws Exception
	{
		// arr holds 5, 6 and a filled 0; p+1 past arr reaches last, so POPI replaces 9 with 42.
		assertEquals("0 5 0 42", run("""
				s 1
				arr 3 5 6
				last 1 9
				p 1 arr
				END
				PUSH s
				PRNT
				POP s
				PUSHI p
				PRNT
				POP s
				PUSH p
				PUSH 2
				ADD
				POP p
				PUSHI p
				PRNT
				POP s
				PUSH p
				PUSH 1
				ADD
				POP p
				PUSH 42
				POPI p
				PUSH last
				PRNT
				STOP
				END
				"""));
	}

	@Test
	void labelsAndBranchesPopTheTestedValue() throws Exception
	{
		// 7 stays beneath everything; it is on top at the end only if every branch popped.
		assertEquals("3 2 1 7", run("""
				i 1 3
				END
				PUSH 7
				PUSH 0
				BEQZ b1
				GOTO bad
				b1: PUSH 1
				BEQZ bad
				PUSH -1
				BGEZ bad
				PUSH 0
				BGEZ b2
				GOTO bad
				b2: PUSH 5
				BLTZ bad
				PUSH -5
				BLTZ loop
				GOTO bad
				loop: PUSH i
				PRNT
				PUSH 1
				SUB
				POP i
				PUSH i
				BNEZ loop
				PUSH 1
				BNEZ end
				bad: PUSH 99
				PRNT
				end: PRNT
				STOP
				END
				"""));
	}

	/**
	 * f(3,4): 1, 5, 18, 58; JR 2 drops both arguments, leaving 7.
	 */
	@Test
	void subroutinesRecurseWithFramesLocalsAndDroppedArguments() throws Exception
	{
		// f(a, n) = f(a, n-1) * a + n, f(a, 0) = 0; the local keeps n across the recursive call.
		assertEquals("58 7", run("""
				r 1
				END
				PUSH 7
				PUSH 3
				PUSH 4
				JNS f
				PUSH r
				PRNT
				POP r
				PRNT
				STOP
				f: PUSH FP
				MOVE
				ISP 1
				PUSH FP-2
				POP FP+1
				PUSH FP-2
				BEQZ base
				PUSH FP-3
				PUSH FP-2
				PUSH 1
				SUB
				JNS f
				PUSH r
				PUSH FP-3
				MUL
				PUSH FP+1
				ADD
				POP r
				GOTO done
				base: PUSH 0
				POP r
				done: ISP -1
				POP FP
				JR 2
				END
				"""));
	}

	@Test
	void readTakesInputInOrderAndStopEndsTheRun() throws Exception
	{
		// Inputs 10 and -3; TOP stores 10 without popping, giving 20, then -3+20=17; the PRNT
		// after STOP never runs.
		assertEquals("-3 10 20 17", run("""
				x 1
				END
				READ
				READ
				PRNT
				SWAP
				PRNT
				TOP x
				PUSH x
				ADD
				PRNT
				ADD
				PRNT
				STOP
				PRNT
				END
				10
				-3
				"""));
	}

	@Test
	void commentsBlankLinesAndMixedWhitespaceAreSkipped() throws Exception
	{
		// Input 3 plus a=4 prints 7.
		assertEquals("7", run("""
				// a program with comments

				a \t 1\t 4\t// a = 4
				  \t
				END
				\t  READ  // the input
				  \tPUSH \t a
				sum:\tADD\t\t// labelled
				  PRNT \t
				\t STOP
				END

				 3 \t// the input
				"""));
	}

	@Test
	void missingProgramFileIsReported() throws Exception
	{
		// A missing file prints the message and exits with status 1.
		assertEquals("An error occurred.", run(dir.resolve("missing.txt"), 1));
	}
}
