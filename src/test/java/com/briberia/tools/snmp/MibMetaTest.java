/*
 * Checks what MibMeta prints by building a temporary folder tree of stub MIB modules and capturing
 * standard output. Setup redirects System.out into a buffer and writes modules whose IMPORTS name
 * modules that exist, exist twice in different folders, are commented out, are absent, or live in
 * another folder. Each test runs main on the folder, with or without the two system properties
 * set, or on single files, and compares the printed text. Teardown restores stdout and clears both
 * properties so no test leaks state into the next.
 */
package com.briberia.tools.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MibMetaTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private final ByteArrayOutputStream out = new ByteArrayOutputStream();
   private PrintStream stdout;
   private File root;

   @Before
   public void setUp() throws IOException
      {
      stdout = System.out;
      System.setOut( new PrintStream( out, true ) );

      root = tmp.newFolder( "mibs" );
      mib( "RFC/SNMPv2-SMI", "" );
      mib( "RFC/SNMPv2-TC", "" );
      // A second SNMPv2-TC lets the expected output show that ACME-MIB is matched to the copy in
      // its own acme folder, not the RFC one.
      mib( "acme/SNMPv2-TC", "" );
      mib( "acme/ACME-BASE-MIB", "IMPORTS enterprises FROM SNMPv2-SMI;\n" );
      // The line starting with -- is a MIB comment, so OLD-MIB must never appear. NOWHERE-MIB has
      // no file, and ZETA-MIB sits in another folder.
      mib( "acme/ACME-MIB",
           "IMPORTS\n"
         + "   enterprises FROM SNMPv2-SMI\n"
         + "-- old FROM OLD-MIB\n"
         + "   DisplayString FROM SNMPv2-TC\n"
         + "   acmeBase FROM ACME-BASE-MIB\n"
         + "   gone FROM NOWHERE-MIB\n"
         + "   zetaRoot FROM ZETA-MIB;\n" );
      mib( "zeta/ZETA-MIB", "" );
      }

   @After
   public void tearDown()
      {
      System.setOut( stdout );
      // Both properties are cleared here as well, so a failed assertion that stops a test early
      // cannot leave them set for later tests.
      System.clearProperty( "icontrol.mib.dependencies.autoResolution" );
      System.clearProperty( "icontrol.mib.dependencies.findAll" );
      }

   private void mib( String name, String imports ) throws IOException
      {
      File file = new File( root, name + ".mib" );
      file.getParentFile().mkdirs();
      // The module name comes from the file name, so "acme/ACME-MIB.mib" gets the header "ACME-MIB
      // DEFINITIONS".
      String module = file.getName().replace( ".mib", "" );
      String text = module + " DEFINITIONS ::= BEGIN\n" + imports + "END\n";
      Files.write( file.toPath(), text.getBytes( "UTF-8" ) );
      }

   @Test
   public void printsOneDependencyLinePerMibOfAFolder() throws IOException
      {
      // Names found from a MIB in the root or two levels down are paths from the root too.
      mib( "TOP-MIB", "IMPORTS a FROM SUB-TC b FROM SNMPv2-SMI;\n" );
      mib( "acme/sub/SUB-MIB", "IMPORTS a FROM SUB-TC;\n" );
      mib( "acme/sub/SUB-TC", "" );
      MibMeta.main( new String[]{ root.getPath() } );

      // Lines are sorted by relative path with uppercase before lowercase, and a module with no
      // resolved imports keeps a trailing space. ACME-MIB lists neither NOWHERE-MIB nor ZETA-MIB
      // here.
      assertEquals( "RFC/SNMPv2-SMI = RFC/SNMPv2-SMI \n"
         + "RFC/SNMPv2-TC = RFC/SNMPv2-TC \n"
         + "TOP-MIB = TOP-MIB ${acme/sub/SUB-TC} ${RFC/SNMPv2-SMI}\n"
         + "acme/ACME-BASE-MIB = acme/ACME-BASE-MIB ${RFC/SNMPv2-SMI}\n"
         + "acme/ACME-MIB = acme/ACME-MIB ${RFC/SNMPv2-SMI} ${acme/SNMPv2-TC} ${acme/ACME-BASE-MIB}\n"
         + "acme/SNMPv2-TC = acme/SNMPv2-TC \n"
         + "acme/sub/SUB-MIB = acme/sub/SUB-MIB ${acme/sub/SUB-TC}\n"
         + "acme/sub/SUB-TC = acme/sub/SUB-TC \n"
         + "zeta/ZETA-MIB = zeta/ZETA-MIB \n", out.toString() );
      }

   @Test
   public void propertiesDropBracketsAndSearchAllFolders() throws IOException
      {
      System.setProperty( "icontrol.mib.dependencies.autoResolution", "true" );
      MibMeta.main( new String[]{ root.getPath() } );
      assertTrue( out.toString(), out.toString().contains(
         "acme/ACME-MIB = RFC/SNMPv2-SMI acme/SNMPv2-TC acme/ACME-BASE-MIB\n" ) );

      // The buffer is reset so the next assertions see only the second run's output.
      out.reset();
      System.clearProperty( "icontrol.mib.dependencies.autoResolution" );
      // With findAll, ZETA-MIB is found in the zeta folder and added after ACME-BASE-MIB. The
      // missing and commented-out modules still never appear.
      System.setProperty( "icontrol.mib.dependencies.findAll", "true" );
      MibMeta.main( new String[]{ root.getPath() } );
      String text = out.toString();
      assertTrue( text, text.contains( " ${acme/ACME-BASE-MIB} ${zeta/ZETA-MIB}\n" ) );
      assertTrue( text, !text.contains( "NOWHERE" ) && !text.contains( "OLD-MIB" ) );
      }

   @Test
   public void printsImportedModulesOfOneFile() throws IOException
      {
      // With file arguments, each file prints its imported module names in order inside braces.
      // This includes the unresolved NOWHERE-MIB but not the commented OLD-MIB, and a file without
      // IMPORTS prints {}.
      MibMeta.main( new String[]{ new File( root, "acme/ACME-MIB.mib" ).getPath(),
                                  new File( root, "zeta/ZETA-MIB.mib" ).getPath() } );

      assertEquals( "{SNMPv2-SMI,SNMPv2-TC,ACME-BASE-MIB,NOWHERE-MIB,ZETA-MIB}\n{}\n", out.toString() );
      }
}
