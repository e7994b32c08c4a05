package com.qualabex.xquery.util;

import com.qualabex.xquery.XQXMLMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Writes entries into a zip file. For an existing file it writes a temporary zip in the same
 * directory. At close() it copies across every original entry that was not rewritten, then
 * replaces the original with the temporary file.
 */
public final class ZipFileWriter implements ClosableResource
{
    /**
     * Creates a new <code>ZipFileWriter</code> object that will write
     * data to the <code>URI</code> provided by <code>zipUri</code>.
     * The zip file referenced by <code>zipUri</code> must already
     * exist or <code>XQueryException</code> will be thrown.
     * 
     * @param zipUri The <code>URI</code> of the zip file that this
     *   <code>ZipFileWriter</code> will write data to.
     * 
     * @throws XQueryException Thrown if the zip file referenced by 
     *   <code>zipUri</code> does not exist or is <code>null</code>;
     *   if the zip file exists and cannot be written to;
     *   or if a rewritten version of the zip file cannot be created.
     */
    public ZipFileWriter(String zipUri)
    throws XQueryException
    {
        this(createURI(zipUri));
    }
    
    /**
     * Creates a new <code>ZipFileWriter</code> object that will write
     * data to the <code>URI</code> provided by <code>zipUri</code>.
     * The zip file referenced by <code>zipUri</code> must already
     * exist or <code>XQueryException</code> will be thrown, unless
     * <code>autoCreate</code> is used.
     * 
     * @param zipUri The <code>URI</code> of the zip file that this
     *   <code>ZipFileWriter</code> will write data to.
     * @param autoCreate If the zip file referenced by <code>zipUri</code>
     *   does not exist, <code>autoCreate</code> instruct this
     *   <code>ZipFileWriter</code> to create the file and overwrite
     *   <code>zipUri</code> with a new empty zip file.
     * 
     * @throws XQueryException Thrown if the zip file referenced by 
     *   <code>zipUri</code> is <code>null</code>; if the zip file exists
     *   and cannot be written to; if a rewritten version of the zip file 
     *   cannot be created; or if the zip file cannot be auto-created.
     */
    public ZipFileWriter(String zipUri, boolean autoCreate)
    throws XQueryException
    {
        this(createURI(zipUri), autoCreate);
    }
    
    /**
     * Creates a new <code>ZipFileWriter</code> object that will write
     * data to the <code>URI</code> provided by <code>zipUri</code>.
     * The zip file referenced by <code>zipUri</code> must already
     * exist or <code>XQueryException</code> will be thrown.
     * 
     * @param zipUri The <code>URI</code> of the zip file that this
     *   <code>ZipFileWriter</code> will write data to.
     * 
     * @throws XQueryException Thrown if the zip file referenced by 
     *   <code>zipUri</code> does not exist or is <code>null</code>;
     *   if the zip file exists and cannot be written to;
     *   or if a rewritten version of the zip file cannot be created.
     */
    public ZipFileWriter(URI zipUri)
    throws XQueryException
    {
        this(zipUri, false);
    }
    
    /**
     * Creates a new <code>ZipFileWriter</code> object that will write
     * data to the <code>URI</code> provided by <code>zipUri</code>.
     * The zip file referenced by <code>zipUri</code> must already
     * exist or <code>XQueryException</code> will be thrown, unless
     * <code>autoCreate</code> is used.
     * 
     * @param zipUri The <code>URI</code> of the zip file that this
     *   <code>ZipFileWriter</code> will write data to.
     * @param autoCreate If the zip file referenced by <code>zipUri</code>
     *   does not exist, <code>autoCreate</code> instruct this
     *   <code>ZipFileWriter</code> to create the file and overwrite
     *   <code>zipUri</code> with a new empty zip file.
     * 
     * @throws XQueryException Thrown if the zip file referenced by 
     *   <code>zipUri</code> is <code>null</code>; if the zip file exists
     *   and cannot be written to; if a rewritten version of the zip file 
     *   cannot be created; or if the zip file cannot be auto-created.
     */
    public ZipFileWriter(URI zipUri, boolean autoCreate)
    throws XQueryException
    {
        assert(zipUri != null);
        try
        {
            // Both flags are reset before anything can throw, because cleanup() uses them to
            // decide which file to delete.
            createdTmpFile = false;
            autoCreatedFile = false;
            addedZipEntries = new HashSet();
            
            file = new File(zipUri);
            if (!file.exists() && autoCreate)
            {
                file.createNewFile();    
                // Marks the new file so that cleanup() removes it again if writing fails.
                autoCreatedFile = true;
                zipOut = createZipOutputStream(file);
            }
            else if (file.exists())
            {
                if (!file.canWrite())
                throw new XQueryException("URI0002", XQXMLMessage.Messages,
                        new String [] { file.getAbsolutePath() });
                createdTmpFile = true;
                // The temp file is placed in the target's directory so the later renameTo stays on
                // one file system.
                tmp = File.createTempFile("ellefen-zip", ".zip", file.getParentFile());
                zipOut = createZipOutputStream(tmp);
            }
            else
                throw new FileNotFoundException(file.getAbsolutePath());
        }
        catch (IOException e)
        {
            // Closes any partly opened stream and removes the temp or auto-created file before the
            // error is passed on. The original file is left untouched.
            cleanup(true);
            throw new XQueryException(e);
        }
    }
    
    /**
     * Set the compression level to be used. See {@link java.util.zip.DeflaterOutputStream} for more
     * information.
     */
    public void setCompressionLevel(int compressionLevel)
    {
        // Accepts 0 to 9, or -1 for the deflater default. Other values throw
        // IllegalArgumentException.
        zipOut.setLevel(compressionLevel);
    }
    
    /**
     * Starts a new entry with the given name and exposes its contents as an
     * <code>OutputStream</code>, which is returned.  An entry of the same
     * name in the existing zip file is replaced.
     * 
     * @param zipEntry The name of the entry in the zip file that this
     *   <code>ZipFileWriter</code> is writing to.  Cannot be empty or
     *   <code>null</code>.
     * 
     * @return The contents of <code>zipEntry</code> represented by an
     *   <code>OutputStream</code>.
     * 
     * @throws XQueryException Thrown if the entry cannot be started
     *   or the previous entry cannot be closed.
     */
    public OutputStream writeNextEntry(String zipEntry)
    throws XQueryException
    {
        return writeNextEntry(zipEntry, false);
    }
    
    public OutputStream writeNextEntry(String zipEntry, boolean closeZipFile)
    throws XQueryException    
    {
        try
        {
            assert(zipEntry != null && zipEntry.length() > 0);
            // A leading '/' is dropped so that "/a.xml" and "a.xml" name the same entry and match
            // the names ZipFile reports at close().
            if (zipEntry.charAt(0) == '/') zipEntry = zipEntry.substring(1);
            
            // Ends the previous entry. On the first call this does nothing, because the shared
            // stream starts out closed. A stream returned earlier becomes part of the new entry.
            zipEntryOut.close();
            assert(zipEntryOut.closed);
            
            // close() uses this set to skip the original entry of the same name. Writing one name
            // twice makes putNextEntry throw a ZipException, which is handled as a failed write.
            addedZipEntries.add(zipEntry);
            
            ZipEntry entryToWrite = new ZipEntry(zipEntry);
            entryToWrite.setMethod(ZipOutputStream.DEFLATED);
            entryToWrite.setTime(System.currentTimeMillis());
            zipOut.putNextEntry(entryToWrite);
            zipEntryOut.zipEntry = entryToWrite;
            // If set, closing the returned stream also closes this whole writer.
            zipEntryOut.closeZipFile = closeZipFile;
            zipEntryOut.closed = false;
            
            return zipEntryOut;
        }
        catch (IOException e)
        {
            // Any failure abandons the whole rewrite. The temp file is deleted and the writer
            // cannot be used again.
            cleanup(true);
            throw new XQueryException(e);
        }
    }
    
    /**
     * Closes the underlying zip file and frees any system resources
     * allocated for buffered reading/writing.  Once this method has
     * been called, the <code>ZipFileWriter</code> is invalid but any
     * resources it used are released.
     * 
     * <p><b><i>This method should always be called</i></b>.</p>
     * 
     * @throws XQueryException Thrown if the underlying zip file cannot
     *   be closed.
     */
    public void close()
    throws XQueryException
    {
        // Don't allow redundant calls to close().
        //
        if (zipOut == null) return;
        
        // Tells cleanup() whether to suppress a secondary close error and whether to delete an
        // auto-created file.
        boolean exceptionOccurred = false;
        try
        {
            if (createdTmpFile)
            {
                // Transfer the complement of addedZipEntries to
                // the output zip file.
                // 
                ZipFile zip = new ZipFile(file, ZipFile.OPEN_READ);
                try
                {
                Enumeration iter = zip.entries();
                
                // 64 KiB copy buffer, reused for every entry.
                byte[] b = new byte[65536];
                while (iter.hasMoreElements())
                {
                    ZipEntry copyEntry = (ZipEntry)iter.nextElement();
                    
                    if (addedZipEntries.contains(copyEntry.getName()))
                        continue;
                    
                    // Copy the contents of the original zip entry to the output zip entry.
                    //
                    InputStream in = zip.getInputStream(copyEntry);
                    try
                    {
                    // A fresh entry is used instead of copyEntry so that compressed size and CRC
                    // are recomputed on recompression. Only the time and comment are carried over.
                    ZipEntry outEntry = new ZipEntry(copyEntry.getName());
                    outEntry.setTime(copyEntry.getTime());
                    outEntry.setComment(copyEntry.getComment());
                    zipOut.putNextEntry(outEntry);
        
                    int len = -1;
                    while ((len = in.read(b)) != -1)
                    {
                        zipOut.write(b, 0, len);
                    }
                    
                    }
                    finally
                    {
                        in.close();
                    }
                    zipOut.closeEntry();
                }
                }
                finally
                {
                    zip.close();
                }
            }
            
            // The stream must be finished, which writes the central directory, before the temp
            // file can replace the original.
            zipOut.close();
            
            if (createdTmpFile)
            {
                // Delete the original file and rename the new file
                // to the old file name.
                //
                if (!file.delete())
                    throw new XQueryException("URI0003", XQXMLMessage.Messages,
                            new String[] { file.getAbsolutePath(), file.getAbsolutePath() });
                if (!tmp.renameTo(file))
                {
                    String[] args = new String[] { file.getAbsolutePath(), tmp.getAbsolutePath(), file.getAbsolutePath() };
                    // The temp file now holds the only copy of the contents, so cleanup() must keep it.
                    tmp = null;
                    throw new XQueryException("URI0004", XQXMLMessage.Messages, args);
                }
            }
        }
        catch (SecurityException e)
        {
            exceptionOccurred = true;
            
            throw new XQueryException(e);
        }
        catch (IOException e)
        {
            exceptionOccurred = true;
            
            throw new XQueryException(e);
        }
        finally
        {
            // Make sure resources gets cleaned up.
            //
            cleanup(exceptionOccurred);
        }
    }
    
    /**
     * Releases the writer without saving: the temp file is deleted and the original zip file stays
     * as it was.
     */
    public void abandon()
    throws XQueryException
    {
        if (zipOut != null) cleanup(true);
    }
    
    /**
     * Always nulls zipOut, so a later close() returns at once.
     */
    private void cleanup(boolean exceptionOccurred)
    throws XQueryException
    {
        try
        {
            if (zipOut != null) zipOut.close();
        }
        catch (IOException e)
        {
            // Ignore if an exception has already occurred
            // (otherwise, report it).
            //
            if (!exceptionOccurred) throw new XQueryException(e);
        }
        finally
        {
            zipOut = null;
            if (createdTmpFile)
            {
                // After a successful rename the temp path no longer exists and this delete does
                // nothing. After a failure it removes the partial zip.
                if (tmp != null) tmp.delete();   
            }
            else if (exceptionOccurred && autoCreatedFile)
            {
                // An auto-created file is kept on success and removed only after a failure.
                file.delete();
            }
        }
    }
    
    private ZipOutputStream createZipOutputStream(File f)
    throws IOException
    {
        ZipOutputStream out = new ZipOutputStream(
                new FileOutputStream(f));
        out.setMethod(ZipOutputStream.DEFLATED);
        // -1 is the deflater's default compression level.
        out.setLevel(-1);
        
        return out;
    }
    
    /**
     * One instance is reused for every entry. Its close() ends the current entry, not the zip
     * stream.
     */
    private class ZipEntryOutputStream extends OutputStream
    {
        ZipEntry zipEntry;
        boolean closed = true;
        boolean closeZipFile = false;
        
        
        
        public void close()
        throws IOException 
        {
            // Repeated close calls are ignored, which is what allows writeNextEntry to call close
            // unconditionally.
            if (closed) return;
            
            closed = true;
            zipOut.closeEntry();
            
            if (closeZipFile)
            {
                try
                {
                    ZipFileWriter.this.close();
                }
                catch (XQueryException e)
                {
                    // OutputStream.close can only throw IOException, so the writer's error is
                    // re-thrown as one carrying the stripped message.
                    throw new IOException(e.getRawMessage());
                }
            }
        }
        
        
        public void flush()
        throws IOException
        {
            zipOut.flush();
        }
        
        
        public void write(byte[] b, int off, int len)
        throws IOException
        {
            zipOut.write(b, off, len);
        }
        
        
        public void write(byte[] b)
        throws IOException
        {
            zipOut.write(b);
        }
        
        
        public void write(int b)
        throws IOException
        {
            zipOut.write(b);
        }
    }
    
    private static URI createURI(String zipUri)
    throws XQueryException
    {
        try
        {
            // The URI must be an absolute "file:" URI. new File(URI) rejects any other URI with
            // IllegalArgumentException, which the constructor does not catch.
            return new URI(zipUri);
        }
        catch (URISyntaxException e)
        {
            throw new XQueryException(e);
        }
    }
    
    private ZipOutputStream zipOut;
    private File file;
    
    private File tmp;
    private boolean createdTmpFile;
    private boolean autoCreatedFile;
    
    private Set addedZipEntries;
    
    private ZipEntryOutputStream zipEntryOut = new ZipEntryOutputStream();
}
