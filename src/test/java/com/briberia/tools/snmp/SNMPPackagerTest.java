/*
 * Checks SNMPPackager.main, which turns each .js script directly inside an input folder into a
 * Java class in an output folder. System.out is captured so that error messages can be compared.
 * The tests cover how the script is wrapped and escaped and how a very large script is stored.
 * They also cover the difference between a missing input folder, which is silent, and a missing
 * output folder, which reports each file it could not write.
 */
package com.briberia.tools.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SNMPPackagerTest
   {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private final ByteArrayOutputStream out = new ByteArrayOutputStream();
   private PrintStream stdout;

   @Before
   public void captureOut()
      {
      stdout = System.out;
      System.setOut(new PrintStream(out, true));
      }

   @After
   public void restoreOut()
      {
      System.setOut(stdout);
      }

   private static void write(File file, String text) throws IOException
      {
      Files.write(file.toPath(), text.getBytes("UTF-8"));
      }

   private static String read(File file) throws IOException
      {
      return new String(Files.readAllBytes(file.toPath()), "UTF-8");
      }

   @Test
   public void writesOneClassPerTopLevelScript() throws IOException
      {
      File in = tmp.newFolder("in");
      File outDir = tmp.newFolder("out");
      // The script holds a quote, a backslash, a tab and two lines. The expected source escapes
      // each of these and emits one literal per input line, ending in \n. The literals are joined
      // with + and the chain closes with an empty "".
      write(new File(in, "Hello.js"), "var s = \"a\\b\";\n\treturn s;\n");
      write(new File(in, "Other.js"), "x();\n");
      // A script in a subfolder must not be packaged, so only two classes are expected.
      new File(in, "sub").mkdir();
      write(new File(in, "sub/Nested.js"), "y();\n");

      SNMPPackager.main(new String[] {in.getPath(), outDir.getPath()});

      String[] names = outDir.list();
      Arrays.sort(names);
      assertEquals("[Hello.java, Other.java]", Arrays.toString(names));
      String source = read(new File(outDir, "Hello.java"));
      assertTrue(source.contains("public class Hello extends BasePlugin {"));
      assertTrue(source.contains("PLUGIN_NAME = \"Hello\";"));
      assertTrue(source, source.contains(
         "public static final String SCRIPT =\n"
            + "      \"var s = \\\"a\\\\b\\\";\\n\" +\n"
            + "      \"\\treturn s;\\n\" +\n"
            + "      \"\";"));
      }

   @Test
   public void largeScriptIsAppendedToBufferInStaticBlock() throws IOException
      {
      File in = tmp.newFolder("in");
      File outDir = tmp.newFolder("out");
      StringBuilder script = new StringBuilder();
      // Each line is about 28 characters, so 3000 lines total roughly 84,000. That is well past
      // the 65535-byte limit on a single class-file string constant.
      for (int i = 0; i < 3000; i++)
         {
         script.append("var line").append(i).append(" = \"0123456789\";\n");
         }
      write(new File(in, "Big.js"), script.toString());

      SNMPPackager.main(new String[] {in.getPath(), outDir.getPath()});

      String source = read(new File(outDir, "Big.java"));
      int buffer = source.indexOf("public static StringBuffer buffer = new StringBuffer();");
      int block = source.indexOf("static {\n      buffer.append(\"var line0 = \\\"0123456789\\\";\\n\");");
      int constant = source.indexOf("public static final String SCRIPT = buffer.toString();");
      // The buffer must be declared before the static block, and the block before SCRIPT. Static
      // initializers run in textual order, so SCRIPT must read a buffer that is already filled.
      assertTrue(source, 0 <= buffer && buffer < block && block < constant);
      assertTrue(source.contains("buffer.append(\"var line2999 = \\\"0123456789\\\";\\n\");"));
      }

   @Test
   public void missingFoldersWriteNothingAndReportEachFailedWrite() throws IOException
      {
      File in = tmp.newFolder("in");
      File outDir = tmp.newFolder("out");
      SNMPPackager.main(new String[] {new File(in, "none").getPath(), outDir.getPath()});
      // A missing input folder writes no files and prints nothing.
      assertEquals(0, outDir.list().length);
      assertEquals("", out.toString());

      write(new File(in, "A.js"), "a();\n");
      write(new File(in, "B.js"), "b();\n");
      // The output folder does not exist, so every write fails. One error line is expected per
      // script.
      String missing = new File(outDir, "none").getPath();
      SNMPPackager.main(new String[] {in.getPath(), missing});

      String[] lines = out.toString().split("\n");
      // The lines are sorted before comparing because the order in which the scripts are listed is
      // not fixed.
      Arrays.sort(lines);
      assertEquals(Arrays.toString(new String[] {
         "ERROR writing the output file : " + missing + "/A.java",
         "ERROR writing the output file : " + missing + "/B.java"}), Arrays.toString(lines));
      }
   }
