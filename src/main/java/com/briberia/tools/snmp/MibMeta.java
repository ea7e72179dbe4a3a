package com.briberia.tools.snmp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Tool to extract dependency information from MIBs.
 */
public class MibMeta
{
   // MIB grammar keywords and regex
   private static final String MIB_COMMENT = "--";
   /**
    * Matched against the upper-cased line, so any line containing IMPORTS anywhere qualifies,
    * because both ends are open and \W* may match nothing.
    */
   private static final String MIB_IMPORT_REGEX = ".*\\W*IMPORTS\\W*.*";
   private static final String MIB_PRE_TOKEN = "FROM";
   private static final char MIB_LINE_END = ';';

   // Common directory containing RFCs
   private static final String DIR_COMMON = "RFC";

   private static final String EXT_MIB = ".mib";

   private static final String SEP_PATH = "/";
   /**
    * Each character is a separate delimiter, and runs of delimiters collapse, so the split never
    * yields empty tokens.
    */
   private static final String SEP_TEXT = ", \t\n\r\f"; // Java whitespace + commas

   public MibMeta()
      {
      }

   /**
    * Creates a map containing dependency information derived from a 
    * hierarchy of MIB files.<p>
    * 
    * The returned TreeMap is sorted by the key.  Each key is a MIB name and
    * each associated value is an array containing the names MIBs (and RFCs)
    * upon which the key MIB depends.<p>
    * 
    * All array values contained in the Map are the names of the imported MIBs contained
    * in the ASN.1 IMPORTS section of the MIB and stripped of the ".mib" suffix.
    * 
    * @param rootDir directory containing MIBs
    * 
    * @return map containing dependency information
    * 
    * @exception IOException Exception raised during I/O error.
    */
   public TreeMap getDependencyMap( File rootDir ) throws IOException
      {
      // By default, do not search the entire MIB directory hierarchy for imports.
      boolean findAll = 
         Boolean.getBoolean( "icontrol.mib.dependencies.findAll" );
      
      // Boolean.getBoolean is true only when the system property exists and equals "true",
      // ignoring case; an absent property gives false.
      return getDependencyMap( rootDir, findAll );
      }

   /**
    * Creates a map containing dependency information derived from a 
    * hierarchy of MIB files.<p>
    * 
    * The returned TreeMap is sorted by the key.  Each key is a MIB name and
    * each associated value is an array containing the names MIBs (and RFCs)
    * upon which the key MIB depends.<p>
    * 
    * All array values contained in the Map are the names of the imported MIBs contained
    * in the ASN.1 IMPORTS section of the MIB and stripped of the ".mib" suffix.
    * 
    * @param rootDir directory containing MIBs
    * @param findAll if <tt>true</tt>, locate all imports in entire dir structure
    * 
    * @return map containing dependency information
    * 
    * @exception IOException Exception raised during I/O error.
    */
   public TreeMap getDependencyMap( File rootDir, boolean findAll ) throws IOException
      {
      TreeMap map = new TreeMap();
      
      // A missing path or a plain file gives an empty map rather than an error.
      if( !rootDir.isDirectory() )
         return map;

      // Names are relative to rootDir and joined with "/", e.g. "RFC/X.mib", which becomes the key
      // "RFC/X".
      ArrayList list = getChildrenNames( rootDir, ""  );

      Iterator iter = list.iterator();

      while( iter.hasNext() )
         {
         String name = (String)iter.next();
         File file = new File( rootDir, name );

         String[] imports;

         // If the "findAll" flag is set, we will search all MIB directories to find
         // the imports. Otherwise, we will search only the RFC directory and
         // the directory containing the current MIB.
         if( findAll )
            {
            // Searching from the root with an empty prefix makes each found import a path relative
            // to rootDir.
            imports = this.getImportPathNames( new File[]{rootDir}, file, true );
            }
         else
            {
            // Order matters: the MIB's own directory is searched before the RFC directory, and the
            // first directory with a match wins.
            File[] dirs = new File[]
            {
               file.getParentFile(),
               new File( rootDir, DIR_COMMON )
            };
            // A found name is prefixed with the searched directory's path from rootDir, e.g.
            // "acme/sub/Y" or "RFC/Y", and with nothing for rootDir itself.
            String[] paths = new String[]
            {
               name.substring( 0, Math.max( 0, name.lastIndexOf( SEP_PATH ) ) ),
               DIR_COMMON
            };
            imports = this.getImportPathNames( dirs, paths, file );
            }

         // removeEnd is case-sensitive, so a file accepted as "A.MIB" by the lower-case test keeps
         // its suffix in the key.
         map.put( StringUtils.removeEnd( name, EXT_MIB ), imports );
         }
      
      return map;    
      }

   /**
    * Retrieves a list of all MIB names in the supplied directory with
    * the specified path root.  An empty (but non-null) List 
    * is returned if the supplied File is not a directory.<p>
    * 
    * The order of the Strings in the List is not deterministic.
    * Only those names ending with the default MIB suffix are
    * retrieved.
    *
    * @param dir directory containing MIBs
    *
    * @param path root path to prepend to names
    *
    * @return list containing the names of the MIBs contained in the
    * 	specified directory.
    */
   private ArrayList getChildrenNames( File dir, String path )
      {
      ArrayList list = new ArrayList();
      
      if( !dir.isDirectory() )
         return list;

      File[] children = dir.listFiles();

      for( int i = 0; i < children.length; i++ )
         {
         File f = children[i];
         String name = f.getName();
         // Stripping "/" removes the leading separator produced when path is empty, so a top-level
         // "X.mib" stays "X.mib".
         String pathName = 
            StringUtils.strip( new StringBuffer().append( path ).append( SEP_PATH ).append( name ).toString(), SEP_PATH );

         if( f.isDirectory() )
            {
            ArrayList subNames = this.getChildrenNames( f, pathName  );
            list.addAll( subNames );
            }
         else if( name.toLowerCase().endsWith( EXT_MIB ) )
            {
            list.add( pathName );
            }
         }

      return list;
      }

   /**
    * Retrieves a list of import MIBs names for the specified 
    * MIB File.<p>
    * 
    * This is unlike to method <tt>getImportPathNames</tt> 
    * in that the names retrieved from this method are only the names of
    * the imported MIBs within the MIB file -- path information is not
    * prepended to the name.
    * 
    * See method documentation of <tt>getImportString</tt> and
    * <tt>extractImportNames</tt> for more details.
    * 
    * @param file MIB file to retrieve import names for
    * 
    * @return array of import MIB names for the specified MIB file.
    */
   public String[] getImportNames( File file ) throws IOException
      {
      String importString = this.getImportString( file );

      return this.extractImportNames( importString );
      }

   /**
    * Retrieves the names of the specified array of MIBs imported from the 
    * specified root directory.<p>
    * 
    * This is unlike to method <tt>getImportNames</tt>
    * in that the names retrieved from this method are names
    * with path information prepended.
    * 
    * @param dirs array of root directories containing MIB file
    * @param file MIB file to find imports for
    * @param fromRoot <tt>true</tt> if the source is the root of an MIB directory
    * 
    * @return the imported MIB names for the specified MIB file.
    * 
    * @exception IOException Exception raised IO error occurrs.
    */
   public String[] getImportPathNames( File[] dirs, File file, boolean fromRoot ) throws IOException
      {
      String[] paths = new String[dirs.length];

      // Without fromRoot, each directory is taken to lie directly in the root of the MIB directory.
      for( int i = 0; i < dirs.length; i++ )
         paths[i] = fromRoot ? "" : dirs[i].getName();

      return this.getImportPathNames( dirs, paths, file );
      }

   /**
    * Retrieves the names of the MIBs imported by the specified MIB file,
    * each prepended with the path of the directory in which it was found.
    * 
    * @param dirs array of directories containing MIB files
    * @param paths path to prepend to the names found in the directory of the same index
    * @param file MIB file to find imports for
    * 
    * @return the imported MIB names for the specified MIB file.
    * 
    * @exception IOException Exception raised IO error occurrs.
    */
   private String[] getImportPathNames( File[] dirs, String[] paths, File file ) throws IOException
      {
      String[] names = getImportNames( file );

      ArrayList list = new ArrayList();

      for( int i = 0; i < names.length; i++ )
         {
         // Import names come from the MIB text; locateFile compares file names exactly, so the
         // case must match the file on disk.
         String name = new StringBuffer().append( names[i] ).append( EXT_MIB ).toString();

         String fullName = null;
         // Imports that are found in none of the directories are left out, so the result may be
         // shorter than the import list.
         for( int j = 0; j < dirs.length && fullName == null; j++ )
            {
            fullName = this.locateFile( name, dirs[j], paths[j] );
            }

         if( fullName != null )
            list.add( StringUtils.removeEnd( fullName, EXT_MIB ) );
         }

      return (String[])list.toArray( new String[list.size()] );
      }

   /**
    * Retrieves the portion of the specified MIB File containing
    * the import statement.  
    * 
    * In order to guarantee correctness, it is assumed that:
    * <li>The MIB file is a legal ASN.1 MIB file.</li>
    * <li>The import statement is contiguous.</li>
    * <li>Non COMMENT delimited text before and after the 
    * import statement may be ignored.</li>
    * 
    * @param file MIB file to parse
    * 
    * @return import statement contained in the MIB file.
    */
   public String getImportString( File file ) throws IOException
      {
      boolean found = false;
      boolean ended = false;

      StringBuffer buf = new StringBuffer();
      BufferedReader reader = null;

      try
         {
         reader = new BufferedReader( new FileReader( file ) );

         while( !ended )
            {
            String line = reader.readLine();

            if( line == null )
               break;

            // Remove whitespace on both ends
            line = line.trim();

            // If the line is empty or a comment, we will
            // skip over it as it may interfere with regular expressions.
            if( line.length() < 1 || line.startsWith( MIB_COMMENT ) )
               continue;

            // Normalize the line to UPPER case to match the IMPORTS keyword.
            String str = line.toUpperCase();

            // Once IMPORTS is seen the flag stays set; the keyword test uses the upper-cased copy,
            // but the buffer keeps the original case.
            if( !found && str.matches( MIB_IMPORT_REGEX ) )
               found = true;

            if( found )
               {
               // Check to see if we have reached the end of the 
               // import statement
               int idx = line.indexOf( MIB_LINE_END );
               // The first ';' after IMPORTS ends the statement, even on the IMPORTS line itself;
               // any later lines are never read.
               ended = idx >= 0;

               if( ended )
                  line = line.substring( 0, idx );

               // Lines are joined with a space so that tokens at the end of one line and the start
               // of the next do not merge.
               buf.append( line ).append( ' ' );
               }
            }
         }
      finally
         {
         try
            {
            if( reader != null )
               reader.close();
            }
         catch( Exception ignored )
            { }
         }
      // Without an IMPORTS line the result is an empty string, not null.
      return buf.toString();
      }

   /**
    * Extracts the imported MIB names contained in an IMPORTS
    * statement of an ASN.1 MIB.<p>
    * 
    * Each name is the token following a <tt>FROM</tt> keyword.  The format
    * of the specified String is as follows.
    * <blockquote><pre>
    * IMPORTS
    *    MIBName1, MIBName2 
    * FROM OTHER-NAME-MIB MIBName3 FROM DIFFERENT-NAME-MIB;
    * </pre></blockquote>
    * 
    * Delimiter characters are whitespace and commas.
    * 
    * @param str the ASN.1 <tt>IMPORTS</tt> statement containing
    * 	the import MIB name.
    * 
    * @return a list of MIB names extracted from the ASN.1 IMPORTS
    * 	statement.
    */
   public String[] extractImportNames( String str )
      {
      String prevToken = null;

      ArrayList list = new ArrayList();

      String[] tokens = StringUtils.split( str, SEP_TEXT );
      
      for( int i = 0; i < tokens.length; i++ )
         {
         // Only the token after FROM, matched ignoring case, is kept. "IMPORTS a, b FROM X-MIB c
         // FROM Y-MIB" gives [X-MIB, Y-MIB]. A trailing FROM adds nothing, and duplicates are
         // kept.
         if( MIB_PRE_TOKEN.equalsIgnoreCase( prevToken ) )
            list.add( tokens[i] );

         prevToken = tokens[i];
         }

      return (String[])list.toArray( new String[list.size()] );
      }

   /**
    * Finds the fully qualified path of the specified MIB name.  Uses
    * depth first search method.
    * 
    * @param name name of file
    * @param rootDir the directory where to start looking for the MIB file.
    * @param path path to prepend to the located name
    *
    * @return the location of the named file, <tt>null</tt> if no file found.
    */
   public String locateFile( String name, File rootDir, String path )
      {
      if( !rootDir.isDirectory() )
         return null;

      String result = null;

      // Depth first in listFiles order, which is unspecified, so an earlier subdirectory holding
      // the name can win over a file further down in this directory.
      File[] entries = rootDir.listFiles();

      for( int i = 0; i < entries.length; i++ )
         {
         File f = entries[i];

         if( !f.isDirectory() && f.getName().equals( name ) )
            {
            result = StringUtils.strip( new StringBuffer().append( path ).append( SEP_PATH ).append( name ).toString(), SEP_PATH );
            }
         else if( f.isDirectory() )
            {
            String newPath = 
               StringUtils.strip( new StringBuffer().append( path ).append( SEP_PATH ).append( f.getName() ).toString(), SEP_PATH );

            result = this.locateFile( name, f, newPath );
            }

         // The first match ends the search; a null result from a subdirectory lets the loop
         // continue.
         if( result != null )
            break;
         }

      return result;
      }

   private static void printDependencies( MibMeta mibMeta, File file ) throws IOException
      {
      if( file.isDirectory() )
         {
         TreeMap map = mibMeta.getDependencyMap( file );

         Set keys = map.keySet();

         Iterator iter = keys.iterator();
         while( iter.hasNext() )
            {
            String name = (String)iter.next();
            String[] imports = (String[])map.get( name );
            
            String value;
            
            // We will enclose each import name in brackets (${xxx}) unless
            // we are doing dependency resolution.
            if( !Boolean.getBoolean( "icontrol.mib.dependencies.autoResolution" ) )
               {
               for( int i = 0; i < imports.length; i++ )
                  {
                  imports[i] = 
                     new StringBuffer().append( "${" ).append( imports[i] ).append( "}" ).toString();
                  }
               value = 
                  new StringBuffer().append( name ).append( ' ' ).append( StringUtils.join( imports, ' ' ) ).toString();
               }
            else
               value = StringUtils.join( imports, ' ' );

            System.out.println( new StringBuffer().append( name ).append( " = " ).append( value ).toString() );
            }
         }
      else
         {
         String[] names = mibMeta.getImportNames( file );

         // A plain file argument prints only its bare import names, e.g. {X-MIB,Y-MIB}.
         System.out.println( ArrayUtils.toString( names ) );
         }
      }

   public static void main( String[] args ) throws IOException
      {
      // With no arguments nothing is printed; each argument is then handled on its own.
      if( args.length < 1 )
         return;

      MibMeta mibMeta = new MibMeta();

      for( int i = 0; i < args.length; i++ )
         {
         File file = new File( args[i] );

         printDependencies( mibMeta, file );
         }
      }
}
