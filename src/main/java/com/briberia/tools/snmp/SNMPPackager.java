package com.briberia.tools.snmp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

/**
 * Generates a Java plug-in class for each script file in the given folder.
 * Only files directly inside the folder are processed; subfolders are
 * ignored.
 */
public class SNMPPackager
   {
   // ---------------------------------------------------------------
   // Public methods
   // ---------------------------------------------------------------

   public static void main(String[] args)
      {
      // Two arguments are required: the input folder and the output folder.
      File inputDir = new File(args[0]);
      String outputDir = args[1];
      FileFilter fileFilter =
         new FileFilter()
            {
            public boolean accept(File file)
               {
               return file.isFile();
               }
            };
      // listFiles returns null when the path is not a listable folder.
      File[] children = inputDir.listFiles(fileFilter);

      // The given path could not be listed as a folder...
      if (children == null)
         {
         return;
         }

      for (int i = 0; i < children.length; i++)
         {
         String name = children[i].toString();
         String fileSeparator = "";
         String filename = "";
         if (name.indexOf('/') >= 0)
            {
            // The class name is the file name before its last '.', if any, e.g. "in/foo.js" gives
            // foo. It also becomes PLUGIN_NAME.
            filename = StringUtils.substringBeforeLast(name.substring(name.lastIndexOf('/') + 1), ".");
            fileSeparator = "/";
            }
         else
            {
            if (name.indexOf('\\') >= 0)
               {
               filename = StringUtils.substringBeforeLast(name.substring(name.lastIndexOf('\\') + 1), ".");
               fileSeparator = "\\";
               }
            else
               {
               // This returns from main, so files after this one are not processed.
               System.out.println("ERROR in path handling...");
               return;
               }
            }

         if (name == null || name.trim().length() <= 0)
            {
            System.out.println("ERROR: We must have a valid name!");
            return;
            }

         // Get first the JavaScript to insert inside the code... we start by
         // open a data stream on the JavaScript file to read it line by
         // line...
         StringBuffer script = new StringBuffer();
         try
            {
            FileInputStream fstream = new FileInputStream(name);
            BufferedReader instream = new BufferedReader(new InputStreamReader(fstream));
            String line;
            while ((line = instream.readLine()) != null)
               {
               // readLine drops the line terminator and '\n' is added back, so every line ends in
               // '\n' and no '\r' remains to escape.
               script.append(line).append('\n');
               }
            instream.close();
            }
         catch (Exception e)
            {
            System.out.println("ERROR reading the input file");
            // A read failure stops the whole run, unlike a write failure below.
            return;
            }

         // Get the first part of the class definition up to the variable
         // where we will store the Plug-In Java Script code...
         String source =
            "/*\n"
               + " */\n"
               + "package com.briberia.icontrol.snmp.plugin;\n"
               + "\n"
               + "import org.mozilla.javascript.Function;\n"
               + "import com.briberia.icontrol.gsm.server.plugins.providers.snmp.BasePlugin;\n"
               + "\n"
               + "\n"
               + "public class "
               + filename
               + " extends BasePlugin {\n"
               + "\n"
               + "   "
               + "public static final String PLUGIN_NAME = \""
               + filename
               + "\";\n"
               + "\n";

         // Insert the JavaScript now; large scripts are appended to a
         // buffer in a static block instead of a single string constant.
         if (script.length() > 60000)
            {
            // A class-file string constant is limited to 65535 bytes. Declaration order sets
            // initialization order: buffer must exist before the static block fills it, and SCRIPT
            // is read only after the block.
            source += "   public static StringBuffer buffer = new StringBuffer();\n" + "   static {\n" + escape2(script.toString()) + "\n   };\n" + "   public static final String SCRIPT = buffer.toString();\n";
            }
         else
            {
            // The literal pieces joined with + still form one compile-time constant, so the size
            // limit applies to the whole script.
            source += "   public static final String SCRIPT =\n" + "      \"" + escape(script.toString()) + "\";\n\n";
            }

         // and finally, close the whole thing up...
         source +=
            "\n"
               + "   static Function function = compileScript(SCRIPT, PLUGIN_NAME);\n"
               + "\n"
               + "\n"
               + "   protected Function getFunction() {\n"
               + "      return function;\n"
               + "   }\n"
               + "}\n";

         // The output uses the same separator character that was found in the input path.
         String outFilename = outputDir + fileSeparator + filename + ".java";

         try (FileWriter fw = new FileWriter(new File(outFilename)))
            {
            fw.write(source);
            fw.flush();
            }
         catch (IOException xcpt)
            {
            // A write failure is only reported; the loop goes on with the next file.
            System.out.println("ERROR writing the output file : " + outFilename);
            }

         }
      }

   public static String escape(String in)
      {
      // escape the backslashes, the quotes, the new lines and the tabs...
      return in.replaceAll("\\\\", "\\\\\\\\").replaceAll("\t", "\\\\t").replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n\" +\n      \"");
      }

   public static String escape2(String in)
      {
      // escape the backslashes, the quotes, the new lines and the tabs...
      return "      buffer.append(\""
         + in.replaceAll("\\\\", "\\\\\\\\").replaceAll("\t", "\\\\t").replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n\");\n      buffer.append(\"")
         + "\");";
      }

   }
