/*
 * Stores many named byte blobs in one indexed file and reads them back by name. A reader instance
 * finds the file by searching classpath resources, the program directory, a jar there and then the
 * classpath. It reads a fixed header, a varint index and a table of length-prefixed names, then
 * serves each member on demand by seeking a shared RandomAccess and, where flagged, inflating gzip
 * data. A writer instance, made by create, collects entries through addPdsEntry and addPdsLink and
 * must end with saveChanges, which sorts names, compresses blobs, lays out offsets and writes
 * header, index, names and data in that order. Lookups rely on names being stored in the
 * signed-byte order byteCompare defines, so getPdsIndex can binary-search them.
 */
package com.qualabex.xmlconverter.utilities;

import com.qualabex.xmlconverter.adapter.edi.MessageDefinition;
import com.qualabex.xmlconverter.adapter.edi.SegmentDefinition;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.PdsSearchException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PdsFile
{
   /**
    * Target path when writing; when reading, the last path tried or found during the search, used
    * in messages through pdsPath.
    */
   private File m_pdsFile;
   /**
    * Shared read handle; every member read seeks it inside a block synchronized on this object, so
    * concurrent readers don't interleave a seek with another read.
    */
   private RandomAccess m_pdsStream;
   /**
    * InputStream view of m_pdsStream at its current position, needed because GZIPInputStream only
    * accepts an InputStream.
    */
   private InputStream m_pdsInputStream;
   private int m_version;
   /**
    * Number of live entries: members read from the header when reading, or entries added so far
    * when writing; close() sets it to 0.
    */
   private int m_entriesUsed;
   private int m_storedNameLength;
   private int m_storedIndexLength;
   /**
    * Absolute byte offset where member data begins, just after the names table; stored member
    * offsets are relative to it.
    */
   private int m_dataStart;
   /**
    * Per entry, the data offset relative to m_dataStart, except for a duplicate entry, where it
    * holds the index of the entry whose data it shares.
    */
   private int m_dataOffset[];
   /**
    * Per entry, the offset in m_names of that name's length byte.
    */
   private int m_nameOffset[];
   /**
    * Per entry flag byte: bit 0x80 gzip, 0x40 duplicate, 0x20 binary, and the low five bits a
    * line-count bucket.
    */
   private byte m_dataFlags[];
   private byte m_names[];
   /**
    * Write-side entries in insertion order until saveChanges trims and sorts the array.
    */
   private PdsEntry m_entries[];
   /**
    * Serialized index bytes built by deflateIndexAndNames and written verbatim by
    * writeIndexAndNames.
    */
   private byte m_storedIndex[];
   /**
    * Written after the magic; readVersion rejects any file whose version byte differs.
    */
   private static final byte PDS_VERSION = 0x11;
   /**
    * Read and written as four big-endian bytes at offset 0; a mismatch makes readMagic throw.
    */
   public static final int PDS_MAGIC = 0x7badf00d;
   /**
    * Upper bound on name length, so the single length byte before each name stays non-negative as
    * a signed byte.
    */
   public static final int PDS_MAXNAME = 0x7f;
   public static final int PDS_DEFAULT_SIZE = 5000;
   /**
    * NOT_COMPRESSED below is the mask that clears this bit while keeping the other flag bits.
    */
   private static final int IS_COMPRESSED = 0x80;
   private static final int NOT_COMPRESSED = 0x7f;
   private static final byte IS_DUPLICATE = 0x40;
   private static final byte IS_BINARY = 0x20;
   /**
    * Low five bits hold ceil(lines/8) capped at 31; getEntryCount multiplies it back by 8.
    */
   private static final byte COUNT_MASK = (byte)0x1f;
   /**
    * Five 7-bit groups give 35 bits, enough for any non-negative int in writeVInt.
    */
   private static final int VBYTES = 5;

   /**
    * Starts a writer with room for 5000 entries; no stream is opened.
    */
   private PdsFile()
   {
      m_version = PDS_VERSION;
      m_entries = new PdsEntry[PDS_DEFAULT_SIZE];
   }

   /**
    * Create a PdsFile for writing,
    * Constructing the PdsFile does not create the underlying file.
    * It will be created when saveChanges() is called.
    */
   public static PdsFile create(File fInfo)
   {
      // Only the target path is set; any existing file there is deleted and rewritten when
      // saveChanges runs.
      PdsFile pdsFile = new PdsFile();
      pdsFile.m_pdsFile = fInfo;
      return pdsFile;
   }

   /**
    * Package-level access to PdsFiles for reading directly from a File,
    * bypassing the normal search, e.g. try EDI.jar.
    */
   PdsFile(File f) throws IOException
   {
      // Initialize a RandomAccess object to read the indicated File.
      String errorName = f.getPath();
      try
      {
         // A missing file is reported as a ConverterException naming the path instead of a
         // FileNotFoundException.
         m_pdsStream = new FileRandomAccess(f);
      } catch (java.io.FileNotFoundException e) {
         throw new ConverterException(Translate.format("adapter.file!13", errorName));
      }
      m_pdsFile = f;
      // Wrap the pdsStream with an InputStream in order to satisfy gzip requirements.
      m_pdsInputStream = new RamacToInputStream( m_pdsStream );

      try
      {
         // The header must be read first because it supplies the entry count and the index and
         // name lengths; on failure the stream is closed so the file handle is not left open while
         // the exception propagates.
         readHeader();
         readIndexAndNames();
      }
      catch (IOException e)
      {
         try { m_pdsStream.close(); } catch (IOException ignore) { }
         throw e;
      }
   }

   /**
    * Adapts the shared RandomAccess to InputStream without owning it: reads advance the same file
    * pointer, and close() does nothing, so closing a GZIPInputStream built on it leaves
    * m_pdsStream open for later members.
    */
   private class RamacToInputStream extends InputStream
   {
      private RandomAccess m_ramac;
      public RamacToInputStream(RandomAccess ramac)
      {
         m_ramac = ramac;
      }
      public int read() throws IOException
      {
         return m_ramac.read();
      }
      public int available() throws IOException
      {
         // Bytes remaining from the current pointer, with both values truncated to int.
         return (int)m_ramac.length() - (int)m_ramac.getFilePointer();
      }
      public void close()
      {
      }
      public boolean markSupported()
      {
         return false;
      }
      public int read(byte[] buf) throws IOException
      {
         return m_ramac.read(buf);
      }
      public int read(byte[] buf, int offset, int length) throws IOException
      {
         return m_ramac.read(buf, offset, length);
      }
   }

   /**
    * Public constructor - searches the classpath for a pds file with the given name
    */
   public PdsFile(String name) throws IOException
   {
      // First try getResource to find the file, 
      // because if found this will not generate any pds search log.
      InputStream resource = locatePdsResourceAsStream(name);
      // A resource stream is copied fully into memory and closed, and the copy serves all reads;
      // m_pdsFile stays null on this path, so messages use the generic label from pdsPath.
      if (resource != null)
      {
         try
         {
            m_pdsStream = new BufferedRandomAccess(resource);
         }
         finally
         {
            try { resource.close(); } catch (java.io.IOException ignore) { }
         }
         m_pdsInputStream = new RamacToInputStream( m_pdsStream );
         readHeader();
         readIndexAndNames();
         return;
      }

      // Collects a readable trail of every attempt, logged on success or carried by the exception
      // on failure.
      LinkedList<String> searchList = new LinkedList<String>();

      searchList.add("Searching for "+name+" tables.");

      String bindir = null;
      try
      {
         bindir = FileHelpers.getBinDir();
      }
      // catch any errors.  If this fails we can still try to parse the classpath.
      catch ( Exception ignore )
      {
      }

      // There are three steps that we go through to find the pds
      //    1. look in the program directory.
      //    2. look in EDI.jar in the program directory.
      //    3. ask ClassLoader.getResource to find the pds somehow.

      searchList.addAll(FileHelpers.getBinDirSearchList());

      try
      {
         // try opening bin/EDI/pdsName
         boolean found =
            bindir != null
               &&
            canOpen(bindir, name, ".pds", searchList);

         // Each step runs only if all earlier ones failed, because || short-circuits; the
         // successful step leaves m_pdsStream and m_pdsFile set for what follows.
         found = found
            ||
            (
               bindir != null
                  &&
               tryEDI(bindir, name, searchList)
            );

         found = found || tryClasspath(name, searchList);
         // When no step succeeds this exception is caught below, logged and rethrown unchanged.
         if (!found)
            throw new PdsSearchException(
               Translate.format("adapter.file!13", name+" tables"),
               searchList);

         searchList.add(name+" tables were found in \""+m_pdsFile.getPath()+"\"");
         // The wrapper is built only now because m_pdsStream is assigned inside whichever search
         // step succeeded.
         m_pdsInputStream = new RamacToInputStream( m_pdsStream );
         readHeader();
         readIndexAndNames();
         // Logged only after the header and index parse, so a file that fails to parse gets the
         // severe log instead.
         writeConfigLog(searchList);
      }
      catch (Exception t)
      {
         writeSevereLog(searchList, t);
         // Closes whatever stream a search step opened, since this instance will not be returned.
         if (m_pdsStream != null)
            try { m_pdsStream.close(); } catch (IOException ignore) { }
         // A search exception passes through as is; any other failure is wrapped together with the
         // search trail and the cause.
         if (t instanceof PdsSearchException)
            throw (PdsSearchException)t;
         throw new PdsSearchException(
            Translate.format("adapter.file!13", name+" tables"),
            searchList,
            t);
      }
   }

   /**
    * Searches for a pds without requiring an actual PdsFile object.
    */
   public static boolean findPdsFile(String name) throws IOException
   {
      boolean found;
      String bindir = null;
      LinkedList<String> searchList = new LinkedList<String>();
      searchList.add("Searching for "+name+" tables.");

      try
      {
         bindir = FileHelpers.getBinDir();
      }
      // catch any errors.  If this fails we can still try to parse the classpath.
      catch ( Exception ignore )
      {
      }

      searchList.addAll(FileHelpers.getBinDirSearchList());

      // A throwaway instance gives the search methods somewhere to store the stream; its header is
      // never read, so a found file is not checked for magic number or version.
      PdsFile dummy = new PdsFile();
      try
      {
         // try opening bin/EDI/pdsName
         found =
            bindir != null
               &&
            dummy.canOpen(bindir, name, ".pds", searchList);

         found = found
            ||
            (
               bindir != null
                  &&
               dummy.tryEDI(bindir, name, searchList)
            );

         found = found
            ||
            dummy.tryClasspath(name, searchList);

         // Only a successful step leaves an open stream, so it is closed here before reporting.
         if (found)
            dummy.m_pdsStream.close();

         return found;
      }
      catch (Exception t)
      {
         dummy.writeSevereLog(searchList, t);
         if (t instanceof PdsSearchException)
            throw (PdsSearchException)t;
         throw new PdsSearchException(
            Translate.format("adapter.file!13", name+" tables"),
            searchList,
            t);
      }
   }

   /**
    * Writes the PDS search log once if the logger has an explicit level set;
    * else the search log is suppressed.
    */
   private void writeConfigLog(List<String> messages)
   {
      // doInfoLogging is static, so clearing it limits the info log to the first successful search
      // in the process, across all instances.
      if (doInfoLogging)
      {
         String logMsg = PdsSearchException.buildCompleteMessage("pds search log:", messages);
         logger.info(logMsg);
         doInfoLogging = false;
      }
   }

   private void writeSevereLog(List<String> messages, Throwable t)
   {
      String logMsg;
      // A PdsSearchException is logged by its message alone; any other throwable gets the search
      // trail appended after its message.
      if (t instanceof PdsSearchException)
         logMsg = t.getMessage();
      else
         logMsg = PdsSearchException.buildCompleteMessage(
            t.getMessage() + "\npds search log:",
            messages);
      logger.severe(logMsg);
   }


   /**
    * Tries to open the file, returns true if successful, else returns false.
    * Also adds informative message to the PdsSearchException.
    */
   protected boolean canOpen(String bindir, String name, String extension, LinkedList<String> searchList)
   {
      // The attempted path stays in m_pdsFile even when opening fails, so later messages see the
      // latest candidate.
      m_pdsFile = new File(bindir, name+extension);
      try
      {
         searchList.add("Trying to open \""+m_pdsFile.getPath()+"\"");
         m_pdsStream = new FileRandomAccess(m_pdsFile);
      }
      catch (Exception e)
      {
         searchList.add(e.getMessage());
         return false;
      }
      return true;
   }

   protected boolean tryEDI(String bindir, String name, LinkedList<String> searchList)
   {
      ZipFile zipFile = null;

      // Looks for name.pds inside EDI.jar in the program directory.
      m_pdsFile = new File(bindir, "EDI.jar");
      searchList.add("Opening jar file: \""+m_pdsFile.getPath()+"\"");
      try
      {
         zipFile = new ZipFile(m_pdsFile);
      }
      catch (java.io.IOException e)
      {
         searchList.add("Unable to open the jar file: "+e.getMessage());
         return false;
      }

      // On success the jar stays open because m_pdsStream reads through it; only a miss closes it.
      if (openZipFile(zipFile, name + ".pds", searchList))
         return true;
      // we didn't find the needed file in the zip.  close it and move on.
      zipFile.close();
      return false;
   }

   protected boolean openZipFile(ZipFile zipFile, String fullName, LinkedList<String> searchList)
   {
      try
      {
         // Any IOException from locating the entry or getting its reader counts as a miss, with
         // its message added to the trail.
         zipFile.seekToExistingEntry(fullName);
         searchList.add("Found "+fullName+" in EDI.jar");
         m_pdsStream = zipFile.getRamac();
      }
      catch (IOException e)
      {
         searchList.add(e.getMessage());
         return false;
      }
      return true;
   }

   protected boolean tryClasspath(String name, LinkedList<String> searchList)
   {
      // If we got here, we're looking for the file elsewhere in the classpath.
      URL url = null;
      try
      {
         searchList.add("Checking the classpath with ClassLoader.getResource: "+name+".pds");
         // locatePdsResource tries the library-folder paths and then the bare name, returning the
         // first hit or null.
         url = locatePdsResource(name);
         if (url == null)
            searchList.add(name+".pds was not found in the classpath.");
      }
      catch (Exception e)
      {
         searchList.add("Exception from getResource: "+e.getMessage());
      }
      if (url != null)
      {
         searchList.add("Found "+name+".pds resource in "+url);
         // The URL is reduced to its container, a plain file or a jar, because the member is then
         // opened through FileRandomAccess or ZipFile rather than through the URL itself.
         FileHelpers.Container pds = FileHelpers.getContainerFromUrl(url);
         m_pdsFile = new File(pds.getPath());
         try
         {
            if (!pds.isJar())
            {
               // The resource appears to be a plain file, so open it directly.
               searchList.add(name+".pds appears to be a file, attempting to open it as a .pds file");
               m_pdsStream = new FileRandomAccess(m_pdsFile);
               return true;
            }
            else
            {
               searchList.add("Opening jar file: \""+m_pdsFile.getPath()+"\"");
               ZipFile zipFile = new ZipFile(m_pdsFile);
               if (openZipFile(zipFile, name+".pds", searchList))
               {
                  // The container that held the member is passed to FileHelpers.binDirHint only
                  // after a successful open.
                  FileHelpers.binDirHint(pds);
                  return true;
               }
               // we didn't find the needed file in the zip.  close it and move on.
               zipFile.close();
            }
         }
         catch (IOException e)
         {
            searchList.add("Unable to open resource "+m_pdsFile.getPath()+": "+e.getMessage());
         }
      }
      // Reached whenever the URL route failed or found nothing; the resource is then read as a
      // stream into memory.
      if (bufferResource(name + ".pds", searchList))
         return true;
      return false;
   }

   private boolean bufferResource(String name, LinkedList<String> searchList)
   {
      // Read the specified file into memory, as a resource within the classpath.

      InputStream inStrm = null;
         
      inStrm = locatePdsResourceAsStream(name);
      // Null means none of the candidate paths resolved to a resource.
      if (inStrm == null)
      {
         searchList.add("getResourceAsStream(\""+name+"\") returned null.");
         return false;
      }

      try
      {
         searchList.add("Buffering "+name+" in memory");
         m_pdsStream = new BufferedRandomAccess(inStrm);
         return true;
      }
      catch (java.io.IOException e)
      {
         searchList.add("Error buffering "+name+": "+e.getMessage());
         return false;
      }
      finally
      {
         // The source stream is closed either way, since BufferedRandomAccess holds its own copy.
         try { inStrm.close(); } catch (java.io.IOException ignore) { }
      }
   }

   /**
    * The class maintains a read-only connection to the PDS.
    * close() releases the stream and resets the entry count.
    */
   public void close() throws IOException
   {
      if (m_pdsStream != null)
         m_pdsStream.close();
      m_pdsStream = null;
      // Resetting the count makes size() return 0 and getPdsIndex search an empty range after
      // closing.
      m_entriesUsed = 0;
   }
   public int size()
   {
      return m_entriesUsed;
   }

   /**
    * There's no error detection when the provided index is out-of-bounds.
    */
   public String getEntryName(int idx)
   {
      // m_names holds each name as a length byte followed by that many bytes; each byte is widened
      // to a char, which keeps the 0–127 range that validateName allows unchanged.
      int namePosition = m_nameOffset[idx];
      int nameLength = m_names[namePosition++];
      StrBuilder sb = new StrBuilder(nameLength);

      for (int i=0; i<nameLength; i++)
         sb.append((char)m_names[namePosition++]);
      return sb.toString();
   }

   public int getEntryLength(int idx) throws IOException
   {
      int length;
      // Duplicate entries store the target entry's index in m_dataOffset, so this loop follows
      // links until it reaches an entry that owns data.
      while ((m_dataFlags[idx] & IS_DUPLICATE) != 0)
         idx = m_dataOffset[idx];

      synchronized (m_pdsStream)
      {
         // Each member starts with its uncompressed length as a varint, which is all this method
         // reads.
         m_pdsStream.seek(m_dataOffset[idx] + m_dataStart);
         length = readVInt(m_pdsStream);
      }
      return length;
   }

   public int getEntryCount(int idx)
   {
      while ((m_dataFlags[idx] & IS_DUPLICATE) != 0)
         idx = m_dataOffset[idx];

      // Gives the stored line-count bucket times 8, e.g. 20 newlines are stored as (20+7)>>3 = 3
      // and reported as 24; the bucket caps at 31, so at most 248.
      return (m_dataFlags[idx]&COUNT_MASK)<<3;
   }

   public boolean isBinaryData(int idx)
   {
      while ((m_dataFlags[idx] & IS_DUPLICATE) != 0)
         idx = m_dataOffset[idx];

      // The binary flag is set when addPdsEntry converted the member into a definition's binary
      // form.
      return (m_dataFlags[idx]&IS_BINARY) != 0;
   }

   public int getEntryPosition(int idx)
   {
      while ((m_dataFlags[idx] & IS_DUPLICATE) != 0)
         idx = m_dataOffset[idx];
      
      // Absolute position of the member's length varint, not of its payload.
      return m_dataOffset[idx] + m_dataStart;
   }

   public int getPdsIndex(String name)
   {
      // Binary search over the sorted names, comparing stored bytes in place.
      int low = 0;
      int high = m_entriesUsed -1;
      
      while (low <= high)
      {
         // The unsigned shift keeps the midpoint correct even if low+high overflowed int.
         int mid = (low + high) >>> 1;

         // this compare(name, m_nameOffset[mid]) is really an inlined byteCompare,
         // avoiding the cost of building up a string from m_names.  
         int comparison = byteCompare(name, m_names, 
            m_nameOffset[mid]+1, m_names[m_nameOffset[mid]]);

         if (comparison > 0)
            low = mid + 1;
         else if (comparison < 0)
            high = mid -1;
         else
            return mid;
      }
      // A miss returns the bitwise complement of the insertion point, so it is always negative;
      // e.g. a name that belongs before entry 2 yields ~2 = -3.
      return ~low;
   }

   /**
    * This static method compares a String to a specified byte array and
    * returns a negative number if the String sorts before the bytes,
    * zero if they are equal, or a positive number if the String sorts
    * after the bytes.
    * 
    * If a non-ISOLatin1 character is found, the upper byte is ignored.
    */
   public static int byteCompare(String name, byte[] bytes, int offset, int length)
   {
      // Each char is narrowed to a signed byte and compared with the stored signed byte, matching
      // the order TrimAndSort sorted entries in.
      for (int i=0; i<name.length(); i++)
      {
         // A stored name that is a proper prefix of name sorts first, e.g. "AB" against stored "A"
         // gives 1.
         if (i >= length)
            return 1;
         if ((byte)name.charAt(i) > bytes[offset+i])
            return 1;
         if ((byte)name.charAt(i) < bytes[offset+i])
            return -1;
      }
      // Here name is a proper prefix of the stored bytes, so it sorts first.
      if (name.length() < length)
            return -1;
      return 0;
   }

   /**
    * A static method for performing a byte compare of two
    * strings.
    */
   public static int byteCompare(String name, String other)
   {
      // Same ordering as the byte-array form; entries are sorted with it before writing so that
      // reads can binary-search them.
      for (int i=0; i<name.length(); i++)
      {
         if (i >= other.length())
            return 1;
         if ((byte)name.charAt(i) > (byte)other.charAt(i))
            return 1;
         if ((byte)name.charAt(i) < (byte)other.charAt(i))
            return -1;
      }
      if (other.length() > name.length())
         return -1;
      return 0;
   }

   public InputStream getInputStream(int idx) throws IOException
   {
      int dataLength;
      ByteArrayInputStream stream;
      
      while ((m_dataFlags[idx] & IS_DUPLICATE) != 0)
         idx = m_dataOffset[idx];

      // Seek, length read and payload read must not interleave with another thread, since they
      // share one file pointer.
      synchronized (m_pdsStream)
      {
         m_pdsStream.seek(m_dataOffset[idx] + m_dataStart);
         dataLength = readVInt(m_pdsStream);

         byte [] buffer = new byte[dataLength];

         // For a gzip member, GZIPInputStream reads from the shared pointer, now at the payload,
         // and is asked for exactly the uncompressed length; closing it leaves m_pdsStream open
         // because the wrapper's close does nothing.
         if ((m_dataFlags[idx] & IS_COMPRESSED) != 0)
         {
            GZIPInputStream strm = new GZIPInputStream(m_pdsInputStream);

            ReadBytes(strm, buffer, 0, dataLength);
            strm.close();
         }
         else
         {
            // Raw members are stored byte for byte after the varint, so the payload is read
            // directly.
            ReadBytes(m_pdsStream, buffer, 0, dataLength);
         }

         // Returns an in-memory stream, so callers never touch the shared file pointer.
         stream = new ByteArrayInputStream(buffer);
      }
      return stream;
   }

   /**
    * Same decoding as getInputStream, returning the byte array itself.
    */
   public byte[] getBinaryData(int idx) throws IOException
   {
      int dataLength;
      byte[] buffer;

      while ((m_dataFlags[idx] & IS_DUPLICATE) != 0)
         idx = m_dataOffset[idx];

      synchronized (m_pdsStream)
      {
         m_pdsStream.seek(m_dataOffset[idx] + m_dataStart);
         dataLength = readVInt(m_pdsStream);

         buffer = new byte[dataLength];

         if ((m_dataFlags[idx] & IS_COMPRESSED) != 0)
         {
            GZIPInputStream strm = new GZIPInputStream(m_pdsInputStream);

            ReadBytes(strm, buffer, 0, dataLength);
            strm.close();
         }
         else
         {
            ReadBytes(m_pdsStream, buffer, 0, dataLength);
         }
      }
      return buffer;
   }

   private void readHeader() throws IOException
   {
      // Header layout: 4-byte magic, 1 version byte, 3 reserved bytes, then entry count,
      // name-table length and index length as 4-byte big-endian ints, 20 bytes in all.
      readMagic(m_pdsStream);
      @SuppressWarnings("unused")
      byte version = readVersion(m_pdsStream);
      // The three reserved bytes are skipped without checking.
      m_pdsStream.read();
      m_pdsStream.read();
      m_pdsStream.read();  //reserved
      m_entriesUsed = readInt(m_pdsStream);
      m_storedNameLength = readInt(m_pdsStream);
      m_storedIndexLength = readInt(m_pdsStream);
   }

   private void writeHeader(CountingOutputStream pdsOut, boolean verbose)
      throws IOException
   {
      WriteMagic(pdsOut);
      // Must mirror readHeader field for field; the two lengths are valid only after
      // deflateIndexAndNames has run.
      pdsOut.write((byte)m_version);
      pdsOut.write(0);  //reserved
      pdsOut.write(0);  //reserved
      pdsOut.write(0);  //reserved
      writeInt(pdsOut, m_entriesUsed);
      writeInt(pdsOut, m_storedNameLength);
      writeInt(pdsOut, m_storedIndexLength);
   }

   private void readIndexAndNames() throws IOException
   {
      m_dataOffset = new int[m_entriesUsed];
      m_nameOffset = new int[m_entriesUsed];
      m_dataFlags = new byte[m_entriesUsed];

      m_names = new byte[m_storedNameLength];

      // The index is read in one block and parsed from memory; each entry is a varint data offset,
      // a varint name offset and one flag byte, so entries have no fixed size.
      byte[] buffer = new byte[m_storedIndexLength];
      m_pdsStream.readFully(buffer);
      InputStream bufferStream = new ByteArrayInputStream(buffer);
      for (int i=0; i<m_entriesUsed; i++)
      {
         m_dataOffset[i] = readVInt(bufferStream);
         m_nameOffset[i] = readVInt(bufferStream);
         m_dataFlags[i] = (byte)bufferStream.read();
      }

      // The names table follows the index immediately and data follows the names, which fixes
      // m_dataStart.
      m_pdsStream.readFully(m_names);
      m_dataStart = (int)m_pdsStream.getFilePointer();
   }

   private void deflateIndexAndNames(boolean verbose)
      throws IOException
   {
      // Now construct the names index that follows the index.
      m_storedNameLength = 0;
      // Each name costs its length plus one length byte.
      for (int i=0; i<m_entriesUsed; i++)
         m_storedNameLength += (m_entries[i].m_memberName.length() +1);

      m_names = new byte[m_storedNameLength];
      m_nameOffset = new int[m_entriesUsed];

      int namePosition = 0;
      for (int i=0; i<m_entriesUsed; i++)
      {
         m_nameOffset[i] = namePosition;

         int nameLength = m_entries[i].m_memberName.length();
         // Stored as one length byte; validateName keeps it within 127, so it reads back
         // non-negative.
         m_names[namePosition++] = (byte)nameLength;
         for (int pos=0; pos<nameLength; )
            m_names[namePosition++] = (byte)m_entries[i].m_memberName.charAt(pos++);
      }

      // Entries are already sorted by TrimAndSort, so the names table is in search order and
      // getPdsIndex below can resolve links.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      
      // At this point, we're ready to construct the index for the data.
      for (int i=0; i<m_entriesUsed; i++)
      {
         PdsEntry pdsEntry = m_entries[i];

         if (pdsEntry instanceof DuplicatePdsEntry)
         {
            // A link is stored as the index of its target in sorted order, and its flags become
            // exactly IS_DUPLICATE, dropping any other bits.
            int idx = getPdsIndex(((DuplicatePdsEntry)pdsEntry).m_existingName);
            if (idx < 0)
               throw new RuntimeException("Linked entry " + ((DuplicatePdsEntry)pdsEntry).m_existingName
                  + " not found for " + pdsEntry.m_memberName);
            pdsEntry.m_dataPosition = idx;
            pdsEntry.m_flags = IS_DUPLICATE;
         }
         // For an entry with data, m_dataPosition is its offset relative to m_dataStart, set in
         // saveChanges.
         writeVInt(buffer, pdsEntry.m_dataPosition);
         writeVInt(buffer, m_nameOffset[i]);
         buffer.write(pdsEntry.m_flags);
      }

      if (verbose)
         System.out.println("Total index bytes written: " + buffer.size());
      int t1 = buffer.size();
   
      if (verbose)
         System.out.println("Total name bytes written: " + (buffer.size() - t1));

      m_storedIndexLength = buffer.size();
      // Kept so writeHeader can emit its length and writeIndexAndNames its bytes afterwards.
      m_storedIndex = buffer.toByteArray();
   }

   private void writeIndexAndNames(CountingOutputStream pdsOut, boolean verbose)
      throws IOException
   {
      pdsOut.write(m_storedIndex, 0, m_storedIndexLength);
      pdsOut.write(m_names, 0, m_storedNameLength);
      // Data begins right after the names, so this position equals the m_dataStart a reader will
      // compute.
      m_dataStart = pdsOut.position();
   }

   private void writeData(CountingOutputStream pdsOut, boolean verbose)
      throws IOException
   {
      // Entries are written in the same sorted order saveChanges used to assign offsets, so each
      // payload lands at its indexed position.
      for (int i=0; i<m_entriesUsed; i++)
      {
         if (m_entries[i] instanceof CachedPdsEntry)
         {
            CachedPdsEntry pdsEntry = (CachedPdsEntry)m_entries[i];
            // Each payload is preceded by its uncompressed length as a varint, which readers
            // decode before the payload.
            writeVInt(pdsOut, pdsEntry.m_inflatedDataLength);
            pdsOut.write(pdsEntry.m_compressed, 0, pdsEntry.m_deflatedDataLength);
         }
         else if (m_entries[i] instanceof DuplicatePdsEntry) {
            // duplicate entries carry no data of their own
         }
         else
            throw new RuntimeException("Unexpected pdsEntry at index {0}" + i);
      }

      if (verbose) System.out.println("Total data bytes written: " + (pdsOut.position() - m_dataStart));
   }

   private String pdsPath()
   {
      // Sources without a file, such as a buffered classpath stream, report a generic label.
      return m_pdsFile != null ? m_pdsFile.getPath() : "pds resource";
   }

   private void readMagic(RandomAccess strm) throws IOException
   {
      int result = readInt(strm);

      if (result != PDS_MAGIC)
         throw new java.io.IOException(Translate.format("pdsFile.notPds", pdsPath()));
   }

   private void WriteMagic(CountingOutputStream pdsOut) throws IOException
   {
      writeInt(pdsOut, PDS_MAGIC);
   }

   private byte readVersion(RandomAccess strm) throws IOException
   {
      // Compared as signed bytes; PDS_VERSION fits in 0–127, so only that same raw byte matches.
      byte version = (byte)strm.readUnsignedByte();

      if (version != PDS_VERSION)
         throw new java.io.IOException(Translate.format("pdsFile.wrongVers",
            pdsPath(), Byte.toString(PDS_VERSION), Byte.toString(version)));

      return version;
   }

   private int readInt(RandomAccess strm) throws IOException
   {
      int result;

      // Big-endian: bytes 00 00 01 2C give ((0*256+0)*256+1)*256+44 = 300.
      result = strm.readUnsignedByte();
      result = (result << 8) + strm.readUnsignedByte();
      result = (result << 8) + strm.readUnsignedByte();
      result = (result << 8) + strm.readUnsignedByte();

      return result;
   }

   private void writeInt(CountingOutputStream strm, int val) throws IOException
   {
      // Inverse of readInt: the low byte goes last, e.g. 300 is written as 00 00 01 2C.
      byte buf[] = new byte[4];

      // Decompose integer into four bytes

      buf[3] = (byte)(val & 0xff); val >>= 8;
      buf[2] = (byte)(val & 0xff); val >>= 8;
      buf[1] = (byte)(val & 0xff); val >>= 8;
      buf[0] = (byte)(val & 0xff);

      strm.write(buf, 0, 4);
   }

   private int readVInt(RandomAccess strm) throws IOException
   {
      int val = 0;
      // Varint format: big-endian 7-bit groups, with the high bit set on every byte except the
      // last.
      int b = strm.read() & 0xff;

      /* High bit is set it has a following byte. */
      val = b & 0x7f;
      // E.g. bytes 82 2C: the first gives 2 with its continuation bit set, then (2<<7)|44 = 300.
      while (b > 0x7f)
      {
         b = strm.read() & 0xff;
         val = (val << 7) | (b & 0x7f);
      }
      return val;
   }

   /**
    * Same decoding, used for the in-memory index buffer.
    */
   private int readVInt(InputStream strm) throws IOException
   {
      int val = 0;
      int b = strm.read() & 0xff;

      /* High bit is set it has a following byte. */
      val = b & 0x7f;
      while (b > 0x7f)
      {
         b = strm.read() & 0xff;
         val = (val << 7) | (b & 0x7f);
      }
      return val;
   }

   private void writeVInt(OutputStream strm, int val) throws IOException
   {
      byte buf[] = new byte[VBYTES];
      int bufIdx = VBYTES-1;

      // Fills the buffer from the end, so the lowest 7 bits come last without the continuation
      // bit; e.g. 300 puts 44 in the last slot, then 2|0x80 = 0x82 before it, giving 82 2C.
      buf[bufIdx] = (byte)(val & 0x7f);
      while ((val & ~0x7f) != 0)
      {
         val >>=7;
         buf[--bufIdx] = (byte)((val&0x7f)|0x80);
      }
      // Writes only the used tail of the buffer.
      strm.write(buf, bufIdx, VBYTES-bufIdx);
   }

   /**
    * Counts the bytes writeVInt would emit, e.g. 1 for 0–127 and 2 for 300, so saveChanges can lay
    * out offsets before writing.
    */
   private int getVLength(int val)
   {
      int ret = 1;

      while ((val & ~0x7f) != 0)
      {
         val >>=7;
         ret++;
      }
      return ret;
   }

   private void ReadBytes(InputStream strm, byte[] buf, int offset, int length)
      throws IOException
   {
      // A single read may return fewer bytes than asked, as inflating streams often do, so it
      // loops until the length is filled or the stream ends.
      while (length > 0)
      {
         int count = strm.read(buf, offset, length);

         if (count <= 0) break;
         offset += count;
         length -= count;
      }

      // Running out early means the member is shorter than its recorded length.
      if (length > 0)
         throw new IOException(Translate.format("pdsFile.corrupt", pdsPath()));
   }

   private void ReadBytes(RandomAccess strm, byte[] buf, int offset, int length)
      throws IOException
   {
      try
      {
         // End of input before len bytes becomes the same corrupt-file message as the stream
         // version.
         strm.readFully(buf, offset, length);
      }
      catch (EOFException e)
      {
         throw new IOException(Translate.format("pdsFile.corrupt", pdsPath()));
      }
   }

   public void addPdsEntry(String name, File fInfo) throws IOException
   {
      // The name's second character selects the conversion, so names need at least two characters.
      validateName(name);
      CachedPdsEntry pdsEntry = new CachedPdsEntry();
      pdsEntry.m_memberName = name;
      // 'G' members are loaded as properties into a MessageDefinition and stored as its binary
      // form, marked IS_BINARY.
      if (name.charAt(1) == 'G')
      {
         Bag bag = new Bag();
         bag.load(fInfo);
         MessageDefinition msgDef = new MessageDefinition(name, bag);
         pdsEntry.m_cache = msgDef.getBytes();
         pdsEntry.m_flags |= IS_BINARY;
      }
      else if (name.charAt(1) == 'S')
      {
         // 'S' members are loaded as properties and converted to the segment binary form, also
         // marked IS_BINARY.
         Bag bag = new Bag();
         bag.load(fInfo);
         pdsEntry.m_cache = SegmentDefinition.convertPropertiesToBinary(bag);
         pdsEntry.m_flags |= IS_BINARY;
      }
      else
      {
         // Any other member is stored as the file's raw bytes.
         pdsEntry.m_cache = FileHelpers.readAllBytes(fInfo.getPath());
      }
      // The uncompressed length is recorded now; compress decides the stored length later.
      pdsEntry.m_inflatedDataLength = pdsEntry.m_cache.length;
      addPdsEntry(pdsEntry);
   }

   public void addPdsLink(String newName, String existingName)
   {
      // The target name is not checked here; deflateIndexAndNames throws if it is not among the
      // saved entries.
      validateName(newName);
      PdsEntry newEntry =
         new DuplicatePdsEntry();
      newEntry.m_memberName = newName;
      ((DuplicatePdsEntry)newEntry).m_existingName = existingName;
      addPdsEntry(newEntry);
   }

   /**
    * The PDS file stores its names as pascal strings, using a single length byte.
    * This means that names must be no longer that 127 bytes.
    * Also, the name data that is stored in the PDS file is expected as ISOLatin1,
    * so we make sure that's all the names can contain.
    */
   private void validateName(String name)
   {
      // 127 is also the largest length a signed length byte can hold.
      if (name.length() > PDS_MAXNAME)
         throw new RuntimeException("The name " + name + " is too long.");

      for (int i=0; i<name.length(); i++)
      {
         // A char survives the byte round trip only in 0–127; e.g. 'é' (0xE9) becomes byte -23 and
         // then char 0xFFE9, so it is rejected.
         byte tobyte = (byte)name.charAt(i);
         char tochar = (char)tobyte;
         if (name.charAt(i) != tochar)
            throw new RuntimeException("The name " + name
               + " contains an unsupported character at position " + i);
      }
   }

   private void addPdsEntry(PdsEntry pdsEntry)
   {
      // m_entries is null for instances opened for reading, so adding starts a fresh array.
      if (m_entries == null)
      {
         m_entries = new PdsEntry[PDS_DEFAULT_SIZE];
      }
      else if (m_entriesUsed == m_entries.length)
      {
         PdsEntry[] old = m_entries;
         // Grows by 5000 slots each time, e.g. from 5000 to 10000 when the 5001st entry arrives.
         m_entries = new PdsEntry[m_entriesUsed + PDS_DEFAULT_SIZE];
         System.arraycopy(old, 0, m_entries, 0, old.length);
      }
      m_entries[m_entriesUsed++] = pdsEntry;
   }

   public void saveChanges(boolean verbose, boolean tryCompress, boolean doSort)
      throws IOException
   {
      // Sorting comes first because offsets, name order and link resolution all depend on the
      // sorted order.
      if (m_entries != null)
         TrimAndSort();

      // Any open read handle is closed before the file is deleted and rewritten.
      if (m_pdsStream != null)
      {
         m_pdsStream.close();
         m_pdsStream = null;
      }

      // Always output to a new file.
      if (m_pdsFile.exists())
         m_pdsFile.delete();
      CountingOutputStream pdsOut = null;

      try
      {
         pdsOut = new CountingOutputStream(new FileOutputStream(m_pdsFile));

         // first go through and compress data if desired, building cache..
         int fileOffset = 0;
         // Offsets are relative to the data start: each non-duplicate takes the current offset,
         // which then advances by its length varint plus stored bytes; e.g. a 100-byte raw member
         // at 0 moves the next to 1+100 = 101.
         for (int i=0; i<m_entriesUsed; i++)
         {
            if (!(m_entries[i] instanceof DuplicatePdsEntry))
            {
               if (!(m_entries[i] instanceof CachedPdsEntry))
               {
                  // A plain entry is replaced by a CachedPdsEntry that copies only its name.
                  m_entries[i] = new CachedPdsEntry(m_entries[i]);
               }
               CachedPdsEntry pdsEntry = (CachedPdsEntry)m_entries[i];
               pdsEntry.compress(verbose, tryCompress, doSort);
               pdsEntry.m_dataPosition = fileOffset;
               fileOffset += getVLength(pdsEntry.m_inflatedDataLength);
               fileOffset += pdsEntry.m_deflatedDataLength;
            }
         }

         // pause to recompute index and name data.
         deflateIndexAndNames(verbose);

         // then write the file..
         writeHeader(pdsOut, verbose);
         // Header lengths come from deflateIndexAndNames, which must run before writeHeader; index
         // and names must precede data so m_dataStart is known.
         writeIndexAndNames(pdsOut, verbose);
         writeData(pdsOut, verbose);
      }
      finally
      {
         // Closing the counting stream closes the file output, even after a failure midway.
         if (pdsOut != null)
            pdsOut.close();
      }
   }

   private void TrimAndSort()
   {
      // Trimming to exactly the used count keeps null slots out of Arrays.sort, which compares
      // every element.
      if (m_entriesUsed < m_entries.length)
      {
         PdsEntry[] old = m_entries;
         m_entries = new PdsEntry[m_entriesUsed];
         System.arraycopy(old, 0, m_entries, 0, m_entriesUsed);
      }

      // PdsEntry.compareTo uses byteCompare, giving the order getPdsIndex searches.
      Arrays.sort(m_entries);

      // After sorting, equal names are adjacent, so one pass finds any repeat.
      for (int i=0; i<m_entriesUsed-1; i++)
      {
         if (m_entries[i].compareTo(m_entries[i+1]) == 0)
            throw new RuntimeException("Duplicate entry found for " + m_entries[i].m_memberName);
      }
   }

   /**
    * Base record for one member while writing; m_dataPosition holds a data offset, or after
    * deflateIndexAndNames a link target's index.
    */
   private class PdsEntry implements Comparable<Object>
   {
      String m_memberName;
      int m_inflatedDataLength;
      int m_deflatedDataLength;
      int m_dataPosition;
      byte m_flags;
    
      public int compareTo(Object obj)
      {
         // Accepts another entry or a bare String name; anything else throws.
         if (obj instanceof PdsEntry)
            return byteCompare(m_memberName, ((PdsEntry)obj).m_memberName);
         else if (obj instanceof String)
            return byteCompare(m_memberName, (String)obj);
         else
            throw new RuntimeException(
               "PdsEntry can't CompareTo a " + obj.getClass().getName());
      }
   }

   /**
    * An entry is a duplicate if it contains a pointer to another
    * entry.  A duplicate entry cannot contain actual data.
    */
   private class DuplicatePdsEntry extends PdsEntry
   {
      /**
       * Name of the entry whose data this one shares, resolved to an index when the file is saved.
       */
      String m_existingName;
   }

   /**
    * A CachedPdsEntry stores m_cache loaded from disk and
    * m_compressed as the data that is written to the pds,
    * gzip compressed when that is smaller.
    */
   private class CachedPdsEntry extends PdsEntry
   {
      byte m_cache[];
      byte m_compressed[];
   
      CachedPdsEntry(PdsEntry old)
      {
         // Only the name is carried over; the data fields keep their defaults.
         m_memberName = old.m_memberName;
      }
   
      CachedPdsEntry()
      {
      }
   
      /**
       * Sorting is not supported; doSort must be false.
       */
      void compress(boolean verbose, boolean tryCompress, boolean doSort) throws IOException
      {
         if (doSort)
            throw new RuntimeException("PdsFile$CachedPdsEntry.doSort is not implemented");
         // Counts newline bytes and rounds up to buckets of eight, e.g. 20 newlines give 3; values
         // above 31 are capped to fit the five count bits.
         int entryCount = 0;
         for (int i=0; i<m_cache.length; i++)
            if (m_cache[i] == (byte)'\n')
               entryCount++;
         entryCount = (entryCount+7)>>3;

         if (entryCount > COUNT_MASK)
            entryCount = COUNT_MASK;
   
         // Count bits are ORed into flags that may already hold IS_BINARY.
         m_flags |= entryCount;
   
         // compress the cached buffer.. if that's a win, then take it, otherwise not.
         ByteArrayOutputStream compressed = new ByteArrayOutputStream();   
         GZIPOutputStream squeezer = null;

         if (tryCompress)
         {
            squeezer = new GZIPOutputStream(compressed);
            squeezer.write(m_cache, 0, m_cache.length);
            squeezer.close();
         }
         
         // Gzip output is kept only if strictly smaller, e.g. 1000 bytes squeezed to 400 are
         // stored compressed, while 1000 growing to 1020 stays raw.
         if (tryCompress && compressed.size() < m_cache.length)
         {
            m_flags |= IS_COMPRESSED;
            m_compressed = compressed.toByteArray();
            m_deflatedDataLength = m_compressed.length;
            if (verbose)
               System.out.println("Compressed " + m_memberName + " from " + m_cache.length +
                  " to " + m_compressed.length);
         }
         else
         {
            // Clears only the compressed bit, keeping the binary and count bits.
            m_flags &= NOT_COMPRESSED;
            m_compressed = m_cache;
            // Raw storage reuses the cache array, so stored and inflated lengths match.
            m_deflatedDataLength = m_inflatedDataLength;
            if (verbose)
               System.out.println("Not compressed: " + m_memberName + " from " + m_cache.length); 
         }
      }
   }

   /**
    * Read-only random access to a pds source, backed either by a file
    * or by an in-memory buffer.
    */
   public interface RandomAccess
   {
      public void close() throws IOException;
      public int read() throws IOException;
      public int read(byte[] buf) throws IOException;
      public int read(byte[] buf, int offset, int len) throws IOException;
      public void readFully(byte[] buf) throws IOException;
      /**
       * Short input is signalled with EOFException, which ReadBytes turns into a corrupt-file
       * error.
       */
      public void readFully(byte[] buf, int offset, int len) throws EOFException, IOException;
      public long length() throws IOException;
      public long getFilePointer() throws IOException;
      public int readUnsignedByte() throws IOException;
      public void seek(long pos) throws IOException;
   }
      
   /**
    * Simple wrapper service to translate RandomAccessFile to RandomAccess
    */
   static class FileRandomAccess implements RandomAccess
   {
      RandomAccessFile m_file;

      FileRandomAccess(File file) throws FileNotFoundException
      {
         // Opened read-only.
         m_file = new RandomAccessFile(file, "r");
      }
      public void close() throws IOException
      {
         m_file.close();
      }
      public long getFilePointer() throws IOException
      {
         return m_file.getFilePointer();
      }
      public long length() throws IOException
      {
         return m_file.length();
      }
      public int read() throws IOException
      {
         return m_file.read();
      }
      public int read(byte[] buf) throws IOException
      {
         return m_file.read(buf);
      }
      public int read(byte[] buf, int offset, int len) throws IOException
      {
         return m_file.read(buf, offset, len);
      }
      public void readFully(byte[] buf) throws IOException
      {
         m_file.readFully(buf);
      }
      public void readFully(byte[] buf, int offset, int len) throws IOException
      {
         m_file.readFully(buf, offset, len);
      }
      public int readUnsignedByte() throws IOException
      {
         return m_file.readUnsignedByte();
      }
      public void seek(long pos) throws IOException
      {
         m_file.seek(pos);
      }
   }
      
   /**
    * Service to read an inputstream into memory and provide RandomAccess methods
    * purely for cases where the PDS file is not available in an actual file,
    * instead being only available as an InputStream.
    */
   static class BufferedRandomAccess implements RandomAccess
   {
      byte[] m_buffer;
      int m_filePointer = 0;

      BufferedRandomAccess(InputStream inStream) throws IOException
      {
         // Copies the whole stream into memory up front; the caller still owns and closes the
         // stream.
         m_buffer = FileHelpers.bufferStream(inStream);
      }
      public void close()
      {
         m_buffer = null;
      }
      public long getFilePointer()
      {
         return m_filePointer;
      }
      public long length()
      {
         return m_buffer.length;
      }
      public int read()
      {
         // Returns -1 at the end, as InputStream.read does.
         if (m_filePointer >= m_buffer.length)
            return -1;
         return m_buffer[m_filePointer++] & 0xff;
      }
      public int read(byte[] buf)
      {
         return read(buf, 0, buf.length);
      }
      public int read(byte[] buf, int offset, int len)
      {
         // Copies whatever remains up to len, returning -1 only when nothing is left.
         int toMove = m_buffer.length - m_filePointer;
         if (toMove <= 0)
            return -1;
         if (toMove > len)
            toMove = len;
         System.arraycopy(m_buffer, m_filePointer, buf, offset, toMove);
         m_filePointer += toMove;
         return toMove;
      }
      public void readFully(byte[] buf) throws EOFException
      {
         readFully(buf, 0, buf.length);
      }
      public void readFully(byte[] buf, int offset, int len) throws EOFException
      {
         // Throws without copying anything when fewer than len bytes remain.
         if (m_buffer.length - m_filePointer < len)
            throw new EOFException();
         System.arraycopy(m_buffer, m_filePointer, buf, offset, len);
         m_filePointer += len;
      }
      public int readUnsignedByte()
      {
         // Unlike RandomAccessFile, this returns -1 at the end rather than throwing.
         if (m_filePointer >= m_buffer.length)
            return -1;
         return m_buffer[m_filePointer++] & 0xff;
      }
      public void seek(long pos)
      {
         // A position past the end makes later reads report end of data.
         m_filePointer = (int)pos;
      }
   }
   
   /**
    * An extension of OutputStream that tracks file pointer.
    */
   static class CountingOutputStream extends OutputStream
   {
      /**
       * Bytes written so far; writeIndexAndNames uses it to record where data begins.
       */
      private int m_position;
      private OutputStream m_out;

      CountingOutputStream(OutputStream out)
      {
         m_out = out;
      }
      public int position()
      {
         return m_position;
      }
      public void write(byte[] b) throws IOException
      {
         m_position += b.length;
         m_out.write(b);
      }
      public void write(byte[] b, int off, int len) throws IOException
      {
         m_position += len;
         m_out.write(b, off, len);
      }
      public void write(int b) throws IOException
      {
         m_position += 1;
         m_out.write(b);
      }
      public void close() throws IOException
      {
         m_out.close();
      }
   }
   
   private static final Logger logger = Logger.getLogger("com.ellefen.xmlconverter");
   /**
    * True only when the logger has an explicit level at class load; writeConfigLog clears it after
    * the first info log.
    */
   private static boolean doInfoLogging = logger.getLevel() != null;
   private static URL locatePdsResource(String name)
   {
      ClassLoader cl = PdsFile.class.getClassLoader();
      URL url = null;
      // Candidate paths are tried in order and the first resource found wins.
      for (String path : locatePdsPaths(name))
      {
         url = cl.getResource(path);
         if (url != null)
            break;
      }
      return url;
   }
   
   private static InputStream locatePdsResourceAsStream(String name)
   {
      ClassLoader cl = PdsFile.class.getClassLoader();
      InputStream is = null;
      // Same order as locatePdsResource, returning the first stream that opens; the caller must
      // close it.
      for (String path : locatePdsPaths(name))
      {
         is = cl.getResourceAsStream(path);
         if (is != null)
            break;
      }
      return is;
   }

   /**
    * Create a list of paths that should be checked for the indicated pds resource name.
    * A bare name is first looked up in the library folder.
    */
   private static String[] locatePdsPaths(String name)
   {
      List<String> list = new LinkedList<String>();
      // The .pds check is case-insensitive. For example "X" is tried as
      // "/com/qualabex/xmlconverter/library/X.pds", then
      // "com/qualabex/xmlconverter/library/X.pds", then "X.pds". Names containing '/' skip the
      // library folder.
      if (! name.toLowerCase().endsWith(".pds"))
         name = name + ".pds";
      if (name.indexOf('/') == -1)
      {
         list.add("/com/qualabex/xmlconverter/library/"+name);
      list.add("com/qualabex/xmlconverter/library/"+name);
      }
      list.add(name);
      return list.toArray(new String[list.size()]);
   }
}
